/*
 * Checks that a minimum app version, set on the server above what the app meets, sends the main
 * screen to UpdateRequiredActivity. The stored session lets the main screen start signed in. The
 * minimum is raised in the server state before the screen opens, and the test then waits for the
 * next activity the main screen starts.
 */
package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * When the server no longer accepts this app version, the update-required screen replaces the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRequiredTest {

    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
        AppTestSupport.storeSession(app, server, "worker@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void versionCheckAnsweringInvalidOpensUpdateRequired() {
        synchronized (server.state()) {
            // The edit is made while holding the state object's lock, so it does not interleave
            // with the server handling a request.
            server.state().getAsJsonObject("settings").addProperty("minAppVersion", "9.0.0");
        }

        MainActivity main = AppTestSupport.startMainScreen();

        UpdateRequiredActivity screen = AppTestSupport.waitForNext(main, UpdateRequiredActivity.class);
        // Masking with both flags and comparing the result to both checks that each bit is set
        // while ignoring any other flags, so the update screen starts in a new task that clears
        // the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, screen.getIntent().getFlags()
                & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals(app.getString(R.string.update_required_text),
                ((TextView) screen.findViewById(R.id.updateRequiredText)).getText().toString());
        assertTrue(screen.findViewById(R.id.updateRequiredText).isShown());
    }
}
