/*
 * Runs the cloud tasks (AuthTask, LoginTask, FulongServerTask, FulongRelayTask) against a local
 * CloudServer through the session object RemoteApp provides, then checks result codes and the
 * parsed XML. Each test gets a fresh server holding one account whose computer has a LAN contact
 * and a relay contact, with the session pointed at that server's address. The server is stopped
 * after every test. FulongTaskFuture.await blocks until a task ends and returns its code; these
 * tests expect 2 when a lookup succeeds and 3 when the id is not on the server.
 */
package com.galsario.remote.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsario.remote.RemoteApp;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.AuthTask;
import com.galsario.remote.fulong.task.FulongRelayTask;
import com.galsario.remote.fulong.task.FulongServerTask;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.task.FulongTaskFuture;
import com.galsario.remote.fulong.task.LoginTask;
import com.galsario.remote.fulong.xml.FulongContact;
import com.galsario.remote.fulong.xml.FulongRelayXML;
import com.galsario.remote.fulong.xml.FulongServer;
import com.galsario.remote.fulong.xml.FulongStreamers;
import com.galsario.stubs.CloudServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud jobs that no screen test reaches (the one-time password's policy, the list's groups and
 * shared computers, group and relay lookups), through the app's own session, task,
 * FulongTaskFuture and ApacheHttpExecutor against the cloud stand-in on 127.0.0.1, trusted through
 * the trust store.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private static final String EMAIL = "teacher@school.example";

    static {
        // Runs once when the class loads, before any setUp, so every TLS connection from the tasks
        // uses the server's PKCS12 keystore as its trust store. If the keystore cannot be made,
        // class loading fails with IllegalStateException.
        try {
            System.setProperty("javax.net.ssl.trustStore", CloudServer.keyStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private CloudServer cloud;
    private CloudServer.Account account;
    private CloudServer.Computer pc;
    private FulongSettings settings;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        account = cloud.account(EMAIL, "secret");
        account.scUuid = "5C7A";
        pc = new CloudServer.Computer("11", "PC-UUID-1", "Desk 1");
        // The LAN contact comes first and the relay contact second. The group test counts both,
        // and the relay test expects this relay first.
        pc.contact("LAN", "10.0.0.5", 5500, null);
        pc.contact("RELAY", "10.9.9.9", 8500, "A1B2");
        account.computers.add(pc);
        settings = session(EMAIL, "secret");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** The app's own session, as RemoteApp fills it and a sign-in page pushes an account into it. */
    private FulongSettings session(String email, String password) {
        // The session comes from the app rather than being built here; the setters below overwrite
        // whatever address and account it held.
        FulongSettings s = RemoteApp.getFulongClientFrom(RuntimeEnvironment.getApplication());
        s.setApiAddress(cloud.address());
        s.setUsername(email);
        s.setPassword(password);
        return s;
    }

    private static int run(FulongTask task) {
        return new FulongTaskFuture(task).await();
    }

    @Test
    public void signInWithOneTimePasswordIsVerboseAndReadsPolicy() {
        // The session's password is set to the account's one-time password, so sign-in goes
        // through the one-time path that turns verbose on. savePassword 0 is read back through the
        // task's policy.
        account.oneTimePassword = "tmp-4711";
        account.savePassword = 0;
        settings.setPassword("tmp-4711");
        AuthTask task = new AuthTask(settings, "aabbccddeeff");
        assertEquals(2, run(task));
        assertTrue(settings.isVerbose());
        assertEquals(0, task.getPolicy().getSavePassword());
    }

    @Test
    public void serverListHoldsComputersGroupsSharedAndPolicy() {
        CloudServer.Group group = new CloudServer.Group("7", "G-UUID", "Lab");
        account.groups.add(group);
        account.shared.add(new CloudServer.Computer("12", "PC-UUID-2", "Shared desk"));
        account.updatePolicy = 1;
        account.frameRate = 15;
        LoginTask task = new LoginTask(settings, "aabbccddeeff", false);
        // The frame rate and group set on the account must come back through the LoginTask's
        // parsed result.
        assertEquals(2, run(task));
        FulongStreamers streamers = task.getStreamers();
        FulongServer server = streamers.getServers().get(0);
        assertEquals("PC-UUID-1", server.getUid());
        assertTrue(server.getStatus());
        FulongContact lan = server.getContacts().get(0);
        assertEquals("10.0.0.5", lan.getAddr());
        assertEquals(5500, lan.getPort());
        assertEquals("Lab", streamers.getGroups().get(0).getName());
        assertEquals("PC-UUID-2", streamers.getSharedServers().get(0).getUid());
        assertEquals(15, task.getFrameRate());
    }

    @Test
    public void groupLookupGivesTheMembersContacts() {
        CloudServer.Group group = new CloudServer.Group("7", "G-UUID", "Lab");
        group.members.add(pc);
        account.groups.add(group);
        FulongServerTask task = new FulongServerTask(settings, "7");
        assertEquals(2, run(task));
        assertEquals("G-UUID", task.getServer().getUid());
        assertEquals(2, task.getServer().getContacts().size());
        // No group "8" exists on the server, so the task ends with 3.
        assertEquals(3, run(new FulongServerTask(settings, "8")));
    }

    @Test
    public void relayLookupGivesTheRelayAndTheApiAddressWhenFlagged() {
        pc.contact("RELAY", "10.9.9.10", 8501, "C3D4").useApiAddr = true;
        FulongRelayTask task = new FulongRelayTask(settings, "PC-UUID-1");
        assertEquals(2, run(task));
        List<FulongRelayXML> relays = task.getRelays();
        assertEquals("10.9.9.9", relays.get(0).getIpAddr());
        assertEquals(8500, relays.get(0).getPort());
        assertEquals("A1B2", relays.get(0).getSrcKey());
        assertEquals("127.0.0.1", relays.get(1).getIpAddr());
        assertEquals(settings.getApiPort(), relays.get(1).getPort());
        // The uid is not on the server, so the relay lookup ends with 3.
        assertEquals(3, run(new FulongRelayTask(settings, "PC-UUID-9")));
    }
}
