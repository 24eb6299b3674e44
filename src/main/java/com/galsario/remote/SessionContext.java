/*
 * Java handle on a native session selected by id: the constructor asks native code to realize it.
 * The video mode and zoom go through native methods, while the display size is kept only on the
 * Java side. The nested constant classes and the two converters name the decoder and renderer
 * kinds.
 */
package com.galsario.remote;

public class SessionContext {
	/**
	 * Never assigned in Java; any value comes from native code.
	 */
	private long pSessionObject;
	private int mDisplayHeight;
	private int mDisplayWidth;
	
	public static final int SESSION_ID_DEFAULT = 0;
	protected SessionContext(int sessionID)
	{
		realize(sessionID);
	}
		
	static public class VideoMode {
		public int renderType = RenderTypes.CANVAS;
		public int decoderType = DecoderTypes.COMMON;
		
		public VideoMode() {
		}
		public VideoMode(int render, int decode) {
			renderType = render;
			decoderType = decode;
		}		
	}
	
	public VideoMode getVideoMode() {
		// Both types stay UNKNOWN until native code reports a non-zero render object, so an
		// unready session is not taken for CANVAS/COMMON.
		VideoMode mode = new VideoMode(RenderTypes.UNKNOWN, DecoderTypes.UNKNOWN); 
		if (getRenderObject() != 0) {
			mode.decoderType = getDecoderType();
			mode.renderType = getRenderType();
		}
		return mode;
	}
	
	private native int getDecoderType();
	private native int getRenderType();
	private native int realize(int sessionID);
	
	/**
	 * Each call builds a new object and realizes id 0 again; nothing is cached.
	 */
	public static SessionContext getDefaultSession() {
		return new SessionContext(SESSION_ID_DEFAULT);
	}
	
	public native long getRenderObject();
	
	public int getDisplayWidth() {
		return mDisplayWidth;
	}
	
	public int getDisplayHeight() {
		return mDisplayHeight;
	}
	
	/**
	 * Only stored, with no range check and no native call.
	 */
	public void setDisplayFormat(int width, int height) {
		mDisplayWidth = width;
		mDisplayHeight = height;
	}
	
	public void setZoom(float zoom, float cx, float cy) {
		_setZoom(zoom, cx, cy);
	}
	private native void _setZoom(float zoom, float cx, float cy);
	
	
	public static class DecoderTypes {
		public static final int UNKNOWN = -1;
		public static final int NONE = 0;
		public static final int COMMON = 1;
		public static final int HARDWARE = 2;
		public static final int MEDIA_CODEC = 3;
		public static final int RESERVED_4 = 4;
		public static final int RESERVED_5 = 5;
	}
	public static class RenderTypes {
		public static final int UNKNOWN = -1;
		public static final int NONE = 0;
		public static final int CANVAS = 1;
		public static final int GL = 2;
		public static final int NATIVE = 3;
		public static final int MEDIA_CODEC = 4;
	}
	
	/**
	 * NONE, UNKNOWN and both reserved values all map to "Unknown".
	 */
	public static final String toDecoderTypeString(int decoderType){
		switch(decoderType) {
			case DecoderTypes.COMMON:
				return "Common";
			case DecoderTypes.HARDWARE:
				return "Hardware";
			case DecoderTypes.MEDIA_CODEC:
				return "MediaCodec";				
			default:
				return "Unknown";
		}
	}
	
	/**
	 * NONE and UNKNOWN both map to "Unknown".
	 */
	public static final String toRenderTypeString(int renderType){
		switch(renderType) {
			case RenderTypes.CANVAS:
				return "Canvas";
			case RenderTypes.GL:
				return "GL";
			case RenderTypes.NATIVE:
				return "Native";
			case RenderTypes.MEDIA_CODEC:
				return "MediaCodec";
				
			default:
				return "Unknown";
		}
	}
}
