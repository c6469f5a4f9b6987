/*
 * Drives the settings screen of a running main activity. setUp starts the replacement server and
 * the main screen, opens the messages tab and taps its settings entry, and tearDown stops the
 * server, so each test begins with a fresh one. One test flips the three switches, leaves for the
 * personal-data screen and comes back, and then checks both the switches and the values written to
 * the SP_FILE_TB shared preferences. It then follows the filter and about links. The other two
 * tests answer the log-out question: confirming must end the session on the server and in
 * preferences and open PublicActivity, while cancelling must leave everything as it was.
 */
package com.caldatro.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Switch;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, reached from the messages tab: switches, links and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ReplacementServer server;
    private MainActivity activity;
    private NavController controller;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServerAsWorker(RuntimeEnvironment.getApplication());
        activity = AppTestSupport.startMainScreen();
        // Looked up once, because each test works on the one activity started here; later
        // assertions read its current destination to tell which screen is shown.
        controller = Navigation.findNavController(activity, R.id.container);
        AppTestSupport.openTab(activity, R.id.navigation_messages);
        click(R.id.settings);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    private void click(int id) {
        AppTestSupport.click(activity.findViewById(id));
    }

    private void back() {
        activity.onBackPressed();
        // Idling runs any work the back press queued on the main looper, so the destination
        // asserted next is the one after the pop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The view is cast to Switch, so an id that is not a switch throws ClassCastException, and an
     * id missing from the current layout gives null and then a NullPointerException.
     */
    private boolean checked(int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    @Test
    public void theSwitchesAreKeptAndTheLinksOpenTheirScreens() {
        // These are the starting states, tutorial and hours on and miles off; each of the three
        // clicks below flips one of them.
        assertTrue(checked(R.id.profileSettingsTutorialSwitch));
        assertTrue(checked(R.id.profileSettingsHoursSwitch));
        assertFalse(checked(R.id.profileSettingsMilesSwitch));
        click(R.id.profileSettingsTutorialSwitch);
        click(R.id.profileSettingsHoursSwitch);
        click(R.id.profileSettingsMilesSwitch);

        click(R.id.manageMyPersonalData);
        assertEquals(R.id.navigation_manage_personal_dataFragment, controller.getCurrentDestination().getId());
        // The switches are checked only after a trip to another screen and back, so the checks
        // cover what the settings screen shows when it is reopened.
        back();
        assertEquals(R.id.navigation_profile_settings, controller.getCurrentDestination().getId());
        assertFalse(checked(R.id.profileSettingsTutorialSwitch));
        assertFalse(checked(R.id.profileSettingsHoursSwitch));
        assertTrue(checked(R.id.profileSettingsMilesSwitch));
        SharedPreferences prefs = activity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the assertion instead of passing on its default. The single
        // tutorial switch must have written two keys, availability and offline.
        assertFalse(prefs.getBoolean("PREFS_TUTORIAL_AVAILABILITY", true));
        assertFalse(prefs.getBoolean("PREFS_TUTORIAL_OFFLINE", true));
        assertFalse(prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true));
        assertTrue(prefs.getBoolean("PREFS_SET_MI", false));

        click(R.id.filterPreferences);
        assertEquals(R.id.navigation_filter_preferences_menu, controller.getCurrentDestination().getId());
        back();
        click(R.id.profileSettingsAboutButtonText);
        assertEquals(R.id.navigation_profile_about, controller.getCurrentDestination().getId());
    }

    @Test
    public void logOutAsksThenPostsTheLogoutAndReturnsToTheLandingScreen() {
        // Read before logging out. If it were empty, contains("") on the tokens text would be true
        // and the check below would fail, so the test also needs a stored token.
        String token = activity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE)
                .getString("TB_API_SP_ACCESS_TOKEN", "");
        click(R.id.logOutButton);
        // getLatestDialog gives the most recently created dialog, which is the log-out question
        // only if the click above created it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();

        AppTestSupport.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicActivity.class.getName(), next.getComponent().getClassName());
        // The server's state object is locked while it is read. The check searches the JSON text
        // of the whole tokens array for the old access token.
        synchronized (server.state()) {
            assertFalse(server.state().getAsJsonArray("tokens").toString().contains(token));
        }
        // The check passes whether the key was removed or set to an empty string, since both read
        // back as the default "".
        assertEquals("", activity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE)
                .getString("TB_API_SP_ACCESS_TOKEN", ""));
    }

    @Test
    public void cancellingTheLogOutQuestionKeepsTheWorkerLoggedIn() {
        click(R.id.logOutButton);
        // Idling after the negative button lets any work it queued finish before the checks below.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        // getNextStartedActivity gives null when nothing was started, so this shows that no
        // activity, PublicActivity included, was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(R.id.navigation_profile_settings, controller.getCurrentDestination().getId());
    }
}
