package com.caldatro.app.terms_conditions;

import static com.caldatro.app.public_screens.PublicScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.public_screens.PublicScreens;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Updated terms: the main screen's login check opens the terms in update mode; Accept records it.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsUpdateTest {

    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer(app);
        AppTestSupport.storeSession(app, server, "tnc@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void updatedTermsAreAcceptedAndTheMainScreenReturns() {
        MainActivity main = AppTestSupport.startMainScreen();
        TermsAndConditionsActivity terms = AppTestSupport.waitForNext(main, TermsAndConditionsActivity.class);

        // The notice, then the terms without a back button
        assertTrue(PublicScreens.dialogText().contains(app.getString(R.string.tnc_have_been_updated)));
        click(PublicScreens.dialogButton(R.id.neutralButton));
        // INVISIBLE is required exactly, so the check fails if the button is GONE as well as if it
        // is VISIBLE.
        assertEquals(View.INVISIBLE, terms.findViewById(R.id.termsBackButton).getVisibility());

        click(terms.findViewById(R.id.continueButton));
        assertTrue(PublicScreens.dialogText().contains(app.getString(R.string.terms_and_conditions_message)));
        click(PublicScreens.dialogButton(R.id.positiveButton));

        AppTestSupport.waitFor(terms::isFinishing);
        assertTrue(PublicScreens.serverUser(server, "tnc@example.com").get("tncAccepted").getAsBoolean());
        assertFalse(main.isFinishing());
    }
}
