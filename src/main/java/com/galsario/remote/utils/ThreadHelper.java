package com.galsario.remote.utils;

/**
 * Thread with a name that shows in logs and traces.
 */
public class ThreadHelper extends Thread {
	public void setThreadName(String name) {
		setName(name);
	}
}
