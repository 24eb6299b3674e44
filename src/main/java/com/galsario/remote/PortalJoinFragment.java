/*
 * Joins a shared classroom session using a server address, a meeting code and a nickname, typed in
 * or filled from a scanned QR code. The join button builds a ServerBean, saves the inputs and
 * posts a start message to uiHandler, which bumps lastSessionId and hands the bundle to
 * ProgressManager. Progress comes back through progressListener as messages to the same handler,
 * and updateProgressView drops stale or cancelled updates before it shows the progress dialog,
 * launches DesktopActivity or reports an error. configJniClient pushes native client options
 * through JNILib on view creation and before every join. The mode from Common.isUseSc, mirrored in
 * scMode, picks which stored address is shown and which auth type is set, and the session id,
 * cancel flag and scMode are saved across recreation.
 */
package com.galsario.remote;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.galsario.classroom.R;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.ProgressStateBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.ServerStatusBean;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.dialogs.ConnectionProgressDialog;
import com.galsario.remote.form.FormFieldValidator;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.player.PlaybackThread;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.progress.ProgressHandler;
import com.galsario.remote.progress.ProgressManager;
import com.galsario.remote.progress.ProgressState;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.IrisMsgConsts;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.Spid;
import com.galsario.remote.utils.StKeyManager;
import com.galsario.remote.utils.StPattern;
import com.galsario.remote.utils.SystemInfo;
import com.galsario.remote.utils.ViewUtil;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalJoinFragment extends Fragment {
    private final Logger logger = LoggerFactory.getLogger("ST-Join");

    /**
     * Static, so every instance shares it, and each onCreateView replaces it with the session
     * object taken from the current activity.
     */
    private static FulongSettings remoteAppSession;

    private ProgressManager progressController;
    /**
     * Created in startSessionDisplay only when null, then interrupted, joined and set back to null
     * when the desktop activity returns with request code 1.
     */
    private PlaybackThread playbackThread;
    private View urlAddressRow;
    private EditText urlText;
    private EditText meetingCodeText;
    private EditText meetingNameText;
    private ServerBean serverBean;
    private Button joinButton;

    /**
     * Raised by one for each start message handled by uiHandler, so the first join uses 1.0.
     * updateProgressView compares it with ProgressStateBean.SessionId to drop updates from an
     * earlier join.
     */
    private double lastSessionId = 0.0;
    /**
     * Set on cancel and cleared in onProgressStart. While it is true, every progress update is
     * ignored, even one carrying the current session id.
     */
    private boolean lastSessionCancelled = false;

    private SharedPreferences prefs = null;

    /**
     * Common.applyGraphicsConfig fills this object in configJniClient, and its decoderType and
     * renderType fields are then sent to the native client.
     */
    private final SessionContext.VideoMode sessionOptions = new SessionContext.VideoMode(1, 1);

    /**
     * Written by saveInputs only while the address row is shown, and read back when Common.isUseSc
     * is true.
     */
    public final static String MEETING_CLOUD_ADDR_KEY = "SP_KEY_MEETING_CLOUD_ADDR";
    private final static String MEETING_CODE_KEY = "SP_KEY_MEETING_CODE";
    private final static String MEETING_NICKNAME_KEY = "SP_KEY_MEETING_NICKNAME";

    /**
     * Both flags are set by the field validators, and updateJoinButtonState enables the join
     * button only when both are true.
     */
    private boolean codeValid = false;
    private boolean urlValid = false;
    /**
     * Same shape that handleScanResult parses: host and optional port as the authority, and the
     * session token in the session query parameter.
     */
    private static final String MEETING_URL_FORMAT = "st-classroom://%s/meeting?session=%s";
    private TextView freeTrialText;
    private ImageView qrScanButton;
    private View navForwardButton;
    /**
     * Last mode this fragment applied. It is false on a fresh start, so the first onResume in the
     * other mode reloads the address for that mode.
     */
    private boolean scMode = false;

    /**
     * Builds the join page and prepares the native client. Saved state skips nativeClientInit, so
     * the native client is initialised only on the first creation.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                    android.view.ViewGroup container,
                                    Bundle savedInstanceState) {
        logger.trace("savedInstanceState={}", savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            JNILib.nativeClientInit();
        }

        View layout = inflater.inflate(R.layout.portal_student, container, false);

        // prefs must be set before initViews, because setupInputValidation calls
        // restoreSavedInputs, which reads it, and configJniClient reads it too.
        prefs = Common.getPreferences(getActivity());
        remoteAppSession = RemoteApp.getFulongClientFrom(getActivity());
        progressController = ProgressManager.getInstance(getActivity());

        initViews(layout);
        configJniClient();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.trace("");
    }

    /**
     * Binds the input fields and buttons and wires their listeners. The validators are set up
     * here, so the join button starts out disabled until both the address and the code pass.
     */
    private void initViews(View layout) {
        joinButton = layout.findViewById(R.id.join_btn);

        urlAddressRow = layout.findViewById(R.id.url_addr_row);
        urlText = (EditText) layout.findViewById(R.id.url_text);
        meetingCodeText = (EditText) layout.findViewById(R.id.meeting_code_text);
        meetingNameText = (EditText) layout.findViewById(R.id.meeting_peer_name);

        setupInputValidation();

        freeTrialText = layout.findViewById(R.id.free_trial);
        freeTrialText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                                 Uri.parse("https://www.vendor.example/classroom")));
            }
        });
        ViewUtil.underlineText(freeTrialText);

        // Row visibility doubles as the mode flag for saveInputs, which stores the cloud address
        // only while this row is shown.
        urlAddressRow.setVisibility(Common.isUseSc(getActivity()) ? View.VISIBLE : View.GONE);

        joinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resolution and version checks are turned off for joins started from this page.
                ServerStatusBean sts = new ServerStatusBean();
                sts.bNeedChkResolution = false;
                sts.bNeedChkVersion = false;
                serverBean = new ServerBean();
                // Work type 2 makes startSessionDisplay start the playback thread in legacy mode,
                // since it tests getMacWorkType() == 2.
                serverBean.setMacWorkType(2);
                serverBean.setIsShared(true);
                try {
                    serverBean.setSharedToken(meetingCodeText.getText().toString().trim());
                    String nickname = meetingNameText.getText().toString().trim();
                    serverBean.setMacSessionNickName(nickname);
                } catch (Exception e) {
                }
                remoteAppSession.setUsername("zero@vendor.example");
                remoteAppSession.setPassword("PASSWORD_PLACEHOLDER");
                // The API address is taken untrimmed from the field, unlike the trimmed copy that
                // saveInputs writes to preferences.
                remoteAppSession.setApiAddress(urlText.getText().toString());
                remoteAppSession.setLoggedIn(true);
                serverBean.setMacResolution("server_native");
                // Inputs are saved before the join starts, so they come back on the next launch
                // even if the join fails.
                saveInputs();

                startJoin(serverBean, sts);
            }
        });

        qrScanButton = layout.findViewById(R.id.qr_scan_btn);
        // The scan button shows only when a camera id of 0 or more is found, so devices without a
        // camera never offer scanning.
        qrScanButton.setVisibility(OpenCameraInterface.getCameraId(OpenCameraInterface.NO_REQUESTED_CAMERA) >= 0 ? View.VISIBLE : View.GONE);
        qrScanButton.setOnClickListener(qrScanClickListener);

        navForwardButton = layout.findViewById(R.id.nav_forward_btn);
        // Assumes the host activity is a PortalClassroomActivity, because the cast fails
        // otherwise. Page 1 is requested from it.
        navForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortalClassroomActivity)getActivity()).showPage(1);
            }
        });
    }

    /**
     * Request code 100 matches the camera request posted by qrScanClickListener. Only the first
     * result is checked, since that request asks for the camera alone. On denial nothing happens
     * and the scanner stays closed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        logger.trace("requestCode:{} permissions:{} results:{}", requestCode, permissions, grantResults);

        if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            logger.trace("Permission CAMERA granted");

            startScanner();
        }
    }

    private void startScanner() {

        logger.trace("");

        Intent scanIntent = new Intent(getActivity(), CaptureActivity.class);
        scanIntent.setAction("com.google.zxing.client.android.SCAN");
        // Request code 2 sends the scan result to the scanner branch of onActivityResult. Code 1
        // is kept for the desktop session.
        startActivityForResult(scanIntent, 2);
    }

    /**
     * Fills the address and meeting code from a scanned link and may switch the server mode. Empty
     * input is ignored, and a code without the st-classroom prefix is only logged.
     */
    private void handleScanResult(String rawCode) {

        if (TextUtils.isEmpty(rawCode)) return;

        logger.debug("rawCode={}", rawCode);

        if (rawCode.startsWith("st-classroom")) {
            try {
                Uri uri = Uri.parse(rawCode);
                String host = uri.getHost();
                int port = uri.getPort();
                String sessionToken = uri.getQueryParameter("session");
                // getPort returns -1 when the link has no port. So host h with port 8443 gives the
                // address "h:8443", and with no port the address is just "h".
                String address = host + (port > -1 ? (":" + port) : "");
                urlText.setText(address);

                meetingCodeText.setText(sessionToken);

                // toggle the mode when the app is in cloud mode and the domain is api.vendor.example,
                // or when the app is not in cloud mode and the domain is anything else
                boolean isCloudMode = Common.isUseSc(getActivity());
                boolean needSwitch = (isCloudMode && host.contains("api.vendor.example")) ||
                                     (!isCloudMode && !host.contains("api.vendor.example"));
                if (needSwitch) {
                    boolean toCloudMode = !isCloudMode;
                    Common.setUseSc(getActivity(), toCloudMode);

                    // scMode is set to the new mode here, so the mode comparison in onResume() finds no
                    // difference and does not overwrite the scanned address with the saved one.
                    scMode = toCloudMode;
                    // This local variable shadows the prefs field, though both come from
                    // Common.getPreferences.
                    SharedPreferences prefs = Common.getPreferences(getActivity());
                    // Only the stored user and token of the mode being switched to are cleared.
                    // A signed-in teacher is also signed out before the new address is applied.
                    if (toCloudMode) {
                        Common.setCloudUser(prefs, null);
                        Common.setCloudToken(prefs, null);
                    } else {
                        Common.setServerUser(prefs, null);
                        Common.setServerToken(prefs, null);
                    }
                    LoginManager.getInstance(getActivity()).logout();
                    // Shows or hides the address row for the new mode, writes the scanned address
                    // again and sets the matching native auth type.
                    applyServerAddress(address);
                }
            } catch (Exception e) {
                // Any failure, such as a missing host, is only logged. Fields already set before
                // the failure keep their new text.
                logger.warn("parse URI failed\n", e);
            }
        } else {
            logger.debug("Barcode format mismatch!");
        }
    }

    /**
     * On API 23 and above without camera permission, it asks for the permission 100 ms later
     * through a Handler on the calling thread, and the answer arrives in
     * onRequestPermissionsResult. Otherwise it opens the scanner at once.
     */
    private final View.OnClickListener qrScanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            logger.trace("");

            if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestPermissions(new String[] {Manifest.permission.CAMERA}, 100);
                    }
                }, 100L);

            } else {
                startScanner();
            }
        }
    };

    /**
     * Enabled and clickable are always set together, so performClick on a disabled button has no
     * effect.
     */
    private void updateJoinButtonState() {
        if (codeValid && urlValid) {
            joinButton.setEnabled(true);
            joinButton.setClickable(true);
        } else {
            joinButton.setEnabled(false);
            joinButton.setClickable(false);
        }
    }

    /**
     * Attaches a validator to each field and reports results through onValidationChanged. The
     * address and code validators update the flags that gate the join button, but the nickname
     * validator reports nowhere, so the nickname never affects the button.
     */
    private void setupInputValidation() {

        new FormFieldValidator<String>(urlText) {
            @Override
            protected boolean validate(String value) {
                // Ignores the value passed in and checks the current field text through
                // isUrlValid.
                return isUrlValid();
            }

            @Override
            protected void onValidationChanged(boolean valid) {
                urlValid = valid;
                updateJoinButtonState();
            }
        };

        meetingCodeText.setSelectAllOnFocus(true);

        new FormFieldValidator<String>(meetingCodeText) {
            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidationChanged(boolean valid) {
                codeValid = valid;
                updateJoinButtonState();
            }
        };

        // only constraint on input not empty
        FormFieldValidator meetingName = new FormFieldValidator<String>(meetingNameText) {
            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidationChanged(boolean valid) {}
        };

        // automatically attempt to join the meeting when the user hits done on keyboard
        meetingNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ViewUtil.hideSoftKeyboard(v);

                // handle spid in meeting name field,
                // if found, show it and use it as the server address
                Spid spid = new Spid(meetingNameText.getText().toString().trim());
                meetingNameText.setText(spid.getName());
                // Only outside cloud mode does an address inside the nickname change the server.
                // The lowercased address is shown in a dialog, put in the URL field and stored as
                // the server address, and no join is attempted.
                if (!Common.isUseSc(getActivity()) && !TextUtils.isEmpty(spid.getAddress())) {
                    Bundle data = new Bundle();
                    String address = spid.getAddress().toLowerCase();
                    showCurrentServerDialog(address);
                    urlText.setText(address);
                    Common.setServerAddress(prefs, address);
                } else if (codeValid && urlValid) {
                    joinButton.performClick();
                } else if (!urlValid) {
                    urlText.requestFocus();
                } else if (!codeValid) {
                    meetingCodeText.requestFocus();
                }
                return true;
            }
        });

        // Saved text is restored after the validators are attached. The button state is then
        // recomputed from the flags.
        restoreSavedInputs();
        updateJoinButtonState();
    }

    /**
     * Cloud mode reads the address under MEETING_CLOUD_ADDR_KEY, and the other mode reads the
     * server address kept by Common. Missing code and nickname entries restore as empty text.
     */
    private void restoreSavedInputs() {
        if (Common.isUseSc(getActivity())) {
            urlText.setText(prefs.getString(MEETING_CLOUD_ADDR_KEY, ""));
        } else {
            urlText.setText(Common.getServerAddress(prefs));
        }
        meetingCodeText.setText(prefs.getString(MEETING_CODE_KEY, ""));
        meetingNameText.setText(prefs.getString(MEETING_NICKNAME_KEY, ""));
    }

    /**
     * Each value is written with its own editor and apply() call. The non-cloud server address is
     * not written here, because only the Spid path stores it, through Common.setServerAddress.
     */
    private void saveInputs() {
        if (urlAddressRow.isShown()) {
            prefs.edit().putString(MEETING_CLOUD_ADDR_KEY, urlText.getText().toString().trim()).apply();
        }
        prefs.edit().putString(MEETING_CODE_KEY, meetingCodeText.getText().toString().trim()).apply();
        prefs.edit().putString(MEETING_NICKNAME_KEY, meetingNameText.getText().toString().trim()).apply();
    }

    private boolean isUrlValid() {
        URL url = null;
        String address = urlText.getText().toString().trim().toLowerCase();
        try {
            if (address.contains("//")) {
                url = new URL(address);
            } else {
                // An unknown scheme or malformed text makes the URL constructor throw, leaving url
                // null, so the address is reported invalid.
                url = new URL("https://" + address);
            }
        } catch (Exception e) {
            // do nothing
        }

        boolean ret = false;
        if (null != url) {
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();

            ret = (TextUtils.isEmpty(protocol) || protocol.equalsIgnoreCase("https")) &&
                  !TextUtils.isEmpty(host) &&
                  (-1 == port || (port > 0 && port <= 65535));
            if (ret) {
                // The final pattern check runs on the lowercased text as typed, without the added
                // https prefix.
                if (!StPattern.isValidAddress(address)) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    private static final String PROGRESS_DIALOG_TAG = "DIALOG_PROGRESS_TAG";
    private static final String BACKDOOR_SERVER_DIALOG_TAG = "DIALOG_BACKDOOR_SERVER_TAG";
    private static final String JOIN_FAILED_DIALOG_TAG = "DIALOG_JOIN_FAILED_TAG";

    /**
     * Only one dialog per tag is shown. If a join-failed dialog already exists, the new title and
     * message are dropped.
     */
    private void showJoinFailedDialog(String title, String msg) {

        DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(JOIN_FAILED_DIALOG_TAG);
        if (dialog != null) return;

        JoinFailedDialog joinFailedDialog = new JoinFailedDialog();
        joinFailedDialog.setTitle2(title);
        joinFailedDialog.setMessage3(msg);
        joinFailedDialog.show(getChildFragmentManager(), JOIN_FAILED_DIALOG_TAG);
    }

    /**
     * Returns at once if a progress dialog already exists, which lets repeated progress updates
     * call this safely.
     */
    private void showProgressDialog(Bundle bundle) {

        DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) return;

        ProgressDialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setLastBundle(bundle);
        progressDialog.show(getChildFragmentManager(), PROGRESS_DIALOG_TAG);
    }

    /**
     * Shows the server address taken from the nickname field. Like the other dialogs, it is
     * skipped when one with this tag is already open.
     */
    private void showCurrentServerDialog(String msg) {

        DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(BACKDOOR_SERVER_DIALOG_TAG);
        if (dialog != null) return;

        CurrentServerDialog currentServerDialog = new CurrentServerDialog();
        currentServerDialog.setMessage2(msg);
        currentServerDialog.show(getChildFragmentManager(), BACKDOOR_SERVER_DIALOG_TAG);
    }

    /**
     * Does nothing when no dialog has the tag. Any exception from the lookup or the dismiss is
     * printed and swallowed.
     */
    private void dismissDialog(String tag) {
        try {
            DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(tag);
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null address reloads the stored address for the current mode. A non-null address is shown
     * as given. The native auth type follows the same mode test as configJniClient: HELLO_AUTH in
     * cloud mode and BASIC_AUTH otherwise.
     */
    private void applyServerAddress(String address) {
        boolean isCloudMode = Common.isUseSc(getActivity());
        urlAddressRow.setVisibility(isCloudMode ? View.VISIBLE : View.GONE);
        if (null != address) {
            urlText.setText(address);
        } else if (isCloudMode) {
            urlText.setText(prefs.getString(MEETING_CLOUD_ADDR_KEY, ""));
        } else {
            urlText.setText(Common.getServerAddress(prefs));
        }

        if (isCloudMode) {
            JNILib.nativeSetAuthType(StKeyManager.AUTH_TYPE_ENUM.HELLO_AUTH.ordinal());
        } else {
            JNILib.nativeSetAuthType(StKeyManager.AUTH_TYPE_ENUM.BASIC_AUTH.ordinal());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is added here and removed in onPause(), so progress updates reach this fragment
        // only between those two calls.
        progressController.addObserver(progressListener);

        // Catches a mode change made while the fragment was paused, then reloads the address and
        // auth type for the new mode.
        if (scMode != Common.isUseSc(getActivity())) {
            scMode = Common.isUseSc(getActivity());
            applyServerAddress(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressController.removeObserver(progressListener);
    }

    /**
     * Only called with false here, which sets native option -1 to 1.
     */
    private void setNativeFlag(Boolean bFollowed) {
        JNILib.nativeSetOption(-1, bFollowed ? 0 : 1);
    }

    /**
     * Reapplies the native options so preference changes take effect, then clones the bean so
     * later edits to the caller's object do not reach the queued join. The actual start runs when
     * uiHandler takes the message, after the id increment.
     */
    public void startJoin(ServerBean sb, ServerStatusBean sts) {
        if (null == sb) return;
        configJniClient();
        serverBean = (ServerBean) sb.clone();
        Message msg = uiHandler.obtainMessage(UI_HANDLER_MSG_ID_START_PROGRESS);
        Bundle b = new Bundle();
        b.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
        b.putSerializable(ServerStatusBean.class.getCanonicalName(), sts);
        msg.setData(b);
        uiHandler.sendMessage(msg);
    }

    /**
     * Posted rather than run directly, so the cancel is handled in order with progress messages
     * already queued on uiHandler.
     */
    private void onSessionCancelled() {
        uiHandler.sendEmptyMessage(UI_HANDLER_MSG_ID_PROGRESS_CANCEL);
    }

    /**
     * Shows the progress dialog, marked PreLogin when the status bean asks for it, then starts the
     * session under the id uiHandler has just increased. The cancel flag is cleared first so
     * updates for this session are not skipped.
     */
    private void onProgressStart(Bundle b) {
        if (null == b)
            return;

        ServerStatusBean serverStatus = (ServerStatusBean) b.getSerializable(ServerStatusBean.class.getCanonicalName());
        Bundle bundle = null;
        if (null != serverStatus && serverStatus.bPreLogin) {
            bundle = new Bundle();
            bundle.putBoolean("PreLogin", true);
        }
        try {
            showProgressDialog(bundle);
        } catch (Exception e) {
            logger.error("PortalJoinFragment::onProgressStart", e);
        }
        lastSessionCancelled = false;
        progressController.startSession(lastSessionId, b);
    }

    /**
     * Sets the cancel flag before stopping, so updates that arrive during or after the stop are
     * ignored by updateProgressView.
     */
    private void onSessionCancelledInternal() {
        lastSessionCancelled = true;
        setNativeFlag(false);
        progressController.stopSession();
    }

    /**
     * Launches DesktopActivity with the server name, server info and bean held by ProgressManager,
     * not this fragment's field, which the local variable shadows. The native session is started
     * before the activity.
     */
    private void startSessionDisplay() {
        logger.debug("PortalJoinFragment::startSessionDisplay+");
        ServerInfoBean serverInfo = progressController.getServerInfo();
        ServerBean serverBean = progressController.getServerBean();
        Bundle connectionBundle = new Bundle();
        connectionBundle.putString("server_name",
                                   serverBean.getMacName());
        connectionBundle.putSerializable(ServerInfoBean.class.getCanonicalName(), serverInfo);
        connectionBundle.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
        final Intent intent = new Intent(
                getActivity(), DesktopActivity.class);
        intent.putExtras(connectionBundle);

        JNILib.nativeSessionStart();
        // Only one playback thread runs at a time. It is cleared in the request-code-1 branch of
        // onActivityResult once the desktop activity returns.
        if (null == playbackThread) {
            playbackThread = new PlaybackThread();
            playbackThread.setLegacyMode(serverBean.getMacWorkType() == 2);
            playbackThread.start();
        }
        // Request code 1 routes the desktop result to the session branch of onActivityResult.
        // The scanner uses 2.
        startActivityForResult(intent, 1);
        logger.debug("PortalJoinFragment::startSessionDisplay-");
    }

    private static final int UI_HANDLER_MSG_ID_START_PROGRESS = 1;
    private static final int UI_HANDLER_MSG_ID_PROGRESS_CANCEL = 2;
    private static final int UI_HANDLER_MSG_ID_PROGRESS_UPDATE = 4;
    /**
     * Wraps each state change in a bundle with only the ProgressStateBean and posts it, so
     * updateProgressView always runs on uiHandler.
     */
    private final ProgressManager.ProgressObserver progressListener = new ProgressManager.ProgressObserver() {
        @Override
        protected void onProgressChanged(ProgressManager.SessionConnectProgress progress, ProgressStateBean psb) {
            logger.debug("state={}", ProgressManager.SessionConnectProgress.stateName(psb.State));
            Message msg = uiHandler.obtainMessage(UI_HANDLER_MSG_ID_PROGRESS_UPDATE);
            Bundle b = new Bundle();
            b.putSerializable(ProgressStateBean.class.getCanonicalName(), psb);
            msg.setData(b);
            uiHandler.sendMessage(msg);
        }
    };

    /**
     * ProgressHandler's own handling runs first. START increases lastSessionId before
     * onProgressStart, so the session id passed on is already the new one.
     */
    private Handler uiHandler = new ProgressHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UI_HANDLER_MSG_ID_PROGRESS_UPDATE:
                    updateProgressView(msg.getData());
                    break;
                case UI_HANDLER_MSG_ID_PROGRESS_CANCEL:
                    onSessionCancelledInternal();
                    break;
                case UI_HANDLER_MSG_ID_START_PROGRESS:
                    lastSessionId++;
                    onProgressStart(msg.getData());
                    break;
            }
        }
    };

    /**
     * Acts on a progress update for the current, uncancelled session. State 2 shows the progress
     * dialog, state 3 closes it and opens the desktop when Error is 0, and state 5 closes it and
     * reports the error.
     */
    private void updateProgressView(Bundle bundle) {

        if (null == bundle)
            return;

        // Bundles posted by progressListener hold no ServerStatusBean, so serverStatus is null for
        // them and the dialog opens without the PreLogin flag.
        ServerStatusBean serverStatus = (ServerStatusBean) bundle.getSerializable(ServerStatusBean.class.getCanonicalName());
        ProgressStateBean progressStateBean = (ProgressStateBean) bundle.getSerializable(ProgressStateBean.class
                                                                                                    .getCanonicalName());

        if (null == progressStateBean)
            return;

        logger.debug("PortalJoinFragment::ViewUpdate State=<" + ProgressState.stateName(progressStateBean.State) + "> error=" + progressStateBean.Error);

        // After two joins lastSessionId is 2.0, so a late update with SessionId 1 is logged and
        // skipped.
        if (lastSessionId != progressStateBean.SessionId) {
            logger.info("PortalJoinFragment::ViewUpdate skip <Update> event because SessionId changed!");
            return;
        }

        if (lastSessionCancelled) {
            logger.info("PortalJoinFragment::ViewUpdate skip <Update> event because Session canceled!");
            return;
        }

        progressController.getServerBean();

        if (2 == progressStateBean.State) {
            Bundle progressDialogBundle = null;
            if (null != serverStatus && serverStatus.bPreLogin) {
                progressDialogBundle = new Bundle();
                progressDialogBundle.putBoolean("PreLogin", true);
            }
            showProgressDialog(progressDialogBundle);
        } else if (3 == progressStateBean.State) {
            // The dialog is dismissed after this branch whether or not the error is 0, so a
            // state-3 update with an error only closes it.
            if (progressStateBean.Error == 0) {
                startSessionDisplay();
            }
            dismissDialog(PROGRESS_DIALOG_TAG);

        } else if (5 == progressStateBean.State) {
            dismissDialog(PROGRESS_DIALOG_TAG);
            Bundle bundle1 = new Bundle();
            // -98 and -1 show nothing, -7 opens the invalid-token dialog, and 256 gets its own
            // connect-failed toast.
            switch (progressStateBean.Error) {
                case -98:
                    break;
                case -7:
                    showJoinFailedDialog(getString(R.string.join_invalid_token_title),
                                  getString(R.string.join_invalid_token_msg));
                    break;
                case -1:
                    break;
                case 256:
                    Toast.makeText(getActivity(), getString(R.string.connect_failed), Toast.LENGTH_LONG).show();
                    break;
                default:
                    // For positive codes with bit 0x100 set, the low byte picks the message. 0x102
                    // (258) and 0x10B (267) give the max-joiner toast, and 0x101 or any other low
                    // byte gives connect-failed. The inner break leaves the outer switch, so only
                    // one toast appears.
                    if (progressStateBean.Error > 0) {
                        if ((progressStateBean.Error & 0x100) == 0x100) {
                            int code = progressStateBean.Error & 0xFF;
                            switch (code) {
                                case 0x01:
                                    Toast.makeText(getActivity(), getString(R.string.connect_failed), Toast.LENGTH_LONG).show();
                                    break;
                                case 0x02:
                                case 0x0B:
                                    Toast.makeText(getActivity(), getString(R.string.connect_max_joiner), Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(getActivity(), getString(R.string.connect_failed), Toast.LENGTH_LONG).show();
                                    break;
                            }
                            break;
                        }
                    }
                    // Reached for 0, negative codes without a case, and positive codes without bit
                    // 0x100.
                    Toast.makeText(getActivity(), getString(R.string.connect_failed), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Sends every native client option this page relies on. Both onCreateView and startJoin call
     * it, so settings changed since the last join are applied to the next one.
     */
    private void configJniClient() {

        if (Common.isNetworkDegradationEnabled()) {
            // The preference defaults to true when it has never been stored.
            JNILib.nativeSetOption(12, prefs.getBoolean("SP_KEY_NETWORK_DEGRADATION", true) ? 1 : 0);
        }

        if (Common.isProxyEnabled()) {
            // Apply Proxy settings
            if (!TextUtils.isEmpty(Proxy.getDefaultHost())) {
                String name = prefs.getString("SP_KEY_PROXY_NAME", "");
                String password = prefs.getString("SP_KEY_PROXY_PWD", "");
                String decryptedPassword = null;
                if (!TextUtils.isEmpty(password)) {
                    try {
                        StringCipher cipher = StringCipher.getInstance(getActivity());
                        decryptedPassword = cipher.decrypt(password);
                    } catch (Exception e) {
                        logger.error("PortalJoinFragment::configJNIClient e:" + e.toString());
                    }
                }

                JNILib.nativeSetOptionValue(16,
                                            "HOST=" + Proxy.getDefaultHost()
                                            + ":PORT=" + Proxy.getDefaultPort()
                                            + ":NAME=" + name
                                            + ":PASSWD=" + decryptedPassword);
            } else {
                JNILib.nativeSetOption(16, 1);
            }
        }

        JNILib.nativeSetOption(20, 1);

        //Set Hello authentication option
        if (Common.isUseSc(getActivity())) {
            JNILib.nativeSetAuthType(StKeyManager.AUTH_TYPE_ENUM.HELLO_AUTH.ordinal());
        } else {
            JNILib.nativeSetAuthType(StKeyManager.AUTH_TYPE_ENUM.BASIC_AUTH.ordinal());
        }

        //====== Apply FPS setting
        int policyFps = 30;
        int optionFps = 30;
        // Both inputs are 30, so the minimum and the value sent to options 3 and 4 are 30.
        int nSetFps = Math.min(policyFps, optionFps);
        logger.debug("PortalJoinFragment::configJNIClient PolicyFPS:" + policyFps + " OptionFPS:" + optionFps + " FinalFPS:" + nSetFps);

        JNILib.nativeSetOption(3, nSetFps);
        JNILib.nativeSetOption(4, nSetFps);

        //====== Apply compatible mode
        boolean bVideoSharpen = prefs.getBoolean("SP_KEY_COMPATIBLE_MODE", false);

        // applyGraphicsConfig fills sessionOptions before its decoderType and renderType are sent
        // to options 13 and 0 below.
        Common.applyGraphicsConfig(sessionOptions, bVideoSharpen);

        int audio_value = 0;
        int audio_sel = 0;
        // Keep streaming in the background by setting the background mode option to 300 seconds
        audio_sel = prefs.getBoolean("SP_KEY_RUN_BACKGROUND", true) ? 300 : 0;
        // Low-latency audio defaults to on when the preference is missing.
        audio_value = prefs.getBoolean("SP_KEY_LOW_LATENCY_AUDIO_SUPPORT", true) ? 1 : 0;
        JNILib.nativeSetOption(23, audio_sel);
        JNILib.nativeSetOption(22, audio_value);

        // Must follow applyGraphicsConfig, which sets these two fields.
        JNILib.nativeSetOption(13, sessionOptions.decoderType);
        JNILib.nativeSetOption(0, sessionOptions.renderType);

        initTrackingParams();
    }

    /**
     * Builds the array of client-info values for the native tracker. Each slot is indexed by its
     * CLIENT_INFO_ENUM ordinal, the length comes from CLIENT_INFO_MAX, and slots not assigned here
     * stay null.
     */
    private void initTrackingParams() {
        String[] metrics = new String[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_MAX.ordinal()];
        int OS_TYPE = 2;
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_UDID.ordinal()] = SystemInfo.getUniqueId();
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_BUNDLEID.ordinal()] = "com.galsario.classroom";
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_APPVERSION.ordinal()] = "2.6.6.4";
        // The device id slot gets OS_TYPE as text, which is "2".
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_DEVICEID.ordinal()] = String.valueOf(OS_TYPE);
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_UPSELLINFO.ordinal()] = "0000000000000000";
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_USERACCOUNT.ordinal()] = "";
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_OEMID.ordinal()] = "";
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_EXTRAID.ordinal()] = "";
        metrics[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_SPID.ordinal()] = "";

        JNILib.nativeInitTrackingParam(metrics);
    }

    /**
     * Request code 1 is the return from DesktopActivity, and request code 2 is the return from the
     * scanner.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        logger.trace("+ requestCode:{} resultCode:{}", requestCode, resultCode);
        switch (requestCode) {
            case 1:
                // Counts each return from the desktop activity in the TIMES preference.
                int times = prefs.getInt("TIMES", 0);
                prefs.edit().putInt("TIMES", times + 1).apply();

                boolean isLoacalStop = false;
                // A result of 0 with native_stop set to 1 means the native side already stopped,
                // so stopSession is skipped. Any other result stops the session here.
                if (resultCode == 0 && data != null) {
                    Bundle bundle = data.getExtras();
                    if (1 == bundle.getInt("native_stop")) {
                        isLoacalStop = true;
                    }
                }

                if (!isLoacalStop) {
                    progressController.stopSession();
                }

                // The thread is always cleared in finally, even when join fails or the thread is
                // null, so the next startSessionDisplay creates a new one.
                try {
                    playbackThread.interrupt();
                    playbackThread.join();
                } catch (Exception e) {
                    // do nothing
                } finally {
                    playbackThread = null;
                }

                if (null != data) {
                    // A returned touch mode is copied to both this fragment's bean and
                    // ProgressManager's bean. Failures are only logged.
                    SessionEventHandler.TouchMode mode = (SessionEventHandler.TouchMode) data.getExtras().getSerializable("TouchMode");
                    if (null != mode) {
                        try {
                            serverBean.setMacSessionTouchMode(mode);
                            progressController.getServerBean().setMacSessionTouchMode(mode);
                        } catch (Exception e) {
                            logger.warn("PortalJoinFragment::onActivityResult", e);
                        }
                    }
                }

                dismissDialog(PROGRESS_DIALOG_TAG);

                // Result 1 shows the network error and 5 shows the idle-timeout toast. 0, 2 and
                // any other code show nothing.
                switch (resultCode) {
                    case 0:
                        break;
                    case 1:
                        NetworkHelper.showNetworkError(getActivity());
                        break;
                    case 2:
                        break;
                    case 5:
                        logger.debug("Session terminated due to idle timeout...");
                        Toast.makeText(getActivity(), getString(R.string.idle_timeout_notification), Toast.LENGTH_LONG).show();
                        break;
                }
                try {
                    fillBenchmarkToTracker();
                } catch (Exception e) {
                    // do nothing
                }
                break;
            case 2:
                // Result from scanner
                if (data != null) {
                    // SCAN_RESULT holds the decoded text, which handleScanResult parses.
                    String code = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                    logger.debug("format:{} code:{}", format, code);

                    handleScanResult(code);
                }
        }
        // Runs for every request code, including ones this switch does not handle.
        super.onActivityResult(requestCode, resultCode, data);
        logger.trace("-");
    }

    private void logSessionTime() {
        Date timeStart = progressController.getStartTime();
        Date timeEnd = progressController.getEndTime();

        long nEnd = timeEnd.getTime();
        long nStart = timeStart.getTime();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String formatTimeStart = formatter.format(timeStart);
    }

    /**
     * Fills a BenchmarkBean from the native client and reads the session times from
     * ProgressManager. A null start or end time makes this throw, and onActivityResult catches it.
     */
    private void fillBenchmarkToTracker() {
        Date timeNow = new Date();
        BenchmarkBean benchmark = new BenchmarkBean();
        JNILib.nativeGetBenchmark(benchmark, 1000);

        logSessionTime();

        long nTimeLiveOrFirstScreen = benchmark.m_first_frame * 1000L;
        long nTimeStart = progressController.getStartTime().getTime();
        try {
            long calConnectTime = (timeNow.getTime() - nTimeLiveOrFirstScreen) / 1000L;
        } catch (Exception e) {
            logger.error("PortalJoinFragment::fillBenchmarkToTracker " + e.toString());
        }
    }

    /**
     * The keys must match those written in onSaveInstanceState. The saved session id lets updates for a
     * session started before recreation still pass the id check.
     */
    private void restoreState(Bundle bundle) {
        lastSessionId = bundle.getDouble("LastSessionId");
        lastSessionCancelled = bundle.getBoolean("LastSessionCancel");
        scMode = bundle.getBoolean("mScMode");
    }

    /**
     * Keys must match those read by restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("LastSessionId", lastSessionId);
        outState.putBoolean("LastSessionCancel", lastSessionCancelled);
        outState.putBoolean("mScMode", scMode);

        super.onSaveInstanceState(outState);
    }

    /**
     * Public, static and with an empty constructor, so the framework can recreate it. The progress
     * bundle survives recreation through the LastBundle key.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        private Bundle lastBundle;

        public void setLastBundle(Bundle lastBundle) {
            this.lastBundle = lastBundle;
        }

        public ProgressDialogFragment() {
        }

        /**
         * lastBundle is restored from saved state, so onResume() can refill the recreated dialog with the
         * same progress bundle.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (null != savedInstanceState) {
                lastBundle = savedInstanceState.getBundle("LastBundle");
            }

            return new ConnectionProgressDialog(getActivity());
        }

        /**
         * Cancelling the progress dialog casts getParentFragment() to PortalJoinFragment and posts a session
         * cancel through its handler.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            PortalJoinFragment frag = (PortalJoinFragment) getParentFragment();
            frag.onSessionCancelled();
        }

        @Override
        public void onResume() {
            super.onResume();
            ((ConnectionProgressDialog) getDialog()).updateFromBundle(lastBundle);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (null != lastBundle)
                outState.putBundle("LastBundle", lastBundle);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Cannot be cancelled, so only the OK button closes it. The message survives recreation
     * through the LastMessage key and is set again in onResume.
     */
    public static class CurrentServerDialog extends DialogFragment {
        private String message;

        public void setMessage2(String message) {
            this.message = message;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                message = savedInstanceState.getString("LastMessage");
            }
            setCancelable(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle("Current Server")
                    .setMessage(TextUtils.isEmpty(message) ? "" : message)
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
            return builder.create();
        }

        @Override
        public void onResume() {
            ((AlertDialog) getDialog()).setMessage(TextUtils.isEmpty(message) ? "" : message);
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (null != message)
                outState.putString("LastMessage", message);
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Cannot be cancelled, so only OK closes it. When no title or message is set, onCreateDialog
     * falls back to the default join-failed strings, and both values survive recreation through
     * saved state.
     */
    public static class JoinFailedDialog extends DialogFragment {
        private String message;
        private String title;

        public void setTitle2(String title) { this.title = title; }

        public void setMessage3(String message) { this.message = message; }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                message = savedInstanceState.getString("LastMessage");
                title = savedInstanceState.getString("LastTitle");
            }
            setCancelable(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                      .setCancelable(false)
                                      .setTitle(!TextUtils.isEmpty(title)
                                                ? title
                                                : getString(R.string.join_failed_title))
                                      .setMessage(!TextUtils.isEmpty(message)
                                                  ? message
                                                  : getString(R.string.join_failed_msg))
                                      .setPositiveButton(R.string.ok_button,
                                                         new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface
                                                                                         dialog, int which) {
                                                                 // do nothing
                                                             }
                                                         });
            return builder.create();
        }

        @Override
        public void onResume() {
            ((AlertDialog) getDialog()).setTitle(TextUtils.isEmpty(title) ? "" : title);
            ((AlertDialog) getDialog()).setMessage(!TextUtils.isEmpty(message) ? message : "");
            super.onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            if (null != message)
                outState.putString("LastMessage", message);
            if (null != title)
                outState.putString("LastTitle", title);
            super.onSaveInstanceState(outState);
        }
    }
}
