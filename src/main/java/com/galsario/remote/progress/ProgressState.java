/*
 * A small observable state machine that runs one connection at a time, keyed by a session id.
 * start2 records the newest id and spawns a poller that waits, in one-second steps, for the idle
 * state; it then enters started and calls the subclass hook onStart. stop moves a running session
 * to stopping and calls the onStopped hook. setState publishes a snapshot to observers only while
 * the session that is running is the newest one requested, and an error state triggers stop.
 */
package com.galsario.remote.progress;

import android.os.Bundle;

import com.galsario.remote.bean.ProgressStateBean;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressState extends Observable {
	public static final int STATE_IDLE = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_STOPPING = 4;
	public static final int STATE_ERROR = 5;

	private final Logger logger = LoggerFactory.getLogger("ST-Main");
	private int errorCode = 0;
	private Integer state = STATE_IDLE;
	/**
	 * Despite its name, this holds the session id of the run that actually started; setState
	 * compares it with sessionId.
	 */
	private double progress = 0;
	private double sessionId = 0;
	private Boolean stopRequested = false;
	private final Object lock = new Object();

	protected int getState() {
		return state;
	}

	public ProgressStateBean getStateBean() {
		return new ProgressStateBean(getState(), progress, errorCode);
	}

	public double getProgress() {
		return progress;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * A new id makes any older poller exit, because its loop condition compares its own id with
	 * this field.
	 */
	public void start2(double newSessionId, Bundle bundle) {
		synchronized (lock) {
			stopRequested = false;
			sessionId = newSessionId;
		}
		logger.debug("ProgressState::doStart sessionId:" + sessionId);
		startWhenIdle(sessionId, bundle);
	}

	private void startWhenIdle(double requestedSessionId, Bundle bundle) {
		final double sessionId = requestedSessionId;
		final Bundle startBundle = bundle;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Example: start2(1) is called while busy, then start2(2); the first poller sees
				// sessionId 2 and quits, which leaves only the second waiting for idle.
				while (!stopRequested && sessionId == ProgressState.this.sessionId) {
					synchronized (lock) {
						if (state == STATE_IDLE && !stopRequested) {
							// The state is checked again under the lock, so only one poller can
							// move from idle to started.
							progress = sessionId;
							onStarted();
							onStart(startBundle);
							break;
						}
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
	}

	protected void onStarted() {
		errorCode = 0;
		setState(STATE_STARTED, errorCode);
	}

	protected void onStart(Bundle bundle) {
	};

	/**
	 * When the state is idle or already stopping, this only sets the flag; that still cancels a
	 * poller that is waiting.
	 */
	public void stop() {
		synchronized (lock) {
			logger.debug("ProgressState::doStop sessionId:" + sessionId);
			stopRequested = true;
			
			// always call onStopped together with onStopping
			if (STATE_STOPPING != state && STATE_IDLE != state) {
				onStopping();
				onStopped();
			}
		}
	}

	protected void onStopping() {
		setState(STATE_STOPPING, errorCode);
	}

	protected void onStopped() {
	}

	/*
	 * Set state and error code; observers are notified only for the
	 * current session.
	 */
	public void setState(int _state, int _errorCode) {
		// ignore when the state is unchanged
		synchronized (lock) {
			// Repeated states are dropped, so observers see each transition once.
			if (state == _state) {
				return;
			}
			state = _state;
		}
		errorCode = _errorCode;

		// Example: session 1 is running when start2(2) arrives; progress is 1 and sessionId is 2,
		// so updates from session 1 change the state without notifying anyone.
		if (progress == sessionId) {
			setChanged();
			notifyObservers(getStateBean());
			if (STATE_ERROR == state) {
				// stop() then moves the error state to stopping and runs onStopped.
				stop();
			}
		}
	}

	public static String stateName(int state) {
		switch (state) {
		case STATE_IDLE:
			return "STATE_IDLE";
		case STATE_STARTED:
			return "STATE_STARTED";
		case STATE_COMPLETED:
			return "STATE_COMPLETED";
		case STATE_STOPPING:
			return "STATE_STOPPING";
		case STATE_ERROR:
			return "STATE_ERROR";
		default:
			return "STATE_UNDEFINED";
		}
	}
}
