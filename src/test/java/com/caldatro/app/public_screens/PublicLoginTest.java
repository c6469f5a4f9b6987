/*
 * Runs the login screen of PublicActivity against a ReplacementServer that each test starts in
 * setUp and stops in tearDown. Before every test, setUp opens the landing screen, moves to login
 * and points the app at the local server through the custom-server flow. Each test then types
 * credentials with PublicScreens.logIn and checks where the app ends up: the selfie flow for a
 * user without a profile picture, the main screen directly, a credentials error, or the messages
 * for empty fields. Assertions read both the views and the server's JSON state. The selfie test
 * also reads the stored preferences.
 */
package com.caldatro.app.public_screens;

import static com.caldatro.app.public_screens.PublicScreens.click;
import static com.caldatro.app.public_screens.PublicScreens.logIn;
import static com.caldatro.app.public_screens.PublicScreens.openLanding;
import static com.caldatro.app.public_screens.PublicScreens.openLogin;
import static com.caldatro.app.public_screens.PublicScreens.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;

import com.caldatro.app.AppTestSupport;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.device.ShadowCameraPreviewSurfaceView;
import com.caldatro.device.ShadowDeviceCamera;
import com.caldatro.hws.workerapp.R;
import com.caldatro.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Log in from the landing screen against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceCamera.class, ShadowCameraPreviewSurfaceView.class})
public class PublicLoginTest {

    // JUnit creates a new instance of the class for each test, so this cast of the Robolectric
    // application runs once per test.
    private final GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private PublicActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started first because its port is needed for the custom address chosen at
        // the end of setUp.
        server = AppTestSupport.startServer(app);
        activity = openLanding();
        openLogin(activity);
        // Every login in this class reaches the local server only because this address is chosen
        // before each test.
        PublicScreens.chooseCustomServer(activity, "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so a failed test still stops its server.
        AppTestSupport.stopServer(server);
    }

    @Test
    public void logInWithoutProfilePictureTakesSelfieAndOpensMainScreen() {
        // Prepares the Robolectric device for the selfie step. It grants the camera permission,
        // declares a camera feature, registers a back camera as id 0 and a front camera as id 1,
        // and mounts external storage.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        logIn(activity, "nopic@example.com", "Passw0rd!");
        // A user without a picture gets a dialog asking for one, and its positive button starts
        // the camera for a result.
        AppTestSupport.waitFor(() -> PublicScreens.dialogText().contains(app.getString(R.string.you_must_take_picture)));
        click(PublicScreens.dialogButton(R.id.positiveButton));

        // The selfie camera
        Intent cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The test expects this extra to ask the camera screen for its selfie mode.
        assertTrue(cameraIntent.getBooleanExtra("E_CAMERA_SELFIE", false));
        // Robolectric only records started activities, so the test builds CameraActivity itself
        // from the captured intent.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        AppTestSupport.waitFor(() -> camera.findViewById(R.id.cameraTakePicButton).isShown());
        camera.findViewById(R.id.cameraTakePicButton).performClick();
        AppTestSupport.waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Hands the camera's result back by hand. Without this the public activity never receives
        // the picture and the wait below times out.
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        // Upload, device registration, then the main screen
        AppTestSupport.waitFor(activity::isFinishing);
        MainActivity main = AppTestSupport.startNext(activity, MainActivity.class);
        assertFalse(main.isFinishing());
        // A non-empty profilePic in the server's user record shows that the upload reached the
        // server.
        assertFalse(PublicScreens.serverUser(server, "nopic@example.com").get("profilePic").getAsString().isEmpty());
        assertTrue(server.state().getAsJsonArray("devices").toString().contains("nopic@example.com"));
        SharedPreferences prefs = app.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        assertEquals("nopic@example.com", prefs.getString("PREFS_APP_USER", ""));
        // SESSION is stored as JSON text, so the consent state is checked as a substring.
        assertTrue(prefs.getString("SESSION", "").contains("\"consentStatus\":\"ACCEPTED\""));
        assertFalse(prefs.getString("TB_API_SP_ACCESS_TOKEN", "").isEmpty());
    }

    @Test
    public void userWithPictureGoesStraightToMainScreen() {
        logIn(activity, "worker@example.com", "Passw0rd!");

        // A user who already has a picture gets no dialog. The public activity finishing is the
        // sign that it handed over to the main screen.
        AppTestSupport.waitFor(activity::isFinishing);
        assertNotNull(AppTestSupport.startNext(activity, MainActivity.class));
    }

    @Test
    public void wrongPasswordShowsCredentialsError() {
        logIn(activity, "worker@example.com", "wrong");

        AppTestSupport.waitFor(() -> snackbarText(activity).contains(app.getString(R.string.credentials_error)));
        // After a refused password the screen stays open and Log in is enabled again, so the user
        // can retry.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.loginLogButton).isEnabled());
    }

    @Test
    public void emptyFieldsShowTheirMessages() {
        // The server's token count is taken before the empty attempts. Finding it unchanged
        // afterwards shows that validation stopped both attempts before any token was issued.
        int tokens = server.state().getAsJsonArray("tokens").size();
        logIn(activity, "", "");
        AppTestSupport.waitFor(() -> snackbarText(activity).contains(app.getString(R.string.invalid_username)));

        logIn(activity, "worker@example.com", "");
        AppTestSupport.waitFor(() -> snackbarText(activity).contains(app.getString(R.string.please_enter_your_password)));
        assertEquals(tokens, server.state().getAsJsonArray("tokens").size());

        // The password typed after the message logs in
        logIn(activity, "worker@example.com", "Passw0rd!");
        // The third attempt succeeds, so the earlier messages do not block the screen.
        AppTestSupport.waitFor(activity::isFinishing);
    }
}
