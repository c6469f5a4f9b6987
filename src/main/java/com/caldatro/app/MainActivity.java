/*
 * Main signed-in screen: onCreate takes the WorkerApiClient from GlobalClass and, when it holds an
 * access token, publishes a Session and sets up location and progress state; otherwise it opens
 * SplashScreen and finishes. Every onResume starts a version check whose success callback can
 * trigger the login/terms check, then, if signed in, requests at most one missing permission in
 * the order storage (83), camera (82), fine location (81). That chain stops once permissionDenied
 * is set. onStart checks the device location settings; once they pass, a single fused-location
 * callback feeds updateBestLocation, and getLastLocation exposes the result only while it is under
 * two minutes old. The activity also supplies shared UI for fragments: custom snackbars, a
 * progress overlay and a back-press delegate.
 */
package com.caldatro.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.network.ApiRequests;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.public_screens.SplashScreen;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.model.Session;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.NewCustomCalendar;
import com.caldatro.app.tools.ProgressOverlay;
import com.caldatro.app.tools.SwipeTouchListener;
import com.caldatro.hws.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Response;

public class MainActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Fragment that receives back presses, and also camera permission results (code 82) after the
     * activity handles them.
     */
    private BaseFragment backPressHandler;
    private DataRepository database;
    /**
     * Cleared in initializeMainScreen and set in onDestroy; isMarkedDestroyed reports it.
     */
    private boolean destroyed;
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Created only by initProgressLayout; showProgress treats a non-null handler plus overlay as
     * proof that the progress layout already exists.
     */
    private Handler handler;
    /**
     * While true, onResume requests no permissions at all. openAppSettings clears it, and so does
     * a granted camera or storage result.
     */
    private boolean permissionDenied;
    /**
     * Null until initProgressLayout runs, which never happens when onCreate sends the user to
     * SplashScreen.
     */
    private ProgressOverlay loadingOverlay;
    private RelativeLayout progressLayout;
    private SharedPreferences appPreferences;
    private WorkerApiClient apiClient;
    private NewCustomCalendar calendar;
    private GlobalClass app;

    /*-----LOCATION SERVICES--------------*/
    private  boolean locationGranted;
    /**
     * Rebuilt on every onStart and used both for the settings check and for the update request.
     */
    private LocationRequest mLocationRequest;
    /**
     * Best fix chosen by updateBestLocation; null until the first result arrives.
     */
    private Location mLastLocation;
    /**
     * Created only in initializeMainScreen.
     */
    private com.google.android.gms.location.FusedLocationProviderClient fusedLocationClient;
    /**
     * Kept so that stopLocationUpdates can unregister exactly the callback that was registered.
     */
    private com.google.android.gms.location.LocationCallback locationCallback;

    /**
     * Clears permissionDenied first so that the onResume run after returning from settings resumes
     * the permission chain. The intent opens this package's app details screen.
     */
    private void openAppSettings(View view) {
        permissionDenied = false;
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

    }

    /**
     * Marks that settings are acceptable; startLocationUpdates still checks the runtime permission
     * itself.
     */
    private void onLocationSettingsSatisfied(LocationSettingsResponse locationSettingsResponse) {
        locationGranted = true;
        startLocationUpdates();
    }

    /**
     * Only a ResolvableApiException carries a dialog the user can act on. Other failures are
     * logged, and updates are not started from here.
     */
    private void handleLocationSettingsError(Exception e) {
        if (e instanceof ResolvableApiException) {
            try {

                // Show the resolution dialog; the result arrives in onActivityResult().
                ResolvableApiException rae = (ResolvableApiException) e;
                // Request code 160 is matched in onActivityResult.
                rae.startResolutionForResult(MainActivity.this, 160);
            } catch (IntentSender.SendIntentException sendEx) {
                Log.e(ErrorLogger.getStepInfo(), "sendEx", sendEx);
            }
        } else {
            Log.d(ErrorLogger.getStepInfo(), e + " is not instance of ResolvableApiException");
        }
    }

    private void setupNavigation() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Bind the bottom navigation to the navigation controller of the container
        androidx.navigation.ui.NavigationUI.setupWithNavController(navView, Navigation.findNavController(this, R.id.container));
    }

    /**
     * Needs mLocationRequest from onStart and fusedLocationClient from initializeMainScreen, and
     * does nothing while fine location is not granted.
     */
    private void startLocationUpdates(){
        boolean permissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (permissionGranted) {
            // Each call removes the previously stored callback before replacing locationCallback,
            // so only one callback is ever registered.
            stopLocationUpdates();
            locationCallback = new com.google.android.gms.location.LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Guard kept for a null result, which is then ignored without touching
                    // mLastLocation.
                    if (locationResult == null) {
                        return;
                    }
                    // One result can batch several fixes. They are passed in list order, so a
                    // later fix competes against any earlier one just accepted.
                    for (Location location : locationResult.getLocations()) {
                        Log.d(ErrorLogger.getStepInfo(), "MainActivity::Location: "+location.toString());
                        updateBestLocation(location);
                    }
                }
            };

            // A null Looper makes the callback run on the calling thread's looper, here the main
            // thread.
            fusedLocationClient.requestLocationUpdates(
                    mLocationRequest,
                    locationCallback,
                    null
            );
        }
    }

    private void stopLocationUpdates() {

        if (locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * The first fix seeds mLastLocation. A newer fix replaces it when it is more accurate and
     * under 2001 m accuracy, or when it is more than 120000 ms (two minutes) newer, whatever its
     * accuracy. Example: stored 50 m at t=0; a 80 m fix at t=60000 is ignored, while the same fix
     * at t=130000 replaces it because 130000 > 120000.
     */
    private void updateBestLocation(Location location) {
        mLastLocation = (mLastLocation == null) ? location : mLastLocation;
        if (location != null) {
            long timedelat = location.getTime() - mLastLocation.getTime();
            if ((location.getAccuracy() < mLastLocation.getAccuracy()
                    && (location.getAccuracy() < 2001)) || ((timedelat) > 1000 * 120)) {
                mLastLocation = location;
            }
        }
    }

    /**
     * With permission, updates start only once locationGranted has been set by the settings check
     * or its resolution. Without permission, it shows the explanatory dialog when Android says a
     * rationale is due, and otherwise asks directly with code 81.
     */
    private void checkLocationPermission(){
       if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
           if(locationGranted)
               startLocationUpdates();
        }else {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationRationale();
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION }, 81);
            }
        }
    }

    /*-----END LOCATION SERVICES--------------*/

    private void verifyLoginSet(){

        // Sends an empty POST with the access token; tncCallback handles the reply.
        new ApiRequests(tncCallback).postEmptyWithToken(apiClient.getAccessToken(),
                apiClient.getServerUrl(),"api/loginSet");

    }

    private void checkAppVersion(){

        // Unauthenticated GET. versionCallback decides whether the app continues or switches to
        // UpdateRequiredActivity.
        new ApiRequests(versionCallback).get(apiClient.getServerUrl(),"api/mobile/public/version?client_id=YOUR_CLIENT_ID");

    }

    private void createLocationRequest(){
        mLocationRequest = new LocationRequest();
        // Intervals are in milliseconds: an update every 30 s, and never faster than every 15 s.
        mLocationRequest.setInterval(30000);
        mLocationRequest.setFastestInterval(15000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Non-cancelable: Cancel finishes the activity, and OK opens app settings. It is used after a
     * camera or storage denial when shouldShowRequestPermissionRationale is false, where asking
     * again would not show a system prompt.
     */
    private void showPermissionRationale(String message) {

        HorizontalAlertDialog builder = new HorizontalAlertDialog(this, getString(R.string.permission_required), message);

        builder.setNegativeButton(getString(R.string.cancel)).setOnClickListener
                (v -> exitApp(v));

        builder.setPositiveButton(getString(R.string.ok)).setOnClickListener
                (v -> openAppSettings(v));

        dialog = builder.buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Dismisses through the shared dialog field, which still points at this dialog because
     * showPermissionRationale just assigned it.
     */
    private void exitApp(View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Any dialog already showing is dismissed first because the single dialog field is reused. The
     * button handlers (requestLocationPermission, onPermissionDeferred) dismiss whatever that
     * field holds, so it must point at the visible dialog.
     */
    private void showDialog(String title, CharSequence message, String positiveButtonText, String negativeButtonText, View.OnClickListener onClickListenerOk, View.OnClickListener onClickListenerCancel) {

        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();

        }

        dialog = AppHelpers.createTwoButtonDialog(this, title, message, positiveButtonText, negativeButtonText, onClickListenerOk, onClickListenerCancel).buildDialog();
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Decides from the version endpoint whether the session may continue.
     */
    private final ApiCallback versionCallback = new ApiCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> response, String serviceCalled) {
            ResponseBody apiResponse = response.body();
            if(apiResponse!=null){
                try{
                    JsonObject jsonObject = AppHelpers.parseJsonObject(apiResponse.string());
                    // Expected shape: {"data":{"results":{...}}}, where results holds either
                    // "error" or a boolean "valid".
                    JsonObject results = jsonObject.get("data").getAsJsonObject().get("results").getAsJsonObject();
                    /*
                    If valid = true then app can run as normal
                     */
                    if(results.has("error") || results.get("valid").getAsBoolean()) {
                        // The login/terms check runs only for a signed-in client with a non-empty
                        // token.
                        if (apiClient != null && !apiClient.getAccessToken().isEmpty()) {
                            verifyLoginSet();
                        }
                    }else {
                        Intent i = new Intent(MainActivity.this, UpdateRequiredActivity.class);
                        // Clearing the task removes this activity and the rest of the back stack,
                        // so Back cannot leave the update screen for the app.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }catch (IOException ex){
                    ErrorLogger.logErrorWithKey("CheckVersion exception",ex, ex.getMessage());
                    // A body that cannot be read is handled like an error response, which only
                    // logs.
                    onError(response, serviceCalled);
                }
            }else{
                onError(response, serviceCalled);
            }
        }

        @Override
        public void onError(Response<ResponseBody> response, String serviceCalled) {
            int code = response.code();
            String errorResponse = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(),"service: "+ serviceCalled);
            Log.d(ErrorLogger.getStepInfo(),"code: "+ code);
            Log.d(ErrorLogger.getStepInfo(),"response: "+ errorResponse);
        }

        @Override
        public void onFailure(Throwable throwable) {
            String message = "error";
            if(throwable.getMessage() != null){
                message = throwable.getMessage();
            }
            ErrorLogger.setCustomKey("CheckVersion onFailure",message);
        }
    };

    /**
     * Handles the loginSet reply: only an explicit tnc_accepted=false opens the terms screen.
     */
    private final ApiCallback tncCallback = new ApiCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> response, String serviceCalled) {
            ResponseBody apiResponse = response.body();
            if(apiResponse!=null){
                try{
                    JsonObject jsonObject = AppHelpers.parseJsonObject(apiResponse.string());

                    // A reply without tnc_accepted goes to onError and is only logged; true needs
                    // no action.
                    if(jsonObject.has("tnc_accepted")) {
                        if(!jsonObject.get("tnc_accepted").getAsBoolean()){
                            Intent intent = new Intent(MainActivity.this, TermsAndConditionsActivity.class);
                            // The UpdateTnc extra is set to true for TermsAndConditionsActivity.
                            intent.putExtra("UpdateTnc", true);
                            startActivity(intent);
                        }
                    }else{
                        onError(response,serviceCalled);
                    }


                }catch (IOException ex){
                    // A read failure is logged with no retry, so the terms check is skipped until
                    // the next successful version check.
                    ErrorLogger.logException(ex);
                }

            }else{
                onError(response,serviceCalled);
            }

        }

        @Override
        public void onError(Response<ResponseBody> response, String serviceCalled) {
            int code = response.code();
            String errorResponse = AppHelpers.getErrorMessage(response);
            Log.d(ErrorLogger.getStepInfo(), code +"::"+ errorResponse);
        }

        @Override
        public void onFailure(Throwable throwable) {
            String message = "error";
            if(throwable.getMessage() != null){
                message = throwable.getMessage();
            }

            ErrorLogger.setCustomKey("It failed checking TNC status",message);
        }
    };

    /**
     * OK dismisses and requests the permission with code 81. Cancel sets permissionDenied, which
     * stops onResume from asking again until something clears the flag.
     */
    public void showLocationRationale() {
        View.OnClickListener ok = v -> requestLocationPermission(v);
        View.OnClickListener cancel = v -> onPermissionDeferred(v);

        SpannableString message = AppHelpers.createImageSpan(this, getString(R.string.allow_device_location_access_body), R.drawable.ic_location_not_listed_light);

        showDialog(this.getString(R.string.allow_device_location_access), message, this.getString(R.string.ok_understood), this.getString(R.string.cancel), ok, cancel);

    }

    private void requestLocationPermission(View view) {
        dialog.dismiss();
        requestLocationPermission();
    }

    /**
     * Uses code 81, the same as checkLocationPermission, so the answer is handled by the location
     * branch of onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        androidx.core.app.ActivityCompat.requestPermissions(
                MainActivity.this,
                new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                81);
    }

    private void onPermissionDeferred(View view) {
        permissionDenied = true;
        dialog.dismiss();
    }

    protected void openSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        startActivity(intent);
        // Finishing keeps this activity off the back stack, so Back from the splash screen cannot
        // return to an unsigned main screen.
        finish();
    }

    public void setCalendar(NewCustomCalendar calendar) {
        this.calendar = calendar;
    }

    protected void setBackPressHandler(BaseFragment fragment){
        backPressHandler = fragment;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    /**
     * An empty titleText selects the single-line layout; otherwise the titled layout is used. An
     * icon of -1 means none, and any icon is drawn on the title view, which is visible only in the
     * titled layout. A null callback leaves a transparent button with no listener. The background
     * is a color resource id.
     */
    public void showSnackBar(String titleText, String text, int icon, int background,
                             final BaseFragment.SnackBarCallback callback) {

        // Duration 0 is Snackbar.LENGTH_LONG. The default message is empty because the custom
        // layout carries the text.
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.container), "", 0);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView snackTextView = snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_text);
        // The built-in text and action views are hidden so that only the inflated custom layout
        // shows.
        snackTextView.setVisibility(View.INVISIBLE);
        TextView snackActionView = snackbarLayout.findViewById(com.google.android.material.R.id.snackbar_action);
        snackActionView.setVisibility(View.INVISIBLE);

        LayoutInflater factory = (LayoutInflater) getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View snackLayout = factory.inflate(R.layout.custom_snack_bar, null);

        LinearLayout snackBarMultiText = snackLayout.findViewById(R.id.snackBarWithTitleLayout);
        TextView snackBarTitle = snackLayout.findViewById(R.id.snackBarTitle);
        TextView snackBarText = snackLayout.findViewById(R.id.snackBarText);

        LinearLayout snackBarSingleTextLayout = snackLayout.findViewById(R.id.snackBarNoTitleLayout);
        TextView snackBarSingleText = snackLayout.findViewById(R.id.snackBarNoTitleText);

        ImageButton button = snackLayout.findViewById(R.id.snackBarButton);

        if(titleText.isEmpty()) {
            snackBarMultiText.setVisibility(View.GONE);
            snackBarSingleText.setText(text);
        }else{
            snackBarSingleTextLayout.setVisibility(View.GONE);
            snackBarTitle.setText(titleText);
            snackBarText.setText(text);
        }

        if(icon != -1){

            snackBarTitle.setCompoundDrawables(AppHelpers.getDrawable(this, icon), null, null, null);

        }

        if(callback != null) {
            button.setImageResource(R.drawable.ic20_snack_bar_next);
            button.setOnClickListener(view -> callback.onAction());
        }else{
            button.setImageResource(android.R.color.transparent);
            button.setOnClickListener(null);
        }

        snackbarLayout.setBackgroundColor(AppHelpers.getColor(this, background));
        // Add the custom snack view to your Snackbar Layout
        snackbarLayout.addView(snackLayout, 0);

        /* SWIPE Functionality only on the container */

        snackbarLayout.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                // Left and right swipes start a slide-out animation and dismiss immediately; a
                // downward swipe only dismisses.
                snackbarLayout.animate()
                        .translationX(-snackbarLayout.getWidth())
                        .alpha(1.0f)
                        .setListener(null);
                snackbar.dismiss();
            }

            @Override
            public void onSwipeDown() {
                snackbar.dismiss();
            }

            @Override
            public void onSwipeRight() {
                snackbarLayout.animate()
                        .translationX(snackbarLayout.getWidth())
                        .alpha(1.0f)
                        .setListener(null);
                snackbar.dismiss();
            }
        });

        snackbar.show();

    }


    /**
     * Does nothing if the overlay was never created or is already hidden. Otherwise it hides the
     * overlay and shows the navigation container again.
     */
    public void hideProgress(){

        if(loadingOverlay != null && loadingOverlay.isVisible()) {

            loadingOverlay.hide();
            progressLayout.setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);

        }

    }



    /**
     * The first call builds the overlay through initProgressLayout. Later calls drop any pending
     * handler messages before showing again. The container is hidden while the overlay is visible.
     */
    public void showProgress(){

        if(handler != null && loadingOverlay != null) {
            handler.removeCallbacksAndMessages(null);
        }else{
            initProgressLayout();
        }
        findViewById(R.id.container).setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        loadingOverlay.show();

    }

    public NewCustomCalendar getCalendar() {
        return calendar;
    }

    protected BaseFragment getBackPressHandler(){
        return backPressHandler;
    }

    protected DataRepository getDatabase() {
        return database;
    }

    /**
     * Request 160 comes back from the location settings resolution dialog. Setting locationGranted
     * lets the next checkLocationPermission, run from onResume, start updates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case 160:
                locationGranted = true;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // When a fragment is registered, Back goes to its navigateToMain instead of the default
        // behaviour.
        if (backPressHandler != null) {
            backPressHandler.navigateToMain();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come after setContentView because it looks up nav_view and the container in that
        // layout.
        setupNavigation();

        /* Initializations for all the fields */
        app = (GlobalClass)getApplication();
        apiClient = app.getApiClient();
        appPreferences = getSharedPreferences("SP_FILE_TB", 0);
        // SessionManager receives the application before the sign-in decision, so it is set on
        // both paths.
        SessionManager.getInstance().setGlobalClass(app);

        //Inits access to firebase
        FirebaseAnalytics.getInstance(this);

        // Signed in means a client exists and its access token is non-empty; the same test is
        // repeated in onResume and in versionCallback.
        if(apiClient != null && !apiClient.getAccessToken().isEmpty()){
            ErrorLogger.setCustomKey("username", appPreferences.getString("PREFS_APP_USER", ""));
            initializeMainScreen();
        }else{
            openSplashScreen();
        }
    }

    /**
     * Builds a Session from the client's tokens and profile plus the username stored under
     * PREFS_APP_USER, and publishes it through the SessionManager singleton.
     */
    private void initializeMainScreen() {

        /* User details Manager */
         final Session sessionManager = new Session(apiClient.getAccessToken(), apiClient.getRefreshToken(), apiClient.getFirstName(),
                apiClient.getMiddleName(), apiClient.getLastName(), appPreferences.getString("PREFS_APP_USER", ""),
                apiClient.getEmail(), apiClient.getPhone());

        sessionManager.setServerUrl(apiClient.getServerUrl());

        sessionManager.setCustomMode(apiClient.getServerMode().name());

        SessionManager.getInstance().setCurrentUser(sessionManager);

        /*-----START INITIALIZATION LOCATION SERVICES-----*/

        fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(MainActivity.this);

        getIntent().getExtras();

        destroyed = false;

        database = new DataRepository(getApplicationContext());

        // The container stays hidden and the progress layout visible until a caller runs
        // hideProgress.
        initProgressLayout();

    }

    /**
     * Creates a fresh overlay and Handler on each call, and switches the screen to the progress
     * state immediately.
     */
    private void initProgressLayout() {

        progressLayout = findViewById(R.id.progressLayout);

        loadingOverlay = new ProgressOverlay(progressLayout, true);

        findViewById(R.id.container).setVisibility(View.GONE);

        progressLayout.setVisibility(View.VISIBLE);

        handler = new Handler();
    }


    @Override
    public void onDestroy() {

        if(!destroyed) {
            destroyed = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while in the background. onResume calls checkLocationPermission, which
        // restarts them if locationGranted is still set.
        stopLocationUpdates();

    }

    /**
     * Each branch re-reads the actual permission state rather than trusting grantResults. For
     * location, a denial sets permissionDenied and shows a snackbar only while a rationale still
     * applies. For camera and storage, a denial with rationale shows a snackbar, and a denial
     * without rationale opens the settings dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 81: {

                int permissionResult = androidx.core.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                switch (permissionResult){

                    case PackageManager.PERMISSION_GRANTED:
                        locationGranted = true;
                        break;
                    case PackageManager.PERMISSION_DENIED:
                        locationGranted = false;
                        // Stops the permission chain in onResume; a later location grant does not
                        // clear this flag.
                        permissionDenied = true;
                        boolean rationaleShown = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
                        if (rationaleShown) {
                            showSnackBar("", getString(R.string.snack_bar_location_permission_required), -1, R.color.yellow, null);
                        }

                        break;
                    default:
                        Log.d(ErrorLogger.getStepInfo(),"Unexpected code: "+ permissionResult);
                        break;
                }

                return;
            }

            case 82:

                int permissionResult = androidx.core.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA);

                switch (permissionResult){
                    case PackageManager.PERMISSION_GRANTED:
                        permissionDenied = false;
                        break;
                    case PackageManager.PERMISSION_DENIED:

                        boolean rationaleShown = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                        if (rationaleShown) {
                            // Show UI explaining to user feature is now unavailable
                            showSnackBar("", getString(R.string.snack_bar_camera_permission_required), -1, R.color.red, null);
                        }else{
                            permissionDenied = true;
                            showPermissionRationale(getString(R.string.snack_bar_camera_permission_required));
                        }
                        break;
                    default:
                        Log.d(ErrorLogger.getStepInfo(),"Unexpected code: "+ permissionResult);

                        break;
                }
                // The current fragment gets the result too: BaseFragment.launchCamera asks through the activity.
                if (backPressHandler != null)
                    backPressHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 83:

                int permissionResult2 = androidx.core.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                switch (permissionResult2){
                    case PackageManager.PERMISSION_GRANTED:
                        permissionDenied = false;
                        break;
                    case PackageManager.PERMISSION_DENIED:

                        boolean rationaleShown = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (rationaleShown) {
                            // Show UI explaining to user feature is now unavailable
                            showSnackBar("", getString(R.string.storage_permissions_required_text), -1, R.color.red, null);
                        } else {
                            permissionDenied = true;
                            showPermissionRationale(getString(R.string.storage_permissions_required_text));
                        }
                        break;
                    default:
                        Log.d(ErrorLogger.getStepInfo(),"Unexpected code: "+ permissionResult2);

                        break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

    }

    @Override
    public void onResume() {
        super.onResume();

        checkAppVersion();

        if(apiClient != null && !apiClient.getAccessToken().isEmpty()) {

            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED && !permissionDenied) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        83);
            } else if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED && !permissionDenied) {
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.CAMERA},
                        82);
            } else {
                if (!permissionDenied)
                    checkLocationPermission();
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt before the settings check because both that check and startLocationUpdates read
        // mLocationRequest.
        createLocationRequest();

        boolean permissionGranted = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        // Without fine location permission yet, no settings check runs on this start.
        if (permissionGranted) {
            checkLocationSettings();
        }
    }

    private void checkLocationSettings(){
        /*
            Check that the device location settings
            satisfy the location request.
         */
        com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        com.google.android.gms.tasks.Task<LocationSettingsResponse> result =
                com.google.android.gms.location.LocationServices.getSettingsClient(MainActivity.this).checkLocationSettings(builder.build());

        result.addOnSuccessListener(MainActivity.this, locationSettingsResponse -> {
            // All location settings are satisfied. The client can initialize location
            // requests here.
            onLocationSettingsSatisfied(locationSettingsResponse);
        });
        result.addOnFailureListener(MainActivity.this, e -> {
            handleLocationSettingsError(e);
        });
    }

    public GlobalClass getApp() {
        return app;
    }

    /**
     * Returns null without fine location permission, or when the stored fix is more than 120000 ms
     * old by wall clock; in both cases the stored fix is also cleared. Example: fix time 1000000
     * and now 1130000 gives 130000 > 120000, so the result is null.
     */
    public Location getLastLocation(){


        if(!AppHelpers.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            mLastLocation = null;
            return mLastLocation;
        }else{
            if(mLastLocation != null){
                long startTime = mLastLocation.getTime();
                long totalTime = System.currentTimeMillis() - startTime;
                // In milliseconds.
                if(totalTime > 1000 * 120){
                    mLastLocation = null;
                    return mLastLocation;
                }
            }
        }

        return mLastLocation;

    }

    protected SharedPreferences getAppPreferences(){
        return  appPreferences;
    }

    public WorkerApiClient getApiClient() {
        return  apiClient;
    }

    protected IBinder getDecorWindowToken(){
        // The token is null until the decor view is attached to a window.
        return getWindow().getDecorView().getWindowToken();
    }

    public boolean isMarkedDestroyed() {
        return destroyed;
    }

    protected boolean isLoading() {
        return loadingOverlay.isVisible();
    }

}
