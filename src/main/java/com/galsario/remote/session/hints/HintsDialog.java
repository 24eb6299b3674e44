/*
 * Shows a full-screen dialog that hosts a HintsPager of help pages chosen by the session's control
 * capability. The pager is built in the constructor, and its view becomes the content in onCreate
 * and again after each orientation change. dismiss and reset pass through to the pager.
 */
package com.galsario.remote.session.hints;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.galsario.classroom.R;
import com.galsario.remote.session.SessionRolesFactory.SessionRolesControlCap;

public class HintsDialog extends Dialog  {
	
	private static final String TAG = "ST-View";

	protected HintsPager pager;
	private SessionRolesControlCap rolesCap;
	
	public HintsDialog(Context context, boolean win8Enabled, SessionRolesControlCap cap) {
        super(context, R.style.ViewPagerFullScreenDialog);
        // The context must be an Activity, or this cast fails.
        setOwnerActivity((Activity) context);
        // The capability must be stored before createPager, because the pager reads it in its
        // constructor.
        setRolesCap(cap);
		createPager(win8Enabled);
    }
	
	protected void createPager(boolean win8Enabled) {
		pager = new HintsPager(getContext(), win8Enabled, rolesCap) {
			@Override
			protected void onOrientationChanged() {
		        super.onOrientationChanged();
				HintsDialog.this.setContentView(HintsDialog.this.pager.createView());
			}
		};
		pager.setDialog(this);
	}

    public void setRolesCap(SessionRolesControlCap cap) {
        rolesCap = cap;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setContentView(pager.createView());
    }
    
    @Override
    public void onContentChanged() {
    	super.onContentChanged();
    	pager.onContentChanged();
    }
    
    public void restoreState(Bundle savedInstanceState) {
    	pager.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void dismiss() {
    	// The page is reset before dismissal, so a reopened dialog starts from the reset page.
    	pager.resetPage();
    	super.dismiss();
    }
    
    public void pauseHints() {
    	pager.isOrientationChanged();
    }
    
    public void reset() {
		pager.destroy();
    }

}
