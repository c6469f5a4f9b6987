/*
 * Logs a user in through the public screens and follows the app into the terms screen it shows for
 * consent. setUp does that login against a fresh replacement server, and tearDown stops the
 * server. The tests confirm accept or decline in a dialog, then follow the chain of activities,
 * each taken from the one before with AppTestSupport.startNext. consent() reads the user's
 * consentStatus from the server, which AccountHandlers sets in setGeneralGdpr and limits to
 * ACCEPTED or DECLINED, answering 400 for anything else. Accepting must lead to the main screen
 * and a session holding the accepted status; declining must clear the access token and end on the
 * landing screen.
 */
package com.caldatro.app.terms_conditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.caldatro.app.public_screens.PublicScreens.click;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.public_screens.PublicLanding;
import com.caldatro.app.public_screens.PublicScreens;
import com.caldatro.app.public_screens.SplashScreen;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A user whose general consent is not given yet sees the terms in GDPR mode after logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {

    /**
     * A field initializer, so a Robolectric application of another class makes the cast throw as
     * soon as the test class is instantiated.
     */
    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private TermsAndConditionsActivity terms;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
        // Landing → Log in → point at the server (custom-mode, CUSTOM) → log in as the user without consent
        PublicActivity publicActivity = PublicScreens.openLanding();
        PublicScreens.openLogin(publicActivity);
        PublicScreens.chooseCustomServer(publicActivity, server.url());
        PublicScreens.logIn(publicActivity, "consent@example.com", "Passw0rd!");

        AppTestSupport.waitFor(publicActivity::isFinishing);
        // The terms activity is taken from what the public activity started once it began
        // finishing.
        terms = AppTestSupport.startNext(publicActivity, TermsAndConditionsActivity.class);
        assertTrue(terms.findViewById(R.id.bottomButtons).isShown());
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    private String consent() {
        // Reads the record as the server holds it, so the test sees the status the server stored
        // rather than the app's own copy.
        return PublicScreens.serverUser(server, "consent@example.com").get("consentStatus").getAsString();
    }

    @Test
    public void acceptStoresTheConsentAndOpensTheMainScreen() {
        click(terms.findViewById(R.id.continueButton));
        // The first click opens a dialog, and its positive button confirms the accept.
        click(PublicScreens.dialogButton(R.id.positiveButton));

        AppTestSupport.waitFor(terms::isFinishing);
        assertEquals("ACCEPTED", consent());
        PublicActivity goOn = AppTestSupport.startNext(terms, PublicActivity.class);
        AppTestSupport.waitFor(goOn::isFinishing);
        MainActivity main = AppTestSupport.startNext(goOn, MainActivity.class);
        assertFalse(main.isFinishing());
        // The stored SESSION text must also carry the accepted status; it is checked as a
        // substring of that JSON.
        assertTrue(app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE).getString("SESSION", "")
                .contains("\"consentStatus\":\"ACCEPTED\""));

        // The next start goes straight to the main screen
        main.finish();
        // A main activity that finished at once on this second start would fail this check.
        assertFalse(AppTestSupport.startMainScreen().isFinishing());
    }

    @Test
    public void declineLogsOutToTheLanding() {
        click(terms.findViewById(R.id.declineButton));
        click(PublicScreens.dialogButton(R.id.positiveButton));

        AppTestSupport.waitFor(terms::isFinishing);
        assertEquals("DECLINED", consent());
        // An empty access token after declining is the logged-out state this test expects.
        assertTrue(app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE)
                .getString("TB_API_SP_ACCESS_TOKEN", "").isEmpty());
        PublicActivity bounce = AppTestSupport.startNext(terms, PublicActivity.class);
        SplashScreen splash = AppTestSupport.startNext(bounce, SplashScreen.class);
        // idleFor advances the paused main looper's clock by 2100 ms and runs whatever is due in
        // that time, before the splash is expected to have started the landing activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        PublicActivity landing = AppTestSupport.startNext(splash, PublicActivity.class);
        // The landing activity must show PublicLanding, not the login screen used in setUp.
        assertTrue(PublicScreens.current(landing) instanceof PublicLanding);
    }
}
