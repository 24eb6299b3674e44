package com.galsario.remote.bean;

/**
 * Session timings filled by the native benchmark call.
 */
public class BenchmarkBean {
	/** Seconds from the session start to its first frame. */
	public int m_first_frame;
}
