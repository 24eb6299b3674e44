package com.galsario.remote.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.hotkey.Softkeyboard;
import com.galsario.remote.session.gesture.GestureController;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

/**
 * The desktop screen: it holds the renderer's view, the gesture pad that turns touches into mouse
 * input, and the panels above them, and it is the editor the soft keyboard types into.
 */
public class RemoteSurfaceView extends RelativeLayout {
    private final GestureController gesturePad = new GestureController();
    private ZoomControl zoomControl;
    private Softkeyboard softkeyboard;

    public RemoteSurfaceView(Context context) {
        super(context);
    }

    /**
     * Comes before init, which hands the zoom to the gesture pad.
     */
    public void setZoomControl(ZoomControl zoomControl) {
        this.zoomControl = zoomControl;
        gesturePad.setZoomControl(zoomControl);
    }

    public void init(ServerInfoBean serverInfo, Handler handler) {
        gesturePad.attach(this, handler, serverInfo);
    }

    public GestureController getGesturePad() {
        return gesturePad;
    }

    /**
     * Win8 mode passes every finger to the desktop as a touch point.
     */
    public void setWin8Mode(boolean win8) {
        gesturePad.setTrackpadMode(win8);
    }

    public void setSoftkeyboard(Softkeyboard softkeyboard) {
        this.softkeyboard = softkeyboard;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return softkeyboard != null ? softkeyboard.createInputConnection(this, outAttrs)
                : super.onCreateInputConnection(outAttrs);
    }

    /**
     * The zoom and pan survive a recreation of the activity.
     */
    public void saveState(Bundle outState) {
        ZoomState state = zoomControl.getState();
        outState.putFloat("mZoom", state.getZoom());
        outState.putInt("mPanX", state.getPanX());
        outState.putInt("mPanY", state.getPanY());
    }

    public void restoreState(Bundle savedInstanceState) {
        ZoomState state = zoomControl.getState();
        state.setZoom(savedInstanceState.getFloat("mZoom", state.getZoom()), false);
        state.setPan(savedInstanceState.getInt("mPanX"), savedInstanceState.getInt("mPanY"), false);
        state.notifyIfChanged();
    }
}
