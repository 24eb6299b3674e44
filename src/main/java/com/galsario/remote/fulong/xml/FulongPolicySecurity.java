/*
 * Maps the security policy element; an absent save_password attribute keeps the initializer's
 * value 1, which does not forbid saving.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "security")
public class FulongPolicySecurity {

    /**
     * 0 forbids saving the password.
     */
    @Attribute(name = "save_password", required = false)
    private int passwordFlag = 1;

    public int getPasswordFlag() {
        return passwordFlag;
    }
}
