/*
 * Describes one session data message: plugin id and message type as ints, hotspot coordinates, a
 * size and a payload held by reference. toString dumps the payload as hex. getHeaderString packs
 * plugin id and message type into an 8-byte header and returns it as hex through TypeConversion.
 */
package com.galsario.remote.bean;

import com.galsario.remote.utils.TypeConversion;

import java.io.Serializable;

public class SessionDataBean implements Serializable {

    static final long serialVersionUID = 1L;
    private int pluginId;
    private int msgType;

    private int hotspotx;
    private int hotspoty;
    private int datasize;
    private byte[] data;

    /**
     * Payload bytes print as two upper-case hex digits each after "0x"; a null payload is caught
     * and shown as "0x00".
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        StringBuffer sbdata = new StringBuffer();

        sbdata.append("0x");
        try {
            for (byte b : data) {
                sbdata.append(String.format("%02X", b));
            }
        } catch (Exception e) {
            sbdata.append("00");
        }

        sb.append(" pluginId:" + pluginId);
        sb.append(" msgType:" + msgType);
        sb.append(" hotspotx:" + hotspotx);
        sb.append(" hotspoty:" + hotspoty);
        sb.append(" datasize:" + datasize);
        sb.append(" data:" + sbdata.toString());

        return sb.toString();
    }

    public int getPluginId() {
        return pluginId;
    }

    public void setPluginId(int pluginId) {
        this.pluginId = pluginId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public int getHotspotX() {
        return hotspotx;
    }

    public int getHotspotY() {
        return hotspoty;
    }

    public int getDataSize() {
        return datasize;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getData and
     * toString.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getHeaderString() {
        return getHeaderString(pluginId, msgType);
    }

    /**
     * Unlike SessionCmdBean, both fields are ints and wparam is not included. Each converted array
     * is copied directly after the previous one into the 8-byte buffer, and unwritten bytes stay
     * zero.
     */
    public static String getHeaderString(int pluginId, int msgType) {

        byte[] header = new byte[8];

        // copy the pluginid
        byte[] pluginIdArray = TypeConversion.intToBytes(pluginId);
        for (int i = 0; i < pluginIdArray.length; i++) {
            header[0 + i] = pluginIdArray[i];
        }

        // copy the msgtype
        int offset = 0 + pluginIdArray.length;
        {
            byte[] msgTypeArray = TypeConversion.intToBytes(msgType);
            for (int i = 0; i < msgTypeArray.length; i++) {
                header[offset + i] = msgTypeArray[i];
            }
        }

        return TypeConversion.bytesToHex(header);
    }

}
