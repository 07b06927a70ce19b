/*
 * Drives TimeProvider against a connectivity-check server started as a child Java process, and
 * steps the main looper by hand so the provider's retries and callbacks run. freshProvider cancels
 * any sync still running on the shared provider and clears its result. startServer launches the
 * server and blocks until the server reports it is answering. waitForResult polls until the
 * listener has set fetched. Each test then checks the time, the listener's thread, the requests
 * the server logged, or how the sync reacts to network callbacks.
 */
package com.draberen.appbaselayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/**
 * Network time from the connectivity check, against its stand-in in stubs/connectivitycheck,
 * which the test JVM finds on this machine (see the pom's argLine).
 */
@RunWith(RobolectricTestRunner.class)
public class TimeProviderTest {

    /**
     * Also the name the server certificate must match in the hostname test.
     */
    private static final String HOST = "connectivitycheck.vendor.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private Process server;
    private BufferedReader serverOutput;
    private TimeProvider provider;
    /**
     * fetched stays null until the listener runs, which is how waitForResult tells a pending sync
     * from a finished one.
     */
    private Boolean fetched;
    /**
     * Recorded so a test can check which thread the result arrives on.
     */
    private Thread reportedOn;
    private final TimeProvider.OnTimeFetchedListener listener = success -> {
        fetched = success;
        reportedOn = Thread.currentThread();
    };

