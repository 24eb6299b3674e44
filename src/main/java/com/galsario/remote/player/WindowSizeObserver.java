package com.galsario.remote.player;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window's visible frame, which shrinks when the soft keyboard opens, and sends a copy
 * of the notify message with the new and old size (w, h, oldw, oldh) on each change.
 */
public class WindowSizeObserver implements ViewTreeObserver.OnGlobalLayoutListener {
    private Message notifyMessage;
    private View decorView;
    private final Rect frame = new Rect();
    private int width;
    private int height;

    public void setNotifyMessage(Message message) {
        notifyMessage = message;
    }

    public void attach(Activity activity) {
        detach();
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void detach() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            decorView = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (decorView == null) return;
        decorView.getWindowVisibleDisplayFrame(frame);
        if (frame.width() == width && frame.height() == height) return;

        Bundle data = new Bundle();
        data.putInt("w", frame.width());
        data.putInt("h", frame.height());
        data.putInt("oldw", width);
        data.putInt("oldh", height);
        width = frame.width();
        height = frame.height();
        if (notifyMessage != null) {
            Message message = Message.obtain(notifyMessage);
            message.setData(data);
            message.sendToTarget();
        }
    }
}
