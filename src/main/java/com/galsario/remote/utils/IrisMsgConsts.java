package com.galsario.remote.utils;

/**
 * Message enums shared with the native session; their ordinals go over the wire.
 */
public class IrisMsgConsts {
	public enum CLIENT_INFO_ENUM {
		CLIENT_INFO_UDID,
		CLIENT_INFO_BUNDLEID,
		CLIENT_INFO_APPVERSION,
		CLIENT_INFO_DEVICEID,
		CLIENT_INFO_UPSELLINFO,
		CLIENT_INFO_USERACCOUNT,
		CLIENT_INFO_OEMID,
		CLIENT_INFO_EXTRAID,
		CLIENT_INFO_SPID,
		CLIENT_INFO_MAX
	}

	public enum HOTSWAP_ENUM {
		PLUGIN_HOTSWAP_CHECK_AUTH,
		PLUGIN_HOTSWAP_DO_RUN,
		PLUGIN_HOTSWAP_DO_STOP
	}

	public enum STREAMER_REQUEST_ENUM {
		STREAMER_REQ_TYPE_MULTITOUCH
	}
}
