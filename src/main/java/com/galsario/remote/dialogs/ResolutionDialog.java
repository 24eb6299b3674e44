/*
 * Warns that the streamer resolution is exceeded and offers Continue or Cancel, with a checkbox
 * kept in the "never_prompt_resolution" preference. onCreate builds the view and buttons and loads
 * the preferences. prepareDialog must be called after that, because it reads those preferences and
 * finds the checkbox in the inflated view. Continue saves the checkbox state and, if a handler was
 * given, sends it message 101.
 */
package com.galsario.remote.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;

import com.galsario.classroom.R;
import com.galsario.remote.MessageHandler;
import com.galsario.remote.utils.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResolutionDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "ST-View";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);
    private SharedPreferences preferences;
    private MessageHandler handler;

    public ResolutionDialog(Context context) {
        super (context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.trace("ResolutionDialog::onCreate+");

        // AlertDialog's onCreate installs the view, icon, title and buttons, so all of them are
        // set before super.onCreate runs.
        setView(getLayoutInflater().inflate(R.layout.session_dialog_streamer_resolution_exceeded, null));

        setIcon(Build.VERSION.SDK_INT >= 11 ? R.drawable.ic_dialog_alert_holo_light : android.R.drawable.ic_dialog_alert);

        setTitle(R.string.prompt_streamer_resolution_exceeded_title );

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.continue_button), this );
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button), this );

        preferences = Common.getPreferences( getContext() );
        LOG.trace("ResolutionDialog::onCreate-");
        super.onCreate(savedInstanceState);
    }

    public void prepareDialog(Bundle args, MessageHandler handler ) {
        LOG.trace("ResolutionDialog::onPrepareDialog+");

        this.handler = handler;
        ((CheckBox) findViewById(R.id.prompt_streamer_resolution_exceeded_checkbox)).setChecked( preferences.getBoolean("never_prompt_resolution", true) );

        LOG.trace("ResolutionDialog::onPrepareDialog-");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LOG.trace("ResolutionDialog::onClick+");

        // Only Continue saves the checkbox and notifies the handler. Cancel falls through, and
        // AlertDialog still dismisses the dialog for either button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            CheckBox checkbox = (CheckBox)findViewById(R.id.prompt_streamer_resolution_exceeded_checkbox);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("never_prompt_resolution", checkbox.isChecked());
            editor.commit();

            if (handler != null) {
                handler.sendEmptyMessage(101);
            }
        }

        LOG.trace("ResolutionDialog::onClick-");
    }
}
