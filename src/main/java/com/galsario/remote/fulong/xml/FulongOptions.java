/*
 * Maps options; an absent update_policy attribute leaves the int at its default 0.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "options")
public class FulongOptions {

    @Attribute(required = false)
    private int update_policy;

    public int getUpdatePolicy() {
        return update_policy;
    }
}
