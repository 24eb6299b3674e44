/*
 * Holds a target's MAC address bytes, IP string and port, built either directly or from a database
 * row. It compares itself with another bean or with a ServerBean and treats them as the same only
 * when all three values match.
 */
package com.galsario.remote.bean;

import android.database.Cursor;

import java.io.Serializable;

public class WOLDataBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private byte[] MACAddress;
	private String IPAddress;
	private int Port;

	public WOLDataBean(byte[] address, String ip, int port) {
		MACAddress=address;
		IPAddress=ip;
		Port=port;
	}

	/**
	 * Reads the "MACAddress", "Address" and "Port" columns from the cursor's current row, so the
	 * cursor must already be positioned on a row.
	 */
	public WOLDataBean(Cursor cursor) {
		this(cursor.getBlob(cursor.getColumnIndex("MACAddress")),
			 cursor.getString(cursor.getColumnIndex("Address")),
			 cursor.getInt(cursor.getColumnIndex("Port")));
	}

    public byte[] getMACAddress() {
        return MACAddress;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public int getPort() {
        return Port;
    }

    /**
     * A server with no IP or no hardware address never matches. Otherwise the server's MAC bytes,
     * IP and port go through the same comparison used between two beans.
     */
    public Boolean isSame(ServerBean server) {
        byte[] address = server.getMacHWAddr();
        String ip = server.getMacIP();
        int port = server.getMacPort();
        if(ip == null || address == null) {
            return false;
        }
        return matchesAddress(address,ip,port);
    }

    public Boolean isSame(WOLDataBean data) {
        return matchesAddress(data.getMACAddress(), data.getIPAddress(), data.getPort());
    }

    /**
     * Returns true only when the ports are equal, the IP strings are equal and the MAC arrays have
     * the same length and bytes. For example, the same IP and MAC on port 9 versus port 7 gives
     * false.
     */
    private Boolean matchesAddress(byte[] address, String ip, int port) {
        Boolean result=false;
        if(port == Port && ip.equals(IPAddress)) {
            if(address.length == MACAddress.length) {
                result=true;
                for(int i=0;i<address.length;i++) {
                    if(address[i] != MACAddress[i]) {
                        result=false;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
