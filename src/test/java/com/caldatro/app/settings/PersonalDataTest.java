/*
 * Exercises the personal-data screens reached through settings: the agency list loaded from the
 * replacement server, the per-agency request screen, and the request records the server keeps in
 * its "consents" state. setUp navigates to the list and waits until its adapter holds two rows.
 * Small helpers read a row's name, open a row, and copy the worker's stored requests for an agency
 * out of server state under its lock. The tests cover the delete-account warning while agencies
 * remain, submitting and cancelling requests, leaving with unsubmitted marks, and a request that
 * is already active.
 */
package com.caldatro.app.settings;

import static com.caldatro.app.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Personal data, reached through settings: the agencies holding the worker's data and their requests.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataTest {

    private ReplacementServer server;
    private MainActivity activity;
    private NavController controller;
    private ListView agencies;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServerAsWorker(RuntimeEnvironment.getApplication());
        activity = AppTestSupport.startMainScreen();
        controller = Navigation.findNavController(activity, R.id.container);
        AppTestSupport.openTab(activity, R.id.navigation_messages);
        click(R.id.settings);
        click(R.id.manageMyPersonalData);
        agencies = activity.findViewById(R.id.listView);
        // The adapter is checked for null before its count, because the list may have no adapter
        // until the agencies arrive.
        AppTestSupport.waitFor(() -> agencies.getAdapter() != null && agencies.getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    /**
     * Clicks a view found in the activity. Dialog buttons are clicked through AppTestSupport
     * directly, because those views live in the dialog's window.
     */
    private void click(int id) {
        AppTestSupport.click(activity.findViewById(id));
    }

    private String agencyName(int position) {
        // A null convertView makes the adapter build a new row view, so the name is read without
        // the list being laid out.
        return ((TextView) agencies.getAdapter().getView(position, null, agencies).findViewById(R.id.agencyName))
                .getText().toString();
    }

    private void openAgency(int position) {
        // The position is also passed as the item id. Idling the main looper lets the navigation
        // finish before the destination is checked.
        agencies.performItemClick(agencies.getAdapter().getView(position, null, agencies), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_personal_data_agency_fragment, controller.getCurrentDestination().getId());
    }

    /**
     * Returns a deep copy, so callers read a snapshot outside the lock. If no consent matches, it
     * returns null, and requested() would then throw.
     */
    private JsonObject requests(long agencyId) {
        synchronized (server.state()) {
            for (JsonElement consent : server.state().getAsJsonArray("consents")) {
                JsonObject c = consent.getAsJsonObject();
                // The first consent matching both the worker's username and the agency id wins.
                if (c.get("username").getAsString().equals("worker@example.com") && c.get("agencyId").getAsLong() == agencyId) {
                    return c.getAsJsonObject("requests").deepCopy();
                }
            }
        }
        return null;
    }

    private boolean requested(long agencyId, String key) {
        JsonObject requests = requests(agencyId);
        // A key counts as requested only when it is present and its "value" is true, so a missing
        // key and a false value both give false.
        return requests.has(key) && requests.getAsJsonObject(key).get("value").getAsBoolean();
    }

    @Test
    public void theAgenciesAreListedAndDeletingTheAccountWarnsWhileAgenciesRemain() {
        assertEquals("Northside Staffing", agencyName(0));
        assertEquals("Harbour Recruitment", agencyName(1));

        click(R.id.deleteAccountBtn);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(findText(warning.getWindow().getDecorView(), activity.getString(R.string.unable_delete)));
        AppTestSupport.click(warning.findViewById(R.id.neutralButton));
        assertFalse(warning.isShowing());
        assertEquals(R.id.navigation_manage_personal_dataFragment, controller.getCurrentDestination().getId());
    }

    @Test
    public void markedRequestsAreSubmittedAndAPendingOneIsCancelled() {
        // The later checks read agency id 12 for this row.
        openAgency(1);
        assertEquals("Harbour Recruitment", ((TextView) activity.findViewById(R.id.agencyName)).getText().toString());
        click(R.id.gainAccessToAllDataCollectedOption);
        click(R.id.deleteAllMyDataOption);
        // Marking an option makes its status indicator visible before anything is submitted.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gainAccessToAllDataCollectedStatus).getVisibility());
        click(R.id.submitButton);

        // The cancel control for the access request turns visible once the submit has been
        // processed, which is the signal this wait relies on.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.gainAccessToAllDataCollectedCancel).getVisibility() == View.VISIBLE);
        assertTrue(requested(12, "dataAccessRequest"));
        assertTrue(requested(12, "dataRemoval"));
        // The consent request was never marked, so it must not be stored as requested.
        assertFalse(requested(12, "agencyConsent"));
        assertTrue(((TextView) activity.findViewById(R.id.deleteAllMyDataLastRequest)).getText().toString().startsWith("Last request "));
        Dialog submitted = ShadowDialog.getLatestDialog();
        assertNotNull(findText(submitted.getWindow().getDecorView(), activity.getString(R.string.request_submitted)));
        AppTestSupport.click(submitted.findViewById(R.id.neutralButton));

        // Cancelling only the access request leaves the removal request in place.
        click(R.id.gainAccessToAllDataCollectedCancel);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.gainAccessToAllDataCollectedCancel).getVisibility() == View.GONE);
        assertFalse(requested(12, "dataAccessRequest"));
        assertTrue(requested(12, "dataRemoval"));
    }

    @Test
    public void leavingWithMarkedRequestsAsksFirstAndDiscardingLeaves() {
        openAgency(1);
        click(R.id.stopFutherUsageOfMyDataOption);
        // With a marked but unsubmitted request, close asks first instead of navigating, which is
        // why the destination is still the agency screen.
        click(R.id.closeButton);

        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertNotNull(findText(question.getWindow().getDecorView(),
                activity.getString(R.string.you_have_unsubmitted_requests)));
        assertEquals(R.id.navigation_personal_data_agency_fragment, controller.getCurrentDestination().getId());
        AppTestSupport.click(question.findViewById(R.id.positiveButton));

        assertEquals(R.id.navigation_manage_personal_dataFragment, controller.getCurrentDestination().getId());
        // Discarding sends nothing, so this agency's requests object stays empty.
        assertTrue(requests(12).entrySet().isEmpty());
    }

    @Test
    public void aRequestAlreadyActiveIsLockedAndSubmittingWithoutMarksSendsNothing() {
        openAgency(0);
        // A visible cancel control on entry shows this request is already active, and clicking its
        // option leaves the status INVISIBLE, so it cannot be marked again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.withdrawConsentToPrivacyPolicyCancel).getVisibility());
        click(R.id.withdrawConsentToPrivacyPolicyOption);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.withdrawConsentToPrivacyPolicyStatus).getVisibility());

        click(R.id.submitButton);
        click(R.id.closeButton);

        assertEquals(R.id.navigation_manage_personal_dataFragment, controller.getCurrentDestination().getId());
        // The one stored entry is the request that was already active, so submitting with no marks
        // added nothing.
        assertEquals(1, requests(11).entrySet().size());
    }
}
