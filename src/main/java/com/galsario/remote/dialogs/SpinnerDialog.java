/*
 * Extends ProgressDialog with a method that hides and reshows the platform progress spinner. It
 * skips the spinner when the view is not found, for example before the dialog has been created.
 */
package com.galsario.remote.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

public class SpinnerDialog extends ProgressDialog {
    public SpinnerDialog(Context context) {
        super(context);
    }
    
    public SpinnerDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public void restartIndeterminate(Bundle args)
    {
        ProgressBar spinner = (ProgressBar)findViewById(android.R.id.progress);
        if(spinner != null) {
            spinner.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        }
    }
}
