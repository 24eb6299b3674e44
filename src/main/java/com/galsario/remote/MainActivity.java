/*
 * Runs the home screen that lists remote servers, keeps that list fresh and starts remote desktop
 * sessions. Server probing goes through the ServerListManager singleton, which notifies this
 * activity through update(); the list, empty and refreshing views follow from a small state
 * machine in ViewStateController. Sign-in and probe retries are Runnables on mainHandler, driven
 * by a LoginManager observer and a connectivity receiver that is re-registered on every pause and
 * resume. A connection request becomes MSG_SESSION_START, which bumps lastSessionId and starts
 * ProgressManager; progress events come back as MSG_SESSION_UPDATE, and a successful start opens
 * DesktopActivity, whose result is handled in onActivityResult. The fields selectedServer,
 * serverStatus, lastSessionId and lastSessionCancelled are shared across all of these paths and
 * are read and written only on the main thread.
 */
package com.galsario.remote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.galsario.classroom.R;
import com.galsario.remote.bean.BenchmarkBean;
import com.galsario.remote.bean.GroupBean;
import com.galsario.remote.bean.ProgressStateBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.ServerStatusBean;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.dialogs.AuthFailedDialog;
import com.galsario.remote.dialogs.ConnectionProgressDialog;
import com.galsario.remote.dialogs.PasswordDialog;
import com.galsario.remote.dialogs.ProxyAuthDialog;
import com.galsario.remote.dialogs.ResolutionDialog;
import com.galsario.remote.dialogs.SocialDialog;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.xml.FulongInfo;
import com.galsario.remote.fulong.xml.FulongNotification;
import com.galsario.remote.fulong.xml.FulongXMLUser;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.player.PlaybackThread;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.preference.PreferenceMore;
import com.galsario.remote.preference.PreferenceSettings;
import com.galsario.remote.policy.ProductPolicy.ProductPolicyHolder;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.progress.ProgressHandler;
import com.galsario.remote.progress.ProgressManager;
import com.galsario.remote.progress.ProgressState;
import com.galsario.remote.progress.STLoginState;
import com.galsario.remote.progress.WakeAgent;
import com.galsario.remote.serverlist.ServerListAdapter;
import com.galsario.remote.serverlist.ServerListItem;
import com.galsario.remote.serverlist.ServerListManager;
import com.galsario.remote.serverlist.ServerListView;
import com.galsario.remote.session.SessionRolesFactory;
import com.galsario.remote.session.hints.HintsDialog;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.IrisMsgConsts;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.StKeyManager;
import com.galsario.remote.utils.SystemInfo;
import com.galsario.remote.utils.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the java.util.Observer for ServerListManager, whose notifications reach update() at the
 * end of the class.
 */
