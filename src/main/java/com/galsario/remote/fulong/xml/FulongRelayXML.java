/*
 * Maps a relay element in which port is the only required attribute; the others are optional
 * strings plus an optional numeric useapiaddr. The two setters let code replace the parsed port
 * and ip_addr after reading, and the separate ip attribute is left as read.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "relay")
public class FulongRelayXML implements Serializable{

    private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String ip;

    @Attribute
    private int port;

    @Attribute(required = false)
    private String fqdn;

    @Attribute(required = false)
    private String key;

    @Attribute(required = false)
    private String ip_addr;

    @Attribute(required = false)
    private String src_key;

    @Attribute(required = false)
    private String srskey;

    /**
     * Boxed, so an absent attribute reads as null and can be told apart from 0.
     */
    @Attribute(name = "useapiaddr", required = false)
    private Integer useapiaddr;

  
    public String getIP() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getKey() {
        return key;
    }

    public String getIpAddr() {
        return ip_addr;
    }

    public String getSrcKey() {
        return src_key;
    }

    public String getSrsKey() {
        return srskey;
    }

    public boolean isUseApiAddr() {
        // Null gives false; any positive value, such as 1 or 2, gives true; 0 or a negative value
        // gives false.
        return useapiaddr == null ? false : (useapiaddr > 0 ? true : false);
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public void setIpAddr(String ipAddr) {
        this.ip_addr = ipAddr;
    }

}
