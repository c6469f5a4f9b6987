/*
 * Runs application start-up. Each test starts its own ReplacementServer, and its url() is the
 * expected value in both tests. The first test checks the help-chat and push setup the application
 * performed, then stores a session and starts the main screen. It expects the API client to point
 * at the server. The second test starts the splash screen with no session and expects it to finish
 * and open the landing screen, with the custom server address still stored.
 */
package com.caldatro.app.public_screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.server.ReplacementServer;
import com.caldatro.hws.workerapp.R;
import com.urbanairship.UAirship;

import io.intercom.android.sdk.Intercom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: the application sets up, and the launcher routes to the main screen or the landing.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void storedSessionWithAcceptedConsentStartsOnTheMainScreen() throws Exception {
        // The application has set up the help chat and push
        assertNotNull(Intercom.client());
        // The push flag is compared with the system's notifications-enabled state rather than with
        // a fixed true.
        assertEquals(NotificationManagerCompat.from(app).areNotificationsEnabled(),
                UAirship.shared().getPushManager().getUserNotificationsEnabled());
        AppTestSupport.storeSession(app, server, "worker@example.com", "Passw0rd!");

        // The stored session is what lets the main screen start without a login.
        MainActivity main = AppTestSupport.startMainScreen();

        assertFalse(main.isFinishing());
        assertNotNull(app.getApiClient());
        assertEquals(server.url(), app.getApiClient().getServerUrl());
    }

    @Test
    public void withoutSessionTheLauncherShowsTheLanding() {
        SplashScreen splash = AppTestSupport.startSplash();
        // The splash screen is expected to finish at once after routing.
        assertTrue(splash.isFinishing());

        PublicActivity publicActivity = AppTestSupport.startNext(splash, PublicActivity.class);

        // The landing's Log in button must both exist and be shown.
        assertNotNull(publicActivity.findViewById(R.id.loginDefaultLogButton));
        assertTrue(publicActivity.findViewById(R.id.loginDefaultLogButton).isShown());
        // The reset keeps the custom server address
        assertEquals(server.url(), app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE).getString("custom_url", ""));
    }
}
