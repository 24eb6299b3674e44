package com.galsario.remote.utils;

/**
 * A nickname as typed in the join page: "name" or "name@server[:port]".
 */
public class Spid {
	private final String name;
	private final String address;

	public Spid(String text) {
		int at = text.lastIndexOf('@');
		if (at > 0 && StPattern.isValidAddress(text.substring(at + 1))) {
			name = text.substring(0, at);
			address = text.substring(at + 1);
		} else {
			name = text;
			address = "";
		}
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
