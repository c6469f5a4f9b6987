/*
 * Hosts the screens shown around sign-in and gives them shared services: the API client,
 * preferences, a progress overlay, a custom snack bar and the best recent device location.
 * onCreate chooses the first navigation destination from an intent extra and from whether the
 * application already has an API client; when it has none, it hands over to the splash screen.
 * While the access token is empty, each onResume moves through a permission chain, storage then
 * camera then fine location, asking for one permission at a time and stopping while
 * permissionDeclined is set. Location work starts in onStart with a location request and a
 * settings check. A successful check, an accepted resolution or a granted permission sets
 * locationGranted, after which updates feed updateBestLocation until onPause stops them.
 */
package com.caldatro.app.public_screens;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.ProgressOverlay;
import com.caldatro.hws.workerapp.R;

public class PublicActivity extends FragmentActivity {

    /**
     * Most recently shown dialog; the button handlers dismiss whatever dialog this field holds.
     */
    private androidx.appcompat.app.AlertDialog dialog;
    private LocationCallback locationCallback;
    /**
     * Best fix seen so far, chosen by updateBestLocation and cleared by getLastLocation when
     * permission is gone or the fix is more than two minutes old.
     */
    private Location lastLocation;
    /**
     * Set by a successful settings check, an accepted resolution or a granted permission; onResume
     * and checkLocationPermission start updates only when it is true.
     */
    private boolean locationGranted;
    private LocationRequest locationRequest;
    private GlobalClass globalApp;
    private WorkerApiClient session;
    private SharedPreferences preferences;
    private FusedLocationProviderClient locationClient;
    /**
     * While true, onResume requests no permissions; a denial or the rationale's cancel button sets
     * it, and opening app settings or the camera and storage results clear it.
     */
    private boolean permissionDeclined;
    /**
     * Fragment that takes over the back button; null restores the default behaviour.
     */
    private PublicFragment backPressHandler;
    private ProgressOverlay progressHelper;
    /**
     * Created in onCreate; showProgress clears its pending callbacks and messages each time the
     * overlay is shown.
     */
    private Handler handler;

