package com.galsario.remote.player;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The layer above the desktop that holds the session's panels: the control panel, its icon and
 * the session manager. Touches that no panel takes pass through to the desktop.
 */
public class OverlayView extends RelativeLayout {

    public OverlayView(Context context) {
        super(context);
    }

    public RelativeLayout.LayoutParams getDefaultLayoutParams() {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void saveState(Bundle outState) {
        outState.putInt("mOverlayVisibility", getVisibility());
    }

    public void restoreState(Bundle savedInstanceState) {
        setVisibility(savedInstanceState.getInt("mOverlayVisibility", View.VISIBLE));
    }
}
