/*
 * Pins down the rules the cloud tasks in FulongTask and its subclasses rest on. Tables map HTTP
 * statuses and exchange failures to result codes, and Simple XML's Persister reads error and
 * server replies. FulongSettings splits the API address into scheme, host and port. The listener
 * contract for cancelling and for retrying is checked, the last test against a loopback socket
 * that answers by hand.
 */
package com.galsario.remote.fulong.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.ApacheHttpExecutor;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * The rules that the cloud tasks rest on: status and failure to result code, reply parsing, error
 * messages, the API address, cancelling.
 */
public class FulongRulesTest {

    /**
     * JUnit builds a new test object for each method, so address and version changes in one test
     * do not reach another.
     */
    private final FulongSettings settings = new FulongSettings(null);

    @Test
    public void httpStatusMapsToResultCodes() {
        FulongTask task = new FulongTask(settings) { };
        // Each row is a status and its expected code; 202 and 418, which appear in no other row,
        // both give 8.
        int[][] table = {{200, 2}, {401, 3}, {403, 3}, {404, 3}, {402, 4}, {406, 5}, {407, 6}, {408, 7},
                {409, 14}, {423, 10}, {500, 9}, {202, 8}, {418, 8}};
        for (int[] row : table)
            assertEquals("status " + row[0], row[1], task.mapHttpStatus(row[0]));

        // AuthTask gives 404 and 403 codes of their own, 15 and 16, but keeps 3 for 401 like the
        // base task.
        AuthTask auth = new AuthTask(settings, null);
        assertEquals(15, auth.mapHttpStatus(404));
        assertEquals(16, auth.mapHttpStatus(403));
        assertEquals(3, auth.mapHttpStatus(401));
        // FulongSignInTask turns 202 into 17, where the base task gives 8, and 404 into 15, as
        // AuthTask does.
        FulongSignInTask activate = new FulongSignInTask(settings, null, null, null);
        assertEquals(17, activate.mapHttpStatus(202));
        assertEquals(15, activate.mapHttpStatus(404));
    }

    @Test
    public void verifyServerErrorStaysTheResultWhateverBeStatusAnswers() {
        // Port 1 on loopback gives an address with no server behind it.
        settings.setApiAddress("127.0.0.1:1");
        settings.setClientVersion("2.6.6.4");
        AuthTask auth = new AuthTask(settings, null);
        auth.cancel(); // so that the be-status request is not sent
        // A 500 reply with an empty body is recorded for request 1 before any later outcome.
        auth.onHttpResponse(1, StHttpResult.RESULT_SUCC, new Response(500, new ByteArrayInputStream(new byte[0])));
        // A later success with status 200 still maps to 9, the code of the 500, so the first
        // server error stays the task's result.
        assertEquals(9, auth.mapResult(StHttpResult.RESULT_SUCC, new Response(200, null)));
    }

    @Test
    public void failedExchangesMapByTheirCause() {
        // The subclass reaches ApacheHttpExecutor's resultOf, which turns a thrown failure into a
        // StHttpResult; mapResult then reads it with no response.
        class Probe extends ApacheHttpExecutor {
            int code(FulongTask task, Throwable failure) {
                return task.mapResult(resultOf(failure), null);
            }
        }
        Probe probe = new Probe();
        FulongTask task = new FulongTask(settings) { };
        // The cause inside the handshake exception decides the code: an expired certificate gives
        // 11 and a not-yet-valid one gives 13, while an unverified peer gives 12.
        assertEquals(11, probe.code(task, new SSLHandshakeException("x").initCause(new CertificateExpiredException())));
        assertEquals(13, probe.code(task, new SSLHandshakeException("x").initCause(new CertificateNotYetValidException())));
        assertEquals(12, probe.code(task, new SSLPeerUnverifiedException("x")));
        // A read timeout gives 7, the same code as status 408, and a refused connection gives 0.
        assertEquals(7, probe.code(task, new SocketTimeoutException()));
        assertEquals(0, probe.code(task, new ConnectException()));
    }

    @Test
    public void errorRepliesGiveMessagesAndFlags() throws Exception {
        // The last argument, false, reads the XML in non-strict mode.
        FulongErrors errors = new Persister().read(FulongErrors.class, "<errors><error>Wrong password</error><error>Retry</error>"
                + "<flags><flag>ONE_TIME_PASSWORD</flag></flags></errors>", false);
        assertEquals(Arrays.asList("Wrong password", "Retry"), errors.getErrorMsg());
        assertEquals(Arrays.asList("ONE_TIME_PASSWORD"), errors.getFlags());

        FulongTask task = new FulongTask(settings) { };
        // A null list adds nothing, and later lists are appended in the order given.
        task.addErrorMessage(null);
        task.addErrorMessage(errors.getErrorMsg());
        task.addErrorMessage(Arrays.asList("Later"));
        assertEquals(Arrays.asList("Wrong password", "Retry", "Later"), task.getErrorMessages());
    }