    /**
     * Registers nothing without fine location permission, because requesting updates needs that
     * permission.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(PublicActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Removing the previous callback first keeps at most one callback registered, since
        // onResume, onActivityResult and the settings check can each call this method.
        stopLocationUpdates();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // A single result can carry several fixes; each one is offered to
                // updateBestLocation in order.
                for (Location location : locationResult.getLocations()) {
                    Log.d(ErrorLogger.getStepInfo(), "PublicActivity::Location: " + location.toString());
                    updateBestLocation(location);
                }
            }
        };
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */);
    }

    private void stopLocationUpdates() {
        if(locationCallback != null)
            locationClient.removeLocationUpdates(locationCallback);
    }

    /** Replaces the current Location fix when the new reading is better
     * @param location  The new Location that you want to evaluate
     */
    private void updateBestLocation(Location location) {
        // On the first fix, the reading is adopted and then compared with itself (delta 0, equal
        // accuracy), so nothing more changes.
        if (lastLocation == null) {
            lastLocation = location;
        }
        if(location != null) {
            long timeDelta = location.getTime() - lastLocation.getTime();
            // More accurate and within 2001 m, or more than two minutes newer
            boolean isMoreAccurate = location.getAccuracy() < lastLocation.getAccuracy()
                    && location.getAccuracy() < 2001;
            // Example: current accuracy 50 m, new 30 m, so it is replaced as more accurate.
            // Current 20 m, new 80 m but 150000 ms newer, so it is replaced because the delta
            // exceeds 120000 ms. Current 3000 m, new 2500 m, so it is not more accurate because of
            // the 2001 m cap, and it replaces the current fix only if it is over two minutes
            // newer.
            if (isMoreAccurate || timeDelta > 120000) {
                lastLocation = location;
            }
        }
    }

    private void checkLocationPermission() {
        // There are three outcomes. If permission is held, updates start only when locationGranted
        // is already set. If the system suggests a rationale, the explanation dialog opens and its
        // allow button makes the request. Otherwise the permission is requested at once with
        // request code 81.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            if(locationGranted) {
                startLocationUpdates();
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationRationale();
        } else {
            //Request a permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    81);
        }
    }

    /**
     * Rebuilt on every onStart; it asks for high-accuracy fixes about every 20 s and accepts them
     * as often as every 10 s. checkLocationSettings and startLocationUpdates both read this field.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(20000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Used when a camera or storage permission is denied with no rationale available. Back and
     * outside touches do not close the dialog, so the user must either cancel, which closes the
     * activity, or open the app settings.
     */
    private void showPermissionDialog(String message){
        HorizontalAlertDialog builder = new HorizontalAlertDialog(this,
                getString(R.string.permission_required), message);
        builder.setNegativeButton(getString(R.string.cancel)).setOnClickListener(this::onPermissionCancel);
        builder.setPositiveButton(getString(R.string.ok)).setOnClickListener(this::onOpenSettingsClick);
        dialog = builder.buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showDialog(String title, CharSequence message,
                            String positiveButtonText, String negativeButtonText,
                            View.OnClickListener positiveOnClick, View.OnClickListener negativeOnClick) {

        // Any dialog still showing is dismissed before the field is overwritten, so it is not left
        // on screen without a reference.
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
        dialog = AppHelpers.createTwoButtonDialog(this, title, message, positiveButtonText,
                negativeButtonText, positiveOnClick, negativeOnClick).buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Asks whether the device's location settings satisfy locationRequest. Success starts updates.
     * A resolvable failure opens the system dialog, whose answer comes back to onActivityResult
     * with request code 160. Any other failure is only logged.
     */
    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(PublicActivity.this);
        Task<LocationSettingsResponse> task =
                settingsClient.checkLocationSettings(locationSettingsRequest);
        // Passing the activity scopes both listeners to it, so the Tasks API removes them when the
        // activity stops.
        task.addOnSuccessListener(this, this::onLocationSettingsSuccess);
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        // Start the resolution dialog
                        ((ResolvableApiException) e).startResolutionForResult(PublicActivity.this,
                                160);
                    } catch (IntentSender.SendIntentException sendEx) {
                        Log.e(ErrorLogger.getStepInfo(), getClass().toString() + "task::onFailure:sendEx: " + sendEx.getMessage());
                    }
                }else{
                    Log.e(ErrorLogger.getStepInfo(), getClass().toString() + "task::onFailure::e: " + e.getMessage());
                }
            }
        });
    }

    private void onPermissionCancel(View view) {
        // Cancelling the settings dialog ends the activity entirely, after clearing the
        // application's current-activity reference.
        getGlobalApp().setCurrentActivity(null);
        dialog.dismiss();
        finish();
    }

    private void onOpenSettingsClick(View view){
        // Cleared so that the next onResume, after the user returns from the settings screen,
        // continues the permission chain.
        permissionDeclined = false;
        dialog.dismiss();
        //Open settings
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse settingsResponse){
        // The settings already satisfy the request, so updates start at once.
        locationGranted = true;
        startLocationUpdates();
    }

    private void onAllowLocationClick(View view){
        // The allow button makes the same request, code 81, that checkLocationPermission makes
        // directly.
        dialog.dismiss();
        //Request a permission
        ActivityCompat.requestPermissions(PublicActivity.this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                81);
    }

    private void onDeclineLocationClick(View view){
        // Blocks further permission requests from onResume until something clears the flag.
        permissionDeclined= true;
        dialog.dismiss();
    }

    private void showLocationRationale() {
        View.OnClickListener onPositiveClick = this::onAllowLocationClick;
        View.OnClickListener onNegativeClick = this::onDeclineLocationClick;
        // The body text carries an inline location icon built by AppHelpers.createImageSpan.
        SpannableString content = AppHelpers.createImageSpan(this, getString(R.string.allow_device_location_access_body), R.drawable.ic_location_not_listed_light);
        showDialog(getString(R.string.allow_device_location_access), content,
                getString(R.string.ok_understood), getString(R.string.cancel),
                onPositiveClick, onNegativeClick);
    }

    protected void setSession(WorkerApiClient newSession) {
        session = newSession;
    }

    /**
     * Places a custom layout over the default Snackbar content. An empty title selects the
     * no-title layout, an icon of -1 means no icon, and a textColor of -1 keeps the layout's own
     * text colours. The colour arguments are resource ids resolved through AppHelpers.
     */
    public void showSnackBar(String title, String message, int icon, int backgroundColor, int textColor) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.publicSnackBar), "", Snackbar.LENGTH_LONG);
        // get snackbar view
        Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackbar.getView();
        // hide the default text view
        View tvDef = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
        // The default text and action are made invisible rather than removed, and the custom view
        // is then inserted at index 0 of the snackbar layout.
        tvDef.setVisibility(View.INVISIBLE);
        // hide the default action view
        View aDef = snackBarView.findViewById(com.google.android.material.R.id.snackbar_action);
        aDef.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.custom_snack_bar, null);

        LinearLayout snackBarWithTitleLayout = customView.findViewById(R.id.snackBarWithTitleLayout);
        TextView snackBarWithIconTitle = customView.findViewById(R.id.snackBarTitle);
        TextView snackBarWithIconText = customView.findViewById(R.id.snackBarText);

        LinearLayout snackBarNoTitleLayout = customView.findViewById(R.id.snackBarNoTitleLayout);
        TextView snackBarNoTitleTv = customView.findViewById(R.id.snackBarNoTitleText);

        //Check whether to show snack bar with or without title
        if(title.isEmpty()){
            //Show no title snack bar
            snackBarWithTitleLayout.setVisibility(View.GONE);
            snackBarNoTitleTv.setText(message);
        }else{
            //Show snack bar with title
            snackBarNoTitleLayout.setVisibility(View.GONE);
            snackBarWithIconTitle.setText(title);
            snackBarWithIconText.setText(message);
        }
        if(icon != -1) {
            Drawable drawablePartCreator = AppHelpers.getDrawable(this, icon);
            snackBarWithIconTitle.setCompoundDrawables(drawablePartCreator,null,null,null);
        }

        snackBarView.setBackgroundColor(AppHelpers.getColor(this, backgroundColor));

        if(textColor != -1){
            int text = AppHelpers.getColor(this, textColor);
            snackBarWithIconTitle.setTextColor(text);
            snackBarWithIconText.setTextColor(text);
        }

        // add the custom view
        snackBarView.addView(customView, 0);
        snackbar.show();
    }

    protected void hideProgress() {
        if (progressHelper != null && progressHelper.isVisible())
            progressHelper.hide();
    }

    /**
     * Creates the overlay and the handler if either is missing, and removes anything still pending
     * on the handler before showing.
     */
    public void showProgress() {
        if (progressHelper == null)
            progressHelper = new ProgressOverlay(findViewById(R.id.publicProgressLayout), false);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            handler = new Handler();
        }
        progressHelper.show();
    }

    public GlobalClass getGlobalApp() {
        return globalApp;
    }

    /**
     * Returns the cached fix only while fine location is granted and the fix is at most two
     * minutes old, measured from the fix's timestamp to now. Example: a fix stamped 130000 ms ago
     * is dropped and null is returned; one stamped 60000 ms ago is returned. Callers must handle
     * null.
     */
    public Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            lastLocation = null;
        } else {
            if(lastLocation != null){
                long delta = System.currentTimeMillis() - lastLocation.getTime();
                if(delta > 120000) {//two minutes in millisecs
                    lastLocation = null;
                }
            }
        }
        return lastLocation;
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    protected WorkerApiClient getSession() {
        return session;
    }

    public boolean isFromTermsAndConditions() {
        // A missing extra reads as false.
        return getIntent().getBooleanExtra("FromTermsAndConditions", false);
    }

    @Override
    public void onBackPressed() {
        // When a fragment is registered, back signs out instead of leaving the activity.
        if (backPressHandler != null) {
            backPressHandler.signOut();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public);

        globalApp = (GlobalClass) getApplication();
        session = globalApp.getApiClient();
        // Private preferences file that the public screens reach through getPreferences.
        preferences = getSharedPreferences("SP_FILE_TB", MODE_PRIVATE);

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        progressHelper = new ProgressOverlay(findViewById(R.id.publicProgressLayout), false);
        handler = new Handler();

        // The GoOnWithLogIn extra takes priority and is passed on to the login screen. With no API
        // client, the splash screen takes over and this activity finishes. Otherwise
        // SessionManager receives the application object and the landing screen opens; only this
        // last path sets SessionManager.
        NavController navController = Navigation.findNavController(this, R.id.container);

        boolean signIn = getIntent().getBooleanExtra("GoOnWithLogIn", false);
        if (signIn) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("GoOnWithLogIn", true);
            navController.navigate(R.id.navigation_login, bundle);
        } else if (session == null) {
            Intent intent = new Intent(this, SplashScreen.class);
            startActivity(intent);
            finish();
        } else {
            SessionManager.getInstance().setGlobalClass(globalApp);
            navController.navigate(R.id.navigation_landing);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates run only while the activity is in the foreground; onResume starts them again
        // when the token is set and locationGranted is true.
        stopLocationUpdates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 160 matches the resolution started in checkLocationSettings, and RESULT_OK
        // means the user accepted the settings change.
        if (requestCode == 160 && resultCode == RESULT_OK) {
            locationGranted = true;
            startLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Each case reads the permission again with checkSelfPermission instead of indexing
        // grantResults, so an empty result array from an interrupted request counts as a denial.
        switch (requestCode) {
            case 81:
                boolean permgranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Granting only sets locationGranted; a later onResume starts the updates, either
                // directly or through checkLocationPermission.
                if (permgranted) {
                    locationGranted = true;
                } else {
                    locationGranted = false;
                    permissionDeclined = true;
                    // The snack bar appears only while the system still allows a rationale, that
                    // is, while the user can be asked again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showSnackBar("",
                                getString(R.string.snack_bar_location_permission_required),
                                -1, R.color.yellow, R.color.white);
                    }
                }
                break;
            case 82:
                boolean cameraPermGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                // The flag is cleared first, so a denial that still allows a rationale lets the
                // next onResume ask again. Only a denial with no rationale sets the flag and
                // offers the app settings dialog.
                permissionDeclined = false;
                if (cameraPermGranted) {
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        showSnackBar("",
                                getString(R.string.snack_bar_camera_permission_required),
                                -1, R.color.red, R.color.white);
                    } else {
                        permissionDeclined = true;
                        showPermissionDialog(getString(R.string.snack_bar_camera_permission_required));
                    }
                }
                break;
            case 83:
                boolean readExternalStoragePermGranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                // Handled the same way as the camera case, for storage.
                permissionDeclined = false;
                if (readExternalStoragePermGranted) {
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showSnackBar("",
                                getString(R.string.storage_permissions_required_text),
                                -1, R.color.red, R.color.white);
                    } else {
                        permissionDeclined = true;
                        showPermissionDialog(getString(R.string.storage_permissions_required_text));
                    }
                }
                break;
                // Unknown request codes are logged and left to the superclass.
                default:
                    Log.d(ErrorLogger.getStepInfo(), "Permission unexpected::requestCode " + requestCode);
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chain runs only while the access token is empty: storage (83), then camera (82),
        // then location. Each onResume asks for at most one missing permission, so the chain moves
        // forward one step per resume.
        if (session != null) {
            if (session.getAccessToken().isEmpty()) {
                boolean permgranted = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (!permgranted) {
                    if(!permissionDeclined) {
                        //Request a permission
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                83);
                    }
                } else {
                    boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    if (!cameraPermissionGranted) {
                        if(!permissionDeclined) {
                            //Request a permission
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    82);
                        }
                    } else {
                        if(!permissionDeclined) checkLocationPermission();
                    }

                }
            } else if (locationGranted) {
                // With a token present, updates start again only if location was granted earlier
                // during this activity's life.
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is built first because the settings check reads it, and the check is skipped
        // until fine location is granted.
        createLocationRequest();
        boolean locationPermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(locationPermissionGranted) {
            checkLocationSettings();
        }
    }

    /**
     * Passing null restores the default back handling.
     */
    protected void setBackPressHandler(PublicFragment normalFragment) {
        backPressHandler = normalFragment;
    }
}
