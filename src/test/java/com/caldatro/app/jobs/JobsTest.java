/*
 * Robolectric tests drive the main activity through its navigation container against a replacement
 * server that setUp starts as the worker and tearDown stops. Each step clicks a view, or its
 * nearest clickable parent, and idles the main looper, then polls with waitFor until the
 * destination, fragment and views reach the expected state. The server's shared JSON state is
 * edited and read only inside synchronized blocks on server.state(), both to seed data before the
 * app asks for it and to check what the app wrote back. The current screen is the primary
 * navigation fragment under the container, and the filters screen's sub-screens are looked up by
 * their class's simple name as tag.
 */
package com.caldatro.app.jobs;

import static com.caldatro.app.AppTestSupport.waitFor;
import static com.caldatro.app.AppTestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The jobs tab (my jobs, sections, details, map, search), the search filters and the filter
 * preferences, driven from the main screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Set afresh by setUp before every test; the server is stopped again in tearDown.
     */
    private Application app;
    private ReplacementServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started before the main screen, and waitForLoaded then blocks, so every
        // test begins from a loaded main screen.
        server = AppTestSupport.startServerAsWorker(app);
        activity = AppTestSupport.startMainScreen();
        AppTestSupport.waitForLoaded(activity);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void myJobsListsTheSectionsRefreshesAndSeeAllPagesThroughAllHistory() throws Exception {
        View myJobs = openJobsTab(0);
        ViewGroup actionRequired = myJobs.findViewById(R.id.actionRequiredData);
        // The section is waited on by its child view count, not by a job count: the seeded jobs
        // give 6 children here.
        waitFor(() -> actionRequired.getChildCount() == 6);
        assertNotNull(findText(actionRequired, "Picker packer (nights)"));
        assertEquals(4, ((ViewGroup) myJobs.findViewById(R.id.awaitingResponseData)).getChildCount());
        assertEquals(10, ((ViewGroup) myJobs.findViewById(R.id.historyData)).getChildCount());
        // The action-required section's see-all control stays invisible with these seeded jobs.
        assertEquals(View.INVISIBLE, myJobs.findViewById(R.id.action_required_see_all).getVisibility());

        // Edited under the server's lock because the server reads this state while it answers the
        // app; the advert with an empty status then shows among action-required after the refresh.
        synchronized (server.state()) {
            JsonObject advert = new JsonObject();
            advert.addProperty("id", 520);
            advert.addProperty("username", "worker@example.com");
            advert.addProperty("job_instance", "advert");
            advert.addProperty("opening_id", 8);
            advert.addProperty("status", "");
            server.state().getAsJsonArray("myJobs").add(advert);
        }
        pullToRefresh(myJobs.findViewById(R.id.swipe_container));
        // One added advert takes the section from 6 to 8 children, so each job adds two child
        // views.
        waitFor(() -> actionRequired.getChildCount() == 8);
        assertNotNull(findText(actionRequired, "Delivery driver"));

        click(myJobs.findViewById(R.id.history_see_all));
        View section = waitForScreen(R.id.job_section);
        assertEquals("History", ((TextView) section.findViewById(R.id.section_view_title)).getText().toString());
        RecyclerView list = section.findViewById(R.id.section_view_list_result);
        // The history section pages: the first page holds 5 rows, and scrolling to the last of
        // them (position 4) loads the next page, bringing the count to 7.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.scrollToPosition(4);
        waitFor(() -> list.getAdapter().getItemCount() == 7);

        click(section.findViewById(R.id.back));
        waitForScreen(R.id.navigation_jobs);
    }

    @Test
    public void tappingAJobMarksItReadAndOpensItsDetailsAndMap() {
        View myJobs = openJobsTab(0);
        ViewGroup actionRequired = myJobs.findViewById(R.id.actionRequiredData);
        waitFor(() -> actionRequired.getChildCount() == 6);

        click(findText(actionRequired, "Picker packer (nights)"));
        View details = waitForScreen(R.id.job_details);
        assertEquals("Job offer", text(details, R.id.title));
        assertEquals("Picker packer (nights)", text(details, R.id.jobName));
        assertEquals("Unit 4, Dock Road, London, E16 1AA", text(details, R.id.full_address));
        assertEquals("Night shifts picking online orders.", text(details, R.id.description));
        // Job 501 is the one tapped above; its server record must now be marked read.
        synchronized (server.state()) {
            assertTrue(myJob(501).get("is_read").getAsBoolean());
        }

        click(details.findViewById(R.id.showMap));
        View map = waitForScreen(R.id.map_fragment);
        assertEquals("Unit 4, Dock Road, London, E16 1AA", text(map, R.id.full_address));
        click(map.findViewById(R.id.backButton));
        assertEquals("Picker packer (nights)", text(waitForScreen(R.id.job_details), R.id.jobName));
        // Looked up through current() so the click goes to the details view shown after coming
        // back from the map.
        click(current().getView().findViewById(R.id.backButton));
        waitForScreen(R.id.navigation_jobs);
    }

    @Test
    public void searchListsOpeningsPagesAndOpensAnOpening() {
        synchronized (server.state()) {
            // Five job type ids are saved for the worker before the search page first loads; the
            // page then reports one active filter.
            user().add("optionalJobTypes", JsonParser.parseString("[102,103,104,202,203]"));
        }
        View search = openJobsTab(1);
        RecyclerView list = search.findViewById(R.id.list_result);
        waitFor(() -> list.getAdapter().getItemCount() == 5
                && "Filters(1)".equals(text(search, R.id.filter)));
        list.scrollToPosition(4);
        // Every page holds the worker's job types only (all but the cleaner's), the earliest first
        waitFor(() -> list.getAdapter().getItemCount() == 7);

        // findViewHolderForAdapterPosition returns only bound rows, so the list is scrolled back
        // and row 0 waited for before it is clicked.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        click(list.findViewHolderForAdapterPosition(0).itemView);
        View details = waitForScreen(R.id.job_details);
        assertEquals("Job opening", text(details, R.id.title));
        // The first row is the earliest opening, the kitchen porter.
        assertEquals("Kitchen porter", text(details, R.id.jobName));
    }

    @Test
    public void filtersAreSavedAndSentWithTheNextSearch() {
        View refine = openFilters();
        // Each filter sub-screen is applied with its own button and returns to the refine screen,
        // which must show the new value before the next filter is chosen.
        click(refine.findViewById(R.id.keywordsLinear));
        EditText keywords = waitForChild(KeywordsFragment.class).findViewById(R.id.keywordsEditText);
        keywords.setText("acme");
        click(current().getView().findViewById(R.id.applyButton));
        View refineAgain = waitForRefine();
        waitFor(() -> "acme".equals(text(refineAgain, R.id.keywordsValues)));

        click(refineAgain.findViewById(R.id.industryLinear));
        RecyclerView categories = waitForChild(CategoryFragment.class).findViewById(R.id.categories);
        waitFor(() -> findText(categories, "Warehouse") != null);
        click(findText(categories, "Warehouse"));
        click(current().getView().findViewById(R.id.applyButton));
        View refine3 = waitForRefine();
        waitFor(() -> "Warehouse".equals(text(refine3, R.id.industryValues)));

        // A job type is chosen in two steps, an agency and then one of its types; applying returns
        // to the agency list, and back returns to refine.
        click(refine3.findViewById(R.id.jobTypesLinear));
        RecyclerView agencies = waitForChild(JobTypeFragment.class).findViewById(R.id.list);
        waitFor(() -> findText(agencies, "Northside Staffing") != null);
        click(findText(agencies, "Northside Staffing"));
        RecyclerView types = waitForChild(JobTypeAgencyFragment.class).findViewById(R.id.list);
        waitFor(() -> findText(types, "Picker packer") != null);
        click(findText(types, "Picker packer"));
        click(current().getView().findViewById(R.id.applyButton));
        waitForChild(JobTypeFragment.class);
        click(current().getView().findViewById(R.id.backButton));
        waitForRefine();
        // The refine screen's apply button runs the search with the saved filters and returns to
        // the search page.
        click(current().getView().findViewById(R.id.applyButton));

        View search = waitForSearchPage();
        RecyclerView list = search.findViewById(R.id.list_result);
        // The filtered search yields two openings; the second is scrolled into view before it is
        // looked for by its text.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && findText(list, "Warehouse operative") != null);
        list.scrollToPosition(1);
        waitFor(() -> findText(list, "Picker packer (nights)") != null);
        assertEquals("acme", ((EditText) search.findViewById(R.id.search_edit_frame)).getText().toString());
        // After keywords, an industry and a job type were chosen the label reads three filters.
        assertEquals("Filters(3)", text(search, R.id.filter));
    }

    @Test
    public void filterPreferencesSaveTheOptionalJobTypesAndTheDistance() {
        // Filter preferences are reached through the messages tab's settings, not through the jobs
        // tab.
        click(activity.findViewById(R.id.navigation_messages));
        click(waitForScreen(R.id.navigation_messages).findViewById(R.id.settings));
        click(waitForScreen(R.id.navigation_profile_settings).findViewById(R.id.filterPreferences));
        RecyclerView menu = waitForScreen(R.id.navigation_filter_preferences_menu).findViewById(R.id.list);
        // Row 0 of the menu opens the job types and row 1 the distance.
        waitFor(() -> menu.findViewHolderForAdapterPosition(0) != null);

        click(menu.findViewHolderForAdapterPosition(0).itemView);
        RecyclerView list = waitForScreen(R.id.navigation_navigation_filter_preferences_jobtype).findViewById(R.id.list);
        waitFor(() -> findText(list, "Northside Staffing") != null);
        click(findText(list, "Northside Staffing"));
        waitFor(() -> findText(list, "Picker packer") != null);
        TextView core = findText(list, "Warehouse operative");
        // The worker's core job type is shown in bold in the agency's list.
        assertEquals(Typeface.DEFAULT_BOLD, core.getTypeface());
        click(core);
        click(findText(list, "Picker packer"));
        // The tick sits in the row that holds the text, so it is found through the text view's
        // parent.
        View pickerRow = (View) findText(list, "Picker packer").getParent();
        assertEquals(View.VISIBLE, pickerRow.findViewById(R.id.tick_icon).getVisibility());
        // The same list shows the agencies again after the first back, and the second back returns
        // to the menu.
        click(current().getView().findViewById(R.id.backButton));
        waitFor(() -> findText(list, "Harbour Recruitment") != null);
        click(current().getView().findViewById(R.id.backButton));
        waitForScreen(R.id.navigation_filter_preferences_menu);
        synchronized (server.state()) {
            // The chosen types are written to the worker's server record before the menu shows
            // again.
            assertEquals("[102,103]", user().get("optionalJobTypes").toString());
        }

        RecyclerView menu2 = current().getView().findViewById(R.id.list);
        waitFor(() -> menu2.findViewHolderForAdapterPosition(1) != null);
        click(menu2.findViewHolderForAdapterPosition(1).itemView);
        View location = waitForScreen(R.id.navigation_navigation_filter_preferences_location);
        // The seek bar is ready once its maximum is set to 250; with no saved distance the value
        // reads as any.
        waitFor(() -> ((SeekBar) location.findViewById(R.id.seekBar)).getMax() == 250);
        assertEquals(activity.getString(R.string.any), text(location, R.id.value));
        ((SeekBar) location.findViewById(R.id.seekBar)).setProgress(40);
        click(location.findViewById(R.id.backButton));
        waitForScreen(R.id.navigation_filter_preferences_menu);
        click(((RecyclerView) current().getView().findViewById(R.id.list)).findViewHolderForAdapterPosition(1).itemView);
        View again = waitForScreen(R.id.navigation_navigation_filter_preferences_location);
        // Opening the distance screen again shows the progress set before leaving it, so the
        // distance was saved.
        waitFor(() -> "40".equals(text(again, R.id.value)));
    }

    @Test
    public void aDistanceSendsTheDeviceLocationAndKeepsOnlyNearbyOpenings() {
        // A GPS fix is simulated before the filters open, so the app has a device location to send
        // with the search.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5079);
        fix.setLongitude(0.0235);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        View refine = openFilters();

        click(refine.findViewById(R.id.locationLinear));
        SeekBar seekBar = waitForChild(com.caldatro.app.jobs.location.LocationFragment.class).findViewById(R.id.seekBar);
        // A progress of 20 is shown on the refine screen as 20km.
        seekBar.setProgress(20);
        click(current().getView().findViewById(R.id.applyButton));
        View refine2 = waitForRefine();
        waitFor(() -> "20km".equals(text(refine2, R.id.locationValues)));
        click(current().getView().findViewById(R.id.applyButton));

        RecyclerView list = waitForSearchPage().findViewById(R.id.list_result);
        // Of the openings only one lies within 20km of the fix, and no location dialog is shown.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNotNull(findText(list, "Warehouse operative"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDistanceWithoutADeviceLocationShowsTheLocationDialog() {
        // No location is simulated here, so applying a distance leads to the location dialog
        // instead of filtered results.
        View refine = openFilters();
        click(refine.findViewById(R.id.locationLinear));
        ((SeekBar) waitForChild(com.caldatro.app.jobs.location.LocationFragment.class).findViewById(R.id.seekBar)).setProgress(20);
        click(current().getView().findViewById(R.id.applyButton));
        waitForRefine();
        click(current().getView().findViewById(R.id.applyButton));

        waitForSearchPage();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.we_were_not_determinate_your_location)));
    }

    @Test
    public void aDateRangeIsSavedAndClearResetsEveryFilter() {
        View refine = openFilters();
        click(refine.findViewById(R.id.timeLinear));
        View period = waitForChild(TimePeriodFragment.class);
        // The field opens a DatePickerDialog, which is the latest dialog once the click's work has
        // run.
        click(period.findViewById(R.id.toEditText));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The end date is two days from the time the test runs, so the range moves with the clock.
        Calendar to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 2);
        picker.updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        click(current().getView().findViewById(R.id.applyButton));
        View refine2 = waitForRefine();
        // Once a date is saved the refine screen no longer shows any for the time filter.
        waitFor(() -> !activity.getString(R.string.any).equals(text(refine2, R.id.timeValues)));
        click(current().getView().findViewById(R.id.applyButton));

        RecyclerView list = waitForSearchPage().findViewById(R.id.list_result);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNotNull(findText(list, "Kitchen porter"));

        View refine3 = openFiltersFromSearch();
        // The reset control shows once a filter is set; it asks for confirmation in a dialog
        // before clearing.
        waitFor(() -> refine3.findViewById(R.id.reset).getVisibility() == View.VISIBLE);
        click(refine3.findViewById(R.id.reset));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        // Checked without waiting, since the click already idled the main looper.
        assertEquals(activity.getString(R.string.any), text(refine3, R.id.timeValues));
        click(current().getView().findViewById(R.id.applyButton));
        RecyclerView all = waitForSearchPage().findViewById(R.id.list_result);
        // With every filter cleared the search lists all three openings again.
        waitFor(() -> all.getAdapter().getItemCount() == 3);
    }

    @Test
    public void theFilterCountIsRecountedOnEveryReply() {
        View search = openJobsTab(1);
        RecyclerView list = search.findViewById(R.id.list_result);
        // The search page starts with one active filter and three openings.
        waitFor(() -> "Filters(1)".equals(text(search, R.id.filter)) && list.getAdapter().getItemCount() == 3);
        EditText box = search.findViewById(R.id.search_edit_frame);
        box.setText("driver");
        // Only the key-down event is sent; it runs the search with the typed keyword.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Only the forklift driver is of the worker's job types.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && findText(list, "Forklift driver") != null);
        TextView filter = search.findViewById(R.id.filter);
        // The keyword adds one to the count, giving two filters.
        assertEquals("Filters(2)", filter.getText().toString());

        // The opening's own reply updates the label as the details open: the count stays.
        click(findText(list, "Forklift driver"));
        waitForScreen(R.id.job_details);
        assertEquals("Filters(2)", filter.getText().toString());
    }

    @Test
    public void sectionPagingStopsAfterAnEmptyPage() {
        View myJobs = openJobsTab(0);
        // The see-all control is waited for before it is clicked, since it shows only once history
        // has loaded.
        waitFor(() -> myJobs.findViewById(R.id.history_see_all).getVisibility() == View.VISIBLE);
        click(myJobs.findViewById(R.id.history_see_all));
        View section = waitForScreen(R.id.job_section);
        RecyclerView list = section.findViewById(R.id.section_view_list_result);
        SwipeRefreshLayout spinner = section.findViewById(R.id.swipe_container);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.scrollToPosition(4);
        waitFor(() -> list.getAdapter().getItemCount() == 7);
        list.scrollToPosition(6);
        // The last row asks for the third page, which is empty.
        waitFor(() -> list.findViewHolderForAdapterPosition(6) != null && !spinner.isRefreshing());

        // Scrolling up and down binds the last row again: no further page is asked for.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        assertFalse(spinner.isRefreshing());
    }

    // region Helpers

    private NavController nav() {
        // The controller of the navigation host in the activity's container.
        return Navigation.findNavController(activity, R.id.container);
    }

    private Fragment current() {
        // The fragment of the current destination, found through the host fragment's child
        // fragment manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private View waitForScreen(int destination) {
        // A screen counts as shown only when the destination matches and its fragment has a view
        // and is resumed, so callers can read and click its views at once.
        waitFor(() -> nav().getCurrentDestination().getId() == destination && current() != null
                && current().getView() != null && current().isResumed());
        return current().getView();
    }

    /** The view of the filters screen's child sub-screen of the given class, once it is shown. */
    private View waitForChild(Class<? extends Fragment> type) {
        // Polls until the current screen is the filters screen and its child of that tag is
        // resumed.
        waitFor(() -> current() instanceof FiltersFragment && current().getChildFragmentManager()
                .findFragmentByTag(type.getSimpleName()) != null && current().getChildFragmentManager()
                .findFragmentByTag(type.getSimpleName()).isResumed());
        return current().getChildFragmentManager().findFragmentByTag(type.getSimpleName()).getView();
    }

    /** Opens the jobs tab on the given page (0 my jobs, 1 search) and returns that page's view. */
    private View openJobsTab(int page) {
        click(activity.findViewById(R.id.navigation_jobs));
        waitForScreen(R.id.navigation_jobs);
        if (page == 1) {
            ((com.google.android.material.tabs.TabLayout) current().getView().findViewById(R.id.tabs)).getTabAt(1).select();
        }
        return pageView(page);
    }

    private View pageView(int page) {
        // Any page other than 0 maps to the search page.
        Class<?> type = page == 0 ? MyJobsFragment.class : SearchJobFragment.class;
        waitFor(() -> page(type) != null && page(type).getView() != null);
        return page(type).getView();
    }

    private Fragment page(Class<?> type) {
        // Scans the jobs screen's child fragments and returns the first of the type, or null when
        // none is attached yet.
        for (Fragment fragment : current().getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private View waitForSearchPage() {
        waitForScreen(R.id.navigation_jobs);
        ViewPager pager = current().getView().findViewById(R.id.viewPager);
        // Applying filters returns to the jobs screen, so the pager is waited on until it shows
        // the search page.
        waitFor(() -> pager.getCurrentItem() == 1);
        return pageView(1);
    }

    /** Opens the search tab and, once its job types have loaded, the filters. */
    private View openFilters() {
        View search = openJobsTab(1);
        // The label reads one filter once the worker's job types have loaded.
        waitFor(() -> "Filters(1)".equals(text(search, R.id.filter)));
        return openFiltersFromSearch();
    }

    private View openFiltersFromSearch() {
        View search = pageView(1);
        // The filter button is clicked only once it is visible.
        waitFor(() -> search.findViewById(R.id.filter).getVisibility() == View.VISIBLE);
        click(search.findViewById(R.id.filter));
        waitForScreen(R.id.filters_fragment);
        return waitForRefine();
    }

    /** The refine screen, once it shows the saved filters. */
    private View waitForRefine() {
        View refine = waitForChild(RefineSearchFragment.class);
        // The keywords value is empty until the screen has filled in the saved filters.
        waitFor(() -> !text(refine, R.id.keywordsValues).isEmpty());
        return refine;
    }

    /** Clicks the view, or the nearest parent that handles clicks (a card or a list row). */
    private void click(View view) {
        View target = view;
        // Walks up while the view has no click listener; if none is found the topmost parent is
        // clicked.
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        // Runs the main-thread work the click posted, so its effects are done when click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if the id is missing or the view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * What a pull from the top ends in: the layout calls its refresh listener once its spinner animation
     * ends, which needs drawn frames that Robolectric doesn't draw, so the listener is called here.
     */
    private void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads the layout's private listener field by reflection, since the spinner's end is
        // never reached here.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Callers hold the server's lock; a missing id fails the test with an AssertionError.
     */
    private JsonObject myJob(long id) {
        for (JsonElement e : server.state().getAsJsonArray("myJobs")) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no job " + id);
    }

    /**
     * The worker's record in the server's users, matched by username; callers hold the lock.
     */
    private JsonObject user() {
        for (JsonElement e : server.state().getAsJsonArray("users")) {
            if ("worker@example.com".equals(e.getAsJsonObject().get("username").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user");
    }
    // endregion
}
