package com.galsario.remote.bean;

import java.io.Serializable;

/**
 * What the streamer reports on connect: desktop size, type, version. The native connect fills
 * the fields.
 */
public class ServerInfoBean implements Serializable {
	static final long serialVersionUID = 1L;
	public int mAuthResult;
	public int mWidth;
	public int mHeight;
	public int mType;
	public int mVersion;
	public String mVersionStr;

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/** Packed version, e.g. 0x02030000 for 2.3. */
	public int getVersion() {
		return mVersion;
	}

	public String getVersionStr() {
		return mVersionStr;
	}

	/** One of ServerBean.SERVER_TYPE_*. */
	public int getType() {
		return mType;
	}
}
