package com.caldatro.app.public_screens;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

/**
 * Base fragment for the public screens
 */
public abstract class PublicFragment extends Fragment {

    /**
     * Assigned in onActivityCreated. It stays null before that.
     */
    protected SharedPreferences preferences;
    private GlobalClass globalClass;
    private PublicActivity activity;
    private CameraResultListener cameraCallback;

    /**
     * Clear all session data
     */
    protected void clearSessionData() {
        getApiClient().clearSession();
        // commit writes synchronously, so the preferences are empty before refreshScreen runs.
        getPreferences().edit().clear().commit();
        refreshScreen();
    }

    /**
     * Finish activity
     */
    protected void finishActivity() {
        Activity activity = this.activity;
        // activity is assigned in onAttach. Before that it is null and nothing is finished.
        if (activity != null)
            activity.finish();
    }

    /**
     * Sign out user
     */
    protected abstract void signOut();

    /**
     * Get global class
     *
     * @return GlobalClass
     */
    protected GlobalClass getGlobalClass() {
        return globalClass;
    }

    /**
     * Get shared preferences
     *
     * @return preferences
     */
    protected SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Get API client, creating it in the activity when missing
     *
     * @return API client
     */
    protected WorkerApiClient getApiClient() {
        // The client is created lazily and stored on PublicActivity, so every fragment in that
        // activity shares one instance.
        if (activity.getSession() == null) {
            activity.setSession(new WorkerApiClient(getContext(), "YOUR_CLIENT_ID"));
        }
        return activity.getSession();
    }

    /**
     * Handle other logic for the screen
     *
     * @param savedInstanceState Saved state to restore the instance
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both values are null until this runs. getGlobalClass and getPreferences return null
        // before onActivityCreated.
        globalClass = activity.getGlobalApp();
        preferences = activity.getPreferences();
        activity.getSupportFragmentManager();
    }

    /**
     * Forward to the activity's progress indicator
     */
    protected void showProgress() {
        activity.showProgress();
    }

    /**
     * Show SnackBar with Error message
     *
     * @param title         Title of SnackBar
     * @param message       Text of SnackBar
     * @param view          View to use
     * @param backgroundRes Background color resource
     */
    protected void showSnackBar(String title, String message, int view, int backgroundRes) {
        activity.showSnackBar(title, message, view, backgroundRes, -1);
    }

    /**
     * Handle result of some action
     *
     * @param requestCode Request code of return
     * @param resultCode  Result code
     * @param data        Data passed
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 234 is the request code used by openSelfieCamera.
        if (requestCode == 234) {
            if (cameraCallback != null)
                cameraCallback.onCameraResult(resultCode, data);
            else {
                // The callback field is not kept when the fragment is recreated. Without it the
                // result cannot be delivered, so the user is warned and the session is cleared.
                showSnackBar(getString(R.string.snack_bar_camera_error_title),
                        getString(R.string.snack_bar_camera_error_unexpected_return),
                        -1, R.color.yellow);
                clearSessionData();
            }
        } else {
            Log.e(ErrorLogger.getStepInfo(), "Unexpected request code: " + requestCode);
        }
    }

    /**
     * Attach tasks
     *
     * @param context Context
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PublicActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The most recently resumed fragment becomes the activity's back-press handler.
        activity.setBackPressHandler(this);
    }

    /**
     * Show SnackBar with Info message
     *
     * @param title         Title of SnackBar
     * @param message       Text of SnackBar
     * @param view          View to use
     * @param backgroundRes Background color resource
     * @param colorRes      Color of text
     */
    protected void showSnackBarWithColor(String title, String message, int view, int backgroundRes,
                                         int colorRes) {
        activity.showSnackBar(title, message, view, backgroundRes, colorRes);
    }

    /**
     * Opens camera to make a picture
     *
     * @param cameraCallback Result listener
     */
    protected void openSelfieCamera(CameraResultListener cameraCallback) {
        // When requestPermission returns false, nothing else happens here.
        if (AppHelpers.requestPermission(activity, Manifest.permission.CAMERA, 82)) {
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                int cameraBackId = -1, cameraFrontId = -1;
                Camera.CameraInfo infoRear = new Camera.CameraInfo();
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, infoRear);
                    // If several cameras face the same way, the highest index wins. An ID stays -1
                    // when no camera faces that way.
                    if (infoRear.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        cameraFrontId = i;
                    if (infoRear.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                        cameraBackId = i;
                }
                Intent intent = new Intent(getActivity(), CameraActivity.class);

                intent.putExtra("E_CAMERA_BACK_ID", cameraBackId);
                intent.putExtra("E_CAMERA_FRONT_ID", cameraFrontId);
                intent.putExtra("E_CAMERA_SELFIE", true);
                startActivityForResult(intent, 234);
                // Stored for onActivityResult. The result cannot arrive before this method
                // returns.
                this.cameraCallback = cameraCallback;
            } else {
                showSnackBar(getString(R.string.snack_bar_camera_error_title),
                        getString(R.string.snack_bar_camera_error_undetected),
                        -1, R.color.yellow);
            }
        }
    }

    /**
     * Make screen ready to show fresh data
     */
    protected void refreshScreen() {
        activity.hideProgress();
    }

    /**
     * Callback interface for camera
     */
    protected interface CameraResultListener {
        void onCameraResult(int resultCode, Intent data);
    }
}
