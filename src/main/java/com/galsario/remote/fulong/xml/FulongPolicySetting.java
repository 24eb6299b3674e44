/*
 * Maps policy settings; framerate and session_idle are optional attributes, each read as 0 when
 * absent, since neither field has an initializer.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "setting")
public class FulongPolicySetting {

    @Attribute(required = false)
    private int framerate;

    @Attribute(required = false)
    private int session_idle;

    public int getFrameRate() {
        return framerate;
    }

    public int getSessionIdle() {
        return session_idle;
    }
}