    @Before
    public void freshProvider() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // One provider serves the process; each test starts a new process.
        provider = TimeProvider.getTimeProvider(app);
        // The earlier sync is cancelled before timeResult is cleared, so no late result can refill
        // it.
        provider.cancelSyncTime();
        ReflectionHelpers.setField(provider, "timeResult", null);
        // context is pointed at this test's application, because the shared provider keeps the
        // context it was given.
        ReflectionHelpers.setField(provider, "context", app);
    }

    @After
    public void stopServer() {
        // server stays null in tests that never start it, such as cancelStopsTheSync.
        if (server != null) {
            server.destroy();
        }
    }

    /** Starts the stand-in as its own process, answering with the given status (default 204). */
    private void startServer(String... status) throws Exception {
        // Runs the single-file server source with the same Java installation as the tests, passing
        // it a keystore and its password, then any status codes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/connectivitycheck/ConnectivityCheckServer.java",
                "stubs/connectivitycheck/server.p12", "changeit"));
        command.addAll(Arrays.asList(status));
        // Error output is merged into standard output, so one reader sees the ready line, the
        // request log and any failure.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server prints its first line. If the process dies first, line
        // is null and the assert fails with "null" as its message.
        String line = serverOutput.readLine();
        assertTrue(line, line != null && line.startsWith("connectivity check answering"));
    }

    /**
     * Lets the fetches run until the listener hears, for at most the given rounds of 50 ms. With
     * retries the looper's clock runs on, 5 s a round (30 rounds pass all retry delays, 129 s);
     * without, it stands, as a fetch that spans a clock jump counts as too slow.
     */
    private void waitForResult(int rounds, boolean retries) throws InterruptedException {
        // The loop ends when fetched is set or when the rounds run out. The cancel and no-network
        // tests count on fetched still being null at the end.
        for (int i = 0; i < rounds && fetched == null; i++) {
            Thread.sleep(50);
            if (retries) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void syncTakesTheTimeFromTheConnectivityCheck() throws Exception {
        startServer();
        assertTrue(provider.startSyncTime(listener));
        // Right after a start, the provider reports SYNCTING_TIME while the fetch is running.
        assertEquals(TimeProvider.SYNCTING_TIME, provider.getNetworkTimeMillis());
        waitForResult(200, false);
        assertTrue(fetched);
        // The listener is expected to run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), reportedOn);
        // The server runs on this machine, so the fetched time should lie within 5 s of the local
        // clock, and getCurrentTimeMillis within 1 s of it.
        assertTrue(Math.abs(provider.getNetworkTimeMillis() - System.currentTimeMillis()) < 5000);
        assertEquals(provider.getNetworkTimeMillis(), provider.getCurrentTimeMillis(), 1000);
    }

    @Test
    public void anotherReplyFailsAfterTheRetries() throws Exception {
        // The server answers every request with 503 instead of 204.
        startServer("503");
        assertTrue(provider.startSyncTime(listener));
        // A second start while a sync is running is refused.
        assertFalse(provider.startSyncTime(success -> { }));
        waitForResult(200, true);
        assertFalse(fetched);
        // The server is expected to log eight requests in all, and nothing more is ready after
        // them.
        for (int fetch = 0; fetch < 8; fetch++) {
            assertEquals("GET /generate_204 503", serverOutput.readLine());
        }
        assertFalse(serverOutput.ready());
        // After a failed sync the network time is INVALID_TIME, and getCurrentTimeMillis gives the
        // device clock, within 1 s.
        assertEquals(TimeProvider.INVALID_TIME, provider.getNetworkTimeMillis());
        assertEquals(System.currentTimeMillis(), provider.getCurrentTimeMillis(), 1000);
    }

    @Test
    public void cancelStopsTheSync() throws Exception {
        assertTrue(provider.startSyncTime(listener));
        // No server is running, and the sync is cancelled half a second after it starts. The
        // looper clock then passes all retry delays, yet the listener must never hear.
        Thread.sleep(500);
        provider.cancelSyncTime();
        waitForResult(30, true);
        assertNull(fetched);
        assertEquals(TimeProvider.INVALID_TIME, provider.getNetworkTimeMillis());
    }

    @Test
    public void withoutANetworkTheSyncWaitsForOne() throws Exception {
        startServer();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start still returns true, but the time is INVALID_TIME
        // rather than SYNCTING_TIME, and no result comes even after the retry delays pass.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(provider.startSyncTime(listener));
        assertEquals(TimeProvider.INVALID_TIME, provider.getNetworkTimeMillis());
        waitForResult(30, true);
        assertNull(fetched);

        // Every registered callback is told that a network appeared, and the fetch is then
        // expected to complete. The callback list is copied so the walk works on a fixed list.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        waitForResult(200, false);
        assertTrue(fetched);
    }

    @Test
    public void aFetchCutOffByANetworkLossStartsAgainWithTheNetwork() throws Exception {
        startServer();
        assertTrue(provider.startSyncTime(listener));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callbacks are captured once, so the same ones receive both the loss and the return.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            // A loss right after the start is expected to stop the fetch: no result arrives in the
            // next second of 20 rounds.
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        waitForResult(20, false);
        assertNull(fetched);

        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        waitForResult(200, false);
        // A null fetched fails this assert, whereas assertTrue(fetched) would throw on unboxing.
        assertEquals(Boolean.TRUE, fetched);
    }

    @Test
    public void hostnameVerifierAcceptsOnlyNamesUnderTheVendorCertificate() throws Exception {
        // The test expects an exact pattern to match only itself. It expects *.vendor.example to
        // match a name under vendor.example in any letter case, and also vendor.example itself.
        // Names that only contain it, a wildcard not in front, an empty host and a null pattern
        // must not match.
        assertTrue(WildcardHostnameVerifier.matchHostname("vendor.example", "vendor.example"));
        assertFalse(WildcardHostnameVerifier.matchHostname("www.vendor.example", "vendor.example"));
        assertTrue(WildcardHostnameVerifier.matchHostname(HOST, "*.vendor.example"));
        assertTrue(WildcardHostnameVerifier.matchHostname(HOST, "*.VENDOR.EXAMPLE"));
        assertTrue(WildcardHostnameVerifier.matchHostname("vendor.example", "*.vendor.example"));
        assertFalse(WildcardHostnameVerifier.matchHostname("vendor.example.other.example", "*.vendor.example"));
        assertFalse(WildcardHostnameVerifier.matchHostname("host.evil.example", "*.vendor.example"));
        assertFalse(WildcardHostnameVerifier.matchHostname("a.vendor.example", "a.*.example"));
        assertFalse(WildcardHostnameVerifier.matchHostname("", "*.vendor.example"));
        assertFalse(WildcardHostnameVerifier.matchHostname(HOST, null));

        startServer();
        // A real TLS handshake on port 443 succeeds only if the JVM's default trust settings
        // accept the server's certificate.
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(HOST, 443)) {
            socket.startHandshake();
            WildcardHostnameVerifier verifier = new WildcardHostnameVerifier();
            // For the same session, verify is expected to accept HOST and refuse a name the
            // certificate does not cover.
            assertTrue(verifier.verify(HOST, socket.getSession()));
            assertFalse(verifier.verify("connectivitycheck.other.example", socket.getSession()));
        }
    }
}
