/*
 * Static bridge to two native libraries, loaded in the class's static initializer, so the first
 * use of any member loads them; a failed load throws UnsatisfiedLinkError out of class
 * initialization and the class becomes unusable. Every other member is a native method, grouped by
 * area: client setup and teardown, server connection, discovery and handshake, session data and
 * command exchange through bean objects, mouse, keyboard and joystick input, audio, options,
 * tracking data and diagnostics. The Java side keeps no fields; all state lives behind the native
 * calls.
 */
package com.galsario.remote;

import android.content.Context;

import com.galsario.remote.bean.AudioFormatBean;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;

public class JNILib {
	static {
		// Runs once when the class is initialized, before any native method can be bound.
		init();
	}

	/**
	 * Public, so it can be called again; the JVM ignores a repeat load of a library already loaded
	 * by the same class loader.
	 */
	public static void init() {
		// Loaded in this order; if the first load throws, the second is never attempted.
		System.loadLibrary("stffmpeg");
		System.loadLibrary("iris-jni");
	}

	public static native void nativeClientInit();

	public static native void nativeClientClose(boolean bSaveBmp) ;

	public static native boolean nativeSetContext(Context ctx) ;

	public static native void nativeSetAuthType(int authType);

	public static native int nativeConnectToServer(ServerBean serverBean,
            boolean encEnable, ServerInfoBean serverInfoBean);

	public static native void nativeSessionStart();

	public static native void nativeSessionStop();

	public static native boolean nativeSessionDataRead(SessionDataBean sDataBean);

	public static native boolean nativeSessionDataSend(SessionDataBean sDataBean);

	public static native boolean nativeSessionCmdRead(SessionCmdBean sDataBean) ;
	
	public static native boolean nativeSessionCmdSend(SessionCmdBean sDataBean);

	public static native boolean nativeGetServerItem(ServerBean serverBean);
	
	public static native ServerBean[] nativeLiteHandshake(
            ServerBean[]		serverBeans,
            int          			timeout,
            boolean					localOnly
    );

	public static native void nativeGetBenchmark(BenchmarkBean bb, int step);

	public static native int nativeGetClientEnvCapMask();
	public static native void nativeSendMouseEvent(int x, int y,
            int buttonState, int fMouseMove);

	public static native void nativeSendJoystickEvent(int x,	long lx, long ly);

	public static native void nativeSendKeyboardEvent(int keyCode, int down, int metaState) ;

	public static native void nativeSetOption(int type, int value);

	public static native int nativeGetDataChannel(byte[] pChBuf, long semBuf);

	public static native void nativeSessionOTMStart();

	public static native void nativeSessionOTMStop();
	
	/*
	*begin======================audio========================
	*/
	public static native boolean nativeAudioInit(AudioFormatBean afb) ;

	public static native void nativeAudioStart();

	public static native void nativeAudioStop();

	public static native void nativeAudioClose();

	public static native boolean nativeAudioGetShortArray(short[] abuf, long dwSize) ;

	public static native boolean nativeAudioCheck();
	/*
	*end======================audio========================
	*/
	
	public static native int nativeSessionStatusWait();
	public static native void nativeInitTrackingParam(String[] params);
	public static native void nativeSendProfileData(String iKey, int event, byte[] data);

	public static native void nativeSendMouseEventX(int button_state, long time, long flags);
	public static native void nativeSendClipboardData(String data);

	/**
	 * Takes a token, a progress maximum and a MAC byte array and returns discovered servers as
	 * ServerBean objects.
	 */
	public static native ServerBean[] nativeLocalProbeServer(long token,int mainProgressMax,byte[] mac);

	public static native void nativeDebugDumpAlloc();

	public static native void nativeSetOptionValue(int type, String value);

	public static native void nativeWindowSizeChanged(int x, int y, int width, int height);
	
	/**
	 * Returns whether the wake request was sent for the given IP, MAC and port.
	 */
	public static native boolean nativeWakeOnLAN(String ip, byte[] mac, int port);
	
	public static native int nativeGetSessionST();
}
