/*
 * Public flags kept for each server (delay, version and resolution checks, pre-login, password,
 * group info). isPWDRequired computes the password need from a ServerBean's force-auth bits rather
 * than reading the bPWDRequired field.
 */
package com.galsario.remote.bean;

import java.io.Serializable;

public class ServerStatusBean implements Serializable {
	static final long serialVersionUID = 1L;
	public boolean bNeedDelay = false;
	public boolean bNeedChkVersion = true;
	public boolean bPreLogin = false;
	public boolean bNeedChkResolution = true;
	public boolean bPWDRequired = false;
	public boolean bGroupInfoReady = false;

	/**
	 * Masks with SECURITY|SPID (0x05): forceAuth 0x06 gives 0x04 and true, 0x02 gives 0 and false,
	 * and a null bean gives false.
	 */
	public boolean isPWDRequired(ServerBean serverBean)
	{
		return (serverBean!=null) ? (serverBean.getMacForceAuth() & (ServerBean.FORCE_AUTH_MASK_SECURITY | ServerBean.FORCE_AUTH_MASK_SPID)) > 0 : false;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("<");
		sb.append(Integer.toHexString(this.hashCode()));

		sb.append(" bNeedDelay:" + bNeedDelay);
		sb.append(" bNeedChkVersion:" + bNeedChkVersion);
		sb.append(" bPreLogin:" + bPreLogin);
		sb.append(" bNeedChkResolution:" + bNeedChkResolution);
		sb.append(" bGroupInfoReady:" + bGroupInfoReady);
		sb.append(" bPWDRequired:" + bPWDRequired);

		sb.append(">");

		return sb.toString();
	}

}
