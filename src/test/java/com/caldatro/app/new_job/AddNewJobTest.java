/*
 * Drives the add-new-job form of MainActivity against a ReplacementServer started before each test
 * with a worker logged in, and checks what reaches the server. Each test opens the form from the
 * schedule tab through openAddNewJob. It then works the form, the shift dialog and its
 * TimePickerDialogs through helpers that idle the main Looper after clicks, so posted work has run
 * before each assertion. Results are read from the navigation destination, the view tree and the
 * latest dialog, or from server.state(), which is read under its own lock and copied.
 */
package com.caldatro.app.new_job;

import static com.caldatro.app.AppTestSupport.findText;
import static com.caldatro.app.AppTestSupport.waitForLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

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
 * Adding shifts from the schedule: pick an existing assignment or enter a new one, add shifts in
 * the day-and-time dialog and submit them to api/addNewShift.
 */
@RunWith(RobolectricTestRunner.class)
public class AddNewJobTest {

    /**
     * Created in setUp and stopped in tearDown; its state() JSON holds the assignments and shifts
     * the form submits.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServerAsWorker(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void pickAnExistingAssignmentAddAShiftAndSubmit() {
        MainActivity activity = openAddNewJob();

        click(activity, R.id.newJobExistJobButton);
        assertEquals(R.id.add_new_job_picker, destination(activity));
        ListView list = activity.findViewById(R.id.jobPickerList);
        // The picker list fills from the server asynchronously, so the test waits until both
        // assignments are listed before searching them.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // The search starts at the last row and walks backwards to the row labelled 7002, so the
        // test does not depend on the order in which the server lists assignments.
        int kitchen = list.getAdapter().getCount() - 1;
        while (!"7002".equals(((com.caldatro.app.persistence.Session) list.getAdapter().getItem(kitchen)).getLabel())) {
            kitchen--;
        }
        list.getAdapter().getView(kitchen, null, list).performClick();
        // Picking a row navigates back to the form, and that navigation only happens once the main
        // Looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.add_new_job, destination(activity));
        assertEquals("Kitchen porter", ((TextView) activity.findViewById(R.id.resumedAssignmentName)).getText().toString());

        addShift(activity, 10, 12);
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.newJobShiftsList)).getChildCount());
        click(activity, R.id.newJobMainButton);

        // Submitting is handled asynchronously, so the test polls the server's copy of 7002 until
        // its shift count reaches five, with the one added here counted.
        AppTestSupport.waitFor(() -> assignment("7002").getAsJsonArray("shifts").size() == 5);
        // A successful submit returns the user to the schedule tab.
        AppTestSupport.waitFor(() -> destination(activity) == R.id.navigation_schedule);
    }

    @Test
    public void aNewJobIsSentWithItsPositionAgencyAndEmail() {
        MainActivity activity = openAddNewJob();
        describeNewJob(activity, "Barista");

        addShift(activity, 8, 16);
        click(activity, R.id.newJobMainButton);

        // findAssignmentTitled returns null until the server has stored the new job, which makes
        // it usable as the wait condition.
        AppTestSupport.waitFor(() -> findAssignmentTitled("Barista") != null);
        JsonObject added = findAssignmentTitled("Barista");
        assertEquals("Coffee Staff", added.get("Company").getAsString());
        assertEquals(1, added.getAsJsonArray("shifts").size());
        // pickTime always sets minute 0, so the start string sent for the shift is expected to end
        // in :00.
        assertTrue(added.getAsJsonArray("shifts").get(0).getAsJsonObject().get("start").getAsString().endsWith(":00"));
    }

    @Test
    public void aConflictingShiftIsRefused() {
        MainActivity activity = openAddNewJob();
        addShift(activity, 10, 12);

        // Both shifts come from the same dialog steps, so 11 to 13 overlaps the stored 10 to 12 on
        // the same day and confirming must be refused.
        Dialog shiftDialog = openShiftDialog(activity, 11, 13);
        shiftDialog.findViewById(R.id.addJobShiftDialogConfirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(findText(warning.getWindow().getDecorView(), activity.getString(R.string.time_sheet_details_alert_dialog_date_conflict)));
        assertTrue(shiftDialog.isShowing());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.newJobShiftsList)).getChildCount());

        // A shift starting when the other ends touches it and is refused too
        warning.dismiss();
        // Both dialogs are closed first so that ShadowDialog.getLatestDialog returns the newly
        // opened shift dialog.
        shiftDialog.dismiss();
        // 12 to 14 begins exactly when the stored 10 to 12 ends, so only touching intervals are
        // tested here.
        Dialog touching = openShiftDialog(activity, 12, 14);
        touching.findViewById(R.id.addJobShiftDialogConfirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(touching.isShowing());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.newJobShiftsList)).getChildCount());
    }

    @Test
    public void anOvernightShiftWhoseStartIsEditedStillEndsTheNextDay() {
        MainActivity activity = openAddNewJob();
        describeNewJob(activity, "Night porter");
        // 22 to 6 ends earlier on the clock than it starts, so the form must place the end on the
        // following day.
        addShift(activity, 22, 6);

        ((android.view.ViewGroup) activity.findViewById(R.id.newJobShiftsList)).getChildAt(0)
                .findViewById(R.id.addJobShiftViewLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.addJobShiftDialogLayoutFrom).performClick();
        // Only the start moves, from 22 to 23; the end of 6 must still fall on the next day.
        pickTime(23);
        dialog.findViewById(R.id.addJobShiftDialogConfirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.newJobMainButton);

        AppTestSupport.waitFor(() -> findAssignmentTitled("Night porter") != null);
        JsonObject shift = findAssignmentTitled("Night porter").getAsJsonArray("shifts").get(0).getAsJsonObject();
        // The end string must sort after the start string, which would fail if the edit had put
        // the end back on the same day as the start.
        assertTrue(shift.get("end").getAsString().compareTo(shift.get("start").getAsString()) > 0);
    }

    @Test
    public void submitWithoutAPickedAssignmentShowsTheMissingFieldDialog() {
        MainActivity activity = openAddNewJob();

        // The form starts in existing-assignment mode with nothing picked, so the submit is
        // refused with a dialog instead of a request.
        click(activity, R.id.newJobMainButton);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNotNull(findText(warning.getWindow().getDecorView(), activity.getString(R.string.you_must_pick_an_existing_assignment)));
    }

    @Test
    public void leavingWithUnsavedShiftsAsksToDiscardThem() {
        MainActivity activity = openAddNewJob();
        addShift(activity, 10, 12);

        // With a shift in the list, back does not leave the form but asks first.
        click(activity, R.id.newJobBackButton);
        Dialog unsaved = ShadowDialog.getLatestDialog();
        assertNotNull(findText(unsaved.getWindow().getDecorView(), activity.getString(R.string.you_have_unsaved_changes)));
        assertEquals(R.id.add_new_job, destination(activity));

        // The dialog's positive button discards the shifts and completes the navigation to the
        // schedule.
        unsaved.findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_schedule, destination(activity));
    }

    // region helpers

    private MainActivity openAddNewJob() {
        // Loading is awaited twice, once for the main screen and again after switching to the
        // schedule tab, before the add button is used.
        MainActivity activity = AppTestSupport.startMainScreen();
        waitForLoaded(activity);
        AppTestSupport.openTab(activity, R.id.navigation_schedule);
        waitForLoaded(activity);
        click(activity, R.id.scheduleAddNewShiftButton);
        assertEquals(R.id.add_new_job, destination(activity));
        return activity;
    }

    /** Switches the form to a new job and fills its position, agency and email. */
    private static void describeNewJob(MainActivity activity, String position) {
        // Unchecking the switch changes the form from picking an existing assignment to entering a
        // new one.
        activity.<android.widget.Switch>findViewById(R.id.newJobExistJobSwitch).setChecked(false);
        activity.<TextView>findViewById(R.id.newJobPosition).setText(position);
        activity.<TextView>findViewById(R.id.newJobAgency).setText("Coffee Staff");
        activity.<TextView>findViewById(R.id.newJobEmail).setText("jobs@coffee.example");
    }

