/*
 * Shared base for the app's fragments hosted by MainActivity. It captures the activity in
 * onAttach, then reads global state, preferences and the fragment manager in onActivityCreated, so
 * most helpers need both to have run. Progress, snackbars and back handling are passed on to the
 * activity, and the fragment registers itself as the back-press handler on each resume. Camera
 * capture goes through launchCamera, which stores a callback that onActivityResult later calls for
 * the camera request codes. A finished token refresh ends in logout, which wipes local data and
 * session state and returns to the public screen.
 */
package com.caldatro.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.network.TokenRefreshListener;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;

import java.util.List;

import retrofit2.Call;

public abstract class BaseFragment extends Fragment implements TokenRefreshListener {

    private FragmentManager fragmentManager;
    private SharedPreferences prefs;
    private GlobalClass globalState;
    private MainActivity activity;
    private ProgressDialog progressDialog;
    private boolean hoursFormat;
    /**
     * Set by launchCamera only after the permission check passes, and read by onActivityResult to
     * deliver camera results; it stays until the next launch overwrites it.
     */
    private ActivityResultCallback resultCallback;

    public interface SnackBarCallback {
        void onAction();
    }

    /**
     * Runs 2000 ms after a first back press from handleBackPress, clearing the flag so that a
     * later press asks again before exiting.
     */
    private void resetExitFlag() {
        activity.setDestroyed(false);
    }

