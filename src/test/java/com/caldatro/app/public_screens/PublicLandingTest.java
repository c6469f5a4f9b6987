/*
 * Drives the public screens hosted by PublicActivity, starting from the landing opened through
 * PublicScreens. The landing's pager advances on a timer, which the tests move forward by idling
 * the main Looper for a set time. Sign up and decline both go through TermsAndConditionsActivity,
 * whose choices are confirmed in a dialog and which then starts a further activity that the test
 * picks up with AppTestSupport.startNext. Each test runs against its own ReplacementServer,
 * started without the worker login the other tests use.
 */
package com.caldatro.app.public_screens;

import static com.caldatro.app.public_screens.PublicScreens.click;
import static com.caldatro.app.public_screens.PublicScreens.current;
import static com.caldatro.app.public_screens.PublicScreens.openLanding;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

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

import java.time.Duration;

/**
 * The landing screen: the sliding titles, Log in, and Sign up through the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicLandingTest {

    /**
     * The application is cast to GlobalClass so that AppTestSupport.startServer can be given the
     * app itself.
     */
    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private PublicActivity activity;

    @Before
    public void setUp() throws Exception {
        // startServer is used instead of startServerAsWorker because these screens are shown
        // before anyone logs in.
        server = AppTestSupport.startServer(app);
        activity = openLanding();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    /** The title texts of the pager's pages now in place. */
    private String pageTitles() {
        // The pager only holds the pages now in place as children, so their titles are joined with
        // | and tests check with contains.
        ViewGroup pager = activity.findViewById(R.id.loginDefaultViewPager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.append(((TextView) pager.getChildAt(i).findViewById(R.id.loginDefaultPagerTitle)).getText()).append('|');
        }
        return titles.toString();
    }

    @Test
    public void landingSlidesTitlesAndLogInOpensTheLoginScreen() {
        String[] titles = app.getResources().getStringArray(R.array.landingScreenTitles);
        RadioGroup dots = activity.findViewById(R.id.loginDefaultRadioGroup);
        assertTrue(current(activity) instanceof PublicLanding);
        assertEquals(R.id.loginDefaultRadioButtonFirst, dots.getCheckedRadioButtonId());
        assertTrue(pageTitles().contains(titles[0]));

        // Every 3 s the next slide comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(R.id.loginDefaultRadioButtonSecond, dots.getCheckedRadioButtonId());
        assertTrue(pageTitles().contains(titles[1]));

        click(activity.findViewById(R.id.loginDefaultLogButton));

        assertTrue(current(activity) instanceof PublicLogin);
        assertTrue(activity.findViewById(R.id.loginUsernameEditText).isShown());
    }

    @Test
    public void signUpShowsTermsWhoseAgreeOpensTheSignUpScreen() {
        click(activity.findViewById(R.id.loginDefaultSignUpButton));
        TermsAndConditionsActivity terms = AppTestSupport.startNext(activity, TermsAndConditionsActivity.class);
        // When the terms are opened from sign up, the bottom buttons are shown so the user can
        // agree or decline.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.bottomButtons).getVisibility());

        click(terms.findViewById(R.id.continueButton));
        // Continue asks for confirmation in a dialog, and its positive button accepts the terms.
        click(PublicScreens.dialogButton(R.id.positiveButton));

        // Accepting finishes the terms and starts a new PublicActivity that shows sign up.
        assertTrue(terms.isFinishing());
        PublicActivity signUpHost = AppTestSupport.startNext(terms, PublicActivity.class);
        assertTrue(current(signUpHost) instanceof PublicSignUp);
        assertTrue(signUpHost.findViewById(R.id.signUpButton).isShown());

        // Back stays on the landing, whose Log in works
        signUpHost.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(signUpHost) instanceof PublicLanding);
        click(signUpHost.findViewById(R.id.loginDefaultLogButton));
        assertTrue(current(signUpHost) instanceof PublicLogin);
    }

    @Test
    public void declineInTheTermsLeadsBackToTheLanding() {
        click(activity.findViewById(R.id.loginDefaultSignUpButton));
        TermsAndConditionsActivity terms = AppTestSupport.startNext(activity, TermsAndConditionsActivity.class);

        click(terms.findViewById(R.id.declineButton));
        click(PublicScreens.dialogButton(R.id.positiveButton));

        assertTrue(terms.isFinishing());
        // Declining starts a PublicActivity, which starts SplashScreen; idling 2100 ms lets the
        // splash's delay run, and it then starts the landing.
        PublicActivity bounce = AppTestSupport.startNext(terms, PublicActivity.class);
        SplashScreen splash = AppTestSupport.startNext(bounce, SplashScreen.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        PublicActivity landing = AppTestSupport.startNext(splash, PublicActivity.class);
        assertTrue(current(landing) instanceof PublicLanding);
        // The landing reached after decline stays open instead of finishing straight away.
        assertFalse(landing.isFinishing());
    }
}
