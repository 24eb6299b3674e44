/*
 * Estimates per-axis finger speed, and how it changes between touch-move events, and uses it to
 * scale cursor deltas. onTouch resets all tracking on ACTION_DOWN and feeds each ACTION_MOVE into
 * trackMove, which updates the direction flags, speeds and accelerations. computeAcceleration
 * reads those fields, so it reflects the most recent move event. Returning false from onTouch
 * leaves the event unconsumed, so the view's other touch handling still runs.
 */
package com.galsario.remote.session.trackpad;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks user gesture speed to accelerate the movement delta for remote cursor.
 */
public class CursorAccelerator implements View.OnTouchListener {
    private final Logger logger = LoggerFactory.getLogger("ST-View");

    /**
     * Position and timestamp of the previous event; each move measures its delta against them.
     */
    private PointF lastPoint = new PointF();
    private long lastEventTime = 0;
    /**
     * Accelerations are speed changes in pixels per second divided by 1000; the lastSpeed values
     * are the previous move's absolute speeds in pixels per second.
     */
    private float accelX = 0, accelY = 0,
            lastSpeedX = 0,
            lastSpeedY = 0;

    private MOVEDIRECTION lastDirectionX = MOVEDIRECTION.NOTMOVE;
    private MOVEDIRECTION lastDirectionY = MOVEDIRECTION.NOTMOVE;
    /**
     * True when the latest move changed direction on that axis, which includes starting or
     * stopping.
     */
    private boolean changedX = false;
    private boolean changedY = false;
    /**
     * A delta within plus or minus this many pixels counts as NOTMOVE.
     */
    private float moveThreshold = 0.1f;

    private enum MOVEDIRECTION {
        FORWARD,
        BACKWARD,
        NOTMOVE
    }

    public CursorAccelerator(Context context) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                this.lastPoint.set(event.getX(), event.getY());
                this.lastEventTime = event.getEventTime();

                // Clear speeds and accelerations so a new gesture does not inherit the previous
                // gesture's speed.
                lastSpeedX = lastSpeedY = 0;
                this.accelY = accelX = 0;

                this.lastDirectionX = this.lastDirectionY = MOVEDIRECTION.NOTMOVE;
                break;

            case MotionEvent.ACTION_MOVE:
                this.trackMove(event.getEventTime(), event.getX(), event.getY());
                break;
            default:
        }

        return false;
    }

    /**
     * Slowing down gives a negative acceleration, which is clamped to 0 here, so the factor in
     * computeAcceleration stays at least 1 when speedScalar is not negative.
     */
    private float getAccelX() {
        return accelX > 0 ? accelX : 0;
    }

    private float getAccelY() {
        return accelY > 0 ? accelY : 0;
    }

    /**
     * Scales a movement delta by the tracked acceleration on the given axis.
     * Right after a direction change, a delta beyond 0.01 is reduced to a unit step.
     */
    public float computeAcceleration(float acc_scalar, float speedScalar, float nowSpeed, boolean isXaxis) {

        // On a direction change, a delta with magnitude over 0.01 becomes exactly 1 or -1; for
        // example, -7.3 returns -1. Otherwise, with acc_scalar 1, speedScalar 2 and acceleration
        // 0.2, a delta of 5 becomes 1 * (1 + 0.4) * 5 = 7.
        if ((isXaxis ? changedX : changedY)) {
            if ((nowSpeed > 0.01 || nowSpeed < -0.01)) {
                float scalar = nowSpeed > 0 ? 1 : -1;
                return scalar;
            }
        }
        return acc_scalar * (1.0f + speedScalar * (isXaxis ? getAccelX() : getAccelY())) * nowSpeed;
    }

    private void trackMove(long eventTime, float x, float y) {

        float dx, dy;

        MOVEDIRECTION movedir;
        dx = x - this.lastPoint.x;

        // Direction is classified before the absolute value is taken, because the sign is lost
        // after Math.abs.
        if (dx > moveThreshold) {
            movedir = MOVEDIRECTION.FORWARD;
        } else if (dx < -moveThreshold) {
            movedir = MOVEDIRECTION.BACKWARD;
        } else {
            movedir = MOVEDIRECTION.NOTMOVE;
        }
        if (movedir != this.lastDirectionX) {
            this.changedX = true;
        } else {
            this.changedX = false;
        }
        this.lastDirectionX = movedir;
        dx = Math.abs(dx);

        dy = y - this.lastPoint.y;

        if (dy > moveThreshold) {
            movedir = MOVEDIRECTION.FORWARD;
        } else if (dy < -moveThreshold) {
            movedir = MOVEDIRECTION.BACKWARD;
        } else {
            movedir = MOVEDIRECTION.NOTMOVE;
        }
        if (movedir != this.lastDirectionY) {
            this.changedY = true;
        } else {
            this.changedY = false;
        }
        this.lastDirectionY = movedir;
        dy = Math.abs(dy);

        // Two events with the same timestamp would divide by zero, so a 0 ms gap is treated as 1
        // ms.
        long diffTime = (eventTime - this.lastEventTime) == 0 ? 1 : (eventTime - this.lastEventTime);
        float diffTimeSeconds = diffTime / 1000.0f;

        float speedX = dx / diffTimeSeconds;
        float speedY = dy / diffTimeSeconds;

        // Example: 5 px in 10 ms gives 500 px/s; with a previous speed of 300 px/s, accelX = 200 /
        // 1000 = 0.2.
        this.accelX = (speedX - this.lastSpeedX) / 1000.0f;
        this.accelY = (speedY - this.lastSpeedY) / 1000.0f;

        this.lastSpeedX = speedX;
        this.lastSpeedY = speedY;
        this.lastEventTime = eventTime;

        this.lastPoint.set(x, y);
    }
}
