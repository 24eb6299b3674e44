package com.galsario.remote.hotkey;

import android.graphics.PointF;

import java.util.Observable;

/**
 * Process-wide singleton that publishes the remote cursor position to observers, such as the
 * composing view.
 */
public class CursorPositionNotifier extends Observable {
    private static CursorPositionNotifier instance;

    private PointF position = new PointF();

    /**
     * Gets the single instance of CursorPositionNotifier.
     * 
     * @return single instance of CursorPositionNotifier
     */
    public static synchronized CursorPositionNotifier getInstance() {
        if (instance == null) {
            instance = new CursorPositionNotifier();
        }
        return instance;
    }

    /**
     * Instantiates a new cursor position notifier.
     */
    private CursorPositionNotifier() {
    }

    /**
     * Gets the position.
     * 
     * @return the position
     */
    public PointF getPosition() {
        return position;
    }

    /**
     * Sets the position.
     * 
     * @param position
     *            the new position
     */
    public void setPosition(PointF position) {
        // Changes are flagged only when null-ness flips or a coordinate differs. Setting the same
        // point again notifies no one, because Observable ignores calls without a prior
        // setChanged.
        if (this.position == null && position != null || this.position != null && position == null) {
            setChanged();
        }

        if (position != null && this.position != null
                && (this.position.x != position.x || this.position.y != position.y)) {
            setChanged();
        }

        // Keeps the caller's PointF instance, which getPosition returns as it is.
        this.position = position;

        notifyObservers(this.position);
    }

    /**
     * Clear position.
     */
    public void clearPosition() {
        setPosition(null);
    }

    /**
     * Notify position.
     */
    public void notifyPosition() {
        // Forces a notification even when the position is unchanged.
        setChanged();
        notifyObservers(position);
    }
}
