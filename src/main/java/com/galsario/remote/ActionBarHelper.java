/*
 * Wraps an Activity's action bar to toggle title display and the home-as-up affordance, and holds
 * a version-guarded routine that swaps the up indicator icon. The constructor captures the action
 * bar once, so every instance method acts on that same object. It should only be built for
 * activities that have an action bar, because the methods use the captured reference without a
 * null check.
 */
package com.galsario.remote;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import com.galsario.remote.utils.ViewUtil;

public class ActionBarHelper
{
    private Activity activity;
    private ActionBar actionBar;
    
    public ActionBarHelper(Activity act)
    {
        actionBar = act.getActionBar();
        activity = act;
    }
    
    /**
     * Both title setters turn title display on first, so a title hidden earlier with
     * setShowTitle(false) appears again.
     */
    public void setTitle(int resID)
    {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(resID);
    }
    
    public void setTitle(CharSequence chStr)
    {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(chStr);
    }
    
    public void setShowTitle(boolean show)
    {
        actionBar.setDisplayShowTitleEnabled(show);
    }
    
    public void enableHomeUp()
    {
        // On API levels below 14 the call is skipped without any notice to the caller.
        if (Build.VERSION.SDK_INT >= 14)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    public void disableHomeUp(Context ctx)
    {
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    private static void setHomeIndicator(Activity activity, int icon) 
    {
    	if (Build.VERSION.SDK_INT < 11)
    		return;

		final ActionBar actionBar = activity.getActionBar();
		
		// From API 18 the public setter is used. Older versions edit the system up view found by
		// internal id, which may be absent, hence the null check.
		if (Build.VERSION.SDK_INT >= 18) {
			actionBar.setHomeAsUpIndicator(icon);
		}
		else {
			// older action bars: set the image of the system "up" view directly
			final ImageView upView = (ImageView) activity.findViewById(ViewUtil.getInternalViewId("up"));
			if (upView != null)
				upView.setImageResource(icon);
		}
    }
}
