/*
 * Maps a policy element with required version and name attributes and optional security and
 * setting children. It exposes three values that fall back to defaults when their child is
 * missing.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "policy")
public class FulongPolicy {
    @Attribute
    protected String version;

    @Attribute
    protected String name;

    @Element(required = false)
    protected FulongPolicySecurity security;

    @Element(required = false)
    protected FulongPolicySetting setting;

    public int getSavePassword() {
        // Without a security element the password flag defaults to 1; the frame rate and idle
        // getters below default to 0 when there is no setting element.
        if (security == null)
            return 1;
        else
            return security.getPasswordFlag();
    }

    public int getFrameRate() {
        if (setting == null)
            return 0;
        else
            return setting.getFrameRate();
    }

    public int getSessionIdle() {
        if (setting == null)
            return 0;
        else
            return setting.getSessionIdle();
    }
}
