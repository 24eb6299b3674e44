/*
 * Holds one process-wide controller that starts and stops a remote connection and broadcasts its
 * state to observers. startSession and stopSession forward to an inner SessionConnectProgress.
 * Once the base state machine accepts a start, it builds an STSessionConnectThread from the
 * Bundle's beans and passes that thread's results back through setState. Server info, beans and
 * timestamps are read from the current connect thread and are null before the first start.
 * Stopping ends the native session and joins the connect thread on two separate threads, then
 * returns the state to idle so a queued start can go ahead.
 */
package com.galsario.remote.progress;

import android.content.Context;
import android.os.Bundle;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ProgressStateBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.ServerStatusBean;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ProgressManager {
	private static ProgressManager instance;

	private SessionConnectProgress progressState = new SessionConnectProgress();
	private Context context = null;

	public ProgressManager(Context hwnd) {
		context = hwnd;
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the context from the
	 * first call is kept and later ones are ignored.
	 */
	synchronized public static ProgressManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProgressManager(context);
		}
		return instance;
	}

	public void startSession(double sessionId, Bundle bundle) {
		progressState.start2(sessionId, bundle);
	}

	public void stopSession() {
		progressState.stop();
	}

	public ServerInfoBean getServerInfo() {
		return progressState.getServerInfo();
	}

	public ServerStatusBean getServerStatus() {
		return progressState.getServerStatus();
	}

	public ServerBean getServerBean() {
		return progressState.getServerBean();
	}

	public Date getStartTime() {
		return progressState.getStartTime();
	}

	public Date getEndTime() {
		return progressState.getEndTime();
	}

	/**
	 * Only drops the static reference, so the next getInstance builds a fresh manager with its own
	 * SessionConnectProgress.
	 */
	public void releaseInstance() {
		instance = null;
	}

	public void addObserver(ProgressObserver observer) {
		progressState.addObserver(observer);
		// Pushes the current state at once, so a new observer does not have to wait for the next
		// change.
		observer.onProgressChanged(progressState, progressState.getStateBean());
	}

	public void removeObserver(ProgressObserver observer) {
		progressState.deleteObserver(observer);
	}

	public class SessionConnectProgress extends ProgressState implements STSessionConnectThread.OnStateChangedListener {
		private STSessionConnectThread connectThread = null;

		public SessionConnectProgress() {
			super();
		}

		public ServerInfoBean getServerInfo() {
			return (connectThread != null) ? connectThread.getServerInfo() : null;
		}

		public ServerStatusBean getServerStatus() {
			return (connectThread != null) ? connectThread.getServerStatus() : null;
		}

		public ServerBean getServerBean() {
			return (connectThread != null) ? connectThread.getServerBean() : null;
		}

		public Date getStartTime() {
			return (connectThread != null) ? connectThread.getStartTime() : null;
		}

		public Date getEndTime() {
			return (connectThread != null) ? connectThread.getEndTime() : null;
		}

		@Override
		protected void onStart(Bundle bundle) {
			super.onStart(bundle);
			// Beans are keyed by their class's canonical name; the Bundle must carry a ServerBean
			// under that key, because setBeans clones it.
			ServerBean sb = (ServerBean) bundle.getSerializable(ServerBean.class.getCanonicalName());
			ServerStatusBean ssb = (ServerStatusBean) bundle.getSerializable(ServerStatusBean.class.getCanonicalName());

			// getProgress() holds the session id that was accepted when the start began, so the
			// thread reports under that id.
			connectThread = new STSessionConnectThread(ProgressManager.this.context, getProgress());

			connectThread.setBeans(sb, ssb);
			connectThread.setOnStateChangedListener(this);
			connectThread.setName("STRSessionConnect");
			connectThread.start();
		}

		@Override
		protected void onStopped() {
			super.onStopped();
			// The native stop runs on its own thread so that stop(), which holds the state lock
			// here, returns without waiting on native code.
			new Thread(new Runnable() {
				@Override
				public void run() {
					JNILib.nativeSessionStop();
				}
			}).start();

			// interrupt and join the connect thread in a background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						connectThread.interrupt();
						connectThread.join();
					} catch (Exception e) {
					}

					// Going back to idle is what lets a waiting startWhenIdle loop begin the next
					// session; interrupt or join exceptions are swallowed, so this step still
					// runs.
					setState(ProgressState.STATE_IDLE, 0);
				}
			}).start();
		}

		@Override
		public void onStateChanged(ProgressStateBean stateBean) {
			// The thread's MSG_ codes have the same values as the STATE_ constants, so they are
			// stored as states directly.
			setState(stateBean.State, stateBean.Error);
		}
	}

	public static abstract class ProgressObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			// The casts expect a SessionConnectProgress and a ProgressStateBean, which is what
			// setState sends.
			onProgressChanged((SessionConnectProgress) observable, (ProgressStateBean) data);
		}

		protected abstract void onProgressChanged(SessionConnectProgress sp, ProgressStateBean psb);
	}
}
