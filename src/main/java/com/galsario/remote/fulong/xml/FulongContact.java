/*
 * Maps one contact element onto fields through Simple XML attributes, with kind, port and name
 * required and the rest optional. Besides plain getters it derives two values: the hardware
 * address as bytes, and a flag read from useapiaddr.
 */
package com.galsario.remote.fulong.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class FulongContact implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute
    private String kind;

    @Attribute(required = false)
    private String macaddr;

    @Attribute(required = false)
    private String addr;

    @Attribute(required = false)
    private String mask;

    @Attribute(required = false)
    private String fqdn;

    @Attribute
    private int port;

    @Attribute(required = false)
    private String key;

    @Attribute
    private String name;

    @Attribute(required = false)
    private String useapiaddr;


    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getAddr() {
        return addr;
    }

    public int getPort() {
        return port;
    }

    public String getKey() {
        return key;
    }

    /* Parses the colon-separated [macaddr] attribute into bytes;
     * six zero bytes when the attribute is absent.
     */
    public byte[] getMacAddr() {
        byte[] result = new byte[6];
        if(macaddr != null) {
            // Example: "00:1A:2B:3C:4D:5E" becomes "001A2B3C4D5E" and then the six bytes 0x00,
            // 0x1A, 0x2B, 0x3C, 0x4D, 0x5E.
            String strMacAddr = macaddr.replaceAll(":", "");
            result = hexStringToByteArray(strMacAddr);
        }

        return result;
    }

    public boolean useAPIAddr() {
        // Only the value "1" gives true; an absent value, "0" or any other text gives false.
        return useapiaddr != null && "1".equalsIgnoreCase(useapiaddr);
    }

    public String getFqdn() {
        return fqdn;
    }

    public String getMask() {
        return mask;
    }
    
    private static byte[] hexStringToByteArray(String s) {
        // Halving the length drops a trailing odd character, so "ABC" yields one byte. A pair that
        // is not hex throws NumberFormatException to the caller.
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = i * 2;
            // Integer.valueOf reads the pair as 0 to 255, and byteValue keeps the low 8 bits, so
            // "FF" becomes -1 as a signed byte.
            data[i] = Integer.valueOf(s.substring(offset, offset + 2), 16).byteValue();
        }
        return data;
    }   
}
