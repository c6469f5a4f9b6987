/*
 * Exercises WorkerApiClient directly against the test server with a stored session. It covers
 * token refresh and retry, a refused refresh, a weekly availability range that ends at local
 * midnight, and a cancelled queued request. Callbacks write their result code into the codes
 * array, whose slots start at zero, and each test waits until a slot turns non-zero before
 * asserting. In these tests a successful request reports code 3.
 */
package com.caldatro.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldatro.app.AppTestSupport;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/**
 * The rules of the hand-written request stack that every screen's server calls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerApiClientTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the client's tokens are read back from, to confirm that a
     * refreshed token is stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
    private ReplacementServer server;
    private WorkerApiClient client;
    /**
     * One slot per callback in a test, because lambdas can write to array elements but not to a
     * local variable.
     */
    private final int[] codes = new int[3];

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
        AppTestSupport.storeSession(app, server, "worker@example.com", "Passw0rd!");
        client = new WorkerApiClient(app, "YOUR_CLIENT_ID", false);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    /**
     * Finds the server token record that matches the client's current access token and sets its
     * expiry to 0, a time already past, so the next request is refused as expired. When
     * dropRefreshToken is set, it also replaces the record's refresh token, so the one the client
     * holds no longer matches.
     */
    private void expireAccessToken(boolean dropRefreshToken) {
        synchronized (server.state()) {
            for (JsonElement token : server.state().getAsJsonArray("tokens")) {
                if (token.getAsJsonObject().get("access_token").getAsString().equals(client.getAccessToken())) {
                    token.getAsJsonObject().addProperty("expiresAt", 0L);
                    if (dropRefreshToken) {
                        token.getAsJsonObject().addProperty("refresh_token", "dropped");
                    }
                }
            }
        }
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndTheRequestRetried() {
        String oldToken = client.getAccessToken();
        expireAccessToken(false);

        client.requestServiceRegistration((code, message) -> codes[0] = code);

        AppTestSupport.waitFor(() -> codes[0] != 0);
        assertEquals(3, codes[0]);
        // The refreshed token differs from the old one, and it is both persisted and in use by the
        // client.
        assertNotEquals(oldToken, prefs.getString("TB_API_SP_ACCESS_TOKEN", ""));
        assertEquals(prefs.getString("TB_API_SP_ACCESS_TOKEN", ""), client.getAccessToken());
    }

    @Test
    public void refusedRefreshReportsAccessDenied() {
        expireAccessToken(true);

        client.requestServiceRegistration((code, message) -> codes[0] = code);

        AppTestSupport.waitFor(() -> codes[0] != 0);
        // When the refresh is refused, the client reports code 1 instead of retrying.
        assertEquals(1, codes[0]);
    }

    @Test
    public void aWeeklyRangeThatEndsAtLocalMidnightStillLoads() {
        synchronized (server.state()) {
            JsonObject record = server.state().getAsJsonArray("availability").get(0).getAsJsonObject();
            record.addProperty("timezone", "Europe/Berlin");
            record.addProperty("sourceDate", "2025-01-15T00:00:00Z");
            // 22:00-23:00 UTC is Monday 23:00 to Tuesday 00:00 in Berlin in January
            record.add("repeatPattern", JsonParser.parseString("{\"monday\":[{\"start\":\"22:00:00\",\"end\":\"23:00:00\"}]}"));
        }

        TimeZone deviceZone = TimeZone.getDefault();
        // The device zone is also set to Berlin so that local midnight falls where the record's
        // repeat ends; the zone is restored in finally because the default zone is shared across
        // the JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            client.fetchDateRange(null, null, (code, message) -> codes[0] = code);

            AppTestSupport.waitFor(() -> codes[0] != 0);
            assertEquals(3, codes[0]);
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void cancelledQueuedRequestDoesNotHoldBackLaterOnes() {
        client.requestServiceRegistration((code, message) -> codes[0] = code);
        // Sent while the first runs: queued, then cancelled (as a screen does when it is left)
        ServerRequestTask queued = client.requestIntercomHash((code, message) -> codes[1] = code);
        // The request is cancelled while the first call is still running. Its callback must never
        // fire, so codes[1] stays 0, while the next call must still run and the client must not be
        // left deferred.
        queued.cancel(true);
        AppTestSupport.waitFor(() -> codes[0] != 0);

        client.requestServiceRegistration((code, message) -> codes[2] = code);

        AppTestSupport.waitFor(() -> codes[2] != 0);
        assertEquals(3, codes[2]);
        assertEquals(0, codes[1]);
        assertTrue(!client.isDeferred());
    }
}
