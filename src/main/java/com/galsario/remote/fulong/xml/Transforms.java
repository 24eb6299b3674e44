/*
 * Builds a Simple XML RegistryMatcher so the serializer can write three types as text and read
 * them back. Each nested Transform is a matching read and write pair. An IPv4 address is stored as
 * dotted text, a hardware address as twelve hex digits, and a PeerOS as its ordinal number.
 */
package com.galsario.remote.fulong.xml;

import java.net.Inet4Address;
import java.net.UnknownHostException;

import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

public class Transforms {

    public static RegistryMatcher getMatcher() {
        RegistryMatcher rm = new RegistryMatcher();

        rm.bind(PeerOS.class, EndpointOS_Transform.class);
        rm.bind(HardwareAddr.class, HardwareAddr_Transform.class);
        rm.bind(Inet4Address.class, Inet4Address_Transform.class);
        return rm;
    }


    public static class Inet4Address_Transform implements Transform<Inet4Address> {

        @Override
        public Inet4Address read(String value) throws UnknownHostException {
            // A dotted literal parses without a lookup. A host name goes through name resolution,
            // and an IPv6 result fails the cast with ClassCastException.
            return (Inet4Address) Inet4Address.getByName(value);

        }

        @Override
        public String write(Inet4Address value) {
            return value.getHostAddress();
        }
    }


    public static class HardwareAddr_Transform implements Transform<HardwareAddr> {

        @Override
        public HardwareAddr read(String value) {
            return new HardwareAddr(value);
        }

        @Override
        public String write(HardwareAddr value) {
            return value.toString();
        }
    }

    public static class EndpointOS_Transform implements Transform<PeerOS> {

        /**
         * The constants are cached once because values() returns a new array on each call. Text
         * "2" reads as the third constant, and an out-of-range number throws
         * ArrayIndexOutOfBoundsException.
         */
        final static PeerOS[] VALUES = PeerOS.values();

        @Override
        public PeerOS read(String value) {
            return VALUES[Integer.parseInt(value)];
        }

        @Override
        public String write(PeerOS value) {
            return Integer.toString(value.ordinal());
        }
    }
}
