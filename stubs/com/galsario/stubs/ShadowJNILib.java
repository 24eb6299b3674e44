package com.galsario.stubs;

import android.content.Context;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native remote-desktop engine (libstffmpeg, libiris-jni), which can't be had
 * here: a Robolectric shadow of JNILib that loads no library. nativeSetContext refuses, so the
 * app's integrity check stays in force. The options, commands and mouse events the app sends
 * are kept for a run to read; the session's commands and data come from what a run queues,
 * until the session stops.
 */
@Implements(JNILib.class)
public class ShadowJNILib {
	public static final Map<Integer, Integer> options = new ConcurrentHashMap<Integer, Integer>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static boolean nativeSetContext(Context ctx) {
		return false;
	}

	@Implementation
	protected static void nativeSetOption(int type, int value) {
		options.put(type, value);
	}

	public static final List<SessionCmdBean> sentCmds = new CopyOnWriteArrayList<SessionCmdBean>();
	private static final BlockingQueue<SessionCmdBean> cmdQueue = new LinkedBlockingQueue<SessionCmdBean>();
	private static final BlockingQueue<SessionDataBean> dataQueue = new LinkedBlockingQueue<SessionDataBean>();
	private static volatile boolean sessionStopped = false;

	public static void queueCmd(SessionCmdBean bean) {
		cmdQueue.add(bean);
	}

	public static void queueData(SessionDataBean bean) {
		dataQueue.add(bean);
	}

	/** The next queued message; null after a wait of 100 ms, an interrupt or a stop. */
	private static <T> T next(BlockingQueue<T> queue) {
		if (sessionStopped) {
			return null;
		}
		try {
			return queue.poll(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Implementation
	protected static void nativeSessionStart() {
		sessionStopped = false;
	}

	@Implementation
	protected static void nativeSessionStop() {
		sessionStopped = true;
	}

	@Implementation
	protected static boolean nativeSessionCmdSend(SessionCmdBean bean) {
		sentCmds.add(bean);
		return true;
	}

	@Implementation
	protected static boolean nativeSessionCmdRead(SessionCmdBean bean) {
		SessionCmdBean cmd = next(cmdQueue);
		if (cmd == null) {
			return false;
		}
		bean.setPluginId((short) cmd.getPluginId());
		bean.setMsgType((short) cmd.getMsgType());
		bean.setWparam(cmd.getWparam());
		bean.setLparam(cmd.getLparam());
		bean.setRes(cmd.getRes() != null ? cmd.getRes() : new byte[0]);
		return true;
	}

	@Implementation
	protected static boolean nativeSessionDataRead(SessionDataBean bean) {
		SessionDataBean data = next(dataQueue);
		if (data == null) {
			return false;
		}
		try {
			for (Field field : SessionDataBean.class.getDeclaredFields()) {
				if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(bean, field.get(data));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	// Whiteboard: the mouse events the app sends (drawing), each as {code, x, y, aux}.
	public static final List<int[]> mouseEvents = new CopyOnWriteArrayList<int[]>();

	@Implementation
	protected static void nativeSendMouseEvent(int code, int x, int y, int aux) {
		mouseEvents.add(new int[] {code, x, y, aux});
	}

	@Resetter
	public static void reset() {
		options.clear();
		sentCmds.clear();
		cmdQueue.clear();
		dataQueue.clear();
		sessionStopped = false;
		mouseEvents.clear();
	}
}
