/*
 * Holds user settings: a security string, whether a password is saved, frame rate and session idle
 * value, along with string key constants. Setters take the raw string form of a value and convert
 * it, and copyFrom copies all four values from another bean.
 */
package com.galsario.remote.bean;

import android.text.TextUtils;

public class SettingsBean {

	// setting
	public static final String SETTING = "setting";
	public static final String SRC_SAVE_PASSWORD = "src_save_password"; // saved password
	public static final String FRAMERATE = "framerate";
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String SECURITY_KEY = "security";
	
	public static final String SESSION_IDLE = "session_idle";

    static final long serialVersionUID = 1L;
    
    private String security;
    private boolean srcSavePassword = true;
    private int framerate = 0;
	private int sessionIdle = 0;
    
    /**
     * A null source leaves every field unchanged. Otherwise all four fields are overwritten, so
     * security becomes null if the source's security is null.
     */
    public void copyFrom(SettingsBean setting) {
    	if(setting == null) {
    		return;
    	}

		this.security = setting.security;
		this.srcSavePassword = setting.srcSavePassword;
		this.framerate = setting.framerate;
		this.sessionIdle = setting.sessionIdle;
    }
    
	public String getSecurity() {
		return security;
	}
	
	public void setSecurity(String security) {
		this.security = security;
	}

	public boolean isSrcSavePassword() {
		return srcSavePassword;
	}

	/**
	 * "1" means save and any other non-null string means don't save. Null falls back to true,
	 * which matches the field's default.
	 */
	public void setSrcSavePassword(String b) {
		if(b!=null){
		    this.srcSavePassword = b.equals("1");
		}
		else{
			this.srcSavePassword = true;
		}
	}

	public int getFramerate() {
		return framerate;
	}

	/**
	 * Null, empty or whitespace-only input keeps the current value, 0 by default. Otherwise the
	 * trimmed text is parsed, so " 30 " gives 30, and non-numeric text throws
	 * NumberFormatException.
	 */
	public void setFramerate(String string) {
		if(!TextUtils.isEmpty(string)){
			string = string.trim();
			if(!TextUtils.isEmpty(string)){
				this.framerate = Integer.parseInt(string);
			}
		}
	}

	public int getSessionIdle() {
		return sessionIdle;
	}

	/**
	 * Parses the same way as setFramerate: " 5" stores 5, and blank input leaves sessionIdle
	 * unchanged.
	 */
	public void setSessionIdle(String string) {
		if(!TextUtils.isEmpty(string)){
			string = string.trim();
			if(!TextUtils.isEmpty(string)){
                this.sessionIdle = Integer.parseInt(string);
			}
		}
	}
}
