/*
 * Checks, under Robolectric, how a server list entry merges repeated sightings of one computer,
 * how the list adapter sorts and filters entries, and how ServerDatabase keeps settings apart per
 * account. Each test builds ServerBean objects through bean() and wraps them in ServerListItem. It
 * then reads results from the item itself, or from the adapter after refreshItems(). The adapter
 * is built on a list that the test fills or changes afterwards, so refreshItems() has to run after
 * every change to the list or a filter, before names() reads the rows.
 */
package com.galsario.remote.serverlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DataSetObservable;

import com.galsario.remote.bean.GroupBean;
import com.galsario.remote.bean.ServerBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListRulesTest {
    /**
     * One application context, shared by every item, adapter and database built within a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every bean gets the uid "U-" plus its name, so beans built with the same name share a uid:
     * bean("Desk", ...) always has "U-Desk". Only the address, work type and online flag differ
     * between sightings.
     */
    private static ServerBean bean(String name, String ip, int workType, boolean online) {
        ServerBean b = new ServerBean();
        b.setMacUid("U-" + name);
        b.setMacName(name);
        b.setMacIP(ip);
        b.setMacWorkType(workType);
        b.setMacNetDevType(ServerBean.NETDEV_TYPE_LAN);
        b.setMacOnline(online);
        return b;
    }

    /**
     * Joins the macName of each row's best bean, with a '|' after each one, for example
     * "Desk|Lab|". A single assertEquals then checks both which rows the filter kept and their
     * order; an empty adapter gives "".
     */
    private String names(ServerListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i).getBest().getMacName()).append('|');
        }
        return names.toString();
    }

    @Test
    public void anItemKeepsItsBestAddressAndStaysOnlineUntilCleared() {
        ServerListItem.setStorePath("a@school.example");
        ServerListItem desk = new ServerListItem(app, bean("Desk", "10.9.9.9", 2, true));
        desk.addOrUpdate(bean("Desk", "10.0.0.5", 1, false), app);
        assertEquals("10.9.9.9", desk.findBest().getMacIP());
        desk.addOrUpdate(bean("Desk", "10.0.0.5", 1, true), app);
        desk.addOrUpdate(bean("Desk", "10.9.9.9", 2, true), app);
        assertEquals("10.0.0.5", desk.findBest().getMacIP());
        desk.addOrUpdate(bean("Desk", "10.0.0.5", 1, false), app);
        assertTrue(desk.findBest().getMacOnline());
        // After clear(), the offline sighting that follows is all the item knows, so findBest
        // reports offline.
        desk.clear();
        desk.addOrUpdate(bean("Desk", "10.0.0.5", 1, false), app);
        assertFalse(desk.findBest().getMacOnline());

        // a LAN address seen online is kept for wake-on-LAN, with its MAC, for the next start
        ServerBean lab = bean("Lab", "10.0.0.6", 1, true);
        // Only constructing this item matters here; the reference is dropped, and the MAC bytes
        // travel with the online LAN bean.
        lab.setMacHWAddr(new byte[] {1, 2, 3, 4, 5, 6});
        new ServerListItem(app, lab);
        // This item shares only the uid U-Lab with the one above; it is offline, on WLAN and at
        // another address. So isWakeable being true can only come from what the earlier item left
        // behind.
        ServerBean wlan = bean("Lab", "10.1.0.6", 1, false);
        wlan.setMacNetDevType(ServerBean.NETDEV_TYPE_WLAN);
        assertTrue(new ServerListItem(app, wlan).isWakeable());
    }

    /**
     * The six items are added in scrambled order. Online computers come first, then the online
     * group Lab, then offline Old. The two beans without an RDP type come before apps and Word, so
     * an unset type sorts first here, and Bee precedes zed by name.
     */
    @Test
    public void sortPutsOnlineFirstThenComputersBeforeGroupsThenSmallerRdpTypeThenName() {
        List<ServerListItem> items = new ArrayList<ServerListItem>();
        ServerListAdapter adapter = new ServerListAdapter(app, items, new DataSetObservable());
        ServerBean word = bean("Word", "10.0.0.1", 1, true);
        word.setMacRDPType(ServerBean.MAC_RDP_WORD);
        ServerBean apps = bean("apps", "10.0.0.2", 1, true);
        apps.setMacRDPType(ServerBean.MAC_RDP_APPLICATION);
        GroupBean lab = new GroupBean();
        lab.setMacName("Lab");
        lab.setIsGroup(true);
        lab.setMacOnline(true);
        for (ServerBean b : new ServerBean[] {bean("Old", "10.0.0.3", 1, false), lab, word,
                bean("zed", "10.0.0.4", 1, true), apps, bean("Bee", "10.0.0.5", 1, true)}) {
            items.add(new ServerListItem(app, b));
        }
        // The adapter was created on this list while it was still empty, so the added items only
        // appear after refreshItems().
        adapter.refreshItems();
        assertEquals("Bee|zed|apps|Word|Lab|Old|", names(adapter));
    }

    /**
     * The adapter holds only the outer RdpModeFilter, which wraps the OfflineFilter, yet both
     * apply. Trace: with both disabled, all three rows show; enabling the offline filter drops
     * Old. Mode 1 then keeps only the computer Desk and mode 2 only the group Lab, while Old stays
     * hidden throughout.
     */
    @Test
    public void filtersHideOfflineComputersAndTheModesKind() {
        List<ServerListItem> items = new ArrayList<ServerListItem>();
        ServerListAdapter adapter = new ServerListAdapter(app, items, new DataSetObservable());
        GroupBean lab = new GroupBean();
        lab.setMacName("Lab");
        lab.setIsGroup(true);
        lab.setMacOnline(true);
        items.add(new ServerListItem(app, lab));
        items.add(new ServerListItem(app, bean("Desk", "10.0.0.5", 1, true)));
        items.add(new ServerListItem(app, bean("Old", "10.0.0.7", 1, false)));
        ServerListItem.OfflineFilter offline = new ServerListItem.OfflineFilter();
        ServerListItem.RdpModeFilter mode = new ServerListItem.RdpModeFilter(offline);
        adapter.setFilter(mode);
        adapter.refreshItems();
        assertEquals("Desk|Lab|Old|", names(adapter));
        offline.setEnabled(true);
        adapter.refreshItems();
        assertEquals("Desk|Lab|", names(adapter));
        mode.setEnabled(true);
        mode.setMode(1);
        adapter.refreshItems();
        assertEquals("Desk|", names(adapter));
        mode.setMode(2);
        adapter.refreshItems();
        assertEquals("Lab|", names(adapter));
    }

    /**
     * Four accounts, including "" and null, each write the uid U-Desk with their own resolution
     * text and touch mode. Under the first account, reads return only its own rows, and WOL data
     * saved there is not seen under "". Under "", reads return "1280_720 null" and 3, the values
     * written under null. So those two accounts share rows, and the null pass overwrote the empty
     * one.
     */
    @Test
    public void settingsRowsBelongToTheirAccountEvenWithoutAName() {
        ServerDatabase db = new ServerDatabase();
        for (String account : new String[] {"a@school.example", "b@school.example", "", null}) {
            db.open(app, account);
            // The check is skipped for null because the empty account, whose rows it shares, has
            // just written U-Desk.
            if (account != null) {
                assertNull(db.getResolution("U-Desk"));
            }
            db.saveResolution("U-Desk", "1280_720 " + account);
            db.saveTouchMode("U-Desk", account == null ? 3 : 2);
            db.close();
        }
        db.open(app, "a@school.example");
        assertEquals("1280_720 a@school.example", db.getResolution("U-Desk"));
        assertEquals(2, db.getTouchMode("U-Desk"));
        // saveWolData reports success with true. getWolData returns a list whose first entry gives
        // back the same MAC bytes.
        assertTrue(db.saveWolData("U-Desk", new byte[] {1, 2, 3, 4, 5, 6}, "10.0.0.5", 9));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, db.getWolData("U-Desk").get(0).getMACAddress());
        db.close();
        db.open(app, "");
        assertNull(db.getWolData("U-Desk"));
        assertEquals("1280_720 null", db.getResolution("U-Desk"));
        assertEquals(3, db.getTouchMode("U-Desk"));
        db.close();
    }
}
