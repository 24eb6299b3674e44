package com.galsario.remote;

import static com.galsario.remote.Runs.alert;
import static com.galsario.remote.Runs.press;
import static com.galsario.remote.Runs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.galsario.classroom.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.dialogs.ConnectionProgressDialog;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.preference.PreferenceMore;
import com.galsario.remote.preference.PreferenceSettings;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.progress.STLoginState;
import com.galsario.remote.serverlist.ServerListAdapter;
import com.galsario.remote.serverlist.ServerListItem;
import com.galsario.remote.serverlist.ServerListManager;
import com.galsario.remote.utils.Common;
import com.galsario.stubs.CloudServer;
import com.galsario.stubs.ShadowJNILib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Each job of the computer list, signed in on an own (SC) server, the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerListJobsTest {
    /**
     * This email also keys the per-user preferences that the auto-connect tests read and write.
     */
    static final String EMAIL = "teacher@school.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private CloudServer.Account account;

    /** A streamer that answers on the LAN at this address. */
    static ServerBean streamer(String uid, String name, String ip, int port) {
        // The bean starts online, direct and on the LAN; tests change its online flag or
        // force-auth afterwards.
        ServerBean s = new ServerBean();
        s.setMacUid(uid);
        s.setMacName(name);
        s.setMacIP(ip);
        s.setMacPort(port);
        s.setMacNetDevType(ServerBean.NETDEV_TYPE_LAN);
        s.setMacWorkType(ServerBean.WORK_TYPE_DIRECT);
        s.setMacServerType(ServerBean.SERVER_TYPE_WIN);
        s.setMacOnline(true);
        return s;
    }

    @Before
    public void setUp() throws Exception {
        Runs.freshApp();
        cloud = new CloudServer();
        account = cloud.account(EMAIL, "secret");
        // Desk 1 has both a LAN and a RELAY contact, and connecting must pick its LAN address
        // 10.0.0.5.
        CloudServer.Computer desk = new CloudServer.Computer("11", "PC-UUID-1", "Desk 1");
        desk.contact("LAN", "10.0.0.5", 5500, null);
        desk.contact("RELAY", "10.9.9.9", 8500, "A1B2");
        account.computers.add(desk);
        // Old PC is known to the server but is not a LAN streamer in the default run, and with
        // offline computers hidden the list shows only "Desk 1|".
        account.computers.add(new CloudServer.Computer("13", "PC-UUID-3", "Old PC"));
        account.computers.get(1).contact("LAN", "10.0.0.7", 5500, null);
        lan();
        // signed in on the own server, as the portal leaves the session
        Common.setUseSc(app, true);
        // The address and credentials go into the shared FulongSettings before signIn, which signs
        // in with them.
        FulongSettings session = RemoteApp.getFulongClientFrom(app);
        session.setApiAddress(cloud.address());
        session.setUsername(EMAIL);
        session.setPassword("secret");
        signIn();
    }

    /**
     * Desk 1 also answers on the LAN, and so does Lab PC, which the server doesn't know: the STA
     * product makes no LAN probe and asks only the server's computers, so Lab PC stays out.
     */
    static void lan() {
        ShadowJNILib.streamers.add(streamer("PC-UUID-1", "Desk 1", "10.0.0.5", 5500));
        ShadowJNILib.streamers.add(streamer("LAN-2", "Lab PC", "10.0.0.6", 5500));
    }

    /** Signs in as the portal does: LoginManager's login() readies it, logout() starts the sign-in. */
    static void signIn() {
        LoginManager login = LoginManager.getInstance(RuntimeEnvironment.getApplication());
        login.initialize();
        login.login();
        // Runs.until fails the test if the ST_LOGIN state is not reached within its 20-second
        // limit.
        until(() -> login.getLoginState().isState(STLoginState.State.ST_LOGIN));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    static ServerListAdapter adapter(MainActivity main) {
        // The list view wraps the adapter in a HeaderViewListAdapter, so it is unwrapped to reach
        // the ServerListAdapter and its items.
        return (ServerListAdapter) ((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.list_view)).getAdapter())
                .getWrappedAdapter();
    }

    static String names(ServerListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row adds "name|" when online or "name(off)|" when offline, giving strings such
            // as "Desk 1|Dead PC(off)|Old PC(off)|"; an empty list gives "".
            names.append(adapter.getItem(i).getBest().getMacName()).append(adapter.getItem(i).getBest().getMacOnline() ? "|" : "(off)|");
        }
        return names.toString();
    }

    /** The action bar's menu, as the activity makes and prepares it. */
    static android.view.Menu menu(MainActivity main) {
        // A PopupMenu supplies an empty Menu, which the activity's own create and prepare
        // callbacks then fill.
        android.view.Menu menu = new android.widget.PopupMenu(main, main.findViewById(R.id.list_view)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Waits for the list to show these rows, with its refresh over. */
    static void shows(MainActivity main, String expected) {
        // The test also waits for the refresh progress bar to hide, so a refresh still running
        // cannot change the rows after the check passes.
        until(() -> names(adapter(main)).equals(expected) && menu(main).findItem(R.id.menu_refresh).getActionView()
                .findViewById(R.id.f_progressbar).getVisibility() != android.view.View.VISIBLE);
    }

    static MainActivity listing(String expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shows(main, expected);
        return main;
    }

    /** The row of this computer, as the list shows it. */
    static ServerListAdapter.ServerItemView row(MainActivity main, String name) {
        ServerListAdapter adapter = adapter(main);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getBest().getMacName().equals(name)) {
                // A null convertView makes the adapter build a fresh row each time, so each call
                // reflects the item's current state and listeners.
                return (ServerListAdapter.ServerItemView) adapter.getView(i, null, main.findViewById(R.id.list_view));
            }
        }
        throw new AssertionError(name);
    }

    private static Intent desktop(MainActivity main) {
        // The test peeks first so that waiting does not consume the intent; the get then consumes
        // it, so the next desktop() call waits for a new start.
        until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.galsario.remote.player.DesktopActivity", intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsTheServersComputersMergedWithThoseAnsweringOnTheLan() {
        // sessionIdle 5 must be copied by the listing into the session_idle preference.
        account.updatePolicy = 1;
        account.sessionIdle = 5;
        listing("Desk 1|");
        assertEquals(5, Common.getPreferences(app).getInt("session_idle", 0));
    }

    @Test
    public void rowConnectsIntoTheDesktopAndALostConnectionOffersRetry() {
        MainActivity main = listing("Desk 1|");
        // The chosen ServerBean reaches DesktopActivity as a serializable extra keyed by its
        // canonical class name.
        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        Intent desktop = desktop(main);
        ServerBean server = (ServerBean) desktop.getSerializableExtra(ServerBean.class.getCanonicalName());
        assertEquals("PC-UUID-1", server.getMacUid());
        assertEquals("10.0.0.5", server.getMacIP());

        // the desktop runs on the engine stand-in until the engine drops the connection
        ActivityController<DesktopActivity> run = Robolectric.buildActivity(DesktopActivity.class, desktop).setup();
        DesktopActivity session = run.get();
        // This queued engine status makes the desktop finish; its result, handed back to the list,
        // brings up the connection-lost alert. Pressing positive starts a new desktop for the same
        // computer.
        ShadowJNILib.queueStatus(-2);
        until(session::isFinishing);
        shadowOf(main).receiveResult(desktop, shadowOf(session).getResultCode(), shadowOf(session).getResultIntent());
        run.pause().stop().destroy();
        AlertDialog lost = alert();
        assertEquals(app.getString(R.string.connection_lost), shadowOf(lost).getMessage().toString());
        press(lost, DialogInterface.BUTTON_POSITIVE);
        assertEquals("PC-UUID-1", ((ServerBean) desktop(main).getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());
    }

    @Test
    public void missingOrWrongPasswordIsAskedForAndTheConnectGoesOn() {
        ShadowJNILib.streamers.get(0).setMacForceAuth(ServerBean.FORCE_AUTH_MASK_SECURITY);
        ShadowJNILib.passwords.put("PC-UUID-1", "pc-pw");
        MainActivity main = listing("Desk 1|");
        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        AlertDialog ask = alert();
        assertEquals(app.getString(R.string.connect_pwd_adv), shadowOf(ask).getTitle());
        ((EditText) ask.findViewById(R.id.pwd_edittext)).setText("old-pw");
        // "old-pw" is refused with the wrong-password dialog. Dismissing it and clicking connect
        // again asks again, and the right password is carried in the ServerBean.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        AlertDialog wrong = alert();
        assertEquals(app.getString(R.string.connect_pwd_wrong_tilte_adv), shadowOf(wrong).getTitle());
        press(wrong, DialogInterface.BUTTON_NEGATIVE);
        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        ask = alert();
        assertEquals(app.getString(R.string.connect_pwd_adv), shadowOf(ask).getTitle());
        ((EditText) ask.findViewById(R.id.pwd_edittext)).setText("pc-pw");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        ServerBean server = (ServerBean) desktop(main).getSerializableExtra(ServerBean.class.getCanonicalName());
        assertEquals("pc-pw", server.getMacPwd());
    }

    @Test
    public void meetingButtonStartsAMeetingAndJoinJoinsTheRunningOne() {
        // With meeting 0 the row shows its meeting-start button; after meeting 1 and a refresh, it
        // shows the join button instead.
        account.computers.get(0).meeting = 0;
        MainActivity main = listing("Desk 1|");
        assertEquals(View.VISIBLE, row(main, "Desk 1").findViewById(R.id.item_connect_otm_btn).getVisibility());
        row(main, "Desk 1").findViewById(R.id.item_connect_otm_btn).performClick();
        Intent desktop = desktop(main);
        ActivityController<DesktopActivity> run = Robolectric.buildActivity(DesktopActivity.class, desktop).setup();
        assertTrue(ShadowJNILib.sent.contains("otm start"));
        ShadowJNILib.queueStatus(-1);
        until(run.get()::isFinishing);
        shadowOf(main).receiveResult(desktop, shadowOf(run.get()).getResultCode(), shadowOf(run.get()).getResultIntent());
        run.pause().stop().destroy();
        // the row's one-to-one button afterwards asks for no meeting
        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        Intent oneToOne = desktop(main);
        assertFalse(((ServerBean) oneToOne.getSerializableExtra(ServerBean.class.getCanonicalName())).isRequestMeeting());
        // This one-to-one session is closed with result code 0 and no data before the refresh.
        shadowOf(main).receiveResult(oneToOne, 0, null);

        account.computers.get(0).meeting = 1;
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        until(() -> row(main, "Desk 1").findViewById(R.id.item_connect_join_btn).getVisibility() == View.VISIBLE);
        row(main, "Desk 1").findViewById(R.id.item_connect_join_btn).performClick();
        assertTrue(((ServerBean) desktop(main).getSerializableExtra(ServerBean.class.getCanonicalName())).isMeeting());
    }

    @Test
    public void resolutionAndTouchModeSurviveARestart() throws Exception {
        ActivityController<MainActivity> run = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = run.get();
        shows(main, "Desk 1|");
        Spinner resolution = (Spinner) row(main, "Desk 1").findViewById(R.id.server_list_item_resolution_spinner);
        // The 1280x720 entry is picked by its label, and it is stored as "1280_720".
        for (int i = 0; i < resolution.getCount(); i++) {
            if (app.getString(R.string.resolution_1280_720).equals(resolution.getItemAtPosition(i))) {
                resolution.setSelection(i);
            }
        }
        // Idling runs the spinner's selection callback before connect is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        // The touch mode comes back in the desktop's result and is kept for the computer.
        shadowOf(main).receiveResult(desktop(main), 0, new Intent().putExtra("TouchMode", SessionEventHandler.TouchMode.TRACKPAD_MODE));
        // This adapter is kept past the activity's destruction; afterwards, an invalidation from
        // the manager leaves its count at 1.
        ServerListAdapter closed = adapter(main);
        run.pause().stop().destroy();
        // a closed list no longer follows the computers
        ServerListManager.getInstance(app).getDataSetObservable().notifyInvalidated();
        assertEquals(1, closed.getCount());

        // freshApp, lan and signIn repeat a restart: the singletons are dropped and sign-in runs
        // again. The resolution and touch mode then come back from storage, and remote2.db exists.
        Runs.freshApp();
        lan();
        signIn();
        MainActivity again = listing("Desk 1|");
        ServerListItem desk = adapter(again).getItem(0);
        assertEquals("1280_720", desk.getBest().getMacResolution());
        assertEquals(SessionEventHandler.TouchMode.TRACKPAD_MODE, desk.getBest().getMacSessionTouchMode());
        assertTrue(app.getDatabasePath("remote2.db").exists());
    }

    @Test
    public void lastComputerIsConnectedAtLaunch() {
        // Auto-connect is on and the last computer's uid is stored under the signed-in user, so a
        // launch connects without a click.
        Common.getPreferences(app).edit().putBoolean("SP_KEY_AUTO_CONNECT", true).commit();
        Common.getUserPreferences(app, EMAIL).edit().putString("SP_KEY_AUTO_CONNECT_UUID", "PC-UUID-1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("PC-UUID-1", ((ServerBean) desktop(main).getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());
    }

    @Test
    public void offlineComputerIsWokenOverTheLanOrRemovedFromTheServer() {
        // With offline computers shown, Old PC answers on the LAN as offline and Dead PC is marked
        // down on the server, so both appear with "(off)".
        Common.getPreferences(app).edit().putBoolean("SP_KEY_SHOW_OFFLINE", true).commit();
        ServerBean asleep = streamer("PC-UUID-3", "Old PC", "10.0.0.7", 5500);
        asleep.setMacOnline(false);
        ShadowJNILib.streamers.add(asleep);
        account.computers.get(1).contact("RELAY", "10.9.9.9", 8500, "C3D4");
        CloudServer.Computer dead = new CloudServer.Computer("14", "PC-UUID-4", "Dead PC");
        dead.status = "down";
        dead.contact("LAN", "10.0.0.8", 5500, null);
        account.computers.add(dead);
        MainActivity main = listing("Desk 1|Dead PC(off)|Old PC(off)|");

        // This button deletes the computer from the server account, which drops to two computers,
        // and the list loses the row.
        row(main, "Dead PC").findViewById(R.id.server_list_item_rmsrs_button).performClick();
        until(() -> account.computers.size() == 2 && names(adapter(main)).equals("Desk 1|Old PC(off)|"));

        row(main, "Old PC").findViewById(R.id.server_list_item_wake_on_lan_button).performClick();
        shows(main, "Desk 1|Old PC|");
        assertEquals("[10.0.0.7 5500 000000000000]", ShadowJNILib.wakePackets.toString());
    }

    @Test
    public void menuOpensSettingsAndMoreAndRefreshes() {
        MainActivity main = listing("Desk 1|");
        android.view.Menu menu = menu(main);
        // The contact and share items are hidden for this sign-in.
        assertTrue(!menu.findItem(R.id.menu_contact).isVisible() && !menu.findItem(R.id.menu_share_this).isVisible());
        // Settings is started for a result, while More is started plainly, so each is read from a
        // different queue.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(PreferenceSettings.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_more);
        assertEquals(PreferenceMore.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With Desk 1 no longer answering on the LAN, a refresh leaves the list empty even though
        // the server still knows it.
        ShadowJNILib.streamers.remove(0);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        shows(main, "");
    }

    @Test
    public void sessionResultsAndCancelTakeEffect() {
        MainActivity main = listing("Desk 1|");
        // Because the engine is busy, connect shows a progress dialog. Cancelling it must set
        // engine option -1 to 1 and bring the session state to -1.
        JNILib.nativeSessionStart(); // the engine is still busy with an earlier session
        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ConnectionProgressDialog);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        until(() -> Integer.valueOf(1).equals(ShadowJNILib.options.get(-1)) && JNILib.nativeGetSessionST() == -1);

        row(main, "Desk 1").findViewById(R.id.item_connect_oto_btn).performClick();
        Intent desktop = desktop(main);
        // Result code 5 shows the idle-timeout toast, stores Desk 1 as the auto-connect computer,
        // and counts the TIMES preference up to 1.
        shadowOf(main).receiveResult(desktop, 5, null);
        assertEquals(app.getString(R.string.idle_timeout_notification), ShadowToast.getTextOfLatestToast());
        assertEquals("PC-UUID-1", Common.getUserPreferences(app, EMAIL).getString("SP_KEY_AUTO_CONNECT_UUID", null));
        assertEquals(1, Common.getPreferences(app).getInt("TIMES", 0));
        // Result code 4 finishes the list activity and switches own-server mode back on, which is
        // why the mode is turned off just before.
        Common.setUseSc(app, false);
        shadowOf(main).receiveResult(desktop, 4, null);
        assertTrue(main.isFinishing());
        assertTrue(Common.isUseSc(app));
    }
}
