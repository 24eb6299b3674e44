package com.galsario.remote.fulong.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A shared session: its token, the info with the credential (hex hello key) and host, and the
 * sharing server.
 */
@Root(name = "service")
public class FulongServiceXML {

    @Attribute(required = false)
    private String token;

    @Element(required = false)
    private FulongInfo info;

    @Element(required = false)
    private FulongServer server;

    public String getToken() {
        return token;
    }

    public FulongInfo getInfo() {
        return info;
    }

    public FulongServer getServer() {
        return server;
    }
}
