/*
 * Holds a six-byte hardware address and converts it to and from twelve hex digits. The array
 * constructor checks only the length, and the string constructor checks only for twelve characters
 * before decoding. The toString method writes the lowercase form that the string constructor reads
 * back.
 */
package com.galsario.remote.fulong.xml;

public class HardwareAddr {
    private final byte[] data;

    public HardwareAddr(byte[] data) {
        if (data.length != 6) {
            throw new IllegalArgumentException(data + " is not a valid mac addr");
        }
        this.data = data;
    }

    public HardwareAddr(String hexString) {
        if (hexString.length() != 12) {
            throw new IllegalArgumentException(hexString + " is not a valid mac addr");
        }
        this.data = decodeHexString(hexString);

    }

    @Override
    public String toString() {
        return encodeHexString(data);
    }


    public static byte[] decodeHexString(String hexString) {
        byte[] bytes = new byte[hexString.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            // Each pair of characters is parsed in base 16 and narrowed, so "ff" becomes 255 and
            // then byte -1. Any non-hex character throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String encodeHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff". The format %02x
            // pads small values, so 10 prints as "0a".
            sb.append(String.format("%02x", data[i] & 0xff));
        }

        return sb.toString();
    }
}