public class MainActivity extends androidx.fragment.app.FragmentActivity implements Observer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    /**
     * Id of the hints dialog; its dismiss listener removes it, so it is rebuilt from scratch on
     * each show.
     */
    private static final int DIALOG_SESSION = 102;

    /**
     * The server the current or next connection targets. It is set by connectToServer,
     * doAutoConnect and clickWakeUpAndConnect, and it survives recreation through the saved
     * instance state.
     */
    private ServerBean selectedServer;
    /**
     * Connection options from the latest connectToServer call. The password and resolution
     * messages in messageHandler reuse it, creating a fresh one when it is still null.
     */
    private ServerStatusBean serverStatus;
    /**
     * Singleton from initHandlers that starts and stops sessions and reports progress through
     * progressListener.
     */
    private ProgressManager sessionProgressManager;
    /**
     * Receives messages from the server list adapter and from the password and resolution dialogs,
     * then turns them into connection requests.
     */
    private MessageHandler messageHandler;

    /**
     * Decides which of three views is visible: the empty hint, the refreshing hint or the server
     * list. Each state handles only the events that move it to another state, and setState applies
     * the new state's visibility at once. Events a state does not override are ignored; for
     * example, a refresh while the list is shown leaves the list visible with no hint.
     */
    private class ViewStateController {

        private ViewState state;
        private View emptyView;
        private View refreshingHint;
        private View listView;

        public ViewStateController(View emptyView, View refreshingHint, View listView) {
            this.emptyView = emptyView;
            this.refreshingHint = refreshingHint;
            this.listView = listView;

            // Starting in InitialViewState hides all three views until the first refresh or load
            // event arrives.
            this.setState(new InitialViewState());
        }

        /**
         * Delegates to the current state, which either moves to LoadingViewState or ignores the
         * event.
         */
        public void refreshState() {
            state.onLoading(this);
        }

        public void showEmptyState() {
            this.state.onEmpty(this);
        }

        public void showListState() {
            this.state.onLoaded(this);
        }

        public void setEmptyVisibility(int visibility) {
            this.emptyView.setVisibility(visibility);
        }

        public void setRefreshingVisibility(int visibility) {
            this.refreshingHint.setVisibility(visibility);
        }

        public void setListVisibility(int visibility) {
            this.listView.setVisibility(visibility);
        }

        /**
         * Every transition passes through here, so the three views always match the state that was
         * last set.
         */
        public void setState(ViewState viewState) {
            this.state = viewState;
            this.state.applyVisibility(this);
        }

        /**
         * The default handlers do nothing, so each subclass declares only the transitions it
         * allows.
         */
        private abstract class ViewState {
            public void onLoading(ViewStateController controller) {}
            public void onLoaded(ViewStateController controller) {}
            public void onEmpty(ViewStateController controller) {}
            public abstract void applyVisibility(ViewStateController controller);
        }

        /**
         * Ignores onEmpty, so an empty result before any loading leaves all three views hidden.
         */
        private class InitialViewState extends ViewState {

            @Override
            public void onLoading(ViewStateController controller) {
                controller.setState(new LoadingViewState());
            }

            @Override
            public void onLoaded(ViewStateController controller) {
                controller.setState(new ListViewState());
            }

            @Override
            public void applyVisibility(ViewStateController controller) {
                controller.setEmptyVisibility(View.INVISIBLE);
                controller.setRefreshingVisibility(View.INVISIBLE);
                controller.setListVisibility(View.INVISIBLE);
            }
        }

        /**
         * Shows only the refreshing hint; a second onLoading while loading is ignored.
         */
        private class LoadingViewState extends ViewState {

            @Override
            public void onLoaded(ViewStateController controller) {
                controller.setState(new ListViewState());
            }

            @Override
            public void onEmpty(ViewStateController controller) {
                controller.setState(new EmptyViewState());
            }

            @Override
            public void applyVisibility(ViewStateController controller) {
                controller.setEmptyVisibility(View.INVISIBLE);
                controller.setRefreshingVisibility(View.VISIBLE);
                controller.setListVisibility(View.INVISIBLE);
            }
        }

        /**
         * Has no onLoading override, so a refresh keeps the list on screen; only an empty result
         * leaves this state.
         */
        private class ListViewState extends ViewState {

            @Override
            public void onEmpty(ViewStateController controller) {
                controller.setState(new EmptyViewState());
            }

            @Override
            public void applyVisibility(ViewStateController controller) {
                controller.setEmptyVisibility(View.INVISIBLE);
                controller.setRefreshingVisibility(View.INVISIBLE);
                controller.setListVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows only the empty hint until a refresh or a loaded list arrives.
         */
        private class EmptyViewState extends ViewState {

            @Override
            public void onLoading(ViewStateController controller) {
                controller.setState(new LoadingViewState());
            }

            @Override
            public void onLoaded(ViewStateController controller) {
                controller.setState(new ListViewState());
            }

            @Override
            public void applyVisibility(ViewStateController controller) {
                controller.setEmptyVisibility(View.VISIBLE);
                controller.setRefreshingVisibility(View.INVISIBLE);
                controller.setListVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Built in initListView from the inflated empty view; it is null before onCreate reaches that
     * step.
     */
    private ViewStateController viewStateController = null;

    private ServerListView serverListView = null;
    private ServerListAdapter serverListAdapter = null;
    private ServerListManager serverListManager = null;

    /**
     * Hides offline servers while enabled. onStart enables it when SP_KEY_SHOW_OFFLINE is false.
     */
    private ServerListItem.OfflineFilter serverFilter = null;
    /**
     * Wraps serverFilter and is the filter the adapter actually uses. Mode 0 disables it, and any
     * other mode enables it.
     */
    private ServerListItem.RdpModeFilter serverStateFilter = null;

    /**
     * Chooses between the progress bar and the refresh icon in onPrepareOptionsMenu. onRefresh and
     * discoverServers set it; onProbeFinished and the login observer clear it.
     */
    private boolean refreshing = false;

    /**
     * Created in initHandlers. Every retry Runnable and every session message runs on this
     * handler.
     */
    private Handler mainHandler;

    /**
     * Default delay between probes. refreshIntervalMs switches to WAKE_RETRY_INTERVAL_MS while a
     * wake-up is in progress, and scheduleConnectRetry(-1) uses whichever is current.
     */
    private final int RETRY_INTERVAL_MS = 60000;
    private final int WAKE_RETRY_INTERVAL_MS = 30000;
    private int refreshIntervalMs = RETRY_INTERVAL_MS;
    /**
     * Delay used by scheduleLoginRetry(-1) between sign-in attempts.
     */
    private final int LOGIN_RETRY_TIMEOUT_MS = 180000;
    /**
     * Number of finished sessions between rating prompts, used by showRatingIfNeeded.
     */
    private final int RATING_STEP = 5;

    // decoder type, render type
    private final SessionContext.VideoMode sessionParams =
            new SessionContext.VideoMode(1, 1);
    /**
     * Cleared after the first showRatingIfNeeded call, so the rating check runs at most once per
     * activity instance; it is kept across recreation.
     */
    private boolean showRatingDialog = true;

    /**
     * Set by exitApp and read by onLoginRetryTimeout to stop further sign-in attempts.
     */
    private Boolean exitRequested = false;

    /**
     * Incremented for each MSG_SESSION_START and passed to startSession. handleViewUpdate drops
     * progress carrying any other id.
     */
    private double lastSessionId = 0;
    /**
     * Set by cancelSession and reset by handleProgressStart. While it is true, progress updates
     * are ignored.
     */
    private boolean lastSessionCancelled = false;

    /**
     * Started lazily by startDesktopSession, then interrupted, joined and nulled in
     * onActivityResult after the session activity returns.
     */
    private PlaybackThread playerThread;

    private FulongSettings fulongManager;

    /**
     * Filled on a password failure (-4) for a group server; connectToServer later copies the
     * entered password into it.
     */
    private GroupBean groupBean = null;

    /**
     * The row most recently clicked; the wake-up confirmation dialog wakes this item.
     */
    private ServerListItem pendingServerItem;

    private LoginManager loginProgressManager;

    private SharedPreferences prefs = null;
    private SharedPreferences autoConnectPrefs = null;

    /**
     * Wake agent returned by the background wake-up; cancelSession cancels it and clears the
     * reference.
     */
    private WakeAgent activeTask = null;

    /**
     * While true, tryAutoConnect connects as soon as the selected server reports online, and
     * probes repeat at the shorter wake interval.
     */
    private boolean wakeConnectMode = false;
    /**
     * Set by doAutoConnect. It is cleared on a match in tryAutoConnect, when the connecting dialog
     * is dismissed, or in onProbeFinished, which then reports failure.
     */
    private boolean autoConnectPending = false;
    /**
     * True only until the first onResume. onCreate narrows it to the IS_AUTO_SIGNIN extra, and the
     * saved instance state carries it across recreation.
     */
    private boolean autoConnectEnabled = true;

    private final int WAKE_CONNECT_TIMEOUT_MS = 120000;

    /**
     * Set by onUserLeaveHint and onSaveInstanceState and consumed by the next onStop.
     */
    private boolean userLeaving = false;

    private boolean windowHasFocus = false;
    /**
     * Defers a reconnect requested while the window had no focus until onWindowFocusChanged
     * reports focus.
     */
    private boolean autoConnectWhenFocus = false;
    /**
     * Set only for RESULT_PASSWORD; tryForceReconnect consumes it once to keep the stored password
     * and mark the request as pre-login.
     */
    private boolean autoConnectPreLogin = false;

    /**
     * Clears any selection, marks a refresh as running and drops a pending probe retry. If sign-in
     * is needed and the policy allows no trial, an immediate login retry is scheduled instead of a
     * probe, and the menu is redrawn to show progress.
     */
    private void onRefresh() {
        serverListAdapter.deselectOthers(null);
        refreshing = true;
        mainHandler.removeCallbacks(connectRetryTask);
        boolean isOOBE = LoginManager.needsLogin();
        if (isOOBE && !ProductPolicyHolder.getPolicy().isTrialAllowed()) {
            scheduleLoginRetry(0);
            invalidateMenu();
        } else {
            discoverServers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.trace("MainActivity::onCreate+");

        super.onCreate(savedInstanceState);

        // onDestroy closes the native client again with nativeClientClose.
        JNILib.nativeClientInit();

        fulongManager = ((RemoteApp) getApplicationContext()).getFulongClient();

        prefs = Common.getPreferences(getApplicationContext());
        // Preferences keyed by the signed-in username hold the server id saved for auto-connect.
        autoConnectPrefs = Common.getUserPreferences(getApplicationContext(), fulongManager.getUsername());

        // Update DisplayMetrics
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Common.setDisplayMetrics(dm);

        logDisplayMetrics(dm);
        ViewUtil.initDisplayInfo(getWindowManager().getDefaultDisplay(),getApplicationContext());
        try {
            if (autoConnectEnabled) {
                // If the intent has no extras, the exception from getExtras() is swallowed and
                // auto-connect stays enabled.
                autoConnectEnabled = getIntent().getExtras().getBoolean("IS_AUTO_SIGNIN", false);
            }
        } catch (Exception e) {}

        setContentView(R.layout.main);

        new ActionBarHelper(this).setShowTitle(false);

        loginProgressManager = LoginManager.getInstance(getApplicationContext());

        serverListManager = ServerListManager.getInstance(getApplicationContext());
        // From here on, update() receives the "probe-finished" string, each reported ServerBean
        // and FulongTask results.
        serverListManager.addObserver(this);

        serverFilter = new ServerListItem.OfflineFilter();

        serverListAdapter = new ServerListAdapter(
                this,
                serverListManager.getProbeResults(),
                serverListManager.getDataSetObservable());
        // listObserver switches between the list and empty views whenever the adapter's data
        // changes.
        serverListAdapter.registerDataSetObserver(listObserver);

        serverStateFilter = new ServerListItem.RdpModeFilter(serverFilter);
        serverListAdapter.setFilter(serverStateFilter);
        serverListAdapter.setOnSelectListener(new ServerListAdapter.OnSelectListener() {
            // Creates one scroll Runnable and reuses it, updating only the target position. A
            // selection made before the post runs therefore scrolls to the newest position; the
            // target is the row after the selected one.
            private Runnable buildScrollTask(int position) {
                if (this.scrollTask == null) {
                    this.scrollTask = new Runnable() {
                        @Override
                        public void run() {
                            serverListView.smoothScrollToPosition(scrollPosition + 1);
                        }
                    };
                }

                this.scrollPosition = position;
                return this.scrollTask;
            }

            private Runnable scrollTask = null;
            private int scrollPosition = 0;

            @Override
            public void onServerSelected(int position) {
                mainHandler.post(buildScrollTask(position));
            }
        });

        // Must precede setHandler, because messageHandler does not exist until initHandlers
        // creates it.
        this.initHandlers();
        serverListAdapter.setHandler(messageHandler);

        initListView();
        initServerClickListener();

        configJNIClient2();

        // When sign-in is needed at launch, the login retry fires at once and the offline
        // broadcast is sent.
        scheduleLoginRetryIfNeeded();

        // Registered in waiting mode, so the first connectivity broadcast only records the current
        // phase.
        registerConnectivityReceiver(true);

        LOG.trace("MainActivity::onCreate-");
    }

    /**
     * Logs density, the named density bucket and the pixel size; other density values are logged
     * as raw numbers.
     */
    private void logDisplayMetrics(DisplayMetrics dm) {
        LOG.debug("MainActivity::onCreate density:" + dm.density);
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW: {
                LOG.debug("MainActivity::onCreate densityDpi:DENSITY_LOW");
                break;
            }
            case DisplayMetrics.DENSITY_MEDIUM: {
                LOG.debug("MainActivity::onCreate densityDpi:DENSITY_MEDIUM");
                break;
            }
            case DisplayMetrics.DENSITY_HIGH: {
                LOG.debug("MainActivity::onCreate densityDpi:DENSITY_HIGH");
                break;
            }
            case DisplayMetrics.DENSITY_TV: {
                LOG.debug("MainActivity::onCreate densityDpi:DENSITY_TV");
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                LOG.debug("MainActivity::onCreate densityDpi:DENSITY_XHIGH");
                break;
            }
            default: {
                LOG.debug("MainActivity::onCreate densityDpi:" + dm.densityDpi);
                break;
            }
        }
        LOG.debug("MainActivity::onCreate width:" + dm.widthPixels + " height:" + dm.heightPixels);
    }

    /**
     * While set, onProbeFinished and handleNoNetwork reschedule the probe, which keeps probing
     * periodic. cancelConnectRetry clears it.
     */
    private boolean connectRetryPending = false;

    private Runnable connectRetryTask = new Runnable() {
        @Override
        public void run() {
            discoverServers();
        }
    };

    /**
     * -1 means the current refreshIntervalMs; for example, in wake mode scheduleConnectRetry(-1)
     * posts the probe after 30000 ms. Removing callbacks first keeps at most one probe retry
     * pending.
     */
    private void scheduleConnectRetry(long delay) {
        connectRetryPending = true;
        if (delay == -1) {
            delay = refreshIntervalMs;
        }
        mainHandler.removeCallbacks(connectRetryTask);
        mainHandler.postDelayed(connectRetryTask, delay);
    }

    boolean loginRetryPending = false;

    /**
     * When it fires, onLoginRetryTimeout signs in again if login is still needed. The resulting
     * ST_LOGOUT re-arms this task while loginRetryPending holds, giving a 180000 ms cycle.
     */
    private Runnable loginRetryTask = new Runnable() {
        @Override
        public void run() {
            onLoginRetryTimeout();
        }
    };

    /**
     * -1 means LOGIN_RETRY_TIMEOUT_MS (180000 ms). Each call also posts an offline broadcast with
     * true, so the rest of the app is told the client is offline while sign-in is pending.
     */
    private void scheduleLoginRetry(long delay) {
        loginRetryPending = true;
        if (delay == -1) {
            delay = LOGIN_RETRY_TIMEOUT_MS;
        }
        mainHandler.removeCallbacks(loginRetryTask);
        mainHandler.postDelayed(loginRetryTask, delay);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                sendOfflineBroadcast(true);
            }
        };
        mainHandler.post(task);
    }

    private void cancelConnectRetry() {
        connectRetryPending = false;
        mainHandler.removeCallbacks(connectRetryTask);
    }

    private void cancelLoginRetry() {
        loginRetryPending = false;
        mainHandler.removeCallbacks(loginRetryTask);
    }

    /**
     * Builds an array sized by CLIENT_INFO_MAX and indexed by enum ordinal, then passes it to the
     * native layer; any slot not assigned here stays null.
     */
    private void initTrackingParams() {
        String[] ip_params = new String[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_MAX.ordinal()];
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_UDID.ordinal()] = SystemInfo.getUniqueId();
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_BUNDLEID.ordinal()] = "com.galsario.classroom";
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_APPVERSION.ordinal()] = "2.6.6.4";
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_DEVICEID.ordinal()] = String.valueOf(2);
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_UPSELLINFO.ordinal()] = "0000000000000000";
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_USERACCOUNT.ordinal()] = "";
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_OEMID.ordinal()] = "";
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_EXTRAID.ordinal()] = "";
        // The SPID slot carries the signed-in username from the sign-in client.
        ip_params[IrisMsgConsts.CLIENT_INFO_ENUM.CLIENT_INFO_SPID.ordinal()] = fulongManager.getUsername();

        JNILib.nativeInitTrackingParam(ip_params);
    }

    /**
     * Chooses the empty-list layout according to isUseSc and inflates the stub once.
     * ViewStateController is built last because it needs the inflated view.
     */
    private void initListView() {
        this.serverListView = (ServerListView) findViewById(R.id.list_view);
        this.serverListView.setVisibility(View.INVISIBLE);
        TextView refreshingHint = (TextView) findViewById(R.id.refreshing_hint);
        ViewStub stub = (ViewStub) findViewById(R.id.empty_view);
        if (Common.isUseSc(getApplicationContext())) {
            stub.setLayoutResource(R.layout.server_list_empty_sc);
        } else {
            stub.setLayoutResource(R.layout.server_list_empty);
        }
        View empty = stub.inflate();
        if (!Common.isUseSc(getApplicationContext())) {
            Resources res = getResources();
            String hints_1_context = res.getString(R.string.home_page_hints_1_context);

            // The context string is formatted into the title, and that substring is then
            // highlighted in the link color.
            String hints_1_title = res.getString(R.string.home_page_hints_1_title, hints_1_context);
            TextView hints_1_view = (TextView) empty.findViewById(R.id.home_page_hints_1_text);

            ViewUtil.setHighlightText(
                    hints_1_view, hints_1_title,
                    hints_1_context, res.getColor(R.color.empty_server_list_link)
            );
        }

        viewStateController = new ViewStateController(empty, refreshingHint, this.serverListView);
    }

    /**
     * Hands the adapter and mainHandler to the list view. A row click stores the item for the
     * wake-up dialog and then replays a press on the row's item_btn, so both taps take the same
     * path.
     */
    private void initServerClickListener() {
        serverListView.setup(serverListAdapter, mainHandler);

        serverListView.setServerClickListener(new ServerListView.OnServerClickListener() {
            @Override
            public void onServerClick(ServerListAdapter.ServerItemView serverItemView) {
                ServerListItem item = serverItemView.getBindedItem();

                pendingServerItem = item;
                serverListAdapter.clickChildView(serverItemView, R.id.item_btn);
            }
        });
    }

    /**
     * Makes the framework call onPrepareOptionsMenu again with the current flags.
     */
    private void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 11) {
            if (!this.refreshing) {
                menu.findItem(R.id.menu_refresh).getActionView().findViewById(R.id.f_progressbar).setVisibility(View.INVISIBLE);
                menu.findItem(R.id.menu_refresh).getActionView().findViewById(R.id.f_refresh).setVisibility(View.VISIBLE);
            } else {
                menu.findItem(R.id.menu_refresh).getActionView().findViewById(R.id.f_progressbar).setVisibility(View.VISIBLE);
                menu.findItem(R.id.menu_refresh).getActionView().findViewById(R.id.f_refresh).setVisibility(View.INVISIBLE);
            }

            if (FulongUserHolder.hasNotification()) {
                menu.findItem(R.id.menu_notification).setIcon(R.drawable.user_notification_hint);
                menu.findItem(R.id.menu_notification).setVisible(true);
            } else {
                menu.findItem(R.id.menu_notification).setVisible(false);
            }

            if (LoginManager.needsLogin()) {
                menu.findItem(R.id.menu_notification).setIcon(R.drawable.user_notification_hint_fatal);
                menu.findItem(R.id.menu_notification).setVisible(true);
            }
        }
        if (ProductPolicyHolder.isStaProduct()) {
            menu.findItem(R.id.menu_share_this).setVisible(false);
            menu.findItem(R.id.menu_contact).setVisible(false);
        }
        menu.findItem(R.id.menu_test).setVisible(false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.option_actionbar_menu, menu);

        View actionBarView = menu.findItem(R.id.menu_refresh).getActionView();
        actionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        serverListAdapter.deselectOthers(null);
        switch (item.getItemId()) {
            case R.id.menu_contact:
                openContactDialog();
                break;
            case R.id.menu_settings: {
                if (ProductPolicyHolder.isStaProduct()) {
                    Common.setPendingState(true);
                }
                Intent settings = new Intent(this, PreferenceSettings.class);
                startActivityForResult(settings, REQUEST_SETTINGS);
            }
            break;
            case R.id.menu_notification: {
                if (ProductPolicyHolder.isStaProduct()) {
                    Common.setPendingState(true);
                }
                Intent settings = new Intent(this, PreferenceSettings.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("showNotification", true);
                settings.putExtras(bundle);
                startActivityForResult(settings, REQUEST_SETTINGS);
            }
            break;
            case R.id.menu_refresh: {
                onRefresh();
            }
            break;
            case R.id.menu_test: {
                throw new RuntimeException("Crash me!");
            }
            case R.id.menu_more: {
                if (ProductPolicyHolder.isStaProduct()) {
                    Common.setPendingState(true);
                }
                Intent more = new Intent(this, PreferenceMore.class);
                startActivity(more);
            }
            break;
            case R.id.menu_share_this: {
                shareApp();
            }
            break;
            default:
        }

        return true;
    }

    /**
     * Stores the mode under SP_KEY_STE_LIST_FILTER and applies the same rule onStart uses: mode 0
     * disables the state filter, and any other mode enables it and re-filters the list.
     */
    private void setListFilter(int mode) {
        prefs.edit().putInt("SP_KEY_STE_LIST_FILTER", mode).apply();

        if (null != this.serverStateFilter) {
            this.serverStateFilter.setMode(mode);
            if (0 == mode) {
                this.serverStateFilter.setEnabled(false);
            } else {
                this.serverStateFilter.setEnabled(true);
            }
            serverListAdapter.refreshItems();
        }
    }

    /**
     * Sends plain text with ACTION_SEND through a chooser. NO_HISTORY keeps the target out of the
     * back stack.
     */
    public void shareApp() {
        final String app_name = getResources().getString(
                ProductPolicyHolder.getPolicy().getAppNameResId());
        final String app_url = "http://market.android.com/details?id=com.galsario.classroom";
        final String detail = String.format(getString(R.string.share_this_content), app_name, app_url);
        final String title = String.format(getString(R.string.share_this_chooser_title), app_name);

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT,
                String.format(getString(R.string.share_this_subject), app_name));
        i.putExtra(Intent.EXTRA_TEXT, detail);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(Intent.createChooser(i, title));
    }

    private void openContactDialog() {
        SupportMailer.sendEmail(this, false, null);
    }

    /**
     * Shows the loading state and marks a refresh as running before checking the network. Without
     * a network, handleNoNetwork takes over. Otherwise the probe starts, with a flag saying
     * whether sign-in is needed.
     */
    public void discoverServers() {
        viewStateController.refreshState();

        refreshing = true;

        if (!NetworkHelper.isNetworkAvailable(this)) {
            LOG.trace("MainAcitvity::cloudDiscoveryServer- network unavailable");
            handleNoNetwork();
            return;
        }

        serverListManager.startProbe(LoginManager.needsLogin());
        // ConnectivityReceiver compares broadcasts against this time and skips a new probe within
        // NETWORK_CHANGE_DEBOUNCE_MS of it.
        lastNetworkCheckTime = new Date().getTime();
        invalidateMenu();
    }

    /**
     * Clears the probe results and keeps the retry loop armed if it was pending, then finishes the
     * activity through exitApp(false).
     */
    private void handleNoNetwork() {
        LOG.trace("MainAcitvity::noNetwork");

        serverListManager.clearProbeResults();
        if (connectRetryPending) {
            scheduleConnectRetry(-1);
        }

        exitApp(false);
    }

    /**
     * Sends the inverse of value: false sends 1 and true sends 0. The only caller, cancelSession,
     * passes false.
     */
    private void applyNativeFlag(Boolean value) {
        JNILib.nativeSetOption(-1,
            (false == value) ? 1 : 0); // invert
    }

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult.
     */
    private static final int REQUEST_SESSION = 0;
    private static final int REQUEST_SETTINGS = 1;

    // Result codes of the session activity
    private static final int RESULT_CONNECT_ERROR = 1;
    /**
     * Reconnect cases; for sta products RESULT_WAIT_FOR_VIDEOWALL is ignored.
     */
    private static final int RESULT_WAIT_FOR_VIDEOWALL = 2;
    private static final int RESULT_PASSWORD = 3;
    private static final int RESULT_EXIT_APP = 4;
    private static final int RESULT_IDLE_TIMEOUT = 5;

    // Result code of the settings activity
    private static final int RESULT_SETTINGS_EXIT_APP = 1;

    /**
     * Ignores a null bean. It stores a clone in selectedServer and, for a group with a password,
     * copies that password into groupBean when one exists. The request is then posted as
     * MSG_SESSION_START, so the session starts on mainHandler after the current callback has
     * returned.
     */
    private void connectToServer(ServerBean mb, ServerStatusBean sb) {
        if (mb == null) return;

        selectedServer = (ServerBean) mb.clone();
        serverStatus = sb;

        if (selectedServer.isGroup()) {
            if (!TextUtils.isEmpty(selectedServer.getMacPwd())) {
                if (null != this.groupBean) {
                    this.groupBean.setMacPwd(selectedServer.getMacPwd());
                }
            }
        }

        Message msg = mainHandler.obtainMessage(MSG_SESSION_START);
        Bundle data = new Bundle();
        data.putSerializable(ServerBean.class.getCanonicalName(), selectedServer);
        data.putSerializable(ServerStatusBean.class.getCanonicalName(), sb);
        msg.setData(data);
        mainHandler.sendMessage(msg);
    }

    /**
     * Handled on mainHandler by cancelSession.
     */
    private void sendCancelMessage() {
        mainHandler.sendEmptyMessage(MSG_SESSION_CANCEL);
    }

    /**
     * Runs for every ServerBean the list manager reports. It connects only while a wake-up or
     * auto-connect is pending, the bean is online and its id matches selectedServer. The new
     * status asks for a password when the bean requires one and checks the resolution unless
     * never_prompt_resolution is set.
     */
    public void tryAutoConnect(ServerBean mb) {
        if (mb == null) return;
        if (!wakeConnectMode && !autoConnectPending) return;

        if (!mb.getMacOnline()) return;

        if (!mb.isSameUid(selectedServer)) return;

        LOG.debug("MainActivity::isAutoConnectToServer MATCH mb:" + mb.toLessString());

        if (autoConnectPending) {
            autoConnectPending = false;
        }

        ServerStatusBean sb = new ServerStatusBean();
        sb.bPWDRequired = sb.isPWDRequired(mb);
        sb.bNeedChkResolution = !prefs.getBoolean("never_prompt_resolution", false);

        connectToServer(mb, sb);
    }

    /**
     * Stores a placeholder bean that holds only the id, so tryAutoConnect can match it when the
     * probe reports that server. It then shows the connecting dialog in auto-connect mode;
     * onProbeFinished reports failure if no match came first.
     */
    private void doAutoConnect(String uuid) {
        if (uuid == null) return;

        LOG.debug("MainActivity::doAutoConnectToServer uuid:" + uuid);

        selectedServer = new ServerBean();
        selectedServer.setMacUid(uuid);
        autoConnectPending = true;

        Bundle bundle = new Bundle();
        bundle.putBoolean("AutoConnect", true);
        try {
            showDialog(DIALOG_CONNECTING, bundle);
        } catch (Exception e) {
            LOG.error("MainActivity::doAutoConnectToServer", e);
        }
    }

    /**
     * For example, setWakeConnectMode(true) sets refreshIntervalMs to 30000, and false restores
     * 60000.
     */
    private void setWakeConnectMode(boolean mode) {
        LOG.debug("MainActivity::setWakeConnectMode <" + mode + ">");
        this.wakeConnectMode = mode;
        this.refreshIntervalMs = (mode) ? WAKE_RETRY_INTERVAL_MS : RETRY_INTERVAL_MS;
    }

    /**
     * Runs 120000 ms after the wake-up started. If wake mode is still on and the selected server
     * is still not online, it closes the connecting dialog, cancels the session and shows the
     * wake-up failure. Dismissing the connecting dialog turns wake mode off, so after any earlier
     * dismissal this task does nothing.
     */
    private Runnable wakeConnectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (wakeConnectMode) {
                // Show WakeUpFailed dialog if STREAMER still not ONLINE
                if (selectedServer == null || !selectedServer.getMacOnline()) {
                    // Dismiss CONNECTING dialog if there is any
                    try {
                        dismissDialog(DIALOG_CONNECTING);
                    } catch (Exception e) {
                    }

                    sendCancelMessage();

                    Bundle bundle = new Bundle();
                    final String errMsg = null;
                    bundle.putString("ExtraStr", errMsg);
                    showDialog(MainActivity.DIALOG_WAKE_UP_FAILED, bundle);
                }
            }
        }
    };

    private void startWakeConnectTimeout() {
        mainHandler.removeCallbacks(wakeConnectTimeoutTask);
        mainHandler.postDelayed(wakeConnectTimeoutTask, WAKE_CONNECT_TIMEOUT_MS);
    }

    private void cancelWakeConnectTimeout() {
        mainHandler.removeCallbacks(wakeConnectTimeoutTask);
    }

    private WakeUpTask wakeUpTask;

    /**
     * Ignores items without a best bean. It targets a clone of that bean, starts the wake-up in
     * the background and shows the connecting dialog in wake mode. It then arms the shorter retry
     * interval and the 120000 ms timeout.
     */
    private void clickWakeUpAndConnect(ServerListItem item) {
        if (item == null || item.getBest() == null) return;

        selectedServer = (ServerBean) item.getBest().clone();

        wakeUpTask = new WakeUpTask();
        wakeUpTask.execute(new ServerListItem[]{item});

        Bundle bundle = new Bundle();
        bundle.putBoolean("WakeConnect", true);
        try {
            showDialog(DIALOG_CONNECTING, bundle);
        } catch (Exception e) {
            LOG.error("MainActivity::clickWakeUpAndConnectToServer", e);
        }

        setWakeConnectMode(true);
        startWakeConnectTimeout();
    }

    /**
     * Runs the wake-up off the main thread and stores the returned agent in activeTask.
     * onPostExecute runs on the main thread and schedules the next probe after a fixed 60000 ms;
     * later retries use the 30000 ms wake interval.
     */
    class WakeUpTask extends AsyncTask<ServerListItem, Integer, Void> {
        protected Void wakeUpServer(ServerListItem... serverItems) {
            ServerListItem serverItem = serverItems[0];
            activeTask = serverItem.wakeUp(getApplicationContext());
            return null;
        }

        @Override
        protected Void doInBackground(ServerListItem... serverItems) {
            return wakeUpServer(serverItems);
        }

        protected void onWakeUpDone(Void result) {
            scheduleConnectRetry(RETRY_INTERVAL_MS);
        }

        @Override
        protected void onPostExecute(Void result) {
            onWakeUpDone(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOG.isTraceEnabled())
            LOG.trace("MainActivity::onActivityResult+ requestCode:" + requestCode + " resultCode:" + resultCode);

        switch (requestCode) {
            case REQUEST_SESSION: {
                int times = prefs.getInt("TIMES", 0);
                // TIMES counts finished sessions; showRatingIfNeeded compares it with
                // ASK_RATING_LATER.
                prefs.edit().putInt("TIMES", times + 1).commit();

                sessionProgressManager.stopSession();

                // Interrupting and then joining waits for the player to exit. The finally block
                // nulls the reference even if join throws, so the next session starts a new
                // thread.
                try {
                    playerThread.interrupt();
                    playerThread.join();
                } catch (Exception e) {
                } finally {
                    playerThread = null;
                }

                // When selectedServer is null, the NullPointerException is only logged and no id
                // is saved.
                try {
                    String uuid = selectedServer.getMacUid();
                    autoConnectPrefs.edit().putString("SP_KEY_AUTO_CONNECT_UUID", uuid).commit();
                } catch (NullPointerException e) {
                    LOG.debug("MainActivity::onActivityResult save ServerBean for auto connect failed", e);
                }

                if (data != null) {
                    // A touch mode changed during the session is written to the selected bean, the
                    // list entry and the progress manager's bean.
                    SessionEventHandler.TouchMode modifiedTouchMode =
                            (SessionEventHandler.TouchMode) data.getExtras().getSerializable("TouchMode");

                    if (null != modifiedTouchMode) {
                        try {
                            selectedServer.setMacSessionTouchMode(modifiedTouchMode);
                            serverListManager.refreshServer(selectedServer);
                            sessionProgressManager.getServerBean().setMacSessionTouchMode(modifiedTouchMode);
                        } catch (Exception e) {
                            LOG.warn("MainActivity::onActivityResult", e);
                        }
                    }
                }

                try {
                    dismissDialog(DIALOG_CONNECTING);
                } catch (Exception e) {
                }

                // A connection error shows the connection-lost dialog only while a network is
                // available.
                switch (resultCode) {
                    case RESULT_CONNECT_ERROR: {
                        if (NetworkHelper.isNetworkAvailable(this)) {
                            showDialog(DIALOG_CONNECTION_LOST);
                        }
                        break;
                    }
                    case RESULT_WAIT_FOR_VIDEOWALL: {
                        if (ProductPolicyHolder.isStaProduct()) {
                            break;
                        }
                    }
                    // fall through
                    case RESULT_PASSWORD: {
                        // Only RESULT_PASSWORD marks the reconnect as pre-login, which makes
                        // tryForceReconnect keep the stored password.
                        if (RESULT_PASSWORD == resultCode) {
                            autoConnectPreLogin = true;
                        }

                        // Reconnects now if the window has focus; otherwise the reconnect is
                        // deferred to onWindowFocusChanged.
                        if (windowHasFocus) {
                            tryForceReconnect();
                            autoConnectWhenFocus = false;
                        } else {
                            autoConnectWhenFocus = true;
                        }
                        break;
                    }
                    case RESULT_EXIT_APP: {
                        exitApp(true);
                        break;
                    }
                    case RESULT_IDLE_TIMEOUT: {
                        LOG.debug("Session terminated due to idle timeout...");
                        Toast.makeText(this, getString(R.string.idle_timeout_notification), Toast.LENGTH_LONG).show();
                        break;
                    }
                    default:
                        break;
                }

                // Any exception from collecting the benchmark, including a missing start or end
                // time, is ignored.
                try {
                    fillBenchmarkToTracker();
                } catch (Exception e) {
                }
                break;
            }
            case REQUEST_SETTINGS: {
                switch (resultCode) {
                    case RESULT_SETTINGS_EXIT_APP: {
                        exitApp(true);
                        break;
                    }
                    default: {
                        // Any other result, including a plain back press, re-sends all options
                        // from the preferences so that changed settings take effect.
                        configJNIClient2();
                        break;
                    }
                }
                break;
            }
            default:
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (LOG.isTraceEnabled()) LOG.trace("MainActivity::onActivityResult-");
    }

    /**
     * Performs the deferred reconnect once, when focus returns, and then clears the request.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        windowHasFocus = hasFocus;
        if (windowHasFocus && autoConnectWhenFocus) {
            tryForceReconnect();
            autoConnectWhenFocus = false;
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts an immediate login retry when sign-in is needed.
     */
    private void scheduleLoginRetryIfNeeded() {
        boolean isOOBE = LoginManager.needsLogin();
        if (isOOBE) {
            scheduleLoginRetry(0);
        }
    }

    /**
     * Set when a further connectivity change arrives while the receiver is waiting; the next
     * broadcast with a network while resumed then forces a probe.
     */
    private boolean networkChangedWhileConnected = false;

    /**
     * Works in two modes. While waiting (after onCreate or onPause), the first broadcast records
     * phase 1 (network) or 2 (no network), and later ones only flag a change. While active (after
     * onResume), a network triggers a probe when the previous phase was 2, a change was flagged or
     * the last probe is more than 5000 ms old. Losing the network finishes the activity.
     */
    protected class ConnectivityReceiver extends BroadcastReceiver {
        private boolean awaitingNetwork = false;
        /**
         * 0 means not yet seen, 1 means a network was available and 2 means none.
         */
        private int connectivityPhase = 0;

        /**
         * Called before each registration, so the receiver starts in the chosen mode with no phase
         * recorded.
         */
        public void resetState(boolean mode) {
            awaitingNetwork = mode;
            connectivityPhase = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (awaitingNetwork) {
                    if (0 == connectivityPhase) {
                        // Only the first broadcast in waiting mode records a phase; the ones after
                        // it just flag that the network changed.
                        connectivityPhase = (NetworkHelper.isNetworkAvailable(context)) ? 1 : 2;
                    } else if (!networkChangedWhileConnected) {
                        networkChangedWhileConnected = true;
                    }
                } else {
                    if (NetworkHelper.isNetworkAvailable(context)) {
                        long current = new Date().getTime();
                        // first is true when no probe has been recorded yet. For example, with the
                        // last probe at 10000 and a broadcast at 13000 in phase 1 with no change
                        // flagged, 3000 is not above 5000, so no probe runs but the retry is
                        // re-armed.
                        boolean first = lastNetworkCheckTime == 0;
                        boolean timeInterval = (current - lastNetworkCheckTime) > NETWORK_CHANGE_DEBOUNCE_MS;
                        if (2 == connectivityPhase || networkChangedWhileConnected || timeInterval) {
                            if (first || networkChangedWhileConnected) {
                                refreshing = true;
                            }
                            // Probes only when a trial is allowed or the user is signed in, the
                            // same rule onRefresh applies.
                            if (ProductPolicyHolder.getPolicy().isTrialAllowed() || !LoginManager.needsLogin()) {
                                discoverServers();
                            }
                        }
                        // Restarts the retry loop from now, using refreshIntervalMs.
                        cancelConnectRetry();
                        if (ProductPolicyHolder.getPolicy().isTrialAllowed() || !LoginManager.needsLogin()) {
                            scheduleConnectRetry(-1);
                        }
                        networkChangedWhileConnected = false;
                        connectivityPhase = 1;
                    } else {
                        // handleNoNetwork finishes the activity; phase 2 makes a later network
                        // broadcast probe at once.
                        handleNoNetwork();
                        connectivityPhase = 2;
                    }
                }
            }
        }
    }

    private long lastNetworkCheckTime = 0;

    private static final long NETWORK_CHANGE_DEBOUNCE_MS = 5000;

    /**
     * The same instance is re-registered in every mode change, so each register is preceded by an
     * unregister.
     */
    protected ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.serverListView.applyLayoutMargins();
    }

    @Override
    protected void onStart() {
        serverListManager.onStart();

        boolean modeShowOffline = prefs.getBoolean("SP_KEY_SHOW_OFFLINE", ProductPolicyHolder.getPolicy().isRestricted());
        serverFilter.setEnabled(!modeShowOffline);

        if (null != this.serverStateFilter) {
            int mode = prefs.getInt("SP_KEY_STE_LIST_FILTER", 0);
            this.serverStateFilter.setMode(mode);
            if (0 == mode) {
                this.serverStateFilter.setEnabled(false);
            } else {
                this.serverStateFilter.setEnabled(true);
            }
        }

        serverListAdapter.refreshItems();

        loginProgressManager.addObserver(loginStateListener);

        super.onStart();
    }

    @Override
    protected void onStop() {
        if (false == userLeaving) {
            Common.setBackgroundState(true);
        } else {
            userLeaving = false;
        }

        serverListManager.onStop();

        loginProgressManager.removeObserver(loginStateListener);

        super.onStop();
    }

    @Override
    protected void onPause() {
        // notify native: activity paused
        JNILib.nativeSetOption(11, 1);

        unregisterConnectivityReceiver();
        registerConnectivityReceiver(true);

        cancelConnectRetry();

        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        Common.setBackgroundState(true);
        userLeaving = true;
    }

    @Override
    protected void onResume() {
        unregisterConnectivityReceiver();
        registerConnectivityReceiver(false);

        scheduleConnectRetry(RETRY_INTERVAL_MS);
        if (LoginManager.needsLogin()) {
            scheduleLoginRetry(0);
        }

        // notify native: activity resumed
        JNILib.nativeSetOption(11, 0);

        if (!NetworkHelper.isNetworkAvailable(this)) {
            Common.openPortalClassroom(this, false);
        } else {
            if (ProductPolicyHolder.isStaProduct()) {
                if (!Common.handleResume(this)) {
                    connectRetryPending = true;
                    refreshing = true;
                    discoverServers();
                }
            } else {
                showRatingIfNeeded();
            }
        }

        // Needs both the global SP_KEY_AUTO_CONNECT switch and this instance's permission. The
        // server id comes from the per-user preferences written after the last session.
        boolean saveAutoConnect = prefs.getBoolean("SP_KEY_AUTO_CONNECT", false);
        if (saveAutoConnect && autoConnectEnabled) {
            String uuid = autoConnectPrefs.getString("SP_KEY_AUTO_CONNECT_UUID", null);
            if (uuid != null) {
                doAutoConnect(uuid);
            }
        }
        // Cleared even when nothing connected, so a later resume never auto-connects.
        autoConnectEnabled = false;

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LOG.debug("MainActivity::onDestroy+ isFinishing:" + this.isFinishing());

        if (this.serverListManager != null) {
            serverListManager.deleteObserver(this);
        }
        serverListAdapter.release();

        unregisterConnectivityReceiver();
        cancelLoginRetry();

        sessionProgressManager.removeObserver(progressListener);

        // The user is signed out only when finishing, not on recreation. The native client is told
        // which case applies.
        if (this.isFinishing()) {
            loginProgressManager.logout();
        }
        JNILib.nativeClientClose(this.isFinishing());

        LOG.debug("MainActivity::onDestroy-");
        super.onDestroy();
    }

    /**
     * Runs once per instance and returns whether the prompt was shown. For example, with TIMES 7
     * and ASK_RATING_LATER 0, 7 >= (0+1)*5, so it stores 7/5 - 1 = 0 and shows the dialog.
     */
    private boolean showRatingIfNeeded() {
        boolean result = false;

        if (showRatingDialog) {
            if (prefs.getBoolean("ASK_RATING", true)) {
                int current = prefs.getInt("TIMES", 0);
                int next = prefs.getInt("ASK_RATING_LATER", 0);

                if (current >= (next + 1) * RATING_STEP) {
                    prefs.edit().putInt("ASK_RATING_LATER", current / RATING_STEP - 1).commit();
                    showDialog(DIALOG_ASK_RATING);
                    result = true;
                }
            }
        }
        showRatingDialog = false;

        return result;
    }

    /**
     * Resets the state first, so the first broadcast after registration is handled in the
     * requested mode.
     */
    private void registerConnectivityReceiver(boolean awaiting) {
        connectivityReceiver.resetState(awaiting);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Paired with each registerConnectivityReceiver call.
     */
    private void unregisterConnectivityReceiver() {
        unregisterReceiver(connectivityReceiver);
    }

    private static final String KEY_STATE_MACBEAN = "serverbean";
    private static final String KEY_STATE_SHOW_RATING_DIALOG = "bShowRatingDlg";
    private static final String KEY_STATE_AUTO_CONNECT = "mAutoConnectModeEnable";
    private static final String KEY_STATE_WINDOW_FOCUS = "mWindowHasFocus";
    private static final String KEY_STATE_AUTO_CONNECT_WHEN_FOCUS = "mAutoConnectWhenHasFocus";
    private static final String KEY_STATE_AUTO_CONNECT_PRE_LOGIN = "mAutoConnectPreLogin";
    private static final String KEY_STATE_LAST_SESSION_ID = "LastSessionId";
    private static final String KEY_STATE_LAST_SESSION_CANCEL = "LastSessionCancel";

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        userLeaving = true;
        saveState.putSerializable(KEY_STATE_MACBEAN, selectedServer);
        saveState.putBoolean(KEY_STATE_SHOW_RATING_DIALOG, showRatingDialog);
        saveState.putBoolean(KEY_STATE_AUTO_CONNECT, autoConnectEnabled);
        saveState.putBoolean(KEY_STATE_WINDOW_FOCUS, windowHasFocus);
        saveState.putBoolean(KEY_STATE_AUTO_CONNECT_WHEN_FOCUS, autoConnectWhenFocus);
        saveState.putBoolean(KEY_STATE_AUTO_CONNECT_PRE_LOGIN, autoConnectPreLogin);
        saveState.putDouble(KEY_STATE_LAST_SESSION_ID, lastSessionId);
        saveState.putBoolean(KEY_STATE_LAST_SESSION_CANCEL, lastSessionCancelled);

        super.onSaveInstanceState(saveState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // This runs after onCreate and onStart, so these values replace those set there, such as
        // autoConnectEnabled taken from the intent.
        selectedServer = (ServerBean) state.getSerializable(KEY_STATE_MACBEAN);
        showRatingDialog = state.getBoolean(KEY_STATE_SHOW_RATING_DIALOG);
        autoConnectEnabled = state.getBoolean(KEY_STATE_AUTO_CONNECT);
        windowHasFocus = state.getBoolean(KEY_STATE_WINDOW_FOCUS);
        autoConnectWhenFocus = state.getBoolean(KEY_STATE_AUTO_CONNECT_WHEN_FOCUS);
        autoConnectPreLogin = state.getBoolean(KEY_STATE_AUTO_CONNECT_PRE_LOGIN);
        lastSessionId = state.getDouble(KEY_STATE_LAST_SESSION_ID);
        lastSessionCancelled = state.getBoolean(KEY_STATE_LAST_SESSION_CANCEL);

        super.onRestoreInstanceState(state);
    }

    // Dialog
    private static final int DIALOG_RESOLUTION_PROMPT = 3;
    private static final int DIALOG_ASK_RATING = 10;
    private static final int DIALOG_CONNECTION_LOST = 12;
    private static final int DIALOG_STREAMER_NEED_UPGRADE = 15;
    private static final int DIALOG_PROXY_AUTHENTICATION = 17;
    private static final int DIALOG_INFORM_RATING = 23;
    private static final int DIALOG_ALERT_MESSAGE = 29;
    private static final int DIALOG_CONNECTING = 100;
    private static final int DIALOG_OCCUPIED = 101;
    private static final int DIALOG_AUTO_CONNECT_FAILED = 103;
    private static final int DIALOG_PASSWORD = 107;
    private static final int DIALOG_WAKE_UP_CONFIRM = 108;
    private static final int DIALOG_WAKE_UP_FAILED = 109;
    private static final int DIALOG_LOGIN_TIMEOUT = 110;
    private static final int DIALOG_FIRST_LOGIN_TIMEOUT = 111;
    private static final int DIALOG_SSL_WARNING = 112;
    private static final int DIALOG_NOT_ALLOWED = 113;

    private static final int SESSION_MODE_NONE = 0;
    private static final int SESSION_MODE_ACTIVE = 1;
    private static final int SESSION_MODE_RETRY = 2;

    // Messages for mainHandler
    private static final int MSG_SESSION_START = 1;
    private static final int MSG_SESSION_CANCEL = 2;
    private static final int MSG_SESSION_UPDATE = 4;
    private static final int MSG_PROBE_REFRESH = 1028;

    // Messages for messageHandler
    private static final int MSG_SET_PASSWORD = 100;
    private static final int MSG_SKIP_RESOLUTION_PROMPT = 101;
    private static final int MSG_FROM_DETAIL_PAGE = 103;
    private static final int MSG_FROM_SESSION_HINT = 104;
    private static final int MSG_FROM_DEFAULT_PAGE = 105;
    private static final int MSG_WAKE_UP_CONFIRM = 106;

    // Session progress states
    private static final int PROGRESS_SESSION_STARTED = 3;
    private static final int PROGRESS_SESSION_FAILED = 5;

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PASSWORD: {
                dialog = new PasswordDialog(this);
                break;
            }
            case DIALOG_SESSION: {
                dialog = new HintsDialog(this, true, SessionRolesFactory.SessionRolesControlCap.DEFAULT_HOST_MODE);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_SESSION);
                    }
                });
                break;
            }
            case DIALOG_CONNECTING: {
                dialog = new ConnectionProgressDialog(this);
                // Cancelling, for example with back, cancels the session. Every dismissal,
                // including one after a successful start, switches wake mode off and clears a
                // pending auto-connect.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        sendCancelMessage();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        setWakeConnectMode(false);
                        autoConnectPending = false;
                    }
                });
                break;
            }
            case DIALOG_OCCUPIED: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.prompt_streamer_occupied_title)
                        .setMessage(R.string.prompt_streamer_occupied_content)
                        .setNegativeButton(
                                R.string.ok_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }
                        ).create();
                break;
            }
            case DIALOG_ASK_RATING: {
                dialog = new SocialDialog(this, this, DIALOG_ASK_RATING);
                break;
            }
            case DIALOG_INFORM_RATING: {
                dialog = new SocialDialog(this, this, DIALOG_INFORM_RATING);
                break;
            }
            case DIALOG_AUTO_CONNECT_FAILED: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.connect_failed)
                        .setMessage(R.string.auto_connect_failed_message)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
                break;
            }
            case DIALOG_RESOLUTION_PROMPT: {
                dialog = new ResolutionDialog(this);
                break;
            }
            case DIALOG_ALERT_MESSAGE: {
                // Any button dismisses the dialog and exits with useSc true.
                dialog = new AuthFailedDialog(this) {
                    @Override public void onClick(DialogInterface dlg, int which) {
                        super.onClick(dlg, which);
                        dlg.dismiss();
                        exitApp(true);
                    }
                };
                break;
            }
            case DIALOG_WAKE_UP_CONFIRM: {
                // Go WakeUp and Connect
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.connect_failed)
                        .setMessage(R.string.wakeup_and_connect)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Wakes the item stored by the last row click.
                                        clickWakeUpAndConnect(pendingServerItem);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }
                        )
                        .create();
                break;
            }
            case DIALOG_WAKE_UP_FAILED: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.connect_failed)
                        .setMessage(R.string.wakeup_and_connect_failed)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
                break;
            }
            case DIALOG_LOGIN_TIMEOUT: {
                int resID;
                resID = Common.isUseSc(getApplicationContext())
                        ? R.string.cloud_access_timeout_title
                        : R.string.oobe_logintimeout_diag_title;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(resID))
                        .setMessage(getString(R.string.oobe_login_diag_network_err_text))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .create();
                break;
            }
            // The SSL warning shares this builder; onPrepareDialog then replaces its title and
            // message. Only the first-login case takes the message from the user's notification
            // text, and only when that text is non-empty. Dismissing either dialog finishes the
            // activity.
            case DIALOG_SSL_WARNING:
            case DIALOG_FIRST_LOGIN_TIMEOUT: {
                int resID = Common.isUseSc(getApplicationContext())
                        ? R.string.cloud_access_timeout_title
                        : R.string.oobe_logintimeout_diag_title;
                String message = getString(R.string.oobe_logintimeout_firsttime_diag_err_desc);
                if (id == DIALOG_FIRST_LOGIN_TIMEOUT) {
                    FulongXMLUser fulongObject = FulongUserHolder.getUser();
                    if (null != fulongObject) {
                        FulongNotification notification = fulongObject.getNotification();
                        if (null != notification) {
                            FulongInfo info = notification.getInfo();
                            if (null != info) {
                                String tmpMessage = info.getText();
                                if (null != tmpMessage) {
                                    if (!TextUtils.isEmpty(tmpMessage)) {
                                        message = tmpMessage;
                                    }
                                }
                            }
                        }
                    }
                }

                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(resID))
                        .setMessage(message)
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                        .create();

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        exitApp(false);
                    }
                });

                break;
            }
            case DIALOG_NOT_ALLOWED: {
                int resID = Common.isUseSc(getApplicationContext())
                        ? R.string.cloud_access_timeout_title
                        : R.string.oobe_logintimeout_diag_title;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(resID))
                        .setMessage(getString(R.string.oobe_login_diag_not_allow_text))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        exitApp(false);
                                    }
                                })
                        .create();
                break;
            }
            // The positive button reconnects to the progress manager's bean with its password
            // cleared, a delayed start and no resolution check.
            case DIALOG_CONNECTION_LOST: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_galsario)
                        .setMessage(R.string.connection_lost)
                        .setCancelable(false)
                        .setPositiveButton(R.string.connection_lost_positive, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (sessionProgressManager != null
                                        && sessionProgressManager.getServerBean() != null) {
                                    ServerStatusBean sb = new ServerStatusBean();
                                    sb.bPWDRequired = sb.isPWDRequired(sessionProgressManager.getServerBean());
                                    sb.bNeedDelay = true;
                                    sb.bNeedChkResolution = false;
                                    sessionProgressManager.getServerBean().setMacPwd(null);
                                    connectToServer(sessionProgressManager.getServerBean(), sb);
                                }
                            }
                        })
                        .setNegativeButton(R.string.connection_lost_negative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_STREAMER_NEED_UPGRADE: {
                final String url = "https://www.vendor.example";
                // The download address is formatted into the upgrade text.
                final String message = String.format(getResources().getString(R.string.prompt_streamer_need_upgrade_content), url);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.prompt_streamer_need_upgrade_title)
                        .setMessage(message)
                        .setNegativeButton(
                                R.string.cancel_button, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }
                        ).create();
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            case DIALOG_PASSWORD: {
                ((PasswordDialog) dialog).prepareDialog(args, messageHandler);
                break;
            }
            case DIALOG_SESSION: {
                ((HintsDialog) dialog).restoreState(args);
                break;
            }
            case DIALOG_CONNECTING: {
                ((ConnectionProgressDialog) dialog).updateFromBundle(args);
                break;
            }
            case DIALOG_PROXY_AUTHENTICATION: {
                ((ProxyAuthDialog) dialog).prepareDialog(args);
                break;
            }
            case DIALOG_SSL_WARNING: {
                if (args != null) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    alertDialog.setTitle(R.string.ssl_certificate_warning_title);
                    int sdk = android.os.Build.VERSION.SDK_INT;
                    // Bundle.getString with a default value exists from API 12, so older devices
                    // keep the builder's message.
                    if (sdk >= 12) {
                        final String errMsg = args.getString("errMsg", "");
                        if (!TextUtils.isEmpty(errMsg)) {
                            alertDialog.setMessage(errMsg);
                        }
                    }
                }
                break;
            }
            case DIALOG_RESOLUTION_PROMPT: {
                ((ResolutionDialog) dialog).prepareDialog(args, messageHandler);
                break;
            }
            case DIALOG_NOT_ALLOWED: {
                // Links in the message are made clickable once the dialog's message view exists.
                TextView tv = (TextView) dialog.findViewById(android.R.id.message);
                if (null != tv) {
                    Linkify.addLinks(tv, Linkify.ALL);
                    tv.setAutoLinkMask(Linkify.ALL);
                }
                break;
            }
            // The title and text are set again on each show because isUseSc can change between
            // shows.
            case DIALOG_LOGIN_TIMEOUT: {
                AlertDialog alertDialog = (AlertDialog) dialog;
                int resID = Common.isUseSc(getApplicationContext())
                        ? R.string.cloud_access_timeout_title
                        : R.string.oobe_logintimeout_diag_title;
                alertDialog.setTitle(getString(resID));

                String message;
                resID = Common.isUseSc(getApplicationContext())
                        ? R.string.cloud_access_timeout_text2
                        : R.string.oobe_logintimeout_firsttime_diag_err_desc;
                message = getString(resID);

                alertDialog.setMessage(message);
                break;
            }
            // A null or empty message leaves the dialog's own default text.
            case DIALOG_ALERT_MESSAGE: {
                if (null != args) {
                    String message = args.getString("Message");
                    if (!TextUtils.isEmpty(message)) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        alertDialog.setMessage(message);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    ////////////////////////////////////////////////////
    // Benchmark
    ///////////////////////////////////////////////////
    private void logSessionTime() {
        // Reads the start and end times from the progress manager; a null time throws, and the
        // caller in onActivityResult swallows it.
        Date start = sessionProgressManager.getStartTime();
        Date end = sessionProgressManager.getEndTime();
        long diff = end.getTime() - start.getTime();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        formatter.format(start);
    }

    /**
     * Fills a BenchmarkBean from the native layer and logs the session time.
     */
    private void fillBenchmarkToTracker() {
        Date sessionEnd = new Date();
        BenchmarkBean bb = new BenchmarkBean();
        JNILib.nativeGetBenchmark(bb, 1000);

        logSessionTime();

        // m_first_frame is scaled by 1000L, so the product is computed in long.
        long benchmarkFirstMS = bb.m_first_frame * 1000L;
        long sessionStartMS = sessionProgressManager.getStartTime().getTime();
        try {
            long sessionEndMS = sessionEnd.getTime();
            long timeConnectMS = (sessionEndMS - benchmarkFirstMS) / 1000;
        } catch (Exception e) {
            LOG.error("MainActivity::fillBenchmarkToTracker " + e.toString());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect bound = new Rect();
        this.serverListView.getHitRect(bound);

        if (!bound.contains((int) event.getX(), (int) event.getY())) {
            serverListAdapter.deselectOthers(null);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Builds a delayed request that asks for a password when one is required. The pre-login mark
     * is used once and then cleared. Without it, the stored password is cleared. A group is
     * reconnected through the progress manager's bean.
     */
    private void tryForceReconnect() {
        LOG.debug("MainActivity::tryForceReconnect");
        if (selectedServer == null) return;

        ServerStatusBean sb = new ServerStatusBean();
        sb.bPWDRequired = sb.isPWDRequired(selectedServer);
        sb.bNeedDelay = true;
        sb.bPreLogin = autoConnectPreLogin;
        autoConnectPreLogin = false;
        if (!sb.bPreLogin) {
            selectedServer.setMacPwd(null);
        }
        if (selectedServer.isGroup()) {
            selectedServer = sessionProgressManager.getServerBean();
        }
        connectToServer(selectedServer, sb);
    }

    /**
     * Stops a running wake-up and its agent and the wake timeout. It then marks the session
     * cancelled so handleViewUpdate drops later progress, and stops the session.
     */
    private void cancelSession() {
        if (wakeUpTask != null) {
            wakeUpTask.cancel(true);
        }

        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }

        cancelWakeConnectTimeout();

        lastSessionCancelled = true;
        applyNativeFlag(false);
        sessionProgressManager.stopSession();
    }

    /**
     * Passes the server info and bean to DesktopActivity, tells the native layer that the session
     * starts and starts the player thread only if none is running. Legacy mode follows the bean's
     * work type. The result returns under REQUEST_SESSION.
     */
    private void startDesktopSession() {
        ServerInfoBean info = sessionProgressManager.getServerInfo();
        ServerBean mb = sessionProgressManager.getServerBean();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ServerInfoBean.class.getCanonicalName(), info);
        bundle.putSerializable(ServerBean.class.getCanonicalName(), mb);

        Intent activityIntent = new Intent(this, DesktopActivity.class);
        activityIntent.putExtras(bundle);

        JNILib.nativeSessionStart();

        if (playerThread == null) {
            playerThread = new PlaybackThread();
            playerThread.setLegacyMode(mb.getMacWorkType() == 2);
            playerThread.start();
        }

        if (ProductPolicyHolder.isStaProduct()) {
            Common.setPendingState(true);
        }

        startActivityForResult(activityIntent, REQUEST_SESSION);
    }

    /**
     * Drops updates without a progress state, updates from an earlier session and updates after a
     * cancel. SESSION_STARTED opens the desktop only when Error is 0. SESSION_FAILED maps the
     * error to a dialog or toast, and both states close the connecting dialog.
     */
    private void handleViewUpdate(Bundle data) {
        if (data == null) return;

        ServerStatusBean serverStatus =
                (ServerStatusBean) data.getSerializable(ServerStatusBean.class.getCanonicalName());
        ProgressStateBean progressState =
                (ProgressStateBean) data.getSerializable(ProgressStateBean.class.getCanonicalName());

        if (progressState == null) return;

        LOG.debug("MainActivity::ViewUpdate State=<"
                        + ProgressState.stateName(progressState.State)
                        + "> error=" + progressState.Error
        );

        // For example, if session 3 is cancelled and session 4 started, late updates tagged 3 are
        // dropped here.
        if (lastSessionId != progressState.SessionId) {
            LOG.info("MainActivity::ViewUpdate skip <Update> event because SessionId changed!");
            return;
        }

        if (lastSessionCancelled) {
            LOG.info("MainActivity::ViewUpdate skip <Update> event because Session canceled!");
            return;
        }

        final ServerBean mb = sessionProgressManager.getServerBean();

        if (PROGRESS_SESSION_STARTED == progressState.State) {
            if (progressState.Error == 0) startDesktopSession();

            try {
                dismissDialog(DIALOG_CONNECTING);
            } catch (Exception e) {
            }
        } else if (PROGRESS_SESSION_FAILED == progressState.State) {
            try {
                dismissDialog(DIALOG_CONNECTING);
            } catch (Exception e) {
            }

            switch (progressState.Error) {
                default: {
                    // Positive errors with bit 0x100 set carry a sub-code in the low byte. 0x101
                    // gives 0x01 and opens the password notice, 0x102 gives 0x02 and reports the
                    // server occupied, and any other sub-code shows the generic toast.
                    if (progressState.Error > 0 && (progressState.Error & 0x100) == 0x100) {
                        switch (progressState.Error & 0xff) {
                            case 0x01: {
                                Bundle bundle = null;
                                bundle = new Bundle();
                                bundle.putSerializable("macbean", mb);
                                // Bit 4 of the force-auth value selects the other hint type. Only
                                // the default hint type also schedules an immediate probe.
                                int hintType = 13;
                                if ((mb.getMacForceAuth() & 4) > 0) {
                                    hintType = 14;
                                }

                                bundle.putInt("hintType", hintType);
                                bundle.putSerializable(ServerStatusBean.class.getCanonicalName(), serverStatus);
                                if (13 == hintType) {
                                    scheduleConnectRetry(0);
                                }
                                showDialog(DIALOG_PASSWORD, bundle);
                                break;
                            }
                            case 0x02: { // session occupied
                                showDialog(DIALOG_OCCUPIED);
                                break;
                            }
                            default: {
                                Toast.makeText(this, getString(R.string.connect_failed), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.connect_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Error -1 closes the connecting dialog and shows nothing.
                case -1: {
                    break;
                }
                case -6: {
                    showMessageDialog(null);
                    break;
                }
                case -98: {
                    showDialog(DIALOG_STREAMER_NEED_UPGRADE);
                    break;
                }
                // For a group, selectedServer is cloned into groupBean, so connectToServer can
                // later copy the entered password into it.
                case -4: {
                    Bundle bundle = new Bundle();
                    int hintType = 3;
                    if ((mb.getMacForceAuth() & 4) > 0) {
                        hintType = 4;
                    }

                    if (mb.isGroup()) {
                        groupBean = (GroupBean) selectedServer.clone();
                    }
                    bundle.putSerializable("macbean", mb);
                    bundle.putInt("hintType", hintType);
                    bundle.putSerializable(ServerStatusBean.class.getCanonicalName(), serverStatus);
                    showDialog(DIALOG_PASSWORD, bundle);
                    break;
                }
                // The resolution dialog's skip message reconnects with the resolution check turned
                // off.
                case -97: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("macbean", mb);
                    showDialog(DIALOG_RESOLUTION_PROMPT, bundle);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same lock as onLoginRetryTimeout, so once exit is requested a pending login retry
     * no longer signs in again. useSc is stored before finishing.
     */
    protected void exitApp(boolean useSc) {
        synchronized (exitRequested) {
            exitRequested = true;
            loginProgressManager.clearInstance();
        }

        Common.setUseSc(this, useSc);
        finish();
    }

    /**
     * Checked under the lock so it cannot sign in after exitApp has cleared the login manager.
     */
    protected void onLoginRetryTimeout() {
        synchronized (exitRequested) {
            if (exitRequested) return;

            if (LoginManager.needsLogin()) {
                loginProgressManager.login();
            }
        }
    }

    /**
     * Results 3 and 6 show the task's first error message, if it has one. Any other result signs
     * out and shows the login-timeout dialog. The UI work is posted to mainHandler.
     */
    private void handleFulongTask(final FulongTask task) {
        int result = task.getResult();
        if (result == 3 || result == 6) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<String> errors = task.getErrorMessages();
                    if (errors != null && errors.size() > 0) {
                        showMessageDialog(errors.get(0));
                    }
                }
            });
        } else {
            loginProgressManager.logout();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showDialog(DIALOG_LOGIN_TIMEOUT);
                }
            });
        }
    }

    /**
     * Sends BC_OFFLINE_MODE with an OfflineMode flag: true while a login retry is scheduled, false
     * after sign-in.
     */
    protected void sendOfflineBroadcast(boolean offline) {
        final String intentName = "BC_OFFLINE_MODE";
        final String extraName = "OfflineMode";
        Intent intent = new Intent(intentName);
        Bundle bundle = new Bundle();
        bundle.putBoolean(extraName, offline);
        intent.putExtras(bundle);
        this.sendBroadcast(intent);
    }

    /**
     * A null or empty message passes null args, so the dialog keeps its default text.
     */
    protected void showMessageDialog(String message) {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(message)) {
            bundle = new Bundle();
            bundle.putString("Message", message);
        }
        showDialog(DIALOG_ALERT_MESSAGE, bundle);
    }

    /**
     * Ends the refresh and keeps the retry loop going. tryAutoConnect clears a matched
     * auto-connect, so one still pending here means the saved server was not reported online; its
     * dialog is swapped for the failure notice.
     */
    public void onProbeFinished() {
        if (refreshing == true) {
            refreshing = false;
            invalidateMenu();

            ProductPolicyHolder.isStaProduct();
        }

        if (connectRetryPending) {
            scheduleConnectRetry(-1);
        }

        if (autoConnectPending) {
            try {
                dismissDialog(DIALOG_CONNECTING);
            } catch (Exception e) {
            }

            try {
                showDialog(DIALOG_AUTO_CONNECT_FAILED);
            } catch (Exception e) {
            }

            autoConnectPending = false;
        }
    }

    /**
     * Shows the connecting dialog, in pre-login mode when the status asks for it. It resets the
     * cancel flag before startSession receives the id that MSG_SESSION_START just incremented.
     */
    private void handleProgressStart(Bundle data) {
        if (data == null) return;

        Bundle bundle = null;
        final ServerStatusBean serverStatus =
                (ServerStatusBean) data.getSerializable(ServerStatusBean.class.getCanonicalName());

        if (serverStatus != null && serverStatus.bPreLogin) {
            bundle = new Bundle();
            bundle.putBoolean("PreLogin", true);
        }

        try {
            showDialog(DIALOG_CONNECTING, bundle);
        } catch (Exception e) {
            LOG.error("MainActivity::onProgressStart", e);
        }

        lastSessionCancelled = false;
        sessionProgressManager.startSession(lastSessionId, data);
    }

    private static final String KEY_PROXY_NAME = "SP_KEY_PROXY_NAME";
    private static final String KEY_PROXY_PWD = "SP_KEY_PROXY_PWD";
    private static final String KEY_NETWORK_DEGRADATION = "SP_KEY_NETWORK_DEGRADATION";
    private static final String KEY_COMPATIBLE_MODE = "SP_KEY_COMPATIBLE_MODE";
    private static final String KEY_LOW_LATENCY_AUDIO_SUPPORT = "SP_KEY_LOW_LATENCY_AUDIO_SUPPORT";
    private static final String KEY_RUN_BACKGROUND = "SP_KEY_RUN_BACKGROUND";

    /**
     * Sends every native option from the current preferences; onCreate calls it and so does each
     * return from settings. The graphics config, proxy, frame rate and audio options are all
     * re-sent, and the tracking parameters go last.
     */
    private void configJNIClient2() {
        int value = 0;

        boolean isStandard = Common.isNetworkDegradationEnabled();
        if (isStandard) {
            // Network Degradation Mode
            value = (prefs.getBoolean(KEY_NETWORK_DEGRADATION, true)) ? 1 : 0;
            JNILib.nativeSetOption(12, value);
        }

        if (Common.isProxyEnabled()) {
            final String proxyHost = Proxy.getDefaultHost();
            if (!TextUtils.isEmpty(proxyHost)) {
                final String proxyName = prefs.getString(KEY_PROXY_NAME, "");
                final String encryptedPwd = prefs.getString(KEY_PROXY_PWD, "");
                String proxyPwd = null;

                if (!TextUtils.isEmpty(encryptedPwd)) {
                    try {
                        proxyPwd = StringCipher.getInstance(getApplicationContext()).decrypt(encryptedPwd);
                    } catch (Exception e) {
                        LOG.error("MainActivity::configJNIClient e:" + e.toString());
                    }
                }

                // For example, host "proxy", port 3128, name "user1" and password "pw" give
                // "HOST=proxy:PORT=3128:NAME=user1:PASSWD=pw".
                final String proxyInfo = "HOST=" + proxyHost + ":" +
                        "PORT=" + Proxy.getDefaultPort() + ":" +
                        "NAME=" + proxyName + ":" +
                        "PASSWD=" + proxyPwd;
                // Proxy info
                JNILib.nativeSetOptionValue(16, proxyInfo);
            } else {
                // Proxy auto detect
                JNILib.nativeSetOption(16, 1);
            }
        }

        // RDP USE TOKEN
        int rdpUseToken = 1;
        JNILib.nativeSetOption(20, rdpUseToken);

        // AUTH TYPE
        if (Common.isUseSc(getApplicationContext())) {
            JNILib.nativeSetAuthType(StKeyManager.AUTH_TYPE_ENUM.HELLO_AUTH.ordinal());
        } else {
            JNILib.nativeSetAuthType(StKeyManager.AUTH_TYPE_ENUM.BASIC_AUTH.ordinal());
        }

        final int fint = 30;
        final int policyLimitFPS = 30;
        // Both limits are 30, so min(30, 30) sends 30 for both frame-rate options.
        final int finalFPS = Math.min(policyLimitFPS, fint);
        LOG.debug("MainActiviy::configJNIClient() -- Set fps from Policy Control - policyFPS=" +
                policyLimitFPS + ", optionFPS=" + fint + ", finalFPS=" + finalFPS);

        // MAX FPS
        JNILib.nativeSetOption(3, finalFPS);
        JNILib.nativeSetOption(4, finalFPS);

        // Compatible mode
        boolean compatibleMode = prefs.getBoolean(KEY_COMPATIBLE_MODE, false);
        // sessionParams goes to applyGraphicsConfig before its decoderType and renderType are sent
        // further down.
        Common.applyGraphicsConfig(sessionParams, compatibleMode);

        // Low latency audio
        int supportLowLatencyAudio = (prefs.getBoolean(KEY_LOW_LATENCY_AUDIO_SUPPORT, true)) ? 1 : 0;

        // RunBackground
        value = (prefs.getBoolean(KEY_RUN_BACKGROUND, true)) ? 300 : 0;
        JNILib.nativeSetOption(23, value);

        // supportLowLatencyAudio
        JNILib.nativeSetOption(22, supportLowLatencyAudio);

        // sessionParams
        JNILib.nativeSetOption(13, sessionParams.decoderType);
        JNILib.nativeSetOption(0, sessionParams.renderType);

        // Client Info
        initTrackingParams();
    }

    /**
     * ST_LOGIN stops login retries, probes at once and announces online mode. ST_LOGOUT shows the
     * error message when errCode is 3, a message exists and a network is up; otherwise it re-arms
     * the 180000 ms retry while one is pending. ST_UNKNOWN exits. UI work is posted to
     * mainHandler.
     */
    private LoginManager.LoginObserver loginStateListener = new LoginManager.LoginObserver() {
        @Override
        protected void onLoginStateChanged(LoginManager.LoginState state, STLoginState.State action) {
            STLoginState.State loginState = action;

            LOG.trace("state:" + loginState);
            switch (loginState) {
                case ST_LOGIN: {
                    cancelLoginRetry();

                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            cancelConnectRetry();
                            // Scheduling with delay 0 runs the probe next on the handler and sets
                            // connectRetryPending, so each finished probe schedules the next one.
                            scheduleConnectRetry(0);
                            sendOfflineBroadcast(false);
                        }
                    };
                    mainHandler.post(task);
                    break;
                }
                case ST_LOGOUT: {
                    if (3 == state.getErrCode()) {
                        final String message = state.getErrMsg();
                        boolean network_availalbe = NetworkHelper.isNetworkAvailable(getApplicationContext());
                        if (null != message && network_availalbe) {
                            Runnable action_alert = new Runnable() {
                                @Override
                                public void run() {
                                    showMessageDialog(message);
                                }
                            };
                            mainHandler.post(action_alert);
                        }
                    } else {
                        if (loginRetryPending) {
                            scheduleLoginRetry(-1);
                        }
                    }
                    break;
                }
                case ST_UNKNOWN: {
                    exitApp(false);
                    break;
                }
                default:
                    break;
            }

            // Any state other than ST_LOGIN ends a running refresh and redraws the menu.
            if (loginState != STLoginState.State.ST_LOGIN && refreshing) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshing = false;
                        invalidateMenu();
                    }
                });
            }
        }
    };

    /**
     * Wraps each progress state in MSG_SESSION_UPDATE so handleViewUpdate runs on mainHandler; the
     * event value itself is not forwarded.
     */
    private ProgressManager.ProgressObserver progressListener = new ProgressManager.ProgressObserver() {
        @Override
        protected void onProgressChanged(ProgressManager.SessionConnectProgress event, ProgressStateBean data) {
            Message msg = mainHandler.obtainMessage(MSG_SESSION_UPDATE);
            Bundle bundle = new Bundle();
            bundle.putSerializable(ProgressStateBean.class.getCanonicalName(), data);
            msg.setData(bundle);

            mainHandler.sendMessage(msg);
        }
    };

    /**
     * mainHandler must exist before progressListener is registered, because every progress event
     * posts to it.
     */
    private void initHandlers() {
        mainHandler = new ProgressHandler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_SESSION_START: {
                        // Bumped before the start, so the new session gets an id no earlier
                        // session had; after two starts it is 2.
                        lastSessionId++;
                        handleProgressStart(msg.getData());
                        break;
                    }
                    case MSG_SESSION_UPDATE: {
                        handleViewUpdate(msg.getData());
                        break;
                    }
                    case MSG_SESSION_CANCEL: {
                        cancelSession();
                        break;
                    }
                    case MSG_PROBE_REFRESH: {
                        onRefresh();
                        break;
                    }
                    default:
                }
            }
        };

        sessionProgressManager = ProgressManager.getInstance(getApplicationContext());
        sessionProgressManager.addObserver(progressListener);

        messageHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Bundle data = msg.getData();
                switch (msg.what) {
                    // The password arrives in msg.obj, is set on selectedServer and reconnects
                    // with the stored status; connectToServer copies it into groupBean for groups.
                    case MSG_SET_PASSWORD: {
                        if (serverStatus == null) {
                            serverStatus = new ServerStatusBean();
                        }

                        final String groupPassword = (String) msg.obj;

                        selectedServer.setMacPwd(groupPassword);

                        connectToServer(selectedServer, serverStatus);
                        break;
                    }
                    // Reconnects with a delayed start and the resolution check turned off.
                    case MSG_SKIP_RESOLUTION_PROMPT: {
                        if (serverStatus == null) {
                            serverStatus = new ServerStatusBean();
                        }
                        serverStatus.bNeedDelay = true;
                        serverStatus.bNeedChkResolution = false;
                        connectToServer(selectedServer, serverStatus);
                        break;
                    }
                    case MSG_FROM_DETAIL_PAGE:
                    case MSG_FROM_SESSION_HINT:
                    case MSG_FROM_DEFAULT_PAGE: {
                        if (data != null) {
                            ServerBean mb = (ServerBean) data.getSerializable(ServerBean.class.getCanonicalName());
                            if (mb != null) {
                                ServerStatusBean sb = new ServerStatusBean();
                                sb.bPWDRequired = sb.isPWDRequired(mb);
                                sb.bNeedChkResolution = !prefs.getBoolean("never_prompt_resolution", false);
                                // Only the detail page marks the bean as a meeting request; the
                                // others clear the mark an earlier press left on the list's bean.
                                mb.setRequestMeeting(MSG_FROM_DETAIL_PAGE == msg.what);
                                connectToServer(mb, sb);
                            }
                        }
                        break;
                    }
                    case MSG_WAKE_UP_CONFIRM: {
                        showDialog(DIALOG_WAKE_UP_CONFIRM);
                        break;
                    }
                    default:
                }
            }
        };
    }

    /**
     * Re-evaluates the list and empty views on every adapter change, on mainHandler.
     */
    private ListObserver listObserver = new ListObserver();
    private class ListObserver extends DataSetObserver {
        private Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // A count above zero shows the list; zero shows the empty hint.
                if (serverListAdapter.getCount() > 0) {
                    viewStateController.showListState();
                } else {
                    viewStateController.showEmptyState();
                }
            }
        };

        @Override
        public void onChanged() {
            mainHandler.post(updateRunnable);
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            mainHandler.post(updateRunnable);
            super.onInvalidated();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof java.lang.String) {
            if (((String) arg).equals("probe-finished")) {
                onProbeFinished();
            }
        } else if (arg instanceof ServerBean) {
            tryAutoConnect((ServerBean) arg);
        } else if (arg instanceof FulongTask) {
            handleFulongTask((FulongTask) arg);
        }
    }
}
