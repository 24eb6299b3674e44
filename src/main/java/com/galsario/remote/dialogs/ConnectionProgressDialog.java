/*
 * Shows a full-screen transparent progress overlay while connecting, with a message, a backing
 * panel and a cancel button. onCreate inflates the layout and caches the views, so
 * updateFromBundle must run only after the dialog has been created. updateFromBundle then picks
 * the text, panel color and button state from boolean flags in the Bundle. Pressing the button
 * calls cancel, which also notifies any cancel listener set by the caller.
 */
package com.galsario.remote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsario.classroom.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionProgressDialog extends Dialog
    implements  View.OnClickListener
{
    /**
     * These are the Bundle keys read by updateFromBundle. When several are true, PRELOGIN wins
     * over WAKE_CONNECT, which wins over AUTO_CONNECT.
     */
    public static final String PRELOGIN_KEY         = "PreLogin";
    public static final String WAKE_CONNECT_KEY     = "WakeConnect";
    public static final String AUTO_CONNECT_KEY     = "AutoConnect";
    private final static Logger LOG = LoggerFactory.getLogger("ST-View");

    private TextView            messageView         = null;

    private ViewGroup           panel               = null;
    private Button              cancelButton        = null;

    public ConnectionProgressDialog(Context context)
    {
        super(context, R.style.TransparentDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        final View view = getLayoutInflater().inflate(R.layout.connection_progress, null);
        setContentView(view);
        // Stretches the window to match the screen in both directions so the panel covers it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        messageView = (TextView)view.findViewById(R.id.message);
        panel = (ViewGroup)view.findViewById(R.id.panel);
        cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        // Touches outside cannot dismiss the dialog, but back can still cancel it because
        // cancelable is left at its default.
        setCanceledOnTouchOutside(false);
        super.onCreate(savedInstanceState);
    }

    public void updateFromBundle(final Bundle args)
    {
        final ProgressBar spinner = (ProgressBar)findViewById(R.id.progress);
        spinner.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        // A non-null Bundle with none of the three flags set changes only the spinner, leaving the
        // previous text, color and button state.
        if (null != args) {
            final int color = getContext().getResources().getColor(R.color.screen_dark_transparent);
            if(args.getBoolean(PRELOGIN_KEY, false)) {
                messageView.setText(R.string.prelogin_msg);
                cancelButton.setVisibility(View.GONE);
            }
            else if(args.getBoolean(WAKE_CONNECT_KEY, false)) {
                panel.setBackgroundColor(color);
                messageView.setText(R.string.waking);
                cancelButton.setText(R.string.back_to_serverlist);
                cancelButton.setVisibility(View.VISIBLE);
            }
            else if(args.getBoolean(AUTO_CONNECT_KEY, false)) {
                panel.setBackgroundColor(color);
                messageView.setText(R.string.auto_connect_message);
                cancelButton.setText(R.string.cancel_button);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            panel.setBackgroundColor(Color.BLACK);
            messageView.setText(R.string.connecting);
            cancelButton.setText(R.string.cancel_button);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.cancel) {
			this.cancel();
        }
    }
}
