package com.galsario.stubs;

import android.content.Context;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.AudioFormatBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.utils.TypeConversion;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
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
 * app's integrity check stays in force. The options and commands the app sends are kept for a
 * run to read; the session's commands and data come from what a run queues, until the session
 * stops.
 * A connect succeeds with a desktop of desktopWidth x desktopHeight, unless a run gave the
 * computer a password in passwords and the app sends another: then it gives the engine's
 * wrong-password result (0x101). The session's end status comes from queueStatus, or is CANCEL
 * (-1) once the session stops. Mouse, keyboard, clipboard and option calls are kept in order in
 * sent, mouse points mapped to the desktop with the zoom and pan that the app last gave
 * SessionContext. The session has no audio.
 * The LAN holds the streamers that a run adds: the awake ones answer each probe, the awake ones
 * asked for answer a handshake, and a wake-on-LAN packet wakes a sleeping one; the packets sent
 * are kept.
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
		sent.add("option " + type + " " + value);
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
		sessionStarted = true;
	}

	@Implementation
	protected static void nativeSessionStop() {
		sessionStopped = true;
		stops++;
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
		channelData = data.getData();
		copyFields(SessionDataBean.class, data, bean);
		return true;
	}

	/** Fills a bean the app passes in, as the engine's JNI field sets do. */
	private static <T> void copyFields(Class<T> type, T from, T to) {
		try {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					field.set(to, field.get(from));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// --- desktop session: connect, end status, input, clipboard, audio ---

	public static final List<String> sent = new CopyOnWriteArrayList<String>();
	public static volatile int desktopWidth = 1280;
	public static volatile int desktopHeight = 720;
	/** The password that a computer, by uid, holds; a computer not named here takes any. */
	public static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private static final BlockingQueue<Integer> statusQueue = new LinkedBlockingQueue<Integer>();
	private static volatile boolean sessionStarted = false;
	private static volatile byte[] channelData;
	private static volatile float zoom = 1, panX = 0, panY = 0;
	private static volatile int stops = 0;

	/** Ends the running session with this status, as nativeSessionStatusWait reports it. */
	public static void queueStatus(int status) {
		statusQueue.add(status);
	}

	static boolean isSessionStopped() {
		return sessionStopped;
	}

	static void setZoom(float z, float x, float y) {
		zoom = z;
		panX = x;
		panY = y;
	}

	@Implementation
	protected static int nativeGetSessionST() {
		return sessionStarted && !sessionStopped ? 0 : -1;
	}

	@Implementation
	protected static int nativeConnectToServer(ServerBean server, boolean utf8, ServerInfoBean info) {
		String password = passwords.get(server.getMacUid());
		if (password != null && !password.equals(server.getMacPwd())) {
			return 0x101;
		}
		info.mWidth = desktopWidth;
		info.mHeight = desktopHeight;
		info.mType = server.getMacServerType() >= 0 && server.getMacServerType() <= 6 ? server.getMacServerType() : ServerBean.SERVER_TYPE_WIN;
		info.mVersion = 33751040;
		info.mVersionStr = "2.3.0.0";
		return 0;
	}

	@Implementation
	protected static int nativeSessionStatusWait() {
		// the wait belongs to the session running now, even if another starts before it sees the stop
		int session = stops;
		while (!sessionStopped && stops == session) {
			try {
				Integer status = statusQueue.poll(100, TimeUnit.MILLISECONDS);
				if (status != null) {
					return status;
				}
			} catch (InterruptedException e) {
				// like the engine's wait, an interrupt does not end it
			}
		}
		return -1;
	}

	/** Hands over the payload of the data message read last. */
	@Implementation
	protected static int nativeGetDataChannel(byte[] buffer, long size) {
		byte[] data = channelData;
		if (data == null) {
			return 0;
		}
		int n = (int) Math.min(Math.min(size, buffer.length), data.length);
		System.arraycopy(data, 0, buffer, 0, n);
		return n;
	}

	@Implementation
	protected static void nativeSendMouseEvent(int code, int x, int y, int aux) {
		sent.add("mouse " + code + " " + Math.round((x - panX) / zoom) + " " + Math.round((y - panY) / zoom) + " " + aux);
	}

	@Implementation
	protected static void nativeSendMouseEventX(int code, long a, long b) {
		sent.add("mouseX " + code + " " + a + " " + b);
	}

	@Implementation
	protected static void nativeSendKeyboardEvent(int action, int code, int scanCode) {
		sent.add("key " + action + " " + code + " " + scanCode);
	}

	@Implementation
	protected static void nativeSendClipboardData(String text) {
		sent.add("clipboard " + text);
	}

	@Implementation
	protected static void nativeSessionOTMStart() {
		sent.add("otm start");
	}

	@Implementation
	protected static void nativeSessionOTMStop() {
		sent.add("otm stop");
	}

	@Implementation
	protected static boolean nativeAudioInit(AudioFormatBean format) {
		return false;
	}

	// --- computer list: LAN probe, handshake, wake-on-LAN ---

	/**
	 * The streamers on this LAN, none unless a run adds them; one whose getMacOnline() is false
	 * sleeps until a wake packet reaches it.
	 */
	public static final List<ServerBean> streamers = new CopyOnWriteArrayList<ServerBean>();
	/** The wake-on-LAN packets sent, each as "ip port mac" with the MAC in hex. */
	public static final List<String> wakePackets = new CopyOnWriteArrayList<String>();
	private static final BlockingQueue<ServerBean> probed = new LinkedBlockingQueue<ServerBean>();
	private static volatile int probeRun = 0;
	/** The run in which a reading thread began: a thread of an earlier run reads nothing more. */
	private static final ThreadLocal<Integer> readerRun = new ThreadLocal<Integer>();
	/** This run's reader, idle while it waits with every answer read. */
	private static volatile Thread reader;
	private static volatile boolean readerIdle = false;

	/**
	 * The awake streamers answer, all or those with a uid of asked, and the app reads their
	 * answers through nativeGetServerItem.
	 */
	private static List<ServerBean> answerProbe(ServerBean[] asked) {
		List<ServerBean> awake = new ArrayList<ServerBean>();
		for (ServerBean s : streamers) {
			if (s.getMacOnline() && (asked == null || isAsked(s, asked))) {
				awake.add(s);
				probed.add((ServerBean) s.clone());
			}
		}
		return awake;
	}

	private static boolean isAsked(ServerBean streamer, ServerBean[] asked) {
		for (ServerBean server : asked) {
			if (streamer.isSameUid(server)) {
				return true;
			}
		}
		return false;
	}

	/** Like the engine's, a probe returns once the app has read its answers (at most 2 s). */
	private static void awaitRead() {
		if (reader == null || !reader.isAlive()) {
			return;
		}
		readerIdle = false;
		for (int i = 0; i < 100 && !(readerIdle && probed.isEmpty()); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Implementation
	protected static ServerBean[] nativeLocalProbeServer(long ip, int max, byte[] sha1User) {
		ServerBean[] awake = answerProbe(null).toArray(new ServerBean[0]);
		awaitRead();
		return awake;
	}

	/** Blocks for the next answer to a probe; false once the run that started it is over. */
	@Implementation
	protected static boolean nativeGetServerItem(ServerBean bean) {
		if (readerRun.get() == null) {
			readerRun.set(probeRun);
		}
		int run = readerRun.get();
		if (run == probeRun) {
			reader = Thread.currentThread();
		}
		ServerBean next = null;
		while (next == null && run == probeRun) {
			readerIdle = probed.isEmpty();
			try {
				next = probed.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return false;
			}
		}
		readerIdle = false;
		if (next == null) {
			return false;
		}
		copyFields(ServerBean.class, next, bean);
		return true;
	}

	/**
	 * A handshake is a probe of the given servers: the awake streamers with their uids answer it,
	 * and no other. It reaches each given server whose uid an awake streamer has, at the address
	 * it was sent to, and is answered like a probe.
	 */
	@Implementation
	protected static ServerBean[] nativeLiteHandshake(ServerBean[] servers, int timeout, boolean localOnly) {
		List<ServerBean> reached = new ArrayList<ServerBean>();
		for (ServerBean awake : answerProbe(servers)) {
			for (ServerBean server : servers) {
				if (awake.isSameUid(server)) {
					ServerBean answer = (ServerBean) server.clone();
					answer.setMacOnline(true);
					reached.add(answer);
					probed.add(answer);
				}
			}
		}
		awaitRead();
		return reached.toArray(new ServerBean[0]);
	}

	/** Wakes the sleeping streamer with this MAC, or at this address if its MAC isn't known. */
	@Implementation
	protected static boolean nativeWakeOnLAN(String ip, byte[] mac, int port) {
		wakePackets.add(ip + " " + port + " " + (mac == null ? "" : TypeConversion.bytesToHex(mac)));
		for (ServerBean s : streamers) {
			if (!s.getMacOnline() && (s.getMacHWAddr() != null ? Arrays.equals(mac, s.getMacHWAddr()) : ip.equals(s.getMacIP()))) {
				s.setMacOnline(true);
			}
		}
		return true;
	}

	@Resetter
	public static void reset() {
		options.clear();
		sentCmds.clear();
		cmdQueue.clear();
		dataQueue.clear();
		sessionStopped = false;
		sent.clear();
		statusQueue.clear();
		sessionStarted = false;
		channelData = null;
		desktopWidth = 1280;
		desktopHeight = 720;
		passwords.clear();
		setZoom(1, 0, 0);
		streamers.clear();
		wakePackets.clear();
		probed.clear();
		probeRun++;
		reader = null;
	}
}
