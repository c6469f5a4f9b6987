/*
 * Drives the profile screen and its editor in MainActivity against a ReplacementServer started
 * with a worker logged in. setUp opens the messages tab and taps the profile button, so each test
 * begins on the profile. The profile fills asynchronously, so each test first waits for the
 * username text. The server's stored user is read under the server's lock to check what the editor
 * saved or refused.
 */
package com.caldatro.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile, reached from the messages tab, and its editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private ReplacementServer server;
    /**
     * Set up freshly for each test; the tests read its views and navigation controller.
     */
    private MainActivity activity;
    private NavController controller;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServerAsWorker(RuntimeEnvironment.getApplication());
        activity = AppTestSupport.startMainScreen();
        // The controller comes from the navigation host in R.id.container and is used to check
        // which screen is showing.
        controller = Navigation.findNavController(activity, R.id.container);
        AppTestSupport.openTab(activity, R.id.navigation_messages);
        AppTestSupport.click(activity.findViewById(R.id.profile));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JsonObject user() {
        // The user is read under the server's lock and copied, so a save being handled is seen
        // whole.
        synchronized (server.state()) {
            for (JsonElement user : server.state().getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("username").getAsString().equals("worker@example.com")) {
                    return user.getAsJsonObject().deepCopy();
                }
            }
        }
        // Null means no stored user has this username.
        return null;
    }

    @Test
    public void theProfileShowsThePictureNameEmailPhoneAndAddress() {
        // The name and the picture arrive separately, so both are awaited before any field is
        // checked.
        AppTestSupport.waitFor(() -> text(R.id.profileUsername).length() > 0
                && ((ImageView) activity.findViewById(R.id.profileUserPicture)).getDrawable() != null);

        assertEquals("Alex Worker", text(R.id.profileUsername));
        assertEquals("worker@example.com", text(R.id.profileEmail));
        assertEquals("+44 7700 900123", text(R.id.profilePhoneNumber));
        assertEquals("12 Example Street, London E1 6AN", text(R.id.profileAddress));
        assertNotNull(((ImageView) activity.findViewById(R.id.profileBackground)).getDrawable());
    }

    @Test
    public void theEditorSavesTheChangedFieldsAndTheProfileShowsThem() {
        AppTestSupport.waitFor(() -> text(R.id.profileUsername).length() > 0);
        AppTestSupport.click(activity.findViewById(R.id.profileEditButton));
        assertEquals(R.id.navigation_profile_editor, controller.getCurrentDestination().getId());
        // The editor opens pre-filled with the loaded profile.
        assertEquals("Alex", text(R.id.profileEditorFirstName));
        assertEquals("+44 7700 900123", text(R.id.profileEditorPhone));

        ((EditText) activity.findViewById(R.id.profileEditorFirstName)).setText("Alexandra");
        ((EditText) activity.findViewById(R.id.profileEditorPhone)).setText("+44 7700 900999");
        activity.findViewById(R.id.profileEditorSaveButton).performClick();

        // The shown name combines first and last name, so changing only the first name changes it;
        // the wait also covers the return to the profile.
        AppTestSupport.waitFor(() -> controller.getCurrentDestination().getId() == R.id.navigation_profile
                && text(R.id.profileUsername).equals("Alexandra Worker"));
        assertEquals("+44 7700 900999", text(R.id.profilePhoneNumber));
        assertEquals("Alexandra", user().get("firstName").getAsString());
        // The email stays as before because only the first name and the phone were edited.
        assertEquals("worker@example.com", user().get("email").getAsString());
    }

    @Test
    public void anEmailTheServerRefusesIsReportedAndNothingIsSaved() {
        AppTestSupport.waitFor(() -> text(R.id.profileUsername).length() > 0);
        AppTestSupport.click(activity.findViewById(R.id.profileEditButton));

        ((EditText) activity.findViewById(R.id.profileEditorEmail)).setText("not-an-address");
        activity.findViewById(R.id.profileEditorSaveButton).performClick();

        // The server's refusal arrives asynchronously and is shown as the server-error snackbar
        // title, so the test waits for that text.
        AppTestSupport.waitFor(() -> AppTestSupport.findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.snack_bar_server_response_error_title)) != null);
        // After the refusal the editor stays open and the server keeps the original email.
        assertEquals(R.id.navigation_profile_editor, controller.getCurrentDestination().getId());
        assertEquals("worker@example.com", user().get("email").getAsString());
    }
}
