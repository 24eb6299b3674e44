/*
 * Forwards zoom changes to a renderer: on each notification the Observable, which must be a
 * ZoomState, supplies zoom and integer pan, passed to setTransform as floats; arg is ignored.
 */
package com.galsario.remote.player;

import com.galsario.remote.zoom.ZoomState;

import java.util.Observable;
import java.util.Observer;

public class ZoomObserver implements Observer {

    private final IDesktopRenderer renderer;

    public ZoomObserver(IDesktopRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void update(Observable o, Object arg) {
        ZoomState zoomState = (ZoomState) o;

        float zoom = zoomState.getZoom();
        int panX = zoomState.getPanX();
        int panY = zoomState.getPanY();

        renderer.setTransform(panX, panY, zoom);
    }
}
