package com.galsario.remote.bean;

import java.io.Serializable;

/**
 * A connection progress state as ProgressState reports it.
 */
public class ProgressStateBean implements Serializable {
	static final long serialVersionUID = 1L;
	public int State;
	public double SessionId;
	public int Error;

	public ProgressStateBean(int state, double sessionId, int error) {
		State = state;
		SessionId = sessionId;
		Error = error;
	}
}
