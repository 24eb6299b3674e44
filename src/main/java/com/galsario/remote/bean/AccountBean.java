/*
 * Holds one remote host entry: host, MAC and label strings, plus an auto-connect flag that is set
 * from a string marker rather than from a boolean.
 */
package com.galsario.remote.bean;

public class AccountBean {
	static final long serialVersionUID = 1L;
	
	private String host;
	private String mac;
	private String label;
	private boolean autoConnect;

	public boolean isAutoConnect() {
		return autoConnect;
	}

	/**
	 * Only the exact string "1" turns auto-connect on, so null, "0", "true" or " 1" all leave it
	 * false.
	 */
	public void setAutoConnect(String b) {
		if(b != null){
		    this.autoConnect = b.equals("1");
		}
		else {
			this.autoConnect = false;
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
	public String getMac() {
		return mac;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
