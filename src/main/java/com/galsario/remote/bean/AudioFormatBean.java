package com.galsario.remote.bean;

/**
 * The session's audio format, filled by the native audio init.
 */
public class AudioFormatBean {
	public int sampleRate;
	public int channels;
}
