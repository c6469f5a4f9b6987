/*
 * Tests the dashboard tab end to end against the test server. The server starts signed in, with
 * assignment 7001 holding one shift that begins an hour after the server starts. Tests edit that
 * server state under its lock, either before or after opening the screen. They drive the screen by
 * clicks, simulated location readings, network changes and dialog buttons, then read the server's
 * records back through deep copies taken under the same lock. Timed refreshes are reached by
 * idling the main looper for 61 seconds, just past one minute, and the class-level Config installs
 * the two device shadows for every test.
 */
package com.caldatro.app.dashboard;

import static com.caldatro.app.AppTestSupport.findText;
import static com.caldatro.app.AppTestSupport.waitForLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.MainActivity;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.tools.TouchableMapFragment;
import com.caldatro.device.ShadowCameraPreviewSurfaceView;
import com.caldatro.device.ShadowDeviceCamera;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The dashboard against the replacement server: next action, available now, check-in/out (online,
 * with a picture, offline and resent), shift details and help.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowCameraPreviewSurfaceView.class})
public class DashBoardFragmentTest {

    private Application app;
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppTestSupport.startServerAsWorker(app);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void nextActionShowsTheNextShiftAndTheTimeUntilIt() {
        MainActivity activity = startDashboard();

        assertEquals(activity.getString(R.string.dashboard_header_next_shift), text(activity, R.id.dashboardShiftInfoHeader));
        // The seed shift starts an hour after the server, so the remaining time reads "1h 0m", or,
        // once a minute has passed, a plain minute count such as "59m".
        assertTrue(text(activity, R.id.dashboardShiftInfoText), text(activity, R.id.dashboardShiftInfoText).matches("1h 0m|\\d+m"));
        assertEquals("Warehouse operative", text(activity, R.id.dashboardShiftViewGroupTitle));
        assertEquals("Acme Logistics", text(activity, R.id.dashboardShiftViewGroupCompany));
    }

