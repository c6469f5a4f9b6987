/*
 * Runs the schedule tab of MainActivity against a ReplacementServer with a stored session. setUp
 * sets the JVM default time zone to UTC, and tearDown restores it. Tests reach each screen through
 * openSchedule, openRecurringHours and openExceptionHours. These click, wait for a key view and
 * for the progress layout to hide, then idle the main looper. Expected values come from the server
 * state: the shift start and the worker's availability record, read while holding server.state()
 * as a lock. The failure tests corrupt that record under the same lock. Days are found by scanning
 * the visible cells of the calendar grid.
 */
package com.caldatro.app.schedule;

import static com.caldatro.app.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.app.tools.FullMapDialogFragment;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.app.tools.TouchableMapFragment;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The availability tab against the replacement server: month calendar, recurring hours, exception
 * hours, shift details and add-a-shift. The device clock runs in UTC, so local times equal the
 * UTC times the server stores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ScheduleTest {

    private Application app;
    private ReplacementServer server;
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // The default zone is global to the JVM, so it is saved here and restored in tearDown to
        // keep it from leaking into other tests.
        deviceZone = TimeZone.getDefault();
        // Under UTC, a shift stored at 09:00:00 UTC shows as 09:00, so server strings and screen
        // times can be compared directly.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServer(app);
        // The session is stored before any test starts the main screen, so no login step is
        // needed.
        AppTestSupport.storeSession(app, server, "worker@example.com", "Passw0rd!");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
        TimeZone.setDefault(deviceZone);
    }

    // region Month calendar

    @Test
    public void monthShowsShiftsAndAvailabilityTappedDaysAndReloadsOnMonthChange() {
        MainActivity activity = openSchedule();
        String month = text(activity, R.id.customCalendarMonth);
        // The day comes from the server's record of shift 70022, so the test does not depend on
        // today's date.
        int shiftDay = shiftStart("70022").get(Calendar.DAY_OF_MONTH);
        assertEquals(View.VISIBLE, dayCell(activity, shiftDay).findViewById(R.id.customCalendarDayBusy).getVisibility());

        // Tapping a day with a shift shows the busy panel and hides the availability panel.
        tapDay(activity, shiftDay);
        ViewGroup busyList = activity.findViewById(R.id.scheduleDayBusyList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduleDayBusyLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scheduleDayAvailableLayout).getVisibility());
        assertNotNull(findText(busyList, "Kitchen porter"));
        assertNotNull(findText(busyList, "Riverside Hotel"));
        assertNotNull(findText(busyList, "09:00"));
        assertNotNull(findText(busyList, "17:00"));

        // The available and unavailable days are found from the markers on the cells, not from
        // fixed dates.
        tapDay(activity, availableDay(activity));
        assertTrue(((Switch) activity.findViewById(R.id.scheduleDayAvailableSwitch)).isChecked());
        tapDay(activity, unavailableDay(activity));
        assertFalse(((Switch) activity.findViewById(R.id.scheduleDayAvailableSwitch)).isChecked());

        // Changing month reloads the data, so the test waits for the progress layout to hide
        // before reading.
        click(activity, R.id.customCalendarNextMonth);
        waitForProgress(activity);
        assertNotEquals(month, text(activity, R.id.customCalendarMonth));
        // Called only for its check: it throws if the next month shows no available day.
        availableDay(activity);

        click(activity, R.id.customCalendarPreviousMonth);
        waitForProgress(activity);
        assertEquals(month, text(activity, R.id.customCalendarMonth));
        assertEquals(View.VISIBLE, dayCell(activity, shiftDay).findViewById(R.id.customCalendarDayBusy).getVisibility());
    }

    @Test
    public void switchingADayOffAndSavingPostsTheMonthsAvailability() {
        MainActivity activity = openSchedule();
        int day = availableDay(activity);
        // The ISO date is taken before any edit and is used to match the exception that is saved
        // later.
        String dayIso = isoDay(activity, day);
        tapDay(activity, day);
        Switch available = activity.findViewById(R.id.scheduleDayAvailableSwitch);

        // The switch is driven by a bare ACTION_UP touch, like the other toggles in this class.
        touchUp(available);
        assertFalse(available.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduleSaveButton).getVisibility());

        click(activity, R.id.scheduleSaveButton);
        // Switching a day off is expected to post one unavailable exception covering the whole
        // day, from 00:00:00 to 23:59:59 UTC.
        AppTestSupport.waitFor(() -> hasException(dayIso + "T00:00:00Z", dayIso + "T23:59:59Z", false));
        waitForProgress(activity);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scheduleSaveButton).getVisibility());
        // After the save, the save button goes away and the day loses its availability marker.
        assertEquals(View.INVISIBLE, dayCell(activity, day).findViewById(R.id.customCalendarDayAvailability).getVisibility());
    }

    @Test
    public void leavingTheMonthWithUnsavedChangesAsksFirst() {
        MainActivity activity = openSchedule();
        String month = text(activity, R.id.customCalendarMonth);
        tapDay(activity, availableDay(activity));
        touchUp(activity.findViewById(R.id.scheduleDayAvailableSwitch));

        click(activity, R.id.customCalendarNextMonth);
        // With unsaved edits, Next month opens a confirmation dialog instead of changing the
        // month.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.you_have_unsaved_changes)));
        // The negative button keeps both the month and the pending edits.
        dialog.findViewById(R.id.negativeButton).performClick();
        idle();
        assertEquals(month, text(activity, R.id.customCalendarMonth));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduleSaveButton).getVisibility());

        click(activity, R.id.customCalendarNextMonth);
        // The positive button leaves the month and drops the edits, so the save button hides.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        waitForProgress(activity);
        assertNotEquals(month, text(activity, R.id.customCalendarMonth));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scheduleSaveButton).getVisibility());
    }

    @Test
    public void tutorialBubbleCanBeDismissedForGood() {
        MainActivity activity = openSchedule();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduleRecurringHoursBubble).getVisibility());

        click(activity, R.id.scheduleRecurringHoursBubbleButton);
        assertEquals(View.GONE, activity.findViewById(R.id.scheduleRecurringHoursBubble).getVisibility());

        click(activity, R.id.navigation_dashboard);
        // Leaving the tab and coming back rebuilds it, which shows that the dismissal persists.
        click(activity, R.id.navigation_schedule);
        waitForMonth(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.scheduleRecurringHoursBubble).getVisibility());
        // The default of true makes a missing key fail the check, so only a stored false passes.
        assertFalse(app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE)
                .getBoolean("PREFS_TUTORIAL_AVAILABILITY", true));
    }

    // endregion

    // region Recurring hours

    @Test
    public void recurringHoursSwitchesDaysEditsAddsAndRemovesSlotsAndAppliesThePattern() {
        MainActivity activity = openRecurringHours();

        // Sunday starts switched off; this touch switches it on, and its first slot is then set to
        // 09:00–17:00.
        touchUp(groupSwitch(activity, "Sunday"));
        click(slotRow(activity, "Sunday", 0).findViewById(R.id.recurringHoursSlotFromLayout));
        pickTime(9, 0);
        click(slotRow(activity, "Sunday", 0).findViewById(R.id.recurringHoursSlotToLayout));
        pickTime(17, 0);
        assertNotNull(findText(slotRow(activity, "Sunday", 0), "09:00"));
        assertNotNull(findText(slotRow(activity, "Sunday", 0), "17:00"));

        // The new 19:00–21:00 slot is added after Monday's existing 08:00–18:00 slot, giving two
        // slots.
        addSlot(activity, "Monday", 19, 21);
        assertEquals(2, slotCount(activity, "Monday"));

        addSlot(activity, "Tuesday", 20, 22);
        // Row 1 is the slot just added, so removing it leaves Tuesday with its one original slot.
        click(slotRow(activity, "Tuesday", 1).findViewById(R.id.recurringHoursSlotRemoveButton));
        assertEquals(1, slotCount(activity, "Tuesday"));

        touchUp(groupSwitch(activity, "Friday"));
        assertFalse(groupSwitch(activity, "Friday").isChecked());

        click(activity, R.id.recurringHoursApplyButton);
        // A day that is off is stored as a single 00:00:00–00:00:00 slot, as Friday and Saturday
        // show here.
        AppTestSupport.waitFor(() -> "[{\"start\":\"09:00:00\",\"end\":\"17:00:00\"}]".equals(pattern("sunday")));
        assertEquals("[{\"start\":\"08:00:00\",\"end\":\"18:00:00\"},{\"start\":\"19:00:00\",\"end\":\"21:00:00\"}]", pattern("monday"));
        assertEquals("[{\"start\":\"08:00:00\",\"end\":\"18:00:00\"}]", pattern("tuesday"));
        assertEquals("[{\"start\":\"00:00:00\",\"end\":\"00:00:00\"}]", pattern("friday"));
        assertEquals("[{\"start\":\"00:00:00\",\"end\":\"00:00:00\"}]", pattern("saturday"));
        // After Apply the tab returns to the month calendar.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.scheduleNewCalendar) != null);
    }

    @Test
    public void recurringHoursKeepTheirEditsOverAPauseAndApplyThem() {
        MainActivity activity = openRecurringHours();
        addSlot(activity, "Monday", 19, 21);

        // Edits must survive the fragment being paused and resumed before they are applied.
        AppTestSupport.pauseAndResume(current(activity));
        idle();

        assertEquals(2, slotCount(activity, "Monday"));
        click(activity, R.id.recurringHoursApplyButton);
        AppTestSupport.waitFor(() -> pattern("monday").contains("19:00:00"));
    }

    @Test
    public void cancellingRecurringHoursWithChangesAsksBeforeDiscarding() {
        MainActivity activity = openRecurringHours();
        touchUp(groupSwitch(activity, "Sunday"));

        // Cancel with a pending change asks before discarding it.
        click(activity, R.id.cancelButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.do_you_want_to_discard_them)));
        // The negative button keeps the pattern editor open.
        dialog.findViewById(R.id.negativeButton).performClick();
        idle();
        assertNotNull(activity.findViewById(R.id.recurringHoursPatternLayout));

        click(activity, R.id.cancelButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        waitForMonth(activity);
        // After discarding, the server still holds Sunday as off.
        assertEquals("[{\"start\":\"00:00:00\",\"end\":\"00:00:00\"}]", pattern("sunday"));
    }

    @Test
    public void recurringHoursRefusesAnOverlappingSlot() {
        MainActivity activity = openRecurringHours();

        // A 17:00–19:00 slot overlaps Monday's 08:00–18:00 slot, so it is refused: the count stays
        // 1 and an error is shown.
        addSlot(activity, "Monday", 17, 19);

        assertEquals(1, slotCount(activity, "Monday"));
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.recurring_hours_add_slot_error)));
    }

    // endregion

    // region Exception hours

    @Test
    public void exceptionHoursSavesOneDaysSlotsAndTheCalendarShowsThem() {
        MainActivity activity = openSchedule();
        int day = availableDay(activity);
        String dayIso = isoDay(activity, day);
        openExceptionHours(activity, day);
        ViewGroup slots = activity.findViewById(R.id.exceptionHoursSlotsLayout);
        // The editor opens with the day's 08:00–18:00 slot already filled in.
        assertNotNull(findText(slots, "08:00"));
        assertNotNull(findText(slots, "18:00"));

        click(slots.getChildAt(0).findViewById(R.id.recurringHoursSlotToLayout));
        pickTime(12, 0);
        assertNotNull(findText(slots, "12:00"));

        click(activity, R.id.save_button);
        // Ending the slot at 12:00 saves two exceptions for the day: available from 08:00:00 to
        // 12:00:00, and unavailable from 12:00:01 to 23:59:59.
        AppTestSupport.waitFor(() -> hasException(dayIso + "T08:00:00Z", dayIso + "T12:00:00Z", true)
                && hasException(dayIso + "T12:00:01Z", dayIso + "T23:59:59Z", false));
        waitForMonth(activity);

        // Reopening the day shows the saved slot, and the old 18:00 end is gone.
        openExceptionHours(activity, day);
        slots = activity.findViewById(R.id.exceptionHoursSlotsLayout);
        assertNotNull(findText(slots, "08:00"));
        assertNotNull(findText(slots, "12:00"));
        assertNull(findText(slots, "18:00"));
    }

    @Test
    public void exceptionHoursRefusesASlotEndingBeforeItStarts() {
        MainActivity activity = openSchedule();
        openExceptionHours(activity, availableDay(activity));

        click(activity.findViewById(R.id.recurringHoursAddSlotButton));
        // The first pick sets the start at 20:00 and the second sets the end at 19:00, so the end
        // comes before the start.
        pickTime(20, 0);
        pickTime(19, 0);

        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.wrong_times)));
        ViewGroup slots = activity.findViewById(R.id.exceptionHoursSlotsLayout);
        // The refused slot is not added; the layout is expected to hold 2 children.
        assertEquals(2, slots.getChildCount());
    }

    // endregion

    // region Shift details and add a shift

    @Test
    public void shiftDetailsShowTheAssignmentAndTheFooterOpensTheFullMap() {
        MainActivity activity = openSchedule();
        tapDay(activity, shiftStart("70022").get(Calendar.DAY_OF_MONTH));
        // The first row of the busy list opens the details of that shift.
        click(((ViewGroup) activity.findViewById(R.id.scheduleDayBusyList)).getChildAt(0));

        assertEquals("Kitchen porter", text(activity, R.id.assignmentCardJob));
        assertEquals("Riverside Hotel", text(activity, R.id.assignmentCardCompany));
        assertTrue(text(activity, R.id.assignmentCardPayRate).startsWith("\u00a311.00"));
        assertEquals("09:00-17:00", text(activity, R.id.assignmentCardWorkedTime));
        assertEquals("1 Riverside, Deansgate, Manchester, M3 4LZ", text(activity, R.id.scheduleShiftDetailsAddress));
        assertEquals("Kitchen support for lunch and dinner service.", text(activity, R.id.scheduleShiftDetailsDescription));
        Fragment details = current(activity);
        // The map's camera is read through cameraOf, which waits for the map callback.
        CameraPosition camera = cameraOf((TouchableMapFragment) details.getChildFragmentManager()
                .findFragmentById(R.id.scheduleShiftDetailsMap));
        assertEquals(53.4808, camera.target.latitude, 1e-6);
        assertEquals(-2.2426, camera.target.longitude, 1e-6);
        assertEquals(14f, camera.zoom, 0f);

        click(activity, R.id.scheduleShiftDetailsFooter);
        // The footer adds the full-map dialog fragment to the details fragment's child manager
        // under the tag fullMapDialog.
        DialogFragment map = (DialogFragment) details.getChildFragmentManager().findFragmentByTag("fullMapDialog");
        assertTrue(map instanceof FullMapDialogFragment);
        Dialog dialog = map.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1 Riverside, Deansgate, Manchester, M3 4LZ",
                ((TextView) dialog.findViewById(R.id.fullMapDialogAddress)).getText().toString());
        dialog.findViewById(R.id.fullMapDialogBackButton).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addAShiftOpensAddNewJob() {
        MainActivity activity = openSchedule();

        click(activity, R.id.scheduleAddNewShiftButton);

        // The add-shift button moves the navigation graph to its add_new_job destination.
        assertEquals(R.id.add_new_job, Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId());
    }

    // endregion

    // region Server failures

    @Test
    public void aMonthThatFailedToLoadCannotBeEdited() {
        synchronized (server.state()) {
            // Adds a bare string to an array that otherwise holds exception objects. The test
            // expects the server to fail the month load because of it. This happens before the
            // main screen starts, so the first load already fails.
            availabilityRecord().add("exceptions", new JsonPrimitive("unreadable"));
        }
        MainActivity activity = AppTestSupport.startMainScreen();
        click(activity, R.id.navigation_schedule);
        AppTestSupport.waitFor(() -> findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.snack_bar_server_response_error_title)) != null);
        waitForProgress(activity);

        // A month that failed to load refuses edits and shows a sync message instead.
        touchUp(activity.findViewById(R.id.scheduleDayAvailableSwitch));
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.availability_is_not_sync)));
        click(activity, R.id.scheduleRecurringHoursButton);
        assertNotNull(findText(activity.getWindow().getDecorView(),
                activity.getString(R.string.sync_your_availability_before_doing_any_other_action)));
        // Navigation stays on the schedule tab, because the recurring-hours screen was refused.
        assertEquals(R.id.navigation_schedule, Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId());
    }

    @Test
    public void aRefusedSaveShowsTheServersMessageAndKeepsTheEdits() {
        MainActivity activity = openSchedule();
        tapDay(activity, availableDay(activity));
        touchUp(activity.findViewById(R.id.scheduleDayAvailableSwitch));
        synchronized (server.state()) {
            // The marker is added after the month has loaded and the edit is made, so only the
            // save fails.
            availabilityRecord().add("exceptions", new JsonPrimitive("unwritable"));
        }

        click(activity, R.id.scheduleSaveButton);
        waitForProgress(activity);

        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.snack_bar_server_response_error_title)));
        // After the refused save, the save button, the switched-off day and the calendar's editing
        // state all remain.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scheduleSaveButton).getVisibility());
        assertFalse(((Switch) activity.findViewById(R.id.scheduleDayAvailableSwitch)).isChecked());
        assertTrue(((NewCustomCalendar) activity.findViewById(R.id.scheduleNewCalendar)).isEditing());
    }

    // endregion

    // region Helpers

    private MainActivity openSchedule() {
        // The main screen starts with the session that setUp stored.
        MainActivity activity = AppTestSupport.startMainScreen();
        click(activity, R.id.navigation_schedule);
        waitForMonth(activity);
        return activity;
    }

    private static void waitForMonth(MainActivity activity) {
        AppTestSupport.waitFor(() -> {
            NewCustomCalendar calendar = activity.findViewById(R.id.scheduleNewCalendar);
            // The month counts as ready only when the calendar exists, has its availability, and
            // the progress layout is hidden.
            return calendar != null && calendar.hasAvailability()
                    && activity.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE;
        });
        idle();
    }

    private static void waitForProgress(MainActivity activity) {
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.progressLayout).getVisibility() != View.VISIBLE);
        idle();
    }

    private MainActivity openRecurringHours() {
        MainActivity activity = openSchedule();
        click(activity, R.id.scheduleRecurringHoursButton);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.recurringHoursPatternLayout) != null);
        idle();
        return activity;
    }

    private static void openExceptionHours(MainActivity activity, int day) {
        tapDay(activity, day);
        click(activity, R.id.scheduleDayAvailableTimesLayout);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.exceptionHoursSlotsLayout) != null);
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 50 ms, so posted and shortly delayed UI
        // work has finished before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void click(MainActivity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void click(View view) {
        // A missing view fails as an assertion, not as a NullPointerException. Unlike
        // PublicScreens.click, this check does not require the view to be shown or enabled.
        assertNotNull(view);
        view.performClick();
        idle();
    }

    private static void touchUp(View view) {
        // Only an ACTION_UP at (0,0) is sent, with no DOWN before it. The event is recycled once
        // it has been dispatched.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The grid cell of a day of the shown month (cells of other months hide their number). */
    private static View dayCell(MainActivity activity, int dayOfMonth) {
        GridView grid = activity.findViewById(R.id.customCalendarGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView number = grid.getChildAt(i).findViewById(R.id.customCalendarDayText);
            // Cells from other months hide their number, so a trailing 30 of the previous month
            // cannot be mistaken for day 30 of the shown month.
            if (number.getVisibility() == View.VISIBLE && number.getText().toString().equals(String.valueOf(dayOfMonth))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell for day " + dayOfMonth);
    }

    private static void tapDay(MainActivity activity, int dayOfMonth) {
        GridView grid = activity.findViewById(R.id.customCalendarGrid);
        View cell = dayCell(activity, dayOfMonth);
        // Grid children are only the views on screen, so the adapter position is the first visible
        // position plus the child index. For example, first visible 7 and child 3 give position
        // 10.
        int position = grid.getFirstVisiblePosition() + grid.indexOfChild(cell);
        grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
        idle();
    }

    /** The first day of the shown month marked available (it has slots and no shift). */
    private static int availableDay(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.customCalendarGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView number = cell.findViewById(R.id.customCalendarDayText);
            // The first cell in grid order with a visible number and a visible availability marker
            // wins.
            if (number.getVisibility() == View.VISIBLE
                    && cell.findViewById(R.id.customCalendarDayAvailability).getVisibility() == View.VISIBLE) {
                return Integer.parseInt(number.getText().toString());
            }
        }
        throw new AssertionError("no available day shown");
    }

    /** The first day of the shown month with neither slots nor shifts. */
    private static int unavailableDay(MainActivity activity) {
        GridView grid = activity.findViewById(R.id.customCalendarGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView number = cell.findViewById(R.id.customCalendarDayText);
            // This cell needs neither the availability marker nor the busy marker.
            if (number.getVisibility() == View.VISIBLE
                    && cell.findViewById(R.id.customCalendarDayAvailability).getVisibility() != View.VISIBLE
                    && cell.findViewById(R.id.customCalendarDayBusy).getVisibility() != View.VISIBLE) {
                return Integer.parseInt(number.getText().toString());
            }
        }
        throw new AssertionError("no unavailable day shown");
    }

    private static Calendar shownMonth(MainActivity activity) {
        Calendar day = ((NewCustomCalendar) activity.findViewById(R.id.scheduleNewCalendar)).getCurrentDate();
        // Returns the first day of the month the calendar currently shows.
        day.set(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    private static String isoDay(MainActivity activity, int dayOfMonth) {
        Calendar day = shownMonth(activity);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Locale.ROOT fixes the digits, and the UTC default zone set in setUp keeps the date the
        // same as in the server's strings.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day.getTime());
    }

    private static void pickTime(int hour, int minute) {
        // Takes the latest dialog, which must be a showing TimePickerDialog. addSlot calls this
        // twice: once for the start picker and once for the end picker that follows it.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ExpandableListView patternList(MainActivity activity) {
        return activity.findViewById(R.id.recurringHoursPatternLayout);
    }

    private static int group(MainActivity activity, String dayName) {
        ExpandableListView list = patternList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), dayName) != null) {
                // Turns the visible row holding the day name into its group index, by way of the
                // flat and packed list positions.
                return ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getFirstVisiblePosition() + i));
            }
        }
        throw new AssertionError("no row for " + dayName);
    }

    private static Switch groupSwitch(MainActivity activity, String dayName) {
        ExpandableListView list = patternList(activity);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group(activity, dayName)));
        // Subtracting the first visible position turns the flat position into a child index. This
        // works only for rows that are on screen, and the tall h2000dp configuration gives the
        // list room for them.
        return list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(R.id.recurringHoursGroupSwitch);
    }

    /** The child view of an expanded day: its slot rows, then the add-slot button. */
    private static ViewGroup slots(MainActivity activity, String dayName) {
        ExpandableListView list = patternList(activity);
        // Child 0 of a day group is a single view holding all of that day's slot rows.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group(activity, dayName), 0));
        return (ViewGroup) list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static View slotRow(MainActivity activity, String dayName, int index) {
        return slots(activity, dayName).getChildAt(index);
    }

    private static int slotCount(MainActivity activity, String dayName) {
        // The add-slot button is the last child, so 3 children mean 2 slots.
        return slots(activity, dayName).getChildCount() - 1;
    }

    private static void addSlot(MainActivity activity, String dayName, int fromHour, int toHour) {
        click(slots(activity, dayName).findViewById(R.id.recurringHoursAddSlotButton));
        pickTime(fromHour, 0);
        pickTime(toHour, 0);
    }

    private static CameraPosition cameraOf(TouchableMapFragment mapFragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        // getMapAsync calls map::set on the looper, so the idle is what fills the reference before
        // it is read.
        mapFragment.getMapAsync(map::set);
        idle();
        return map.get().getCameraPosition();
    }

    private Calendar shiftStart(String shiftId) {
        synchronized (server.state()) {
            for (JsonElement a : server.state().getAsJsonArray("assignments")) {
                for (JsonElement shift : a.getAsJsonObject().getAsJsonArray("shifts")) {
                    if (shiftId.equals(shift.getAsJsonObject().get("id").getAsString())) {
                        try {
                            Calendar start = Calendar.getInstance();
                            // Parses the server's UTC start string into a Calendar in the default
                            // zone, which setUp has made UTC as well.
                            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
                            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                            start.setTime(utc.parse(shift.getAsJsonObject().get("start").getAsString()));
                            return start;
                        } catch (Exception e) {
                            // A start string that cannot be parsed fails the test as an assertion.
                            throw new AssertionError(e);
                        }
                    }
                }
            }
        }
        throw new AssertionError("no shift " + shiftId);
    }

    private JsonObject availabilityRecord() {
        // The same lock guards the failure tests' changes to this record. Callers that already
        // hold it re-enter it.
        synchronized (server.state()) {
            for (JsonElement record : server.state().getAsJsonArray("availability")) {
                if ("worker@example.com".equals(record.getAsJsonObject().get("username").getAsString())) {
                    return record.getAsJsonObject();
                }
            }
        }
        throw new AssertionError("no availability record");
    }

    private String pattern(String day) {
        synchronized (server.state()) {
            // Returns the day's array as JSON text so that tests compare whole patterns as
            // strings.
            return availabilityRecord().getAsJsonObject("repeatPattern").getAsJsonArray(day).toString();
        }
    }

    private boolean hasException(String start, String end, boolean available) {
        synchronized (server.state()) {
            JsonArray exceptions = availabilityRecord().getAsJsonArray("exceptions");
            for (JsonElement e : exceptions) {
                JsonObject x = e.getAsJsonObject();
                // A match needs exactly the same start and end strings and the same available
                // flag.
                if (start.equals(x.get("start").getAsString()) && end.equals(x.get("end").getAsString())
                        && x.get("available").getAsBoolean() == available) {
                    return true;
                }
            }
            return false;
        }
    }

    // endregion
}
