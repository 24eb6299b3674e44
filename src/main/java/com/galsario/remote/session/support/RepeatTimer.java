/*
 * Fires a one-shot tick after an interval and, after each tick, a timeout after a delay, both
 * delivered through a Handler as onTick and onTimeout for subclasses. start arms the first tick
 * and stop cancels both messages. restart pushes a pending tick back by a full interval and turns
 * any pending timeout into onReset. The running flag is guarded by the timer's monitor, so
 * messages handled after stop are dropped.
 */
package com.galsario.remote.session.support;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeatTimer {

    private static final Logger log = LoggerFactory.getLogger("ST-View");

    private class TimerHandler extends Handler {

        public final static int MSG_TICK = 1;
        public final static int MSG_TIMEOUT = 2;

        /**
         * Binds to the Looper of the thread that builds the timer, so that thread must have one.
         */
        TimerHandler() {
        }

        TimerHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the flag read is locked; the callbacks below run outside the monitor.
            synchronized (RepeatTimer.this) {
                if (!running)
                    return;
            }
            switch (msg.what) {
                case MSG_TICK:     //tick
                    // A tick schedules only the timeout; no further tick follows unless start or
                    // restart is called again.
                    handler.sendEmptyMessageAtTime(MSG_TIMEOUT, SystemClock.uptimeMillis() + delayMillis);
                    onTick();
                    break;
                case MSG_TIMEOUT:  //timeout
                    onTimeout();
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
        }

    }

    private TimerHandler handler;
    private long intervalMillis;
    private long delayMillis;
    private boolean running;

    public RepeatTimer() {
        intervalMillis = 0;
        delayMillis = 0;
        running = false;
        handler = new TimerHandler();
    }

    public RepeatTimer(Handler handler) {
        intervalMillis = 0;
        delayMillis = 0;
        running = false;
        this.handler = new TimerHandler(handler);
    }

    public synchronized void start(long interval_millis, long delay_millis) {
        running = true;
        this.intervalMillis = interval_millis;
        this.delayMillis = delay_millis;
        // Calling start while already running adds another pending tick rather than replacing the
        // first.
        handler.sendEmptyMessageAtTime(TimerHandler.MSG_TICK, SystemClock.uptimeMillis() + intervalMillis);
    }

    public synchronized void stop() {
        running = false;
        handler.removeMessages(TimerHandler.MSG_TICK);
        handler.removeMessages(TimerHandler.MSG_TIMEOUT);
    }

    public synchronized void restart() {
        if (!running) {
            return;
        }

        // notify a pending timeout
        if (handler.hasMessages(TimerHandler.MSG_TIMEOUT)) {
            // The cancelled timeout is reported through onReset instead of onTimeout.
            handler.removeMessages(TimerHandler.MSG_TIMEOUT);
            onReset();          // consume timeout
        }

        // reset tick
        handler.removeMessages(TimerHandler.MSG_TICK);
        handler.sendEmptyMessageAtTime(TimerHandler.MSG_TICK, SystemClock.uptimeMillis() + intervalMillis);
    }

    protected void onTick() {
    }

    protected void onTimeout() {
    }

    protected void onReset() {
    }

}
