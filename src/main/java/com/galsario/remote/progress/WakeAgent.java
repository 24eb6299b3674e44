/*
 * Sends Wake-on-LAN packets through the native library and decodes packed wake error values, whose
 * upper 16 bits hold an error type and whose lower 16 bits hold a code.
 */
package com.galsario.remote.progress;

import android.content.Context;

import com.galsario.remote.JNILib;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.FulongTaskFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wakes servers
 */
public class WakeAgent {
	private final Logger logger = LoggerFactory.getLogger("ST-WakeAgent");

    public static final int CODE_SHIFT = 16;
    /**
     * As an int this is 0xFFFF0000, the upper half of the error value.
     */
    public static final int CODE_MASK = 0xFFFF << CODE_SHIFT;

    public static final int ERROR_NONE = 0;
    public static final int ERROR_FULONG = 1;

    private FulongTaskFuture task;

    private Context context;
    private FulongSettings session;

    /**
     * Constructor
     * @param context context
     */
    public WakeAgent(Context context) {
        this.context = context;
        session = RemoteApp.getFulongClientFrom(context);
    }

    public void sendWakePacket(byte[] targetMac, String broadcastIp, int serviceId) {
        JNILib.nativeWakeOnLAN(broadcastIp, targetMac, serviceId);
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Names come from the type half only, so 0x00010007 and 0x00010009 both give
     * WAKE_ERROR_FULONG.
     */
    protected String getErrorName(int err) {
        switch (getErrorType(err)) {
            case ERROR_NONE:
                return "WAKE_ERROR_NONE";

            case ERROR_FULONG:
                return "WAKE_ERROR_FULONG";

            default:
                return "WAKE_ERROR_UNKNOWN";
        }
    }

    /**
     * For example, 0x00010005 gives type 1 (ERROR_FULONG) and, through getErrorCode, code 5. The
     * shift is signed, so a value with its top bit set yields a negative type, which getErrorName
     * reports as WAKE_ERROR_UNKNOWN.
     */
    protected int getErrorType(int err) {
        return (err & CODE_MASK) >> CODE_SHIFT;
    }

    protected int getErrorCode(int err) {
        return err & ~CODE_MASK ;
    }
}
