package com.galsario.remote.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsario.remote.RemoteApp;
import com.galsario.remote.crypto.DigestUtil;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.AuthTask;
import com.galsario.remote.fulong.task.CodeSubmitTask;
import com.galsario.remote.fulong.task.FulongFeaturesTask;
import com.galsario.remote.fulong.task.FulongRelayTask;
import com.galsario.remote.fulong.task.FulongServerTask;
import com.galsario.remote.fulong.task.FulongSignInTask;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.task.FulongTaskFuture;
import com.galsario.remote.fulong.task.LoginTask;
import com.galsario.remote.fulong.task.MailTask;
import com.galsario.remote.fulong.task.RegisterTask;
import com.galsario.remote.fulong.task.ServiceInfoTask;
import com.galsario.remote.fulong.xml.FulongContact;
import com.galsario.remote.fulong.xml.FulongRelayXML;
import com.galsario.remote.fulong.xml.FulongServer;
import com.galsario.remote.fulong.xml.FulongStreamers;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.TypeConversion;
import com.galsario.stubs.CloudServer;

import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each cloud job through the app's own session, task, FulongTaskFuture and ApacheHttpExecutor
 * against the cloud stand-in on 127.0.0.1, trusted through the trust store (or, where the app does
 * so, through the accept-certificate path).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private static final String EMAIL = "teacher@school.example";

    static {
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
        FulongSettings s = RemoteApp.getFulongClientFrom(RuntimeEnvironment.getApplication());
        s.setApiAddress(cloud.address());
        s.setUsername(email);
        s.setPassword(password);
        return s;
    }

    private static int run(FulongTask task) {
        return new FulongTaskFuture(task).await();
    }

    private static String sha1Hex(String s) throws Exception {
        return TypeConversion.bytesToHex(DigestUtil.sha1(s.getBytes()));
    }

    @Test
    public void signInPassesOnlyInScModeSinceTheLicenceCheckStays() {
        LoginManager manager = new LoginManager(RuntimeEnvironment.getApplication());
        LoginManager.LoginState login = (LoginManager.LoginState) manager.getLoginState();
        assertFalse(login.isLoggedIn());
        assertEquals(LoginManager.ERR_FEATURE_MISSING, login.getErrCode());

        Common.setUseSc(RuntimeEnvironment.getApplication(), true);
        assertTrue(login.isLoggedIn());
        assertEquals(EMAIL, manager.getLoginName());
        assertEquals("5C7A", settings.getClientId());
        assertFalse(settings.isVerbose());
    }

    @Test
    public void signInWithOneTimePasswordIsVerboseAndReadsPolicy() {
        account.oneTimePassword = "tmp-4711";
        account.savePassword = 0;
        settings.setPassword("tmp-4711");
        AuthTask task = new AuthTask(settings, "aabbccddeeff");
        assertEquals(2, run(task));
        assertTrue(settings.isVerbose());
        assertEquals(0, task.getPolicy().getSavePassword());
    }

    @Test
    public void signInRefusesWrongPasswordMissingAccountAndNewDevice() {
        LoginManager.LoginState login = (LoginManager.LoginState) new LoginManager(RuntimeEnvironment.getApplication()).getLoginState();
        settings.setPassword("guess");
        assertFalse(login.isLoggedIn());
        assertEquals(3, login.getErrCode());
        assertEquals("Wrong password", login.getErrMsg());

        session("nobody@school.example", "x");
        assertFalse(login.isLoggedIn());
        assertEquals(15, login.getErrCode());

        account.activationCode = "ACT-1";
        session(EMAIL, "secret");
        assertFalse(login.isLoggedIn());
        assertEquals(10, login.getErrCode());
        assertFalse(settings.isVerbose());
        assertTrue(settings.isSecure());
    }

    @Test
    public void featuresNeverHoldClassroom() {
        FulongFeaturesTask task = new FulongFeaturesTask(settings);
        assertEquals(2, run(task));
        assertNull(task.getFeatures().getFeatureList());
        settings.setPassword("guess");
        assertEquals(3, run(new FulongFeaturesTask(settings)));
    }

    @Test
    public void serverListHoldsComputersGroupsSharedAndPolicy() {
        CloudServer.Group group = new CloudServer.Group("7", "G-UUID", "Lab");
        account.groups.add(group);
        account.shared.add(new CloudServer.Computer("12", "PC-UUID-2", "Shared desk"));
        account.updatePolicy = 1;
        account.frameRate = 15;
        LoginTask task = new LoginTask(settings, "aabbccddeeff", false);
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
        assertEquals(3, run(new FulongRelayTask(settings, "PC-UUID-9")));
    }

    @Test
    public void joinByCodeGivesTheSharedServerAndCredential() {
        cloud.account("zero@vendor.example", "PASSWORD_PLACEHOLDER");
        CloudServer.Computer host = new CloudServer.Computer("30", "HOST-UUID", "Teacher PC");
        host.contact("LOCALRELAY", "192.168.1.20", 8600, "E5F6");
        cloud.sessions.put("482913", new CloudServer.Session("482913", "0A0B0C", "192.168.1.20", host));
        // as PortalJoinFragment sets up the session, which also accepts any certificate
        FulongSettings join = session("zero@vendor.example", "PASSWORD_PLACEHOLDER");
        join.setLoggedIn(true);
        ServiceInfoTask task = new ServiceInfoTask(join, "482913");
        assertEquals(2, run(task));
        assertEquals("0A0B0C", task.getCredential2());
        assertEquals("LOCALRELAY", task.getServer().getContacts().get(0).getKind());
        assertEquals(3, run(new ServiceInfoTask(join, "000000")));
        cloud.sessions.get("482913").open = false;
        assertEquals(14, run(new ServiceInfoTask(join, "482913")));
    }

    @Test
    public void macReportRegistersTheDevice() {
        assertEquals(2, run(new CodeSubmitTask(settings, "aabbccddeeff")));
        assertEquals("aabbccddeeff", account.macs.get(settings.getUuid()));
    }

    @Test
    public void removalDeletesTheComputer() {
        assertEquals(2, run(new MailTask(settings, "PC-UUID-1")));
        assertTrue(account.computers.isEmpty());
        assertEquals(3, run(new MailTask(settings, "PC-UUID-1")));
    }

    @Test
    public void activationActivatesTheDeviceForItsCode() throws Exception {
        account.activationCode = "ACT-1";
        assertEquals(3, run(new FulongSignInTask(settings, EMAIL, sha1Hex("ACT-2"), "0")));
        assertEquals(15, run(new FulongSignInTask(settings, "nobody@school.example", sha1Hex("ACT-1"), "0")));
        assertEquals(17, run(new FulongSignInTask(settings, EMAIL, sha1Hex("ACT-1"), "0")));
        assertEquals(2, run(new AuthTask(settings, "aabbccddeeff")));
        account.password = null;
        assertEquals(2, run(new FulongSignInTask(settings, EMAIL, sha1Hex("ACT-1"), "0")));
    }

    @Test
    public void initPasswordReplacesTheOneTimePassword() throws Exception {
        account.password = null;
        account.oneTimePassword = "tmp-4711";
        RegisterTask wrong = new RegisterTask(settings, EMAIL, sha1Hex("tmp-0000"), true, "n%26w");
        assertEquals(3, run(wrong));
        assertEquals("Invalid one-time password", wrong.getErrorMessages().get(0));
        assertEquals(2, run(new RegisterTask(settings, EMAIL, sha1Hex("tmp-4711"), true, URLEncoder.encode("n&w pw", "UTF-8"))));
        assertEquals(2, run(new AuthTask(session(EMAIL, "n&w pw"), "aabbccddeeff")));

        account.oneTimePassword = "tmp-4712";
        account.activationCode = "ACT-1";
        assertEquals(10, run(new RegisterTask(settings, EMAIL, sha1Hex("tmp-4712"), true, "x")));
    }

    @Test
    public void untrustedCertificateFailsUntilAccepted() throws Exception {
        CloudServer other = new CloudServer(CloudServer.newKeyStore());
        try {
            other.account(EMAIL, "secret");
            settings.setApiAddress(other.address());
            assertEquals(12, run(new AuthTask(settings, "aabbccddeeff")));
            settings.setLoggedIn(true);
            assertEquals(2, run(new AuthTask(settings, "aabbccddeeff")));
        } finally {
            other.stop();
        }
    }
}
