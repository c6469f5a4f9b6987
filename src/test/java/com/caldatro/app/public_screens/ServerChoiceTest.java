/*
 * Runs the server, region and help controls of the login screen. setUp starts a server, opens the
 * landing and moves to login. It keeps the login fragment because the region picker is a dialog
 * fragment in its child manager. The tests check the stored preference keys, the API client's URL,
 * the intent that opens the reset page, the read-only terms screen and the help-chat dialog. Each
 * test drives the real click path through PublicScreens, whose click asserts that a view is shown
 * and enabled.
 */
package com.caldatro.app.public_screens;

import static com.caldatro.app.public_screens.PublicScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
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
 * The server and help choices of the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {

    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    /**
     * Reads the same preferences file the app writes to, so the assertions see what the app
     * stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
    private ReplacementServer server;
    private PublicActivity activity;
    private PublicLogin login;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
        activity = PublicScreens.openLanding();
        login = PublicScreens.openLogin(activity);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void customModeAsksForTheServerAddressAndStoresIt() {
        // The picker cancelled leaves Log in working
        PublicScreens.type(activity, R.id.loginUsernameEditText, "custom-mode");
        click(activity.findViewById(R.id.loginLogButton));
        // The first picker is cancelled to show that cancelling does not leave the screen stuck.
        // chooseCustomServer then presses Log in again, and that click asserts the button is shown
        // and enabled.
        ShadowDialog.getLatestDialog().cancel();
        PublicScreens.idle();

        // The address is built from the port but checked against server.url(), so the test passes
        // only if the stored value equals server.url().
        PublicScreens.chooseCustomServer(activity, "http://127.0.0.1:" + server.getPort());

        assertEquals("CUSTOM", prefs.getString("TB_API_SP_SERVER_CODE", ""));
        assertEquals(server.url(), prefs.getString("custom_url", ""));
        assertEquals(server.url(), app.getApiClient().getServerUrl());
        // In custom mode the Log in button shows the text CUSTOM and the server row is hidden.
        assertEquals("CUSTOM", ((Button) activity.findViewById(R.id.loginLogButton)).getText().toString());
        assertFalse(activity.findViewById(R.id.loginServerLayout).isShown());
        assertTrue(activity.findViewById(R.id.loginLogButton).isEnabled());
    }

    @Test
    public void regionPickerOnTheLiveServerSetsTheRegion() {
        click(activity.findViewById(R.id.loginServerLayout));
        DialogFragment picker = (DialogFragment) login.getChildFragmentManager().findFragmentByTag("pick");
        // The picker's views live in the dialog's own window, not in the activity.
        View dialog = picker.getDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.dialogPickerList)).setValue(3);
        click(dialog.findViewById(R.id.dialogPickerPositiveButton));

        // The assertions require picker value 3 to map to the asia_pacific label and to the stored
        // code CUSTOM_MODE_APAC.
        assertEquals(app.getString(R.string.asia_pacific),
                ((TextView) activity.findViewById(R.id.loginServerText)).getText().toString());
        assertEquals("CUSTOM_MODE_APAC", prefs.getString("TB_API_SP_SERVER_CODE", ""));
    }

    @Test
    public void forgotPasswordOpensTheServersResetPage() {
        // The custom server is chosen first, so the reset link is built from the local server's
        // URL.
        PublicScreens.chooseCustomServer(activity, server.url());

        click(activity.findViewById(R.id.loginForgotPasswordLink));

        // Robolectric only records the intent; no browser runs.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "resetting/request", browser.getDataString());
    }

    @Test
    public void termsLinkOpensTheTermsReadOnly() {
        click(activity.findViewById(R.id.loginTermsLinkLayout));

        TermsAndConditionsActivity terms = AppTestSupport.startNext(activity, TermsAndConditionsActivity.class);
        // In read-only mode the bottom buttons are gone, so the terms cannot be accepted from
        // here.
        assertEquals(View.GONE, terms.findViewById(R.id.bottomButtons).getVisibility());
        assertTrue(((TextView) terms.findViewById(R.id.termsTitle)).getText().toString()
                .contains(app.getString(R.string.app_name)));
        click(terms.findViewById(R.id.termsBackButton));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void chatButtonOpensTheHelpDialog() {
        click(activity.findViewById(R.id.loginIntercomChatButton));

        assertTrue(PublicScreens.dialogText().contains(app.getString(R.string.intercom_welcome)));
        click(PublicScreens.dialogButton(R.id.negativeButton));
        // dialogText returns an empty string once the latest dialog is no longer showing, which is
        // how the dismissal is checked.
        assertEquals("", PublicScreens.dialogText());
    }
}
