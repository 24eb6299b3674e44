package com.galsario.remote.bean;

import android.database.Cursor;

/**
 * A manually added server address: a row of the addedip table.
 */
public class IPPortPairBean {
	private String address;
	private int port;

	public IPPortPairBean(Cursor cursor) {
		address = cursor.getString(cursor.getColumnIndex("Address"));
		port = cursor.getInt(cursor.getColumnIndex("Port"));
	}

	public ServerBean toServerBean() {
		ServerBean server = new ServerBean();
		server.setMacAddr(address);
		server.setMacPort(port);
		return server;
	}
}