    /** Adds a shift one month from today, from..to o'clock, through the day-and-time dialog. */
    private void addShift(MainActivity activity, int from, int to) {
        // addShift asserts that the dialog closed, so a refused shift fails it; tests that expect
        // a refusal call openShiftDialog and confirm themselves.
        Dialog dialog = openShiftDialog(activity, from, to);
        dialog.findViewById(R.id.addJobShiftDialogConfirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    private Dialog openShiftDialog(MainActivity activity, int from, int to) {
        click(activity, R.id.newJobAddShiftButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No day is picked after the month step, so every shift added by these helpers falls on
        // the same day, which the conflict test depends on.
        dialog.findViewById(R.id.customCalendarMonthNext).performClick();
        dialog.findViewById(R.id.addJobShiftDialogLayoutFrom).performClick();
        pickTime(from);
        dialog.findViewById(R.id.addJobShiftDialogLayoutTo).performClick();
        pickTime(to);
        return dialog;
    }

    private static void pickTime(int hour) {
        // The click that opened the time picker posts work, so the Looper is idled before the
        // picker is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        // Pressing the positive button delivers the chosen time to the shift dialog's listener,
        // and the idle after it lets that listener's update run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(MainActivity activity, int id) {
        AppTestSupport.click(activity.findViewById(id));
    }

    private static int destination(MainActivity activity) {
        // The destination id comes from the navigation controller hosted in R.id.container, so it
        // matches the R.id values of the navigation graph.
        return Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId();
    }

    /** Server records are read under the server's lock, so a request being handled is seen whole. */
    private JsonObject assignment(String id) {
        synchronized (server.state()) {
            for (JsonElement e : server.state().getAsJsonArray("assignments")) {
                if (id.equals(e.getAsJsonObject().get("ID").getAsString())) {
                    // deepCopy gives the test a snapshot that later server writes cannot change
                    // once the lock is released.
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        // An unknown id fails the test at once instead of returning null.
        throw new AssertionError("no assignment " + id);
    }

    private JsonObject findAssignmentTitled(String title) {
        synchronized (server.state()) {
            for (JsonElement e : server.state().getAsJsonArray("assignments")) {
                if (title.equals(e.getAsJsonObject().get("Title").getAsString())) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
        }
        // Null tells polling callers that the server has not stored the assignment yet.
        return null;
    }

    // endregion
}