    /**
     * Nothing launches and no callback is stored unless requestPermission returns true.
     * requestCode is passed both as an extra and to startActivityForResult, and results reach the
     * stored callback only when it is 156, 157 or 158.
     */
    protected void launchCamera(String checkStatus, int requestCode, boolean isSelfieFlow, final ActivityResultCallback callback) {
        if(AppHelpers.requestPermission(activity, Manifest.permission.CAMERA, 82)) {
            resultCallback = callback;
            if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
                int numberCameras;
                int cameraIdBack = -1;
                int cameraIdFrontFace = -1;
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                numberCameras = Camera.getNumberOfCameras();
                // Keeps the last front-facing and the last back-facing index seen; a facing with
                // no camera stays -1. For example, back camera 0 and front camera 1 give a back ID
                // of 0 and a front ID of 1.
                for(int i = 0; i < numberCameras; i++) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraIdFrontFace = i;
                    }
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        cameraIdBack = i;
                    }
                }
                Intent openCamera = new Intent(getActivity(), CameraActivity.class);
                openCamera.putExtra("E_CAMERA_BACK_ID", cameraIdBack);
                openCamera.putExtra("E_CAMERA_FRONT_ID", cameraIdFrontFace);
                openCamera.putExtra("E_CAMERA_SELFIE", isSelfieFlow);
                openCamera.putExtra("E_CAMERA_REQUEST_CODE", requestCode);
                if(checkStatus != null){
                    openCamera.putExtra("E_CHECK_STATUS", checkStatus);
                }
                startActivityForResult(openCamera, requestCode);
            } else {
                showSnackBar(getString(R.string.snack_bar_camera_error_title),getString(R.string.snack_bar_camera_error_unexpected_return), Snackbar.LENGTH_SHORT, R.color.yellow, null);
            }
        }
    }


    @Override
    public void onRefreshSucceeded() { }

    @Override
    public void onRefreshError(String error) { }

    protected void hideLoading() {
        activity.hideProgress();

    }

    /**
     * Shows the invalid_grant message only when a context exists, and logs out in either case.
     */
    @Override
    public void onRefreshFinished() {
        Context context = getContext();
        if(context != null)
            showToast(context.getString(R.string.invalid_grant), Toast.LENGTH_SHORT);
        logout();
    }

    /**
     * Returns the first child fragment whose tag matches exactly, cast to BaseFragment, so a child
     * of another type with that tag throws ClassCastException. Logs and returns null when no child
     * matches.
     */
    protected BaseFragment findChildFragmentByTag(String tag) {
        BaseFragment fragment = null;
        @NonNull
        List<Fragment> lstFragments = getChildFragmentManager().getFragments();
        for (Fragment f : lstFragments) {
            String name = f.getTag();
            if (name != null && name.contentEquals(tag)) {
                fragment = (BaseFragment) f;
                break;
            }
        }
        if(fragment == null){
            Log.e(ErrorLogger.getStepInfo(), "Error! getCurrentTab returns null");
        }
        return fragment;
    }

    public interface ActivityResultCallback {
        void onResult(int resultCode, Intent data);
    }

    protected abstract void navigateToMain();

    /**
     * Creates a new dialog on each call and keeps only the latest in progressDialog, which is the
     * one onPause and dismissProgress close.
     */
    protected void showProgress(@NonNull Call<ResponseBody> call) {
        progressDialog = new ProgressDialog(activity, R.style.CustomProgressDialog);
        AppHelpers.showProgressDialog(0, progressDialog, activity, call);
    }

    protected void showToast(String text, int text_length) {
        Context context = getContext();
        if(context != null){
            Toast.makeText(context, text, text_length).show();
        }
    }


    /**
     * Two-press exit: the first press marks the activity and shows a snackbar, and a second press
     * within 2000 ms finishes it. For example, presses at 0 and 1500 ms exit, while presses at 0
     * and 2500 ms show the snackbar twice.
     */
    protected void handleBackPress() {
        if(!activity.isMarkedDestroyed()) {
            activity.setDestroyed(true);
            activity.showSnackBar(getString(R.string.snack_bar_exit_title), getString(R.string.snack_bar_exit_text), Snackbar.LENGTH_SHORT, R.color.passiveGrey, null);
            new Handler().postDelayed(this::resetExitFlag, 2000);
        } else {
            activity.finish();
        }
    }

    /**
     * custom_url is read before preferences are cleared and written back afterwards, so it
     * survives logout while the rest of prefs is wiped. The preference clear and client reset run
     * only when an API client exists.
     */
    protected void logout() {
        String custom_url = AppHelpers.getStringPref(prefs, "custom_url");
        getPersistence().clearDatabase();
        if(getGlobalState().getApiClient() != null){
            getGlobalState().getApiClient().clearSession();
            getPrefs().edit().clear().commit();
            getGlobalState().setApiClient(null);
        }
        SessionManager.getInstance().clearCurrentUser();
        Intercom.client().logout();
        Intercom.client().registerUnidentifiedUser();
        AppHelpers.putStringPref(prefs, "custom_url", custom_url);
        Intent intent = new Intent(activity, PublicActivity.class);
        startActivity(intent);
        activity.finish();
    }

    protected DataRepository getPersistence() {
        return this.activity.getDatabase();
    }

    protected GlobalClass getGlobalState() {
        return this.globalState;
    }

    protected SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Needs activity to have been set by onAttach; the fields read here stay null until this runs.
     * hoursFormat defaults to true when the preference is absent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        globalState = activity.getApp();
        prefs = activity.getAppPreferences();
        fragmentManager = activity.getSupportFragmentManager();
        hoursFormat = getPrefs().getBoolean("PREFS_SET_HOURS_FORMAT", true);
    }

    /**
     * Codes 156 to 158 go to the callback stored by launchCamera. Without a stored callback, an
     * error snackbar is shown, loading is hidden and the fragment is refreshed. Any other code is
     * only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 156:
            case 157:
            case 158:
                if (resultCallback != null) {
                    resultCallback.onResult(resultCode, data);
                } else {
                    showSnackBar(getString(R.string.snack_bar_camera_error_title), getString(R.string.snack_bar_camera_error_unexpected_return), Snackbar.LENGTH_SHORT, R.color.yellow, null);
                    hideLoading();
                    refreshFragment();
                }
                break;
            default:
                Log.d(ErrorLogger.getStepInfo(), "Unexpected request code: "+requestCode);
                Log.d(ErrorLogger.getStepInfo(), "Unexpected result code: "+resultCode);
        }
    }

    /**
     * Casts the host to MainActivity, so attaching to any other activity type throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // in case progress dialog is showing
        if(progressDialog != null && progressDialog.isShowing())
            AppHelpers.hideDialog(progressDialog, activity);
    }

    /**
     * Re-registers on every resume, so the most recently resumed fragment is the one
     * getBackPressHandler returns and resetFragment rebuilds.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.setBackPressHandler(this);
    }

    /**
     * When the activity has no client, each call builds a new WorkerApiClient that is not stored,
     * so repeated calls give separate instances.
     */
    protected WorkerApiClient getApiClient() {
        if(activity.getApiClient() == null)
            return new WorkerApiClient(activity, "YOUR_CLIENT_ID");
        return activity.getApiClient();
    }

    protected void dismissProgress() {
        AppHelpers.hideDialog(this.progressDialog, activity);
    }

    protected boolean getHoursFormat() {
        return hoursFormat;
    }

    protected boolean isLoading() {
        return activity.isLoading();
    }

    /**
     * Re-runs this fragment's own onPause and then onResume, which closes any showing progress
     * dialog and registers it again as back-press handler.
     */
    protected void refreshFragment() {
        this.onPause();
        this.onResume();
    }

    /**
     * Hides the keyboard, then detaches and reattaches the activity's current back-press handler
     * in one transaction, which makes the fragment manager rebuild that fragment's view; that
     * fragment may not be this one.
     */
    protected void resetFragment() {
        getApiClient().logDebug(ErrorLogger.getStepInfo(), "resetFragment");
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getDecorWindowToken(), 0);
        }
        BaseFragment f = activity.getBackPressHandler();
        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();
        fragmentTransaction.detach(f);
        fragmentTransaction.attach(f);
        fragmentTransaction.commit();
    }

    protected void showProgress() {
        activity.showProgress();
    }

    /**
     * Skipped when the fragment has no context, for example after it has been detached.
     */
    protected void showSnackBar(String main_text, String secondary_text, int length, int color, final SnackBarCallback callback) {
        if(getContext() != null) {
            activity.showSnackBar(main_text, secondary_text, length, color, callback);
        }
    }
}
