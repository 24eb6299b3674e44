/*
 * Describes one session command: plugin id, message type, two int parameters and a fixed 52-byte
 * payload. setRes normalises the payload length, and toString dumps the payload as hex for logs.
 * getHeaderString packs plugin id, message type and wparam into an 8-byte header and returns it as
 * a hex string through TypeConversion.
 */
package com.galsario.remote.bean;

import com.galsario.remote.utils.TypeConversion;

import java.io.Serializable;

public class SessionCmdBean implements Serializable {

    /**
     * Fixed payload size; setRes always allocates exactly this many bytes.
     */
    private static final int MAX_RES_LEN = 52;

    static final long serialVersionUID = 1L;
    private short pluginId;
    private short msgType;
    private int wparam;
    private int lparam;
    private byte[] res = null;

    @Override
    public String toString() {

        // Each byte prints as two upper-case hex digits, e.g. {0x01, (byte)0xAB} gives "0x01AB". A
        // null payload throws in the loop and is shown as "0x00".
        StringBuffer sb = new StringBuffer();
        StringBuffer sbRes = new StringBuffer();

        sbRes.append("0x");

        try {

            for (byte b : res) {
                sbRes.append(String.format("%02X", b));
            }

        } catch (Exception e) {
            sbRes.append("00");
        }

        sb.append(" pluginId:" + pluginId);
        sb.append(" msgType:" + msgType);
        sb.append(" wparam:" + wparam);
        sb.append(" lparam:" + lparam);
        sb.append(" res:" + sbRes.toString());

        return sb.toString();
    }

    /**
     * The getters widen the short fields to int, while the setters take short, so callers must
     * narrow values outside -32768..32767 themselves.
     */
    public int getPluginId() {
        return pluginId;
    }

    public void setPluginId(short pluginId) {
        this.pluginId = pluginId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(short msgType) {
        this.msgType = msgType;
    }

    public int getWparam() {
        return wparam;
    }

    public void setWparam(int wparam) {
        this.wparam = wparam;
    }

    public int getLparam() {
        return lparam;
    }

    public void setLparam(int lparam) {
        this.lparam = lparam;
    }

    public byte[] getRes() {
        return res;
    }

    /**
     * Copies into a new 52-byte buffer: a 10-byte input leaves bytes 10 to 51 as zero, and a
     * 60-byte input is cut to its first 52 bytes. The caller's array is not kept, and a null
     * argument throws NullPointerException at res.length.
     */
    public void setRes(byte[] res) {
        this.res = new byte[MAX_RES_LEN];
        int resLen = res.length <= MAX_RES_LEN ? res.length : MAX_RES_LEN;
        for (int len = 0; len < resLen; len++) {
            this.res[len] = (byte) res[len];
        }
    }

    public String getHeaderString() {
        return getHeaderString(pluginId, msgType, wparam);
    }

    /**
     * Writes each converted field directly after the previous one, so the offsets follow the
     * lengths TypeConversion returns. Bytes left unwritten in the 8-byte buffer stay zero.
     */
    public static String getHeaderString(short pluginId, short msgType, int wparam) {

        byte[] header = new byte[8];

        // copy the pluginid
        byte[] pluginIdArray = TypeConversion.shortToBytes(pluginId);
        for (int i = 0; i < pluginIdArray.length; i++) {
            header[0 + i] = pluginIdArray[i];
        }

        // copy the msgtype
        int offset = 0 + pluginIdArray.length;
        byte[] msgTypeArray = TypeConversion.shortToBytes(msgType);
        for (int i = 0; i < msgTypeArray.length; i++) {
            header[offset + i] = msgTypeArray[i];
        }

        // copy the wparam
        offset += msgTypeArray.length;
        {
            byte[] wparamArray = TypeConversion.intToBytes(wparam);
            for (int i = 0; i < wparamArray.length; i++) {
                header[offset + i] = wparamArray[i];
            }
        }

        return TypeConversion.bytesToHex(header);
    }
}
