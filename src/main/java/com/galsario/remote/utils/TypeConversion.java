/*
 * Converts between primitive integers and byte arrays, and between strings, byte arrays and hex
 * text. The public static bigEndian flag picks the byte order for every integer conversion except
 * bytesToIntBigEndian, which is always big-endian. Because the flag is shared, changing it affects
 * all callers. Readers take an offset and read 2, 4 or 8 bytes from it with no bounds checks of
 * their own, so a short array throws ArrayIndexOutOfBoundsException.
 */
package com.galsario.remote.utils;

public class TypeConversion {

    public static boolean bigEndian = false;

    /**
     * Example: 0x01020304 gives {04,03,02,01} when little-endian and {01,02,03,04} when
     * big-endian.
     */
    public static byte[] intToBytes(int value) {
        byte[] buf = new byte[4];
        for (int i = 0; i < 4; ++i) {
            if (bigEndian) {
                buf[i] = (byte) (value >>> (32 - (i + 1) * 8));
            } else {
                buf[i] = (byte) (value >>> (i * 8));
            }
        }
        return buf;
    }
    public static byte[] shortToBytes(short value) {
        byte[] buf = new byte[2];
        for (int i = 0; i < 2; ++i) {
            if (bigEndian) {
                buf[i] = (byte) (value >>> (16 - (i + 1) * 8));
            } else {
                buf[i] = (byte) (value >>> (i * 8));
            }
        }
        return buf;
    }
    public static byte[] longToBytes(long value) {
        byte[] buf = new byte[8];
        for (int i = 0; i < 8; ++i) {
            if (bigEndian) {
                buf[i] = (byte) (value >>> (64 - (i + 1) * 8));
            } else {
                buf[i] = (byte) (value >>> (i * 8));
            }
        }
        return buf;
    }
    /**
     * Each byte is masked with 0xff before shifting so that sign extension of a negative byte
     * cannot spill into higher bits.
     */
    public static short bytesToShort(byte[] buf, int offset) {
        int value = 0;
        for (int i = offset; i < offset + 2; ++i) {
            if (bigEndian) {
                value = value << 8;
                value |= (((int)buf[i]) & 0xff);
            } else {
                value |= (((int)buf[i]) & 0xff) << ((i - offset) * 8);
            }
        }
        return (short) value;
    }
    public static int bytesToInt(byte[] buf, int offset) {
        int value = 0;
        for (int i = offset; i < offset + 4; ++i) {
            if (bigEndian) {
                value = (value << 8) | (((int)buf[i]) & 0xff);
            } else {
                // Using += gives the same result as |= here because each byte lands in its own 8
                // bits.
                value += (((int)buf[i]) & 0xff) << ((i - offset) * 8);
            }
        }
        return value;
    }
    public static int bytesToIntBigEndian(byte[] buf, int offset) {
        int value = 0;
        for (int i = offset; i < offset + 4; ++i) {
            value = (value << 8) | (((int)buf[i]) & 0xff);
        }
        return value;
    }
    public static long bytesToLong(byte[] buf, int offset) {
        long value = 0;
        for (int i = offset; i < offset + 8; ++i) {
            if (bigEndian) {
                value = (value << 8) | (((long)buf[i]) & 0xffL);
            } else {
                value += (((long)buf[i]) & 0xffL) << ((i - offset) * 8);
            }
        }
        return value;
    }

    private final static String hexDigits = "0123456789ABCDEF";

    /**
     * Bytes are decoded with the platform default charset, mirroring stringToHex.
     */
    public static String hexToString(String hex) {
        return new String(hexToBytes(hex));
    }

    /**
     * Each pair of characters becomes one byte, in either letter case, and an odd trailing
     * character is ignored. "FF" parses to 255 and byteValue narrows it to -1. A non-hex pair
     * throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return bytes;
    }

    public static String stringToHex(String str) {
        return bytesToHex(str.getBytes());
    }

    /**
     * Output uses uppercase digits; null gives an empty string.
     */
    public static String bytesToHex(byte[] array) {
        if (array == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(array.length * 2);
        for (int i = 0; i < array.length; i++) {
            appendHexByte(buffer, array[i]);
        }
        return buffer.toString();
    }

    /**
     * The & 0x0f after the shift strips sign extension, so byte -1 yields "FF".
     */
    private static void appendHexByte(StringBuffer buffer, byte b) {
        buffer.append(hexDigits.charAt((b >> 4) & 0x0f));
        buffer.append(hexDigits.charAt(b & 0x0f));
    }
}
