package com.galsario.remote.session;

/**
 * A key code as InputSender sends it.
 */
public class EventCode {
	public int data;
}
