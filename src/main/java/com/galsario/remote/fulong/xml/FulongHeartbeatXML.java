/*
 * Describes a heartbeat document rooted at server, with child elements written in the order @Order
 * gives and nested types for the session info and for each interface contact. Every child element
 * is optional, so a heartbeat may carry only some of them. Missing primitives stay 0 and missing
 * objects stay null.
 */
package com.galsario.remote.fulong.xml;

import java.net.Inet4Address;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "server")
@Order(elements = {"asynchb", "name", "uptime", "force_auth", "os", "contact"})
public class FulongHeartbeatXML {

    // Simple XML maps enums by constant name, so the asynchb text must be exactly init, ifcfg,
    // conn or disconn, with matching case.
    public static enum Code {
        init, ifcfg, conn, disconn;
    }

    @Root(name = "sessioninfo")
    public static class SessionConnInfoXML {
        @Attribute
        public String c_uuid;
        @Attribute
        public String c_name;
        @Attribute
        public String c_os;
        @Attribute
        public String c_ver;

        @Attribute
        public String s_uuid;
        @Attribute
        public String s_name;
        @Attribute
        public String s_os;
        @Attribute
        public String s_ver;

        /**
         * All nine attributes of sessioninfo are required, so a sessioninfo element that lacks any
         * of them fails to deserialize.
         */
        @Attribute
        public int conntype;
    }

    @Element(name = "sessioninfo", required = false)
    public SessionConnInfoXML sessioninfo;

    @Root(name = "contact")
    public static class InterfaceContactXML {
        public static enum Type {
            /**
             * The kind attribute must match LAN, RELAY or WLAN exactly.
             */
            LAN, RELAY, WLAN;
        }

        @Attribute(name = "macaddr")
        public HardwareAddr mHardwareAddr;

        @Attribute(name = "addr")
        public Inet4Address mAddress;

        @Attribute(name = "kind")
        public Type eType;

        @Attribute(name = "name")
        public String name;

        @Attribute(name = "port")
        public int port;
    }

    @Element(name = "asynchb", required = false)
    public Code eCode;

    @Element(name = "name", required = false)
    public String mName;

    // The list is wrapped in a contact element and each entry is an ip element, as in <contact><ip
    // .../></contact>.
    @ElementList(entry = "ip", name = "contact", required = false)
    public ArrayList<InterfaceContactXML> contacts;

    @Element(required = false)
    public long uptime;

    @Element(required = false)
    public int force_auth;

    @Element(name = "os", required = false)
    public PeerOS eOS;
}
