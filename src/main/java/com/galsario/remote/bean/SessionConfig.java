/*
 * Holds a session's width, height and enabled flag. getInstance hands out one lazily created
 * shared object, while the public constructors still let callers build separate, independent
 * objects.
 */
package com.galsario.remote.bean;

public class SessionConfig{
	private static SessionConfig instance = null;
	
	private int width;
	private int height;
	private boolean enabled;
	
	/**
	 * The first call creates the object with width and height 0 and enabled false. Later calls
	 * return that same object, so setter changes made through it are seen by every getInstance
	 * caller.
	 */
	public static SessionConfig getInstance(){
		if (instance == null){
			instance = new SessionConfig();
		}
		return instance;
	}
	
	public SessionConfig(){
		
	}
	
	public SessionConfig(int width, int height, boolean enabled){
		this.width = width;
		this.height = height;
		this.enabled = enabled;
	}
	
	public int getWidth(){
		return width;
	}
	public void setWidth(int width){
		this.width = width;
	}
	public int getHeight(){
		return height;
	}
	public void setHeight(int height){
		this.height = height;
	}
	public boolean isEnabled(){
		return enabled;
	}
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
}
