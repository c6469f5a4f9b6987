/*
 * Exercises the timesheets tab of the main activity against the replacement server; setUp starts a
 * fresh server and tearDown stops it. The main activity is started inside the tests by
 * openTimesheets or openTab, while breaksMustLieInsideTheShiftAndMayNotTouchAnother starts none
 * and works on TimeSheet.Shift directly. The helpers drive the UI by clicking views and idling the
 * main looper, wait for lists and navigation destinations, and read the server's JSON state under
 * its lock. That lets the tests compare what the screens show with what the server stores. Dialogs
 * are found through ShadowDialog.getLatestDialog, so each dialog check depends on that dialog
 * being the most recent one created.
 */
package com.caldatro.app.timesheet;

import static com.caldatro.app.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.app.timesheet2.TimeSheet;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The timesheets tab from the main screen against the replacement server: lists, details, editing a
 * shift, saving and signing; then the rules and error paths these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetTest {

    private Application app;
    private ReplacementServer server;
    /**
     * Stays null until openTimesheets sets it; openTab checks for null so it can start the main
     * screen first.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServerAsWorker(app);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    // ---- jobs

    @Test
    public void listsShowInProgressAndPendingFromTheSummaryAndApprovedInPages() {
        ListView list = openTimesheets();
        // Position 1 of the in-progress list; position 0 is Kitchen porter, which
        // openTimesheetsList waits for.
        assertEquals("Warehouse operative", cardText(list, 1, R.id.assignmentCardJob));

        list = openTab(R.id.tabTimeSheetPendingText);
        // On the pending tab, card 0 hides its ready mark and card 1 shows it; the signing test
        // later expects card 0's mark to be visible.
        assertEquals(View.GONE, card(list, 0).findViewById(R.id.assignmentCardReady).getVisibility());
        assertEquals(View.VISIBLE, card(list, 1).findViewById(R.id.assignmentCardReady).getVisibility());

        list = openTab(R.id.tabTimeSheetApprovedText);
        // Approved items arrive in pages: ten at first, and selecting the last one, index 9, must
        // load more until the count reaches 11.
        assertEquals(10, list.getAdapter().getCount());
        list.setSelection(9);
        // An effectively final copy, because list is reassigned and a lambda can only capture such
        // a local.
        ListView approved = list;
        AppTestSupport.waitFor(() -> approved.getAdapter().getCount() == 11);
        assertEquals("Warehouse operative", cardText(list, 10, R.id.assignmentCardJob));
    }

    @Test
    public void tappingATimesheetShowsItsShiftsWithTimesAndBreaks() {
        openTimesheet(openTimesheets(), 1);

        assertEquals("Warehouse operative", text(R.id.assignmentCardJob));
        assertEquals("Acme Logistics", text(R.id.assignmentCardCompany));
        LinearLayout shifts = activity.findViewById(R.id.timeSheetDetailsShiftsList);
        assertEquals(1, shifts.getChildCount());
        View row = shifts.getChildAt(0);
        assertEquals("08:00", rowText(row, R.id.timeSheetDetailsShiftSummaryCheckInTime));
        assertEquals("16:00", rowText(row, R.id.timeSheetDetailsShiftSummaryCheckOutTime));
        assertEquals("12:00 - 12:30", rowText(row, R.id.timeSheetDetailsShiftSummaryBreaks));
        // Worked time is the shift span less its breaks: 08:00 to 16:00 is 8h, and taking away the
        // 30-minute break gives 7h 30m.
        assertEquals("7h 30m", rowText(row, R.id.timeSheetDetailsShiftSummaryWorkedTime));
    }

    @Test
    public void editingAShiftChangesItsBreakAndCheckInButRefusesAConflictingCheckOut() {
        openTimesheet(openTab(R.id.tabTimeSheetPendingText), 0);
        editShift(0);

        // Moves the end of break 0 to 10:30, which the summary later shows as 10:00 - 10:30.
        clickBreakCell(0, R.id.shiftViewCheckOutAction);
        pick(10, 30);
        clickCell(R.id.shiftViewCheckInAction);
        pick(7, 30);
        clickCell(R.id.shiftViewCheckOutAction);
        // A 14:00 check-out would run past the 13:00 check-in of this timesheet's next shift, seen
        // in the removal test, so a conflict dialog is expected instead.
        pick(14, 0);
        Dialog conflict = ShadowDialog.getLatestDialog();
        assertTrue(conflict.isShowing());
        assertNotNull(findText(conflict.getWindow().getDecorView(), app.getString(R.string.time_sheet_details_alert_dialog_date_conflict)));
        conflict.findViewById(R.id.neutralButton).performClick();
        // After the conflict is dismissed, the cell keeps its old check-out. Only the end of the
        // cell's text is compared, because the text holds more than the time.
        assertTrue(cellText(R.id.shiftViewCheckOutAction).endsWith("12:00"));

        // The shift's main button applies the edits and returns to the details, whose first row is
        // read next.
        click(R.id.timeSheetDetailsShiftMainButton);

        View row = ((LinearLayout) activity.findViewById(R.id.timeSheetDetailsShiftsList)).getChildAt(0);
        assertEquals("07:30", rowText(row, R.id.timeSheetDetailsShiftSummaryCheckInTime));
        assertEquals("12:00", rowText(row, R.id.timeSheetDetailsShiftSummaryCheckOutTime));
        assertEquals("10:00 - 10:30", rowText(row, R.id.timeSheetDetailsShiftSummaryBreaks));
    }

    @Test
    public void savingPostsTheEditedTimesheetWhichReadsBackChanged() {
        ListView list = openTimesheets();
        openTimesheet(list, 1);
        editShift(0);
        clickCell(R.id.shiftViewCheckOutAction);
        pick(17, 0);
        click(R.id.timeSheetDetailsShiftMainButton);

        // The whole timesheet is saved after the confirm dialog, and the return to the timesheets
        // list is the sign that the save finished.
        click(R.id.timeSheetDetailsMainButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.waitFor(() -> destination() == R.id.navigation_timesheet);

        // The server stores check-out with seconds after a space, so 17:00 arrives as text ending
        // in " 17:00:00". 9001 is the id this test expects for in-progress position 1.
        assertTrue(shiftOnServer("9001", 0).get("checkOut").getAsString().endsWith(" 17:00:00"));
        // The activity is still on the timesheets tab, so openTimesheetsList waits for the
        // reloaded list without clicking the tab.
        openTimesheet(openTimesheetsList(), 1);
        View row = ((LinearLayout) activity.findViewById(R.id.timeSheetDetailsShiftsList)).getChildAt(0);
        assertEquals("17:00", rowText(row, R.id.timeSheetDetailsShiftSummaryCheckOutTime));
    }

    @Test
    public void signingWithADrawnSignatureShowsTheTimesheetAsSigned() {
        openTimesheet(openTab(R.id.tabTimeSheetPendingText), 0);
        // Tapping the sign text must switch the details title to the sign title; the dialog shown
        // then is dismissed with its neutral button.
        click(R.id.timeSheetDetailsSignText);
        AppTestSupport.waitFor(() -> ((TextView) activity.findViewById(R.id.timeSheetDetailsTitle)).getText()
                .toString().equals(app.getString(R.string.tbapilib_time_sheet_sign_title)));
        ShadowDialog.getLatestDialog().findViewById(R.id.neutralButton).performClick();

        click(R.id.timeSheetDetailsMainButton);
        // Robolectric records started activities instead of launching them. The signature activity
        // is therefore built from the recorded intent, and its result is fed back by hand with
        // receiveResult.
        Intent signIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TimeSheetSignatureActivity signature = Robolectric.buildActivity(TimeSheetSignatureActivity.class, signIntent)
                .setup().get();
        draw(signature.findViewById(R.id.timeSheetSignatureSurface));
        ((Spinner) signature.findViewById(R.id.timeSheetSignatureApprovedBy)).setSelection(1);
        signature.findViewById(R.id.timeSheetSignatureApproveButton).performClick();
        AppTestSupport.waitFor(signature::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());

        shadowOf(activity).receiveResult(signIntent, Activity.RESULT_OK, null);
        // Once the result arrives, the pending list must reload with card 0 showing its ready
        // mark, which was GONE before signing.
        ListView list = waitForList(2, "Banqueting assistant");
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.assignmentCardReady).getVisibility());
        JsonObject signed = timesheetOnServer("9015");
        // The server record must show the approval as the text "1" and the approver id belonging
        // to spinner position 1.
        assertEquals("1", signed.get("clientApproved").getAsString());
        assertEquals("33", signed.getAsJsonObject("signature").get("approverID").getAsString());
    }

    // ---- rules and error paths

    @Test
    public void discardingShiftEditsLeavesTheTimesheetAsItWas() {
        openTimesheet(openTab(R.id.tabTimeSheetPendingText), 0);
        editShift(0);
        clickBreakCell(0, R.id.shiftViewCheckOutAction);
        pick(11, 0);
        clickCell(R.id.shiftViewCheckOutAction);
        pick(12, 30);

        // The break and check-out edits above are thrown away through the back button and the
        // positive answer of its dialog.
        click(R.id.timeSheetDetailsShiftBackButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View row = ((LinearLayout) activity.findViewById(R.id.timeSheetDetailsShiftsList)).getChildAt(0);
        assertEquals("12:00", rowText(row, R.id.timeSheetDetailsShiftSummaryCheckOutTime));
        assertEquals("10:00 - 10:15", rowText(row, R.id.timeSheetDetailsShiftSummaryBreaks));
        // The summary must match the unedited shift: break 10:00 - 10:15 and check-out 12:00, not
        // the 11:00 and 12:30 picked above.
        assertEquals("3h 45m", rowText(row, R.id.timeSheetDetailsShiftSummaryWorkedTime));
    }

    @Test
    public void anAddedShiftIsPlacedInOrderAndARemovedOneLeavesTheDetails() {
        openTimesheet(openTab(R.id.tabTimeSheetPendingText), 0);
        // The added shift runs from 18:00 to 20:00, later than both existing shifts, and must be
        // listed last at index 2.
        click(R.id.timeSheetDetailsAddButton);
        clickCell(R.id.shiftViewCheckInAction);
        pick(18, 0);
        clickCell(R.id.shiftViewCheckOutAction);
        pick(20, 0);
        click(R.id.timeSheetDetailsShiftMainButton);

        LinearLayout shifts = activity.findViewById(R.id.timeSheetDetailsShiftsList);
        assertEquals(3, shifts.getChildCount());
        assertEquals("18:00", rowText(shifts.getChildAt(2), R.id.timeSheetDetailsShiftSummaryCheckInTime));

        editShift(0);
        // Removing shift 0 leaves two, with the 13:00 shift first, and the screen must return to
        // the details.
        click(R.id.timeSheetDetailsShiftRemoveButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.timesheet_details, destination());
        shifts = activity.findViewById(R.id.timeSheetDetailsShiftsList);
        assertEquals(2, shifts.getChildCount());
        assertEquals("13:00", rowText(shifts.getChildAt(0), R.id.timeSheetDetailsShiftSummaryCheckInTime));
        // The add and the remove were not saved, so leaving the details must ask about unsaved
        // changes.
        click(R.id.timeSheetDetailsBackButton);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.time_sheet_alert_dialog_unsaved_changes_text)));
    }

    @Test
    public void breaksMustLieInsideTheShiftAndMayNotTouchAnother() {
        // A shift from 08:00 to 16:00 with no breaks. Passing null as the first argument of
        // updateBreak adds a new break, as the single break counted below shows.
        TimeSheet.Shift shift = new TimeSheet.Shift(app, "1", at(8, 0), at(16, 0), new ArrayList<>());

        // Each refused break returns false: 07:30 starts before check-in, 15:30 - 16:30 ends after
        // check-out, and 13:00 - 12:00 ends before it starts.
        assertFalse(shift.updateBreak(null, cal(7, 30), cal(8, 30), "BREAK"));
        assertEquals(app.getString(R.string.tbapilib_alert_time_sheet_message_break_before_check_in), ShadowToast.getTextOfLatestToast());
        assertFalse(shift.updateBreak(null, cal(15, 30), cal(16, 30), "BREAK"));
        assertFalse(shift.updateBreak(null, cal(13, 0), cal(12, 0), "BREAK"));
        // 12:00 - 12:30 is accepted. 12:30 - 13:00 only touches it at 12:30 and is still refused
        // as an override, so two breaks may not share an end point.
        assertTrue(shift.updateBreak(null, cal(12, 0), cal(12, 30), "BREAK"));
        assertFalse(shift.updateBreak(null, cal(12, 30), cal(13, 0), "BREAK"));
        assertEquals(app.getString(R.string.tbapilib_alert_time_sheet_message_break_override), ShadowToast.getTextOfLatestToast());

        assertEquals(1, shift.getBreaks().size());
        // 7.5 worked hours is eight hours of shift less the half-hour break, compared with a
        // tolerance because the value is a double.
        assertEquals(7.5, shift.getWorkedHoursValue(), 1e-9);
        // A check-out at 12:15 or a check-in at 12:10 would each fall inside the 12:00 - 12:30
        // break, and both are refused.
        assertFalse(shift.setCheckOut(at(12, 15)));
        assertFalse(shift.setCheckIn(at(12, 10)));
    }

    @Test
    public void aSaveTheServerRefusesShowsItsErrorAndStaysOnTheDetails() {
        openTimesheet(openTimesheets(), 1);
        synchronized (server.state()) {
            // This changes the JSON object the server holds, because timesheetOnServer returns the
            // array element itself. The lock is taken here as in the other server reads in this
            // class.
            timesheetOnServer("9001").addProperty("editable", "0");
        }

        click(R.id.timeSheetDetailsMainButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        AppTestSupport.waitFor(() -> findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "This timesheet can no longer be edited") != null);
        // The save was refused, so the screen must still be the details rather than the timesheets
        // list.
        assertEquals(R.id.timesheet_details, destination());
    }

    @Test
    public void approvingWithoutASignatureWarnsAndSendsNothing() {
        openTimesheet(openTab(R.id.tabTimeSheetPendingText), 0);
        click(R.id.timeSheetDetailsSignText);
        // Waits until the sign text is GONE after the tap, then dismisses the dialog that is
        // shown.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.timeSheetDetailsSignText).getVisibility() == View.GONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.neutralButton).performClick();
        click(R.id.timeSheetDetailsMainButton);
        Intent signIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TimeSheetSignatureActivity signature = Robolectric.buildActivity(TimeSheetSignatureActivity.class, signIntent)
                .setup().get();
        ((Spinner) signature.findViewById(R.id.timeSheetSignatureApprovedBy)).setSelection(1);
        // A tap draws nothing, so it is no signature either.
        View surface = signature.findViewById(R.id.timeSheetSignatureSurface);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 20, 0));

        signature.findViewById(R.id.timeSheetSignatureApproveButton).performClick();

        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.time_sheet_signature_alert_dialog_signature_empty)));
        assertFalse(signature.isFinishing());
        // clientApproved must still be "0" on the server after the refused approval.
        assertEquals("0", timesheetOnServer("9015").get("clientApproved").getAsString());
    }

    // ---- helpers

    /** Main screen, timesheets tab: the in-progress list once loaded. */
    private ListView openTimesheets() {
        // Replaces activity with a new main screen on each call.
        activity = AppTestSupport.startMainScreen();
        return openTimesheetsList();
    }

    private ListView openTimesheetsList() {
        // The tab is clicked only when it is not already shown, so a call made after a save reuses
        // the open tab.
        if (destination() != R.id.navigation_timesheet) {
            AppTestSupport.openTab(activity, R.id.navigation_timesheet);
        }
        // The in-progress list counts as loaded once it holds two cards and the first is Kitchen
        // porter.
        return waitForList(2, "Kitchen porter");
    }

    /** The given tab of the timesheets screen (opened first if needed), once its list is loaded. */
    private ListView openTab(int tabTextId) {
        if (activity == null) {
            openTimesheets();
        }
        // Any id other than the pending tab is treated as the approved tab, which waits for ten
        // cards with Warehouse operative first.
        activity.findViewById(tabTextId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tabTextId == R.id.tabTimeSheetPendingText ? waitForList(2, "Banqueting assistant")
                : waitForList(10, "Warehouse operative");
    }

    /** Waits until the shown list holds count cards, the first one for the given job. */
    private ListView waitForList(int count, String firstJob) {
        AppTestSupport.waitFor(() -> {
            // The list view can be absent while the tab changes, and an older list can still be on
            // screen, so both the count and the first job must match.
            ListView list = activity.findViewById(R.id.assignmentListTabListView);
            return list != null && list.getAdapter().getCount() == count
                    && firstJob.equals(cardText(list, 0, R.id.assignmentCardJob));
        });
        return activity.findViewById(R.id.assignmentListTabListView);
    }

    private void openTimesheet(ListView list, int position) {
        // performItemClick needs the position and the item id; the view passed is a fresh one
        // built by the adapter for that position.
        list.performItemClick(card(list, position), position, list.getItemIdAtPosition(position));
        AppTestSupport.waitFor(() -> destination() == R.id.timesheet_details);
        // Runs any work still queued on the main looper before the details are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void editShift(int position) {
        LinearLayout shifts = activity.findViewById(R.id.timeSheetDetailsShiftsList);
        shifts.getChildAt(position).findViewById(R.id.timeSheetDetailsShiftSummaryEditButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.timesheet_details_shift, destination());
    }

    private void clickCell(int cellId) {
        // Cells are looked up inside the shift view because the break rows reuse the same cell
        // ids; clickBreakCell reaches the break cells through the breaks list.
        activity.findViewById(R.id.timeSheetDetailsShiftView).findViewById(cellId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickBreakCell(int breakIndex, int cellId) {
        ViewGroup breaks = activity.findViewById(R.id.timeSheetDetailsShiftBreaksList);
        breaks.getChildAt(breakIndex).findViewById(cellId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String cellText(int cellId) {
        return ((TextView) activity.findViewById(R.id.timeSheetDetailsShiftView).findViewById(cellId)
                .findViewById(R.id.customShiftCellDateTime)).getText().toString();
    }

    /** Sets the time on the open date-time picker and confirms it. */
    private void pick(int hour, int minute) {
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        TimePicker time = picker.findViewById(R.id.dateTimePickerTimePicker);
        time.setHour(hour);
        time.setMinute(minute);
        picker.findViewById(R.id.dateTimePickerRightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void draw(View surface) {
        // Down, move and up at three different points within 20 ms make a stroke. The tap in the
        // approval test has no move, and it counts as no signature.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    private int destination() {
        // The controller is looked up on each call, because openTimesheets replaces activity.
        NavController controller = Navigation.findNavController(activity, R.id.container);
        return controller.getCurrentDestination().getId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View card(ListView list, int position) {
        // With null as convertView the adapter builds a new view for the position, so a card can
        // be read whether or not that row is laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String cardText(ListView list, int position, int id) {
        return ((TextView) card(list, position).findViewById(id)).getText().toString();
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JsonObject timesheetOnServer(String id) {
        synchronized (server.state()) {
            // Matches on the timesheetID text. Java monitors are reentrant, so shiftOnServer can
            // call this method while it already holds the same lock.
            for (JsonElement e : server.state().getAsJsonArray("timesheets")) {
                if (e.getAsJsonObject().get("timesheetID").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        // Reached, and fails the test, when no timesheet has that id.
        throw new AssertionError("no timesheet " + id);
    }

    private JsonObject shiftOnServer(String timesheetId, int index) {
        synchronized (server.state()) {
            return timesheetOnServer(timesheetId).getAsJsonArray("shifts").get(index).getAsJsonObject();
        }
    }

    private static java.util.Date at(int hour, int minute) {
        return cal(hour, minute).getTime();
    }

    private static Calendar cal(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // All times share one fixed day, so they differ only by hour and minute. This set leaves
        // the milliseconds from getInstance, so they are zeroed next.
        c.set(2024, Calendar.MARCH, 5, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
