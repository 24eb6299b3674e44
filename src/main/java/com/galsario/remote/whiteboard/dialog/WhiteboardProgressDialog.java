/*
 * Shows a transparent, full-screen progress dialog built from the wb_initializing_progress layout.
 * Its Cancel button starts hidden; when tapped, it cancels the dialog. A touch outside the content
 * does not cancel it.
 */
package com.galsario.remote.whiteboard.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsario.classroom.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhiteboardProgressDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "ST-View";
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    private TextView messageView = null;
    private LinearLayout panelView = null;
    private Button cancelButton = null;

    public WhiteboardProgressDialog(Context context) {
        // The TransparentDialog style is fixed here, so every instance uses it.
        super(context, R.style.TransparentDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LOG.trace("ConnectionProgressDialog::onCreate");

        View view = getLayoutInflater().inflate(R.layout.wb_initializing_progress, null);
        setContentView(view);

        // The window is stretched to the full screen in both directions, and FLAG_FULLSCREEN then
        // hides the status bar.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // hides status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        messageView = (TextView) view.findViewById(R.id.message);
        panelView = (LinearLayout) view.findViewById(R.id.panel);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        // Cancel starts GONE; this class has no code that shows it again.
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(this);
        // A tap outside the content doesn't close the dialog, so only Cancel or back navigation
        // can close it.
        setCanceledOnTouchOutside(false);

        super.onCreate(savedInstanceState);

        LOG.trace("ConnectionProgressDialog::onCreate-");

    }

    @Override
    public void onClick(View view) {
        LOG.trace("ConnectionProgressDialog::onClick+");

        // Only the Cancel view is handled; cancel() fires any cancel listener and then dismisses
        // the dialog.
        if(view.getId() == R.id.cancel) {
            cancel();
        }

        LOG.trace("ConnectionProgressDialog::onClick-");

    }

}
