/*
 * Runs the sign-up form against a ReplacementServer. setUp follows the path a user takes: landing,
 * login, choose the custom server, back to the landing, Sign up, then Continue and the positive
 * dialog button on the terms screen. It ends on a new PublicActivity whose current fragment must
 * be PublicSignUp. Each test fills the form with fill, presses sign up and waits for the result
 * text. It then compares that answer with the server's users array.
 */
package com.caldatro.app.public_screens;

import static com.caldatro.app.public_screens.PublicScreens.click;
import static com.caldatro.app.public_screens.PublicScreens.current;
import static com.caldatro.app.public_screens.PublicScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-up: the form sends a registration to the server and shows its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicSignUpTest {

    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private PublicActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
        // Point the app at the server on the login screen, back to the landing, then Sign up and Agree
        PublicActivity landing = PublicScreens.openLanding();
        PublicScreens.openLogin(landing);
        // The server chosen here on the login screen is the one the later sign-up request must
        // reach.
        PublicScreens.chooseCustomServer(landing, server.url());
        // Going back to the landing makes its Sign up button reachable.
        click(landing.findViewById(R.id.loginHeaderBackButton));
        click(landing.findViewById(R.id.loginDefaultSignUpButton));
        TermsAndConditionsActivity terms = AppTestSupport.startNext(landing, TermsAndConditionsActivity.class);
        click(terms.findViewById(R.id.continueButton));
        // This is the positive button of the dialog that Continue opens on the terms screen.
        click(PublicScreens.dialogButton(R.id.positiveButton));
        activity = AppTestSupport.startNext(terms, PublicActivity.class);
        // Fails here, at a clear point, if the navigation did not end on the sign-up fragment,
        // instead of failing later at a field lookup.
        assertTrue(current(activity) instanceof PublicSignUp);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    /**
     * Every field is typed on each call, with fixed values except username and email. This lets a
     * test choose a free or taken name and a valid or malformed email.
     */
    private void fill(String username, String email) {
        type(activity, R.id.signUpFirstName, "Robin");
        type(activity, R.id.signUpLastName, "Hale");
        type(activity, R.id.signUpEmail, email);
        type(activity, R.id.signUpPhone, "+44 20 7946 0999");
        type(activity, R.id.signUpUsername, username);
        type(activity, R.id.signUpPassword, "S3cret!");
        type(activity, R.id.signUpSectorId, "3");
        type(activity, R.id.signUpAgencyId, "11");
        type(activity, R.id.signUpAgencyName, "Northside Staffing");
    }

    @Test
    public void signUpCreatesTheAccount() {
        fill("robin@example.com", "robin@example.com");

        click(activity.findViewById(R.id.signUpButton));

        TextView result = activity.findViewById(R.id.signUpResultText);
        // The answer arrives from the server after the click, so the test waits for any text
        // before comparing it.
        AppTestSupport.waitFor(() -> result.getText().length() > 0);
        assertEquals(app.getString(R.string.sign_up_success), result.getText().toString());
        JsonObject created = PublicScreens.serverUser(server, "robin@example.com");
        assertNotNull(created);
        assertEquals("Hale", created.get("lastName").getAsString());
        // The server record keeps the password exactly as it was typed.
        assertEquals("S3cret!", created.get("password").getAsString());
    }

    @Test
    public void rejectedSignUpShowsTheServersAnswer() {
        // The user count is taken before the attempt so the test can show that nothing was added.
        int users = server.state().getAsJsonArray("users").size();
        // The test expects this username to be taken on the server and this email to be malformed.
        // It also expects both errors in one answer.
        fill("worker@example.com", "not-an-email");

        click(activity.findViewById(R.id.signUpButton));

        TextView result = activity.findViewById(R.id.signUpResultText);
        AppTestSupport.waitFor(() -> result.getText().length() > 0);
        // The first argument puts the actual answer into the failure message.
        assertTrue(result.getText().toString(), result.getText().toString().contains("username is already taken"));
        assertTrue(result.getText().toString().contains("email is not valid"));
        assertEquals(users, server.state().getAsJsonArray("users").size());
    }
}
