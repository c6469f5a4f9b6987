/*
 * Drives the main screen under Robolectric against a local test server that setUp starts for a
 * signed-in worker and tearDown stops. Each test opens the screen through AppTestSupport, or, for
 * the permission chain, through a controller built from the splash screen's next intent. It then
 * idles the main looper by hand so that posted work, snackbars and location callbacks run before
 * the checks. Permission states are set on the shadow application and package manager. Results are
 * delivered by calling onRequestPermissionsResult directly with the request codes these tests pair
 * with each permission: 83 for storage, 82 for camera and 81 for location.
 */
package com.caldatro.app;

import static com.caldatro.app.AppTestSupport.findText;
import static com.caldatro.app.AppTestSupport.waitForLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main host: bottom navigation, progress overlay, double-back exit, permission chain and the
 * location updates behind getLastLocation.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
    public void bottomNavigationSwitchesTabsAndTheOverlayHidesOnceATabHasLoaded() {
        MainActivity activity = AppTestSupport.startMainScreen();
        NavController controller = Navigation.findNavController(activity, R.id.container);
        // The tab list ends on the dashboard, so the loop leaves the screen where it started; the
        // resource entry name is the assertion message, so a failure names the tab.
        int[] tabs = {R.id.navigation_jobs, R.id.navigation_schedule, R.id.navigation_timesheet,
                R.id.navigation_messages, R.id.navigation_dashboard};

        // The start destination is checked to be the dashboard only after the first load has
        // finished.
        waitForLoaded(activity);
        assertEquals(R.id.navigation_dashboard, controller.getCurrentDestination().getId());
        for (int tab : tabs) {
            AppTestSupport.openTab(activity, tab);
            assertEquals(activity.getResources().getResourceEntryName(tab), tab, controller.getCurrentDestination().getId());
            // Waiting after each switch ties each tab to its own load rather than letting the next
            // switch cover it.
            waitForLoaded(activity);
        }
    }

    @Test
    public void firstBackShowsTheExitMessageAndASecondOneWithinTwoSecondsCloses() {
        MainActivity activity = AppTestSupport.startMainScreen();
        waitForLoaded(activity);

        activity.onBackPressed();
        // Idling runs the posted work that shows the exit snackbar; the second press below comes
        // with no clock advance, so it lands inside the two-second window and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.snack_bar_exit_text)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBackAfterTwoSecondsOnlyShowsTheExitMessageAgain() {
        MainActivity activity = AppTestSupport.startMainScreen();
        waitForLoaded(activity);

        activity.onBackPressed();
        // 2100 ms is 100 ms past the two-second window, so the second press counts as a new first
        // press and does not finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionChainAsksStorageThenCameraThenLocation() {
        // All three permissions are denied before start, so the chain has to ask for each in turn.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = startMainScreenController();
        MainActivity activity = controller.get();

        // With storage denied, the first request is 83; each grant followed by a pause and resume
        // moves the screen on to the next missing permission, 82 and then 81.
        assertEquals(83, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(activity, Manifest.permission.READ_EXTERNAL_STORAGE, 83);
        controller.pause().resume();
        assertEquals(82, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(activity, Manifest.permission.CAMERA, 82);
        controller.pause().resume();
        assertEquals(81, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void refusedPermissionShowsTheSettingsDialogWhoseOkOpensTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = AppTestSupport.startMainScreen();

        activity.onRequestPermissionsResult(83, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A plain denial without the rationale flag leads to the settings dialog rather than to a
        // new request.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.storage_permissions_required_text)));
        dialog.findViewById(R.id.positiveButton).performClick();

        // The positive button starts the app-details settings screen and also dismisses the
        // dialog.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelOnTheSettingsDialogClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = AppTestSupport.startMainScreen();

        activity.onRequestPermissionsResult(82, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Cancel finishes the activity instead of going back to the chain.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionWithRationaleOnlyShowsASnackbar() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = AppTestSupport.startMainScreen();
        waitForLoaded(activity);
        // The rationale flag is set after the screen has loaded, so it bears only on the result
        // delivered below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);

        activity.onRequestPermissionsResult(83, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.storage_permissions_required_text)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The same storage text appears in a snackbar instead; the check passes whether there is
        // no dialog at all or only one that is not showing.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void locationRationaleDialogRequestsTheLocationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Because the rationale flag is already set at startup, the location step shows its
        // explanation dialog before it requests anything.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = AppTestSupport.startMainScreen();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), activity.getString(R.string.allow_device_location_access)));
        dialog.findViewById(R.id.positiveButton).performClick();

        assertFalse(dialog.isShowing());
        // The location permission is requested, with code 81, only after OK is pressed.
        assertEquals(81, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationFromTheStandInReachesGetLastLocation() {
        MainActivity activity = AppTestSupport.startMainScreen();
        // No location has been delivered yet, so the screen returns null.
        assertNull(activity.getLastLocation());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5079);
        fix.setLongitude(0.0235);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow location manager hands the location to the listener the screen registered,
        // and idling the main looper runs that callback before the read.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        Location last = activity.getLastLocation();
        assertNotNull(last);
        assertEquals(51.5079, last.getLatitude(), 1e-6);
        assertEquals(0.0235, last.getLongitude(), 1e-6);
    }

    @Test
    public void aFixOlderThanTwoMinutesIsNotReturned() {
        MainActivity activity = AppTestSupport.startMainScreen();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5079);
        fix.setLongitude(0.0235);
        // 121000 ms is two minutes and one second, just past a two-minute limit of 120000 ms, so
        // the location is delivered but getLastLocation still returns null.
        fix.setTime(System.currentTimeMillis() - 121000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(activity.getLastLocation());
    }

    /**
     * Unlike startMainScreen, this keeps the ActivityController so that a test can drive pause and
     * resume. The splash screen's next started intent is replayed into MainActivity, and setup
     * runs create, start and resume before the looper is idled.
     */
    private static ActivityController<MainActivity> startMainScreenController() {
        Intent next = shadowOf(AppTestSupport.startSplash()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Grants the permission on the shadow application before delivering the granted result, so a
     * later permission check on resume agrees with what the callback reported.
     */
    private void grant(MainActivity activity, String permission, int requestCode) {
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }
}
