/*
 * Drives the About screen, reached through the messages tab, then settings, then About, against a
 * replacement server that each test starts in setUp and stops in tearDown. Before the main screen
 * opens, setUp saves one action-log row into the local database and blocks until the save callback
 * reports success, so there is a row for the report test to send. One test walks the version text,
 * the help dialog, the read-only terms screen and the FAQ list and back. The other confirms
 * sending the report, then reads the posted HTML out of the server's state while holding that
 * state's lock.
 */
package com.caldatro.app.settings;

import static com.caldatro.app.AppTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.persistence.Report;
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

import java.util.Date;

/**
 * About (version, help, terms, FAQ) and the report of the action log, reached through settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private ReplacementServer server;
    private MainActivity activity;
    private NavController controller;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServerAsWorker(app);
        DataRepository repository = new DataRepository(app);
        Location location = new Location("test");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        // A one-element array lets the callback lambda write its result, because a lambda can only
        // capture effectively final locals.
        boolean[] saved = {false};
        // Each value in this row appears again as a table cell in the report checks: id, role,
        // latitude 51.5, longitude -0.12, status, action, connection state and note.
        repository.saveLog(new Report("A-17", "Night porter", "CHECKIN", "WORKING", new Date(), location, "8.0",
                null, "true", Boolean.TRUE), "ONLINE", "checked in", (ok, data) -> saved[0] = ok);
        // Waits until the callback has set the flag to the ok value it received, so the row exists
        // before any screen reads the log.
        AppTestSupport.waitFor(() -> saved[0]);

        activity = AppTestSupport.startMainScreen();
        controller = Navigation.findNavController(activity, R.id.container);
        AppTestSupport.openTab(activity, R.id.navigation_messages);
        click(activity.findViewById(R.id.settings));
        click(activity.findViewById(R.id.profileSettingsAboutButtonText));
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    /**
     * The id must refer to a TextView, or the cast throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionHelpReadOnlyTermsAndAnExpandingFaq() {
        assertEquals("2.8.11\n39", text(R.id.profileAboutVersion));
        assertTrue(text(R.id.profileAboutText).contains(activity.getString(R.string.app_name)));

        click(activity.findViewById(R.id.profileAboutHelpButton));
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        click(help.findViewById(R.id.negativeButton));
        assertFalse(help.isShowing());

        click(activity.findViewById(R.id.profileAboutTermsButton));
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
        // With a default of false, the check fails if the extra is missing, so the terms screen
        // must be asked to hide its bottom buttons.
        assertTrue(terms.getBooleanExtra("hideBottomButtons", false));

        click(activity.findViewById(R.id.profileAboutFAQButton));
        assertEquals(R.id.navigation_profile_faq, controller.getCurrentDestination().getId());
        ExpandableListView faq = activity.findViewById(R.id.profileFAQList);
        // Index 2 is the third of the six groups.
        assertEquals(6, faq.getExpandableListAdapter().getGroupCount());
        faq.expandGroup(2);
        // Runs the work queued on the main looper so the expansion has taken effect before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(faq.isGroupExpanded(2));
        // Passing a null convertView builds a fresh view for the first child of group 2, so the
        // answer text can be read without the list having laid out.
        View answer = faq.getExpandableListAdapter().getChildView(2, 0, true, null, faq);
        assertTrue(((TextView) answer.findViewById(R.id.profileFAQChildText)).getText().toString()
                .startsWith("Even without internet connection,"));
        faq.collapseGroup(2);
        assertFalse(faq.isGroupExpanded(2));

        click(activity.findViewById(R.id.profileFAQBackButton));
        assertEquals(R.id.navigation_profile_about, controller.getCurrentDestination().getId());
    }

    @Test
    public void sendReportPostsTheActionLogRowsFromTheDatabase() {
        click(activity.findViewById(R.id.profileAboutReportButton));
        // The report is only sent after the positive button of the confirmation dialog is pressed.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));

        AppTestSupport.waitFor(() -> {
            // Every read of server state here holds the state object's lock, as all the state
            // reads in these tests do.
            synchronized (server.state()) {
                return server.state().getAsJsonArray("logReports").size() == 1;
            }
        });
        String report;
        synchronized (server.state()) {
            report = server.state().getAsJsonArray("logReports").get(0).getAsJsonObject().get("logReport").getAsString();
        }
        // The report is passed as the failure message so that a mismatch prints the whole HTML.
        // Status precedes action in the cell order, the reverse of their order in the saved
        // Report.
        assertTrue(report, report.contains("<td>A-17</td><td>Night porter</td><td>51.5</td><td>-0.12</td>"));
        assertTrue(report, report.contains("<td>WORKING</td><td>CHECKIN</td><td>ONLINE</td><td>checked in</td>"));
        assertTrue(report.contains("<br>App Version 2.8.11"));
        AppTestSupport.waitFor(() -> AppTestSupport.findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.the_report_has_been_sent_successfully)) != null);
    }
}
