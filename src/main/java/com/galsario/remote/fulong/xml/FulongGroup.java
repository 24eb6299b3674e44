/*
 * Maps a group element's attributes; only id is required, so every other getter returns null when
 * its attribute is absent.
 */
package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "group")
public class FulongGroup {

    @Attribute
    private String id;

    @Attribute(required = false)
    private String uuid;

    @Attribute(required = false)
    private String name;

    @Attribute(required = false)
    private String rdptype;

    public String getID() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getRdptype() {
        return rdptype;
    }
}