    @Test
    public void withoutAShiftItShowsNoShiftsAfterTheMinuteRefresh() {
        MainActivity activity = startDashboard();

        synchronized (server.state()) {
            // The shifts are emptied after the first load, so only a later timed refresh can
            // notice; 61 seconds of idle clock carries the screen past the one-minute refresh.
            myAssignments().forEach(a -> a.getAsJsonObject().add("shifts", new JsonArray()));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppTestSupport.waitFor(() -> activity.getString(R.string.dashboard_header_no_shifts)
                .equals(text(activity, R.id.dashboardShiftInfoHeader))
                && activity.getString(R.string.dashboard_main_button_unavailable_text).equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));

        // The expandable list is also left with no shift groups.
        assertEquals(0, ((ExpandableListView) activity.findViewById(R.id.dashboardShiftExpandableView)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void mainButtonWithoutANearShiftSetsAndUnsetsAvailableNow() {
        // Shifts are removed before the screen starts, so the main button opens in its
        // availability role rather than as check-in.
        removeShifts();
        MainActivity activity = startDashboard();
        assertEquals(activity.getString(R.string.dashboard_main_button_unavailable_text), text(activity, R.id.dashboardMainButtonTextLayoutAction));

        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> activity.getString(R.string.dashboard_main_button_available_text)
                .equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));
        // Reading the server record as a copy shows that the toggle reached the server and did not
        // only change the label.
        assertTrue(user().get("availableNow").getAsBoolean());

        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> activity.getString(R.string.dashboard_main_button_unavailable_text)
                .equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));
        assertFalse(user().get("availableNow").getAsBoolean());
    }

    @Test
    public void aShiftMoreThanThreeHoursAwayTogglesAvailabilityInsteadOfCheckingIn() {
        synchronized (server.state()) {
            JsonObject shift = seedShift();
            // Moving the shift to between 5 and 9 hours ahead puts it beyond three hours, so the
            // main button toggles availableNow and the shift stays at CHECKIN.
            shift.addProperty("start", shiftTime(5));
            shift.addProperty("end", shiftTime(9));
        }
        MainActivity activity = startDashboard();

        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> user().get("availableNow").getAsBoolean());

        assertEquals("CHECKIN", nearShift().get("action").getAsString());
    }

    @Test
    public void checkInPostsTheLocationThenBreakAndCheckOutPostTheirStates() {
        MainActivity activity = startDashboard();
        // The location is delivered before the click so that the check-in carries these
        // coordinates.
        simulateFix(51.5079, 0.0235);

        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> activity.getString(R.string.dashboard_header_ending_shift)
                .equals(text(activity, R.id.dashboardShiftInfoHeader)));
        JsonObject shift = nearShift();
        assertEquals("CHECKOUT", shift.get("action").getAsString());
        // The server stores lat and lng as strings, so they are parsed back and compared to within
        // 1e-4 degrees.
        JsonObject check = shift.getAsJsonArray("checks").get(0).getAsJsonObject();
        assertEquals("CHECKIN", check.get("type").getAsString());
        assertEquals(51.5079, Double.parseDouble(check.get("lat").getAsString()), 1e-4);
        assertEquals(0.0235, Double.parseDouble(check.get("lng").getAsString()), 1e-4);
        assertEquals("true", check.get("isLocationPermissionsAccepted").getAsString());

        // Status dialog: on a break
        click(activity, R.id.dashboardAddStatusButton);
        Dialog status = ShadowDialog.getLatestDialog();
        // Choosing break posts a BREAK status and turns the main button into the pause action.
        status.findViewById(R.id.dashboardStatusDialogBreakLayout).performClick();
        AppTestSupport.waitFor(() -> "BREAK".equals(nearShift().get("status").getAsString())
                && activity.getString(R.string.dashboard_main_button_pause_text).equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));

        // Main button ends the break, then checks out
        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> "WORKING".equals(nearShift().get("status").getAsString())
                && activity.getString(R.string.dashboard_main_button_check_out_text).equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));
        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> "CHECKIN".equals(nearShift().get("action").getAsString()));
        JsonArray checks = nearShift().getAsJsonArray("checks");
        // There are four checks in order: check-in, break, back to working, then the check-out,
        // whose status is WORKING.
        assertEquals(4, checks.size());
        assertEquals("CHECKOUT", checks.get(3).getAsJsonObject().get("type").getAsString());
        assertEquals("WORKING", checks.get(3).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void standByAndTravellingPostTheirStates() {
        MainActivity activity = startDashboard();
        click(activity, R.id.dashboardMainButton);
        // The status button becomes visible once the check-in has gone through, so the test waits
        // for it before opening the dialog.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.dashboardAddStatusButton).getVisibility() == View.VISIBLE);

        click(activity, R.id.dashboardAddStatusButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.dashboardStatusDialogStandByLayout).performClick();
        // Stand-by posts ONCALL and, like a break, turns the main button into the pause action;
        // pressing that button then returns the shift to WORKING.
        AppTestSupport.waitFor(() -> "ONCALL".equals(nearShift().get("status").getAsString())
                && activity.getString(R.string.dashboard_main_button_pause_text).equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));
        // Waits for the reload that follows the status change before pressing the main button
        // again.
        waitForLoaded(activity);
        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.dashboardAddStatusButton).getVisibility() == View.VISIBLE
                && "WORKING".equals(nearShift().get("status").getAsString())
                && activity.getString(R.string.dashboard_main_button_check_out_text).equals(text(activity, R.id.dashboardMainButtonTextLayoutAction)));

        click(activity, R.id.dashboardAddStatusButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.dashboardStatusDialogTravelLayout).performClick();
        AppTestSupport.waitFor(() -> "TRAVELLING".equals(nearShift().get("status").getAsString()));
    }

    @Test
    public void checkInWithoutALocationWarnsThatTheAgencyCannotVerifyIt() {
        MainActivity activity = startDashboard();

        // No location was delivered, so the check-in still goes ahead, with a warning dialog and a
        // latitude of "0.0" on the server.
        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.agency_cannot_verify_location)));
        assertEquals("0.0", nearShift().getAsJsonArray("checks").get(0).getAsJsonObject().get("lat").getAsString());
    }

    @Test
    public void checkInTakesThePictureWhenTheAssignmentRequiresOne() {
        synchronized (server.state()) {
            // The flag is stored as the string "1" on the assignment record.
            assignment("7001").addProperty("requiredPictureCheckIn", "1");
        }
        // The camera feature, a back camera at index 0, a front one at index 1 and mounted
        // external storage are all set before start, for the camera screen to use.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startDashboard();

        click(activity, R.id.dashboardMainButton);
        // The check-in is held back while the dashboard starts CameraActivity for a result,
        // passing the status that the check will post.
        Intent cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        assertEquals("WORKING", cameraIntent.getStringExtra("E_CHECK_STATUS"));
        // Robolectric only records started activities, so the camera screen is built from the same
        // intent and its result is fed back by hand.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        AppTestSupport.waitFor(() -> camera.findViewById(R.id.cameraTakePicButton).isShown());
        camera.findViewById(R.id.cameraTakePicButton).performClick();
        AppTestSupport.waitFor(camera::isFinishing);
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        AppTestSupport.waitFor(() -> "CHECKOUT".equals(nearShift().get("action").getAsString()));
        JsonObject check = nearShift().getAsJsonArray("checks").get(0).getAsJsonObject();
        // The server recorded a non-empty picture with the first check.
        assertTrue(check.get("pictureBytes").getAsInt() > 0);
    }

    @Test
    public void aCancelledCheckInPictureLetsTheNextResumeRefreshTheShift() {
        synchronized (server.state()) {
            assignment("7001").addProperty("requiredPictureCheckIn", "1");
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity activity = startDashboard();
        click(activity, R.id.dashboardMainButton);
        Intent cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled capture returns no data, and the loading overlay must still clear.
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_CANCELED, null);
        waitForLoaded(activity);

        // Pauses and resumes the dashboard itself, which is the primary navigation fragment inside
        // the nav host at R.id.container; the wait that follows shows that the refresh on resume
        // also completes.
        AppTestSupport.pauseAndResume(activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getPrimaryNavigationFragment());
        waitForLoaded(activity);
    }

    @Test
    public void grantingTheCameraPermissionAskedForACheckInOpensTheCamera() {
        synchronized (server.state()) {
            assignment("7001").addProperty("requiredPictureCheckIn", "1");
        }
        // The camera permission is denied, so a picture check-in must first request it with code
        // 82.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity activity = startDashboard();

        click(activity, R.id.dashboardMainButton);
        assertEquals(82, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(82, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // After the grant, the pending check-in goes on to open the camera screen without another
        // click.
        Intent cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
    }

    @Test
    public void withoutNetworkTheCheckIsStoredAndSentWhenTheNetworkIsBack() {
        MainActivity activity = startDashboard();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network, the check-in happens offline: the header changes locally and the
        // offline bubble shows, while the server still holds CHECKIN with no checks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.dashboardMainButton);
        AppTestSupport.waitFor(() -> activity.getString(R.string.dashboard_header_ending_shift)
                .equals(text(activity, R.id.dashboardShiftInfoHeader)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dashboardOfflineModeBubble).getVisibility());
        assertEquals("CHECKIN", nearShift().get("action").getAsString());
        assertFalse(nearShift().has("checks") && nearShift().getAsJsonArray("checks").size() > 0);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, the minute refresh sends the stored check, and exactly one
        // check reaches the server, so it is not posted twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AppTestSupport.waitFor(() -> "CHECKOUT".equals(nearShift().get("action").getAsString()));
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.dashboardOfflineModeBubble).getVisibility() != View.VISIBLE
                && activity.getString(R.string.dashboard_header_ending_shift).equals(text(activity, R.id.dashboardShiftInfoHeader)));
        assertEquals(1, nearShift().getAsJsonArray("checks").size());
    }

    @Test
    public void expandingTheShiftShowsItsDetailsAndTheDirectionsOpenMaps() {
        MainActivity activity = startDashboard();
        // This point is 0.01 degrees north of the shift at 51.5079, 0.0235; at about 111.2 km per
        // degree of latitude that is 1.11 km, which the check below accepts with either decimal
        // separator to allow for the locale.
        simulateFix(51.5179, 0.0235);
        ExpandableListView list = activity.findViewById(R.id.dashboardShiftExpandableView);

        list.expandGroup(0);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.dashboardShiftViewChildAddress) != null);

        assertEquals("Unit 4, Dock Road, London, E16 1AA", text(activity, R.id.dashboardShiftViewChildAddress));
        assertTrue(text(activity, R.id.dashboardShiftViewChildDistance), text(activity, R.id.dashboardShiftViewChildDistance).matches("1[.,]11 km"));
        assertFalse(text(activity, R.id.dashboardShiftViewChildDate).isEmpty());
        // The main button is hidden while a shift is expanded.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dashboardMainButton).getVisibility());
        AtomicReference<LatLng> mapTarget = new AtomicReference<>();
        // getMapAsync is called again on each poll until the map fragment exists and its callback
        // has supplied a camera target.
        AppTestSupport.waitFor(() -> {
            TouchableMapFragment map = mapFragment(activity);
            if (map != null) {
                map.getMapAsync(googleMap -> mapTarget.set(googleMap.getCameraPosition().target));
            }
            return mapTarget.get() != null;
        });

        activity.findViewById(R.id.dashboardShiftViewChildFooter).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The destination is written to six decimal places, so 51.5079 becomes 51.507900.
        assertTrue(maps.getDataString(), maps.getDataString().contains("daddr=51.507900,0.023500"));
    }

    @Test
    public void distanceIsUnknownWithoutALocation() {
        MainActivity activity = startDashboard();
        ExpandableListView list = activity.findViewById(R.id.dashboardShiftExpandableView);

        list.expandGroup(0);
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.dashboardShiftViewChildDistance) != null);

        // Without any location, the distance shows the unknown text instead of a number.
        assertEquals(activity.getString(R.string.unknown), text(activity, R.id.dashboardShiftViewChildDistance));
    }

    @Test
    public void locationButtonOpensTheProminentDisclosureAndItsCloseReturns() {
        MainActivity activity = startDashboard();

        click(activity, R.id.locationButton);
        assertEquals(R.id.navigation_prominent_disclosure,
                Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId());
        // The bottom navigation is hidden on the disclosure screen and shown again after closing.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());

        click(activity, R.id.closeButton);
        assertEquals(R.id.navigation_dashboard,
                Navigation.findNavController(activity, R.id.container).getCurrentDestination().getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        waitForLoaded(activity);
    }

    @Test
    public void chatButtonOpensTheHelpDialog() {
        MainActivity activity = startDashboard();

        click(activity, R.id.dashboardIntercomChatButton);

        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(findText(help.getWindow().getDecorView(), activity.getString(R.string.intercom_welcome)));
    }

    @Test
    public void locationAlertRequestedByTheServerAsksForThePermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        synchronized (server.state()) {
            // Setting this flag on the user record before start makes the dashboard show its
            // location alert after loading.
            seedUser().addProperty("isShowingLocationAlert", 1);
        }
        MainActivity activity = AppTestSupport.startMainScreen();
        AppTestSupport.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && findText(dialog.getWindow().getDecorView(), activity.getString(R.string.enable_location_access)) != null;
        });

        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        // OK on the alert requests the location permission with code 81.
        assertEquals(81, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    // region helpers

    private MainActivity startDashboard() {
        // Waits for the loading overlay and then for both the header and the main button label to
        // have text, so that a test starts from a dashboard its first load has filled.
        MainActivity activity = AppTestSupport.startMainScreen();
        waitForLoaded(activity);
        AppTestSupport.waitFor(() -> !text(activity, R.id.dashboardShiftInfoHeader).isEmpty()
                && !text(activity, R.id.dashboardMainButtonTextLayoutAction).isEmpty());
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        AppTestSupport.click(activity.findViewById(id));
    }

    private static String text(MainActivity activity, int id) {
        // Returns "" for a view that does not exist yet, so polled conditions can run before the
        // layout is built.
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TouchableMapFragment mapFragment(MainActivity activity) {
        // The dashboard is the nav host's primary navigation fragment, and the map is one of its
        // children; the method returns null until the map is attached.
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment dashboard = host.getChildFragmentManager().getPrimaryNavigationFragment();
        for (Fragment child : dashboard.getChildFragmentManager().getFragments()) {
            if (child instanceof TouchableMapFragment) {
                return (TouchableMapFragment) child;
            }
        }
        return null;
    }

    /** The seed user's record, live: change it under the server's lock. */
    private JsonObject seedUser() {
        // Throws rather than returning null, so a missing seed user fails loudly.
        for (JsonElement e : server.state().getAsJsonArray("users")) {
            if ("worker@example.com".equals(e.getAsJsonObject().get("username").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no seed user");
    }

    // Builds a new array holding the same element objects, so edits made through it reach the
    // server state; callers take the lock first.
    private JsonArray myAssignments() {
        JsonArray mine = new JsonArray();
        for (JsonElement e : server.state().getAsJsonArray("assignments")) {
            if ("worker@example.com".equals(e.getAsJsonObject().get("username").getAsString())) {
                mine.add(e);
            }
        }
        return mine;
    }

    private JsonObject assignment(String id) {
        for (JsonElement e : myAssignments()) {
            if (id.equals(e.getAsJsonObject().get("ID").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no assignment " + id);
    }

    /** The seed shift that starts an hour after the server started, live: change it under the server's lock. */
    private JsonObject seedShift() {
        return assignment("7001").getAsJsonArray("shifts").get(0).getAsJsonObject();
    }

    /**
     * Copies taken under the server's lock: the server changes its state under that lock, so a
     * request being handled is seen whole (the shift's action and its new check together).
     */
    private JsonObject nearShift() {
        synchronized (server.state()) {
            // A deep copy, so reads and assertions made after the lock is released see a fixed
            // snapshot.
            return seedShift().deepCopy();
        }
    }

    private JsonObject user() {
        synchronized (server.state()) {
            return seedUser().deepCopy();
        }
    }

    private void removeShifts() {
        synchronized (server.state()) {
            myAssignments().forEach(a -> a.getAsJsonObject().add("shifts", new JsonArray()));
        }
    }

    /** Server time format (UTC "yyyy-MM-dd HH:mm:ss") of now plus the given hours. */
    private static String shiftTime(int hours) {
        // UTC and Locale.ROOT keep the output independent of device settings, and the long literal
        // keeps the multiplication in long arithmetic; for example, 5 hours is 18000000 ms ahead
        // of now.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(System.currentTimeMillis() + hours * 3600000L));
    }

    // endregion
}