    @Test(expected = Exception.class)
    public void serverWithoutARequiredAttributeIsNotRead() throws Exception {
        // Compared with the reply that parses in the next test, this one lacks only the uuid
        // attribute, and reading it must throw even in non-strict mode.
        new Persister().read(FulongServer.class, "<server id='1' name='PC' os='5' status='up' force_auth='0' "
                + "max_encryption='0' latestheartbeat='0'><contacts/></server>", false);
    }

    @Test
    public void serverContactsParse() throws Exception {
        FulongServer server = new Persister().read(FulongServer.class, "<server id='1' uuid='U' name='PC' os='3' status='UP' "
                + "force_auth='x' max_encryption='0' latestheartbeat='0'><contacts><contact kind='LAN' addr='10.0.0.5' "
                + "port='5500' name='en0' macaddr='00:1a:2b:3c:4d:ff'/><contact kind='RELAY' port='1' name='r'/></contacts></server>", false);
        // os is read as a number, status "UP" as true, and a force_auth of "x" as 0.
        assertEquals(3, server.getOs());
        assertEquals(true, server.getStatus());
        assertEquals(0, server.getForceAuth());
        // The colon-separated hex address becomes six bytes, with ff becoming -1 because Java
        // bytes are signed; a contact with no macaddr gets six zero bytes.
        assertArrayEquals(new byte[] {0, 0x1a, 0x2b, 0x3c, 0x4d, -1}, server.getContacts().get(0).getMacAddr());
        assertArrayEquals(new byte[6], server.getContacts().get(1).getMacAddr());
    }

    @Test
    public void apiAddressTakesHostAndPortOrUrl() {
        // A bare host and port selects https and keeps the given port; a URL with no port takes
        // 443 for https and 80 for http.
        settings.setApiAddress("127.0.0.1:8443");
        assertEquals("https", settings.getApiScheme());
        assertEquals("127.0.0.1", settings.getApiAddress());
        assertEquals(8443, settings.getApiPort());
        settings.setApiAddress("https://cloud.example");
        assertEquals(443, settings.getApiPort());
        settings.setApiAddress("http://cloud.example");
        assertEquals(80, settings.getApiPort());
    }

    @Test
    public void cancelBeforeAnyRequestTellsCancelled() {
        final int[] told = {-1};
        FulongTask task = new FulongFeaturesTask(settings);
        task.setResultListener(new FulongTask.TaskResultListener() {
            @Override
            public void onTaskResult(FulongTask t, int result, boolean finished) {
                told[0] = result;
            }
        });
        // The listener is told ERROR_CANCELED during cancel itself, since the assert follows with
        // no waiting.
        task.cancel();
        assertEquals(FulongTask.ERROR_CANCELED, told[0]);
    }

    @Test
    public void retryTaskSendsATimedOutRequestAgain() throws Exception {
        // the first connection is left unanswered until the read times out; the second gets a 404
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Port 0 picks a free port and a backlog of 2 holds both connections; the 40-second
            // accept timeout ends the test if the task never connects.
            server.setSoTimeout(40000);
            settings.setApiAddress("http://127.0.0.1:" + server.getLocalPort());
            settings.setClientVersion("2.6.6.4");
            // The listener runs off the test thread, so the list must allow adds while this thread
            // reads it.
            final List<String> told = new CopyOnWriteArrayList<String>();
            FulongTask retry = new RetryTask(settings, new FulongFeaturesTask(settings));
            retry.setResultListener((t, result, finished) -> told.add(result + (finished ? " done" : "")));
            retry.start();
            // Holding the first socket open with no reply makes the task's read time out; the
            // second connection is the retry.
            try (Socket unanswered = server.accept(); Socket answered = server.accept()) {
                answered.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                // Waits up to ten seconds, in 100 ms steps, for both results.
                for (int i = 0; i < 100 && told.size() < 2; i++)
                    Thread.sleep(100);
            }
            // The timeout reports 7 with finished false. The retried request's 404 then reports 3,
            // the base code for 404, with finished true.
            assertEquals(Arrays.asList("7", "3 done"), told);
        }
    }
}
