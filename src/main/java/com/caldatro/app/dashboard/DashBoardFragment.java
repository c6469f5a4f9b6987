/*
 * Drives the worker dashboard: a one-group expandable list shows the current shift with a map, and
 * a central main button checks in, checks out, changes work status or toggles availability.
 * Resumes (unless a photo check is pending with a connection) and the one-minute timer call
 * refreshShift, which first uploads any locally queued checks one at a time through
 * syncPendingChecks, then asks the server for worker status, loads the stored assignment and
 * redraws through updateShiftUi. A check goes to the server when the device has network and
 * nothing is queued; otherwise, or when the server reports an error or no connection, it is stored
 * offline with a clock-corrected time and applied to the screen locally. Fields such as
 * currentShift, now, timeCaptureEnabled, cameraPending and syncing carry state between these
 * asynchronous callbacks, and most server callbacks check isAdded before touching the views.
 */
package com.caldatro.app.dashboard;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.Navigation;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ResultCallback;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.screens.Screens;
import com.caldatro.app.help.HelpDialog;
import com.caldatro.app.persistence.Report;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.TouchableMapFragment;
import com.caldatro.hws.workerapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Dashboard showing the current shift and the check in / check out controls.
 * Server response codes: -1 error, 1 invalid grant, 2 no connection, 3 success.
 */
public class DashBoardFragment extends BaseFragment {

    /**
     * Host activity, cast once in onCreate; it supplies the context, last known location,
     * permission requests and window manager used throughout, so later callbacks all assume the
     * host is a MainActivity.
     */
    private MainActivity mainActivity;

    /**
     * Shift being displayed and acted on. It starts as an empty Session, is swapped for the API
     * client's current assignment by updateStartedFlag, for the stored one by onShiftReloaded or
     * for an empty Session when there is no shift, and is edited in place by onCheckDbSaved; the
     * list adapter reads it on every redraw.
     */
    private Session currentShift;
    /**
     * Reference time of the last redraw, either server time from the API client or the local clock
     * minus the saved offset; the main button click and the offline check path compute time-until
     * values from it rather than from a fresh clock reading.
     */
    private Calendar now;

    private ExpandableListView shiftList;
    private ShiftListAdapter adapter;

    private ImageButton addStatusButton;

    private ImageView mainButtonBackground;
    private ProgressBar shiftProgressBar;
    private ImageButton mainButton;

    private RelativeLayout mainButtonLayout, mainButtonTextLayout, syncLayout;
    private TextView mainButtonHeader, mainButtonAction;
    private ImageView mainButtonStatusIcon;
    private ProgressBar mainButtonProgress, syncProgress;
    private TextView syncText;

    private LinearLayout shiftInfoLayout, offlineModeBubble, checkUnavailableLayout;
    private TextView shiftInfoHeader, shiftInfoText, offlineModeText;

    /**
     * Latest local-storage task started by a refresh or reload; onPause cancels it together with
     * currentRequest.
     */
    private AsyncTask pendingRequest;
    /**
     * Latest server call; each new request overwrites the field, so only the most recent one is
     * cancelled in onPause.
     */
    private ServerRequestTask currentRequest;

    /**
     * Sixty-second countdown; restartRefreshTimer resets it on every redraw and after offline
     * checks, so a silent refresh fires one minute after the screen last changed.
     */
    private CountDownTimer refreshTimer;
    private Animation rotationAnimation;

    /**
     * Single slot for the location alert and the warning dialog; each dismisses whatever is
     * showing before replacing it, and onPause dismisses it.
     */
    private AlertDialog dialog;
    /**
     * Map delivered by the child view's map fragment; removeMap does nothing until this is set.
     */
    private GoogleMap map;
    private HelpDialog dialogHelper;

    /**
     * timeCaptureEnabled mirrors the stored preference and decides whether the main button
     * controls show; cameraPending spans openCamera to the end of the photo check; syncing is true
     * while queued checks upload and silences success snack bars; buttonsHidden is true while the
     * shift group is expanded and makes updateLayoutVisibility a no-op.
     */
    private boolean timeCaptureEnabled, cameraPending, syncing, buttonsHidden;

    @Override
    protected void navigateToMain() {
        // Back navigation is delegated to the base fragment's back handling.
        handleBackPress();
    }

    @Override
    public void onRefreshFinished() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate, so mainActivity is already set for loading the animation, and
        // before onResume and onPause, which rely on the timer existing.
        super.onActivityCreated(savedInstanceState);
        //Every time the timer runs out the shift data is reloaded
        refreshTimer = new CountDownTimer(60 * 1000 /*60 secs.*/, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                //nothing to do on second elapsed
            }

            @Override
            public void onFinish() {
                //Reload the shift data
                getApiClient().logDebug(ErrorLogger.getStepInfo(), "Refresh!");
                // Silent reload: no progress overlay, and async false so onAssignmentLoaded copies
                // the stored completed flag instead of forcing it.
                refreshShift(false, false);
            }
        };
        rotationAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.rotation_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity)getActivity();
        // Gives currentShift a value before the first load finishes.
        currentShift = new Session();
        now = Calendar.getInstance();
        cameraPending = false;
        syncing = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Init layout
        final View layout = inflater.inflate(R.layout.fragment_dashboard,
                container, false /* attachToRoot */);
        shiftList = layout.findViewById(R.id.dashboardShiftExpandableView);
        shiftInfoLayout = layout.findViewById(R.id.dashboardShiftInfoLayout);
        shiftInfoHeader = layout.findViewById(R.id.dashboardShiftInfoHeader);
        shiftInfoText = layout.findViewById(R.id.dashboardShiftInfoText);
        mainButtonBackground = layout.findViewById(R.id.dashboardMainButtonBackground);
        shiftProgressBar = layout.findViewById(R.id.dashboardShiftProgressBar);
        mainButton = layout.findViewById(R.id.dashboardMainButton);
        mainButtonLayout = layout.findViewById(R.id.dashboardMainButtonLayout);
        mainButtonTextLayout = layout.findViewById(R.id.dashboardMainButtonTextLayout);
        mainButtonHeader = layout.findViewById(R.id.dashboardMainButtonTextLayoutHeader);
        mainButtonAction = layout.findViewById(R.id.dashboardMainButtonTextLayoutAction);
        mainButtonStatusIcon = layout.findViewById(R.id.dashboardMainButtonStatusIcon);
        mainButtonProgress = layout.findViewById(R.id.dashboardMainButtonProgressBar);
        addStatusButton = layout.findViewById(R.id.dashboardAddStatusButton);
        Button locationButton = layout.findViewById(R.id.locationButton);
        Button addShiftButton = layout.findViewById(R.id.dashboardAddShiftButton);
        Button intercomChatButton = layout.findViewById(R.id.dashboardIntercomChatButton);
        syncLayout = layout.findViewById(R.id.dashboardSyncLayout);
        syncProgress = layout.findViewById(R.id.dashboardSyncProgress);
        syncText = layout.findViewById(R.id.dashboardSyncText);
        offlineModeBubble = layout.findViewById(R.id.dashboardOfflineModeBubble);
        checkUnavailableLayout = layout.findViewById(R.id.dashboardCheckUnavailable);
        offlineModeText = layout.findViewById(R.id.dashboardOfflineModeText);
        ImageButton offlineBubbleButton = layout.findViewById(R.id.dashboardOfflineModeBubbleButton);

        //Init interaction objects
        addShiftButton.setVisibility(View.GONE); // add shift button stays hidden
        // Controls start visible; the expand listener sets this flag to keep them hidden.
        buttonsHidden = false;

        adapter = new ShiftListAdapter();
        // The adapter reads currentShift directly, so notifyDataSetChanged after any change to the
        // shift redraws the card.
        shiftList.setAdapter(adapter);
        // Expanding the single shift group hides every dashboard control so the child view with
        // its map fills the list; collapsing restores them.
        shiftList.setOnGroupExpandListener(groupPosition -> onGroupExpanded(locationButton, addShiftButton, intercomChatButton, groupPosition));
        shiftList.setOnGroupCollapseListener(groupPosition -> onGroupCollapsed(addShiftButton, intercomChatButton, groupPosition));

        // The touch listener only resizes the button text and returns false, so the click listener
        // below still fires.
        mainButton.setOnTouchListener((view, event) -> onMainButtonTouch(view, event));
        mainButton.setOnClickListener(view -> onMainButtonClick(view));

        // The location button opens the prominent disclosure screen rather than asking for the
        // permission directly.
        locationButton.setOnClickListener(view -> openProminentDisclosure(layout, view));

        addShiftButton.setOnClickListener(view -> {
            Bundle args = new Bundle();
            // Tells the add-job screen it was opened from the dashboard.
            args.putSerializable("previousScreen", Screens.Screen.DASHBOARD);
            Navigation.findNavController(layout).navigate(R.id.action_navigation_dashboard_to_navigation_add_new_job, args);
        });
        addStatusButton.setOnClickListener(view -> showStatusDialog(view));

        intercomChatButton.setOnClickListener(view -> onIntercomClick(view));

        offlineBubbleButton.setOnClickListener(view -> dismissOfflineBubble(view));

        return layout;
    }

    /**
     * Returning from the camera with a connection only shows progress, since the photo result
     * drives the check. Any other resume reloads the shift and pending checks.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Make sure that the device has internet before getting app data
        if (cameraPending && AppHelpers.isNetworkConnected(mainActivity)) {
            // No refresh runs here; the photo result callback carries the pending check forward.
            showProgress();
        } else {
            //no camera check in/out pending || Not connected
            refreshShift(true, false);
        }
    }

    @Override
    public void onPause() {
        //Abort dialogs
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // The help dialog is dismissed through its underlying dialog; dialogHelper is only set
        // once the help button has been pressed.
        if (dialogHelper != null && dialogHelper.getDialog().isShowing()) dialogHelper.getDialog().dismiss();
        //Abort pending request
        if (currentRequest != null) currentRequest.cancel(true);
        // Both the server call and the local-storage task are cancelled with interruption allowed.
        if (pendingRequest != null) pendingRequest.cancel(true);
        //Empty list
        if (adapter != null) {
            // When the group was expanded, collapsing it also runs onGroupCollapsed through the
            // collapse listener, which restores the hidden controls and removes the map.
            shiftList.collapseGroup(0);
            adapter.removeMap();
        }
        //Abort delayed task
        refreshTimer.cancel();
        // Clears any progress overlay left by an unfinished check.
        hideLoading();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only this request code is handled: a grant reopens the camera only while a photo
            // check is still pending, and a denial clears the overlay shown by the main button
            // click.
            case 82:
                //Open the camera if permission granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (cameraPending) openCamera();
                } else {
                    //Permission denied
                    showSnackBar("", getString(R.string.snack_bar_camera_permission_required), -1, R.color.red, null);
                    hideLoading();
                }
                break;

            default:
                //No action determined
                Log.d(ErrorLogger.getStepInfo(), "Invalid req code: " + requestCode
                        + " ::permission: " + Arrays.toString(permissions));
        }
    }

    /**
     * Hides every control on the dashboard while the shift details are open.
     */
    private void onGroupExpanded(final Button locationButton, final Button addShiftButton,
                                 final Button intercomChatButton, final int groupPosition) {
        //Stop animation if it is running
        final Animation animation = mainButtonBackground.getAnimation();
        boolean running = animation != null && animation.hasStarted();
        if (running) {
            // The rotation is cleared before the background is hidden so it does not keep running
            // behind the expanded list.
            mainButtonBackground.clearAnimation();
        }
        //Set views visibility
        shiftInfoLayout.setVisibility(View.INVISIBLE);
        mainButtonBackground.setVisibility(View.INVISIBLE);
        shiftProgressBar.setVisibility(View.INVISIBLE);
        mainButton.setVisibility(View.INVISIBLE);
        mainButtonLayout.setVisibility(View.INVISIBLE);
        addStatusButton.setVisibility(View.INVISIBLE);
        setOfflineBubbleVisibility(View.INVISIBLE);
        setSyncVisibility(View.INVISIBLE);
        locationButton.setVisibility(View.INVISIBLE);
        addShiftButton.setVisibility(View.INVISIBLE);
        intercomChatButton.setVisibility(View.INVISIBLE);
        checkUnavailableLayout.setVisibility(View.INVISIBLE);
        // While set, updateLayoutVisibility returns early, so redraws and timer refreshes cannot
        // bring the controls back over the expanded group.
        buttonsHidden = true;
    }

    /**
     * Restores the controls when the group closes: the add-shift button stays gone, the help chat
     * button returns and the map fragment is removed.
     */
    private void onGroupCollapsed(final Button addShiftButton,
                                  final Button intercomChatButton, final int groupPosition) {
        addShiftButton.setVisibility(View.GONE);
        intercomChatButton.setVisibility(View.VISIBLE);
        adapter.removeMap();
        buttonsHidden = false;
        //Update main objects visibility
        setOfflineMode(getPrefs().getInt("PREFS_OFFLINE_MODE", 1), false);
        // Runs after buttonsHidden is cleared, otherwise updateLayoutVisibility would ignore it.
        updateLayoutVisibility(!timeCaptureEnabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Persists the mode with commit, which writes synchronously, then shows the offline bubble or
     * sync bar for it: 0 is offline, 1 online and 2 synchronizing. With reload set it also loads
     * the stored assignment and redraws from it through onShiftReloaded, which is how offline
     * paths refresh without the server. An unsupported mode is still written before it is logged.
     */
    private void setOfflineMode(int mode, boolean reload) {
        //Update pref
        getPrefs().edit().putInt("PREFS_OFFLINE_MODE", mode).commit();
        //Update ui - Hide or show the offline banner
        switch (mode) {
            // The tutorial preference defaults to true, so the bubble appears until dismissed; a
            // successful status response sets it back to true, so the bubble returns the next time
            // the app goes offline.
            case 0:
                //Offline - show the tutorial bubble unless it was dismissed
                setOfflineBubbleVisibility(!getPrefs().getBoolean("PREFS_TUTORIAL_OFFLINE",
                        true) ? View.INVISIBLE : View.VISIBLE);
                setSyncVisibility(View.INVISIBLE);
                break;
            case 1:
                //Online
                setOfflineBubbleVisibility(View.INVISIBLE);
                setSyncVisibility(View.INVISIBLE);
                break;
            case 2:
                //Synchronizing offline checks
                setOfflineBubbleVisibility(View.INVISIBLE);
                setSyncVisibility(View.VISIBLE);
                break;
            default:
                Log.e(ErrorLogger.getStepInfo(), "Unsupported offline mode: " + mode);
                break;
        }
        // The returned task is kept so onPause can cancel it.
        if (reload) {
            pendingRequest = getPersistence().loadCurrentAssignment(
                    ((success, data) -> onShiftReloaded(success, data)));
        }
    }

    private void setOfflineBubbleVisibility(int visibility) {
        offlineModeBubble.setVisibility(visibility);
        offlineModeText.setVisibility(visibility);
    }

    private void setSyncVisibility(int visibility) {
        syncLayout.setVisibility(visibility);
    }

    /**
     * Main redraw of the shift card and main button, chosen by currentShift's action. For CHECKIN
     * it compares the start with now: three hours or more ahead (10,800,000 ms = 3 × 3,600,000)
     * asks the server for availability, otherwise it shows the late or check-in state. For example
     * a start at 18:00 seen at 14:00 gives 14,400,000 ms and takes the availability path, while
     * 16:00 gives 7,200,000 ms. The add-status button shows only with the group collapsed, a
     * CHECKOUT action and the WORKING reference.
     */
    private void updateShiftUi(final Calendar now) {
        // Stored so later clicks and offline updates reuse the same reference time.
        this.now = now;
        //Keep refreshing visible information
        restartRefreshTimer();
        //Update views
        adapter.removeMap();
        // Re-queries the group count, which drops to zero when the shift has no action.
        adapter.notifyDataSetChanged();
        String action = currentShift.getAction();
        // True while the device clock, not the passed now, is before the shift end; a CHECKIN
        // shift whose end has passed therefore falls through to the final else and is treated as
        // no shift.
        boolean beforeStart = Calendar.getInstance().before(currentShift.getEndTime());
        if (action.contentEquals("CHECKIN") && beforeStart) {
            // Positive while the start is still ahead of now, negative once it has passed.
            final long difference = currentShift.getStartTime().getTimeInMillis() - now.getTimeInMillis();
            shiftInfoHeader.setText(getString(R.string.dashboard_header_next_shift));
            shiftInfoText.setText(currentShift.formatTimeUntilStart(mainActivity, now));
            shiftInfoText.setTextColor(AppHelpers.getColor(mainActivity, R.color.deepGrey));
            // onMainButtonClick applies the same threshold to the same now, so a click in this
            // state toggles availability instead of checking in.
            if (difference >= 10800000L) {
                //Shift still three hours or more away - check the worker availability
                currentRequest = getApiClient().isWorkerAvailable(
                        ((code, response) -> onWorkerPreCheckResponse(code, response)));
            } else {
                // Late only when now is past the start and the shift is not marked completed;
                // onLateCheck shows the late state only if no offline checks are queued, and the
                // plain check-in state otherwise.
                if (now.getTime().after(currentShift.getStartTime().getTime()) && !currentShift.isCompleted()) {
                    //is late
                    getPersistence().getPendingChecks(
                            ((success, data) -> onLateCheck(now, success, data)));
                } else {
                    showCheckInState();
                }
            }
        } else if(action.contentEquals("CHECKOUT")) {
            // For a checked-in shift the header switches between ended and ending-in; the button
            // itself is styled by updateMainButtonState.
            if (now.getTime().after(currentShift.getEndTime().getTime())) {
                //Ended since
                shiftInfoHeader.setText(getString(R.string.dashboard_header_ended_shift));
                shiftInfoText.setText("");
            } else {
                //Ending in
                shiftInfoHeader.setText(getString(R.string.dashboard_header_ending_shift));
                shiftInfoText.setText(currentShift.formatTimeUntilEnd(mainActivity, now));
            }
            shiftInfoText.setTextColor(AppHelpers.getColor(mainActivity, R.color.deepGrey));
            updateMainButtonState();
        } else {
            // Any other action, including a CHECKIN shift past its end, replaces the shift with an
            // empty Session and asks the server for availability through onWorkerCheckResponse,
            // which shows the unavailable state when offline.
            currentShift = new Session();
            //No actions required for now
            shiftInfoHeader.setText(getString(R.string.dashboard_header_no_shifts));
            shiftInfoText.setText("");
            currentRequest = getApiClient().isWorkerAvailable(
                    ((code, response) -> onWorkerCheckResponse(code, response)));
        }
        //Update status button visibility
        addStatusButton.setVisibility(!shiftList.isGroupExpanded(0)
                && action.contentEquals("CHECKOUT")
                && currentShift.getReference().contentEquals("WORKING")
                ? View.VISIBLE : View.INVISIBLE);
        //Update origin buttons visibility
        updateLayoutVisibility(!timeCaptureEnabled ? View.INVISIBLE : View.VISIBLE);
        hideLoading();
    }

    /**
     * The pre-check variant passes false, so an error or lost connection switches to offline mode
     * without forcing the unavailable state.
     */
    private void onWorkerPreCheckResponse(int code, String response) {
        onWorkerAvailabilityResponse(false, code, response);
    }

    /**
     * Used when there is no shift: an error or lost connection also shows the unavailable state.
     */
    private void onWorkerCheckResponse(int code, String response) {
        onWorkerAvailabilityResponse(true, code, response);
    }

    /**
     * The argument only starts or stops the rotation; which layouts show is decided by the stored
     * time capture preference, so with time capture disabled the main button area is hidden and
     * the unavailable layout shown even when VISIBLE is passed.
     */
    private void updateLayoutVisibility(int visibility) {
        //check flag
        if (buttonsHidden) {
            // Keeps the controls hidden while the shift group is expanded.
            return;
        }
        //Start or stop the main button animation
        final Animation animation = mainButtonBackground.getAnimation();
        // hasStarted avoids restarting a rotation that is already running.
        boolean running = animation != null && animation.hasStarted();
        if (visibility == View.VISIBLE) {
            //If animation is not running, then start it
            if (!running) mainButtonBackground.startAnimation(rotationAnimation);
        } else {
            //Animation running - clear the animating state
            if (running) mainButtonBackground.clearAnimation();
        }
        //If time capture is not enabled only the unavailable layout is shown
        boolean captureEnabled = Boolean.parseBoolean(AppHelpers.getStringPref(getPrefs(),
                "timeCaptureEnabled"));
        // parseBoolean treats a missing value or anything other than "true" as false, so time
        // capture counts as disabled until a status response stores it.
        int layoutVisibility = captureEnabled ? View.VISIBLE : View.INVISIBLE;
        shiftInfoLayout.setVisibility(layoutVisibility);
        mainButtonBackground.setVisibility(layoutVisibility);
        shiftProgressBar.setVisibility(layoutVisibility);
        mainButton.setVisibility(layoutVisibility);
        mainButtonLayout.setVisibility(layoutVisibility);
        mainButtonTextLayout.setVisibility(layoutVisibility);
        //Display unavailable layout
        checkUnavailableLayout.setVisibility(captureEnabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The bubble hides only if the dismissed flag was written; the flag stays false until the next
     * successful status response resets it.
     */
    private void dismissOfflineBubble(View view) {
        if (getPrefs().edit().putBoolean("PREFS_TUTORIAL_OFFLINE", false).commit()){
            setOfflineBubbleVisibility(View.INVISIBLE);
        }
    }

    /**
     * The help dialog is kept in dialogHelper so onPause can dismiss it; the shared dialog field
     * is handed over as it stands.
     */
    private void onIntercomClick(View view) {
        //Open the help chat dialog
        dialogHelper = new HelpDialog(mainActivity, dialog);
        dialogHelper.show();
    }

    /**
     * Styles the main button for a checked-in shift by its reference: WORKING shows the check-out
     * action, any other state the resume action with a status icon. It then fills the progress bar
     * with the elapsed share; for example getProgress 0.333 gives remaining 0.667, 100 × 0.667
     * truncates to 66 and the bar shows 34. The rotation runs only when nothing has elapsed, that
     * is when remaining is exactly 1.
     */
    private void updateMainButtonState() {
        final String state = currentShift.getReference();
        if (state.contentEquals("WORKING")) {
            mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_out);
            applyMainButtonStyle(R.string.dashboard_main_button_header_to,
                    R.string.dashboard_main_button_check_out_text, R.style.GreenIndicator, R.style.GreenTitle);
            mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_working_thumbnail);
        } else {
            mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_resume);
            applyMainButtonStyle(R.string.dashboard_main_button_header_to,
                    R.string.dashboard_main_button_pause_text, R.style.GreenIndicator, R.style.GreenTitle);
            // A reference outside BREAK, ONCALL and TRAVELLING leaves the previous status icon in
            // place.
            if (state.contentEquals("BREAK")) {
                mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_break_thumbnail);
            } else if (state.contentEquals("ONCALL")) {
                mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_stand_by_thumbnail);
            } else if (state.contentEquals("TRAVELLING")) {
                mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_travel_thumbnail);
            }
        }
        //Show the elapsed part of the shift
        float remaining = 1 - currentShift.getProgress(now);
        // For remaining between 0 and 1 the truncating cast rounds the elapsed share up to the
        // next whole point.
        shiftProgressBar.setProgress(100 - (int) (100.0F * remaining));
        if (remaining == 1.0F) {
            startRotationAnimation();
        } else {
            mainButtonBackground.clearAnimation();
        }
    }

    /**
     * Check-in look for a shift starting within three hours: grey text, an empty progress bar and
     * the rotating background.
     */
    private void showCheckInState() {
        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_resume);
        //Start animation if it is hidden
        startRotationAnimation();
        //Show center button info
        applyMainButtonStyle(R.string.dashboard_main_button_header_to, R.string.dashboard_main_button_check_in_text, R.style.GreyIndicator, R.style.GreyTitle);
        shiftProgressBar.setProgress(0);
    }

    /**
     * Records unavailability on the API client, whose isAvailable value onMainButtonClick later
     * passes to requestAvailability.
     */
    private void showUnavailableState() {
        //Set availability mode
        getApiClient().setAvailabilityMode(false);
        //Change background
        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_unavailable);
        //Start animation if it is hidden
        startRotationAnimation();
        //Show center button info
        applyMainButtonStyle(R.string.dashboard_main_button_header_be, R.string.dashboard_main_button_unavailable_text, R.style.GreyIndicator, R.style.GreyTitle);
        //set shiftProgress to 0
        shiftProgressBar.setProgress(0);
    }

    /**
     * Late look: late background, check-in text and the working icon over an empty progress bar.
     */
    private void showLateState() {
        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_late);
        //Start animation if it is hidden
        startRotationAnimation();
        //Show center button info
        applyMainButtonStyle(R.string.dashboard_main_button_header_to, R.string.dashboard_main_button_check_in_text, R.style.GreyIndicator, R.style.GreyTitle);
        mainButtonStatusIcon.setImageResource(R.drawable.ic20_dashboard_status_working_thumbnail);
        shiftProgressBar.setProgress(0);
    }

    /**
     * Mirror of showUnavailableState with the available background and text in the primary colour.
     */
    private void showAvailable() {
        //Set availability mode
        getApiClient().setAvailabilityMode(true);
        //Change background
        mainButtonBackground.setImageResource(R.drawable.ic20_main_button_background_available);
        //Start animation if it is hidden
        startRotationAnimation();
        //Show center button info
        applyMainButtonStyle(R.string.dashboard_main_button_header_be, R.string.dashboard_main_button_available_text, R.style.PrimaryColorIndicator, R.style.PrimaryColorTitle);
        shiftProgressBar.setProgress(0);
    }

    /**
     * Rotation starts only with the group collapsed and time capture enabled; it reads the field
     * as last set, and the state methods call this before applyMainButtonStyle refreshes the
     * field.
     */
    private void startRotationAnimation() {
        //If the group is expanded do nothing
        if (!shiftList.isGroupExpanded(0)) {
            if (timeCaptureEnabled) {
                //If time capture enabled then start rotation anim
                mainButtonBackground.startAnimation(rotationAnimation);
            }
        }
    }

    /**
     * Re-reads time capture from the preferences into the field and, only when enabled, sets the
     * centre header and action texts and styles. The context check matters because getString needs
     * the fragment attached and these methods can run from late callbacks.
     */
    private void applyMainButtonStyle(int headerId, int actionId, int indicatorStyle,
                                      int titleStyle) {
        timeCaptureEnabled = Boolean.parseBoolean(AppHelpers.getStringPref(getPrefs(), "timeCaptureEnabled"));
        if (!timeCaptureEnabled) {
            //Time capture disabled nothing to update
            return;
        }
        Context context = getContext();
        if (context != null) {
            mainButtonTextLayout.setVisibility(View.VISIBLE);
            mainButtonHeader.setText(getString(headerId));
            mainButtonAction.setText(getString(actionId));
            TextViewCompat.setTextAppearance(mainButtonHeader, indicatorStyle);
            TextViewCompat.setTextAppearance(mainButtonAction, titleStyle);
        }
    }

    /**
     * Shared handler for the availability query. Error (-1) and no connection (2) switch to
     * offline mode, invalid grant (1) logs out, and success (3) switches online and shows
     * available or unavailable from the boolean results field; a body that is not JSON or lacks
     * that field falls back to unavailable. Other codes only log and show a bad-response snack
     * bar.
     */
    private void onWorkerAvailabilityResponse(final boolean showUnavailable, final int code, final String response) {
        // Replies may arrive after the fragment is detached, when getString and the views can no
        // longer be used.
        if (!isAdded()) return;
        switch (code) {
            case -1:
            case 2:
                //Server error or no connection => offline mode
                setOfflineMode(0, false);
                if (showUnavailable) {
                    showUnavailableState();
                }
                break;
            case 1:
                showInvalidGrantError();
                break;
            case 3:
                setOfflineMode(1, false);
                try {
                    // For example {"results":true} shows the available state and {"results":false}
                    // the unavailable one.
                    if (new JSONObject(response).getBoolean("results")) {
                        showAvailable();
                    } else {
                        showUnavailableState();
                    }
                } catch (Exception exception) {
                    Log.e(ErrorLogger.getStepInfo(), "Error! Parsing json from isWorkerAvailable", exception);
                    ErrorLogger.logException(exception);
                    showUnavailableState();
                }
                break;
            default:
                Log.d(ErrorLogger.getStepInfo(), "Unexpected code: " + code);
                Log.d(ErrorLogger.getStepInfo(), "Unexpected response: " + response);
                showSnackBar(getString(R.string.error), getString(R.string.bad_response), -1, R.color.red, null);
                break;
        }
    }

    /**
     * Sets the completed flag after a status refresh by comparing the API client's current
     * assignment with the stored one. When both have a label and start time and they match, an
     * async refresh (one following a successful check) forces the flag true and other refreshes
     * copy the stored value; any mismatch or missing data resets it to false. The screen is then
     * redrawn with server time.
     */
    private void onAssignmentLoaded(boolean async, boolean success, Object data) {
        if (success) {
            Session storedShift = getApiClient().getCurrentAssignment();
            if (data != null && storedShift.getLabel() != null && storedShift.getStartTime() != null) {
                Session loadedShift = (Session) data;
                //Keep the started flag only if the loaded assignment is the same shift
                if (loadedShift.getLabel() != null && loadedShift.getStartTime() != null
                        && loadedShift.getLabel().contentEquals(storedShift.getLabel())
                        && loadedShift.getStartTime().getTime().equals(storedShift.getStartTime().getTime())) {
                    if (async) {
                        updateStartedFlag(true);
                    } else {
                        updateStartedFlag(loadedShift.isCompleted());
                    }
                } else {
                    updateStartedFlag(false);
                }
            } else {
                updateStartedFlag(false);
            }
            updateShiftUi(getApiClient().getServerTime());
        } else {
            //ERROR When loading local data
            Log.e(ErrorLogger.getStepInfo(), "DB Error! current assignment could not be loaded");
            // With the action set to NO_ACTION, updateShiftUi takes its no-shift branch and asks
            // for availability.
            currentShift.setAction("NO_ACTION");
            updateShiftUi(getApiClient().getServerTime());
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1,
                    R.color.yellow, null);
        }
    }

    /**
     * Replaces currentShift with the API client's current assignment before setting its flag, so
     * the displayed shift follows that copy, and saves it locally without waiting for the result.
     */
    private void updateStartedFlag(boolean started) {
        (currentShift = getApiClient().getCurrentAssignment()).setCompleted(started);
        // A failed save triggers a silent full refresh through onStartedFlagSaved.
        getPersistence().updateCurrentAssignment(currentShift, (success, data) -> onStartedFlagSaved(success, data));
    }

    private void onStartedFlagSaved(boolean success, Object data) {
        if (!success) {
            Log.e(ErrorLogger.getStepInfo(), "DB Error! Current assignment could not be updated");
            refreshShift(false, false);
        }
    }

    /**
     * Entry point for every reload: queued offline checks are uploaded, oldest first, before any
     * status request. With checks queued, syncPendingChecks gets no callback and ends by calling
     * refreshShift(true, true) itself. The async flag travels through to onAssignmentLoaded.
     */
    private void refreshShift(final boolean showProgress, final boolean async) {
        if (showProgress) showProgress();
        //Pending offline checks are synced before retrieving data
        pendingRequest = getPersistence().getPendingChecks(((success, data) -> {
            List<Report> checks = (List<Report>) data;
            // The result is treated as the list of queued reports; an empty list goes straight to
            // the worker status request.
            if (checks.isEmpty()) {
                currentRequest = getApiClient().getWorkerStatus(((code, response) -> onCheckStatusResponse(async, code, response)));
            } else {
                // Syncing offline request prior retrieving data
                syncPendingChecks(checks, 1, null);
            }
        }));
    }

    private void restartRefreshTimer() {
        refreshTimer.cancel();
        refreshTimer.start();
    }

    /**
     * Handles the worker status reply. On success it takes the first element of the JSON array,
     * derives and stores time capture, may show the location alert, records the clock offset and
     * loads the stored assignment for onAssignmentLoaded. No connection switches to offline mode
     * and redraws from storage, invalid grant logs out and an error shows a snack bar.
     */
    private void onCheckStatusResponse(final boolean async, final int code, final String response) {
        if (!isAdded()) return;
        switch (code) {
            case 3:
                //Get status object
                JsonObject responseObject = AppHelpers.parseJsonArray(response).get(0).getAsJsonObject();

                //Extra information
                timeCaptureEnabled = !responseObject.has("timeCaptureEnabled") || "1".equals(responseObject.has("timeCaptureEnabled") ? responseObject.get("timeCaptureEnabled").getAsString() : "");
                // The flag above is true when the key is absent or its string value is "1"; for
                // example {"timeCaptureEnabled":"0"} gives false and {} gives true. It is stored
                // as the string "true" or "false" for updateLayoutVisibility and
                // applyMainButtonStyle.
                AppHelpers.putStringPref(getPrefs(), "timeCaptureEnabled", String.valueOf(timeCaptureEnabled));

                updateLayoutVisibility(timeCaptureEnabled ? View.VISIBLE : View.INVISIBLE);
                // The alert shows only when fine location is not granted and the response sets
                // isShowingLocationAlert to 1.
                if (!AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) && responseObject.has("isShowingLocationAlert")
                        && responseObject.get("isShowingLocationAlert").getAsInt() == 1) {
                    //Location permission missing and the alert is requested
                    showLocationAlert();
                }
                //Save time offset and update
                setOfflineMode(1, false);
                // The offset is local clock minus server time and is later subtracted from the
                // local clock to estimate server time. For example local 12:00:05 against server
                // 12:00:00 stores 5,000 ms, and an offline check taken at local 12:10:05 is saved
                // as 12:10:00. The offline tutorial flag is reset in the same commit.
                getPrefs().edit().putLong("PREFS_TIME_OFFSET", System.currentTimeMillis() - getApiClient().getServerTime().getTimeInMillis())
                        .putBoolean("PREFS_TUTORIAL_OFFLINE", true).commit(); //If it goes offline again show again the tutorial

                //Load current assignment values
                pendingRequest = getPersistence().loadCurrentAssignment(
                        ((success, data) -> onAssignmentLoaded(async, success, data)));
                // The overlay is cleared before the assignment load returns; updateShiftUi clears
                // it again after redrawing.
                hideLoading();
                break;
            case 2:
                //No connection => offline mode and reload local shift
                setOfflineMode(0, true);
                hideLoading();
                break;
            case 1:
                showInvalidGrantError();
                break;
            // Error replies are logged in full before the snack bar.
            case -1:
                Log.d(ErrorLogger.getStepInfo(), "code: " + code);
                Log.d(ErrorLogger.getStepInfo(), "response: " + response);
                showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                        getString(R.string.snack_bar_login_error_message), -1, R.color.yellow, null);
                hideLoading();
                break;
            default:
                Log.d(ErrorLogger.getStepInfo(), "Unexpected code: " + code);
                Log.d(ErrorLogger.getStepInfo(), "Unexpected response: " + response);
                showSnackBar(getString(R.string.error), getString(R.string.bad_response), -1, R.color.red, null);
        }
    }

    /**
     * Opens the status picker above the add-status button with break, stand-by and travelling
     * rows. Each row's touch listener inverts its colours while pressed and its click sends a
     * check-in with that status; closing the dialog by any means restores the button icon.
     */
    private void showStatusDialog(final View view) {
        //show dialog for status option selection
        addStatusButton.setImageResource(R.drawable.ic20_dashboard_add_status_pressed);
        addStatusButton.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
        final Dialog statusDialog = new Dialog(mainActivity);
        // Window features must be requested before the content view is set.
        statusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        statusDialog.setContentView(R.layout.dashboard_dialog_status);
        final LinearLayout dashBreak = statusDialog.findViewById(R.id.dashboardStatusDialogBreakLayout);
        final LinearLayout dashStandBy = statusDialog.findViewById(R.id.dashboardStatusDialogStandByLayout);
        final LinearLayout dashTraveling = statusDialog.findViewById(R.id.dashboardStatusDialogTravelLayout);
        statusDialog.setOnDismissListener(dialog -> resetAddStatusIcon(dialog));
        final ImageView breakIcon = statusDialog.findViewById(R.id.on_a_break_icon);
        final ImageView standByIcon = statusDialog.findViewById(R.id.stand_by_icon);
        final ImageView travelingIcon = statusDialog.findViewById(R.id.travelling_icon);
        final TextView breakText = statusDialog.findViewById(R.id.dashboardStatusDialogBreakText);
        final TextView standText = statusDialog.findViewById(R.id.dashboardStatusDialogStandByText);
        final TextView travelText = statusDialog.findViewById(R.id.dashboardStatusDialogTravelText);

        dashBreak.setOnClickListener(v -> onBreakSelected(statusDialog, v));
        dashBreak.setOnTouchListener((v, event) -> onStatusTouch(breakIcon, dashBreak, breakText, v, event));

        dashStandBy.setOnClickListener(v -> onStandBySelected(statusDialog, v));
        dashStandBy.setOnTouchListener((v, event) -> onStandByTouch(standByIcon, dashStandBy, standText, v, event));

        dashTraveling.setOnClickListener(v -> onTravellingSelected(statusDialog, v));
        dashTraveling.setOnTouchListener((v, event) -> onTravellingTouch(travelingIcon, dashTraveling, travelText, v, event));
        //Show dialog
        statusDialog.show();
        //Set width and height for the dialog
        Display display = mainActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The dialog spans the full width at a fixed 120 dp height.
        int dialogHeight = AppHelpers.dpToPx(mainActivity, 120); //fixed size
        // Sizing and placement happen after show(), changing the window already on screen.
        statusDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
        //Place the dialog above the add status button
        int[] addStatusLocation = new int[2];
        addStatusButton.getLocationOnScreen(addStatusLocation);
        WindowManager.LayoutParams params = statusDialog.getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        Point point = new Point();
        display.getSize(point);
        int bias = AppHelpers.dpToPx(mainActivity, 20);
        // With BOTTOM gravity y counts up from the screen bottom, so the dialog's lower edge sits
        // 20 dp above the top of the add-status button. For example a 2000 px tall display, the
        // button top at 1700 px and a 40 px bias give y = 2000 − 1700 + 40 = 340.
        params.y = point.y - addStatusLocation[1] + bias;
        statusDialog.getWindow().setAttributes(params);
    }

    /**
     * Restores the unpressed icon whenever the status dialog closes, whether by a row click or by
     * cancelling.
     */
    private void resetAddStatusIcon(DialogInterface dialog) {
        addStatusButton.setImageResource(R.drawable.ic20_dashboard_add_status_unpressed);
        addStatusButton.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
    }

    /**
     * A status change is sent as a check-in carrying that status, with the progress overlay
     * covering the request.
     */
    private void onBreakSelected(final Dialog dialog, final View view) {
        //Break
        showProgress();
        checkIn("BREAK", null);
        dialog.dismiss();
    }

    /**
     * Down and up set and clear the pressed colours and return false, so the row still handles the
     * event and fires its click. Any other action is logged and consumed, leaving the colours as
     * the last down or up set them.
     */
    private boolean onStatusTouch(final ImageView breakIcon, final LinearLayout dashBreak, final TextView breakText,
                                  final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                breakIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                dashBreak.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                breakText.setTextColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                return false;

            case MotionEvent.ACTION_UP:
                breakIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                dashBreak.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                breakText.setTextColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                return false;

            default:
                Log.d(ErrorLogger.getStepInfo(), "Unexpected action: " + event.getAction());
                return true;
        }
    }

    /**
     * Stand-by is sent with the ONCALL status.
     */
    private void onStandBySelected(final Dialog dialog, final View view) {
        //Standby
        showProgress();
        checkIn("ONCALL", null);
        dialog.dismiss();
    }

    /**
     * Same colour handling as onStatusTouch, for the stand-by row.
     */
    private boolean onStandByTouch(final ImageView standByIcon, final LinearLayout dashStandBy, final TextView standText,
                                   final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                standByIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                dashStandBy.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                standText.setTextColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                return false;

            case MotionEvent.ACTION_UP:
                standByIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                dashStandBy.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                standText.setTextColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                return false;

            default:
                Log.d(ErrorLogger.getStepInfo(), "Unexpected action: " + event.getAction());
                return true;
        }
    }

    /**
     * Travelling goes through the same check-in path with the TRAVELLING status.
     */
    private void onTravellingSelected(final Dialog dialog, final View view) {
        //Travelling
        showProgress();
        checkIn("TRAVELLING", null);
        dialog.dismiss();
    }

    /**
     * Same colour handling as onStatusTouch, for the travelling row.
     */
    private boolean onTravellingTouch(final ImageView travelingIcon, final LinearLayout dashTraveling, final TextView travelText,
                                      final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                travelingIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                dashTraveling.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                travelText.setTextColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                return false;

            case MotionEvent.ACTION_UP:
                travelingIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                dashTraveling.setBackgroundColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.white));
                travelText.setTextColor(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
                return false;

            default:
                Log.d(ErrorLogger.getStepInfo(), "Unexpected action: " + event.getAction());
                return true;
        }
    }

    /**
     * Chooses the main button's action from the current action. CHECKIN: three hours or more
     * before the start toggles availability, a pinned shift needs a photo first, otherwise it
     * checks in WORKING. CHECKOUT: a non-WORKING status checks out with that status, an archived
     * WORKING shift needs a photo, otherwise it checks out WORKING. Any other action toggles
     * availability. For example a start at 09:00 with now at 07:30 gives 5,400,000 ms, below the
     * threshold, so it checks in.
     */
    private void onMainButtonClick(final View view) {
        showProgress();
        String action = currentShift.getAction();
        if (action.contentEquals("CHECKIN")) {
            // now is the field from the last redraw, not a fresh clock reading, so the threshold
            // matches what updateShiftUi last showed.
            final long difference = currentShift.getStartTime().getTimeInMillis() - now.getTimeInMillis();
            if (difference >= 10800000L) {
                //Shift still far away - toggle the worker availability
                requestAvailability(getApiClient().isAvailable());
            } else if (currentShift.isPinned()) {
                openCamera();
            } else {
                checkIn("WORKING", null);
            }
        } else if (action.contentEquals("CHECKOUT")) {
            final String state = currentShift.getReference();
            if (!state.contentEquals("WORKING")) {
                // Leaving a break or other status is sent as a check-out carrying that status;
                // onCheckDbSaved treats such an offline check-out as a return to WORKING.
                checkOut(state, null);
            } else if (currentShift.isArchived()) {
                openCamera();
            } else {
                checkOut("WORKING", null);
            }
        } else {
            //No shift - toggle the worker availability
            requestAvailability(getApiClient().isAvailable());
        }
    }

    /**
     * Enlarges or shrinks the centre texts with the pressed state. Dimensions come back in pixels
     * and are converted to sp because the one-argument setTextSize takes sp. Returning false lets
     * the button's own touch handling and click continue.
     */
    private boolean onMainButtonTouch(View view, MotionEvent motionEvent) {
        if (view.isPressed()) {
            mainButtonHeader.setTextSize(AppHelpers.pxToSp(mainActivity,
                    getResources().getDimension(R.dimen.font_size_pressed)));
            mainButtonAction.setTextSize(AppHelpers.pxToSp(mainActivity,
                    getResources().getDimension(R.dimen.descriptions)));
        } else {
            mainButtonHeader.setTextSize(AppHelpers.pxToSp(mainActivity,
                    getResources().getDimension(R.dimen.indicators)));
            mainButtonAction.setTextSize(AppHelpers.pxToSp(mainActivity,
                    getResources().getDimension(R.dimen.titles)));
        }
        return false;
    }

    /**
     * Marks the photo check pending before launching the camera, so onResume on return only shows
     * progress and a later permission grant knows to reopen it; the result arrives in
     * onPhotoResult.
     */
    private void openCamera() {
        cameraPending = true;
        launchCamera("WORKING", 158,
                true, (resultCode, args) -> onPhotoResult(resultCode, args));
    }

    /**
     * A cancelled or failed capture sends no check: the pending flag is cleared, the user is told
     * a picture is required and the shift is reloaded silently.
     */
    private void onPhotoResult(final int resultCode, final Intent args) {
        if (resultCode == AppCompatActivity.RESULT_OK) {
            handlePhotoIntent(args);
        } else {
            //Set and notify required state
            cameraPending = false;
            hideLoading();
            showSnackBar("", getString(R.string.snack_bar_picture_required), -1, R.color.yellow, null);
            refreshShift(false, false);
        }
    }

    /**
     * Reads the photo path and status from the result extras, decodes the file into a bitmap and
     * deletes the file right away, then sends a check-in or check-out by the current action with a
     * square thumbnail; any other action sends nothing. Missing extras or an unreadable file end
     * in the catch, which logs the exception and sends no check.
     */
    private void handlePhotoIntent(final Intent args) {
        try {
            //Get picture from camera
            Bundle imageBundle = args.getExtras();
            String filePath = (String) imageBundle.get("E_CAMERA_PICTURE_URI");
            File file = new File(filePath);
            Bitmap result = BitmapFactory.decodeFile(file.getAbsolutePath());
            //Remove file
            if (!file.delete()) Log.e(ErrorLogger.getStepInfo(), "Image file could not be removed!");

            String status = imageBundle.getString("E_CHECK_STATUS");
            String action = currentShift.getAction();
            if (action.contentEquals("CHECKIN")) {
                checkIn(status, AppHelpers.toSquareThumbnail(result));
            } else if (action.contentEquals("CHECKOUT")) {
                checkOut(status, AppHelpers.toSquareThumbnail(result));
            }
        } catch (Exception exception) {
            Log.e(ErrorLogger.getStepInfo(), "Error during file read operation", exception);
            ErrorLogger.logException(exception);
        }
    }

    /**
     * Stamps the check with the device time and the activity's last known location, which may be
     * null; a null location later becomes accuracy "0" and, on success, a warning that the
     * location cannot be verified.
     */
    private void checkIn(final String status, final Bitmap picture) {
        checkInAt(new Date(System.currentTimeMillis()), mainActivity.getLastLocation(), status, picture);
    }

    /**
     * Forwards the availability value passed by requestAvailability unchanged.
     */
    private void onCheckInResponse(boolean notification, final int code, final String response) {
        handleServerResponse(notification, code, response);
    }

    /**
     * Same forwarding for the request-available path.
     */
    private void onAvailabilityResponse(final boolean available, final int code, final String response) {
        handleServerResponse(available, code, response);
    }

    /**
     * available is the state before the request: success after asking to be unavailable shows the
     * unavailable state, and success after asking to be available shows the available state with a
     * notification snack bar. No connection switches to offline mode and reloads the stored shift.
     * The overlay is cleared even when the fragment has been detached.
     */
    private void handleServerResponse(final boolean available, final int code, final String response) {
        if (isAdded()) {
            switch (code) {
                case 3:
                    //Operation successful
                    if (available) {
                        //Worker was available => now unavailable
                        setOfflineMode(1, false);
                        showUnavailableState();
                    } else {
                        showSnackBar(getString(R.string.snack_bar_agency_notified), getString(R.string.snack_bar_availability_text),
                                -1, R.color.primaryColor, null);
                        setOfflineMode(1, false);
                        showAvailable();
                    }
                    break;
                case 2:
                    //No connection => offline mode and reload shift information
                    setOfflineMode(0, true);
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                            response, -1, R.color.yellow, null);
                    break;
                case 1:
                    //Invalid grant
                    showInvalidGrantError();
                    break;
                case -1:
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                            response, -1, R.color.yellow, null);
                    break;
                default:
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                            response, -1, R.color.yellow, null);
                    Log.d(ErrorLogger.getStepInfo(), "Unexpected code: " + code);
                    Log.d(ErrorLogger.getStepInfo(), "Unexpected response: " + response);
            }
        }
        hideLoading();
    }

    /**
     * Not cancelable, so only the accept or decline button can close it.
     */
    private void showLocationAlert() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        View.OnClickListener posListener = (view) -> onLocationPermissionAccept(view);
        View.OnClickListener negListener = (view) -> onLocationPermissionDecline(view);

        dialog = AppHelpers.createTwoButtonDialog(mainActivity,
                getString(R.string.enable_location_access), getString(R.string.need_enable_location_permission),
                getString(R.string.accept), getString(R.string.no_thanks), posListener, negListener).buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onLocationPermissionAccept(View view) {
        dialog.dismiss();
        // shouldShowRequestPermissionRationale is true only after an earlier denial without "don't
        // ask again", so only then is the system prompt shown again; a first request, a permanent
        // denial or a granted permission all lead to this app's settings page.
        if (!AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            //Request permission
            mainActivity.requestLocationPermission();
        } else {
            //Take the user to app details settings
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI names this app's entry in the system settings.
            Uri uri = Uri.fromParts("package",
                    mainActivity.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    private void onLocationPermissionDecline(View view) {
        //Just keep the dialog dismissed
        dialog.dismiss();
    }

    private void openProminentDisclosure(final View layout, final View view) {
        mainActivity.findViewById(R.id.nav_view).setVisibility(View.GONE); //Hide nav
        Navigation.findNavController(layout).navigate(R.id.action_navigation_dashboard_to_navigation_prominent_disclosure);
    }

    /**
     * Continues an online check-in once the queued checks are known. With none queued it sends the
     * live check with a JPEG attachment and the location accuracy, and onOnlineCheckInSaved
     * handles the reply. With checks queued they are uploaded first and the callback re-runs
     * checkInWithPhoto, which takes a fresh time and location, so the original day is dropped. A
     * storage error only shows a snack bar.
     */
    private void onOnlineCheckInChecks(final Bitmap bitmap, final Location location, final String status,
                                       final Date day, final boolean dbSuccess, final Object data) {

        if (dbSuccess) {
            List<Report> result = (List<Report>) data;
            if (result.isEmpty()) {
                //Method where shift picture gets compressed
                byte[] attachment = bitmap != null ? AppHelpers.toJpegBytes(bitmap) : null;
                // Accuracy is sent as text, "0" when no location is known.
                String accuracy = location == null ? "0" : String.valueOf(location.getAccuracy());

                // Check in
                currentRequest = getApiClient().checkIn(currentShift.getLabel(), location, status,
                        null, attachment, accuracy, AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION),
                        ((code, obj) -> onOnlineCheckInSaved(status, day, location,
                                accuracy, bitmap, code, obj)
                        )
                );
            } else {
                // offlineChecks starts at 1, the position of the first report in the progress
                // count.
                syncPendingChecks(result, 1, (() -> checkInWithPhoto(status, bitmap)));
            }
        } else {
            //Loading local checks went wrong
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1, R.color.red, null);
        }
    }

    /**
     * Network availability decides the path: connected checks look up queued checks first,
     * disconnected ones are stored locally straight away.
     */
    private void checkInAt(final Date day, final Location location, final String status,
                           final Bitmap picture) {
        if (AppHelpers.isNetworkConnected(mainActivity)) {
            //First obtain the pending offline checks
            getPersistence().getPendingChecks(
                    ((success, data) -> onOnlineCheckInChecks(picture, location, status, day, success, data))
            );
        } else {
            saveOfflineCheckIn(status, picture, day, location);
        }
    }

    /**
     * Sync completion callback: re-enters checkIn, which looks up queued checks again before
     * sending.
     */
    private void checkInWithPhoto(String status, Bitmap picture) {
        checkIn(status, picture);
    }

    private void checkOut(final String status, final Bitmap picture) {
        checkOutAt(new Date(System.currentTimeMillis()), mainActivity.getLastLocation(), status, picture);
    }

    /**
     * Records the attempt in the local log as ONLINE with the raw server response, then lets
     * onCheckInResult interpret the code once the log write finishes. For a photo check the
     * overlay stays up here until the later refresh or offline save clears it. The pending flag is
     * cleared in all cases, including when the fragment is detached.
     */
    private void onOnlineCheckInSaved(final String status, final Date day, final Location location,
                                      final String accuracy, final Bitmap bitmap, final int code,
                                      final String response) {
        if (isAdded()) {
            getPersistence().saveLog(
                    new Report(currentShift.getLabel(), currentShift.getNotes(),
                            "CHECKIN", status, day, location,
                            accuracy, null, String.valueOf(AppHelpers.hasPermission(mainActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION)), Boolean.FALSE),
                    "ONLINE", response,
                    ((success, data) -> onCheckInResult(code, status, location, response,
                            bitmap, day, success, data))
            );
        }
        if (!cameraPending) hideLoading();
        cameraPending = false;
    }

    /**
     * The server result is only applied after the log row was inserted; a log failure shows a
     * storage error instead. Success refreshes with async true, which marks the same shift
     * completed in onAssignmentLoaded. Error (-1) and no connection (2) either report a refused
     * action and refresh, or fall back to storing the check offline.
     */
    private void onCheckInResult(int code, final String status, final Location location,
                                 final String response, final Bitmap bitmap, final Date day,
                                 final boolean insertResult, final Object data) {
        if (insertResult) {
            switch (code) {
                case 3:
                    //Operation was successful
                    if (!syncing && status.contentEquals("WORKING")) {
                        // Only a WORKING check made while syncing is false gets the completed
                        // snack bar; status changes stay quiet.
                        showSnackBar(getString(R.string.snack_bar_agency_notified),
                                getString(R.string.snack_bar_check_in_completed), -1,
                                R.color.Magenta, null);
                    }
                    // A missing location still counts as a completed check, but the user is
                    // warned.
                    if (location == null) {
                        showWarningDialog(getString(R.string.agency_cannot_verify_location));
                    }
                    //Update UI shift state is checked in
                    refreshShift(true, true);
                    break;
                case -1:
                case 2:
                    // The body is parsed as a JSON object to look for the server's refusal
                    // message.
                    JsonObject jsonObject = AppHelpers.parseJsonObject(response);
                    if (isNotAllowedError(jsonObject)) {
                        showSnackBar(getString(R.string.error), getString(R.string.it_is_not_possible_execute_action),
                                -1, R.color.yellow, null);
                        refreshShift(true, true);
                    } else {
                        //Server/Device went offline
                        setOfflineMode(0, false);
                        // The check is stored offline with its original time; saveOfflineCheckIn
                        // applies the clock offset.
                        saveOfflineCheckIn(status, bitmap, day, location);
                        getApiClient().logDebug(ErrorLogger.getStepInfo(), response);
                    }
                    break;
                case 1:
                    //Invalid grant
                    showInvalidGrantError();
                    break;
                default:
                    Log.d(ErrorLogger.getStepInfo(), "Unexpected code: " + code);
                    Log.d(ErrorLogger.getStepInfo(), "Unexpected response: " + response);
                    showSnackBar(getString(R.string.error), getString(R.string.bad_response),
                            -1, R.color.red, null);
            }
        } else {
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_online_check_in), -1,
                    R.color.red, null);
        }
    }

    /**
     * Stores a check-in locally when it cannot be sent. The time is shifted by the saved offset to
     * estimate server time, the picture is kept as JPEG bytes in the stored check, and after the
     * insert saveOfflineCheckInRecord writes the log row and updates the screen. The overlay is
     * cleared and the pending flag reset first, since no server reply will follow.
     */
    private void saveOfflineCheckIn(String status, Bitmap picture, Date day, Location location) {
        //Log the offline check in operation
        getApiClient().logDebug(ErrorLogger.getStepInfo(), "Offline check in");
        cameraPending = false;
        hideLoading();
        boolean fineLocation = AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        //Method where shift picture gets compressed
        byte[] attachment = picture != null ? AppHelpers.toJpegBytes(picture) : null;
        //Get the clock adjusted time
        final Date adjustedDay = new Date(day.getTime() - getPrefs().getLong("PREFS_TIME_OFFSET", 0L));
        String accuracy = location == null ? "0" : String.valueOf(location.getAccuracy());
        final Report offlineCheckIn = new Report(currentShift.getLabel(), currentShift.getNotes(),
                "CHECKIN", status, adjustedDay, location, accuracy, attachment,
                String.valueOf(fineLocation), timeCaptureEnabled);
        getPersistence().insertCheck(offlineCheckIn, ((success, data) ->
                saveOfflineCheckInRecord(status, adjustedDay, location, accuracy, fineLocation, offlineCheckIn,
                        success, data)));
    }

    /**
     * Writes the OFFLINE log row with SUCCESS or DATABASE_ERROR by the insert outcome and, without
     * waiting for that write, updates the shift and screen through onOfflineCheckStored. The log
     * row carries no picture.
     */
    private void saveOfflineCheckInRecord(final String status, final Date day, final Location location,
                                          final String accuracy, final boolean fineLocation,
                                          final Report offlineCheckIn, final boolean insertResult,
                                          final Object data) {
        //Log the offline check in action
        String onlineStatus = insertResult ? "SUCCESS" : "DATABASE_ERROR";
        getPersistence().saveLog(
                new Report(currentShift.getLabel(), currentShift.getNotes(),
                        "CHECKIN", status, day, location,
                        accuracy, null, String.valueOf(fineLocation), timeCaptureEnabled),
                "OFFLINE", onlineStatus,
                ((reportResult, reportData) -> onOfflineCheckInSaved(reportResult, reportData))
        );

        //Update the local session information and ui
        onOfflineCheckStored(insertResult, offlineCheckIn, day);
    }

    /**
     * Only a failed log write is reported; success needs nothing further.
     */
    private void onOfflineCheckInSaved(final boolean success, final Object data) {
        if (!success) {
            //Saving local report data went wrong
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1, R.color.yellow, null);
        }
    }

    /**
     * Same branching as checkInAt, for check-outs.
     */
    private void checkOutAt(final Date day, final Location currentLocation, final String status, final Bitmap picture) {
        if (AppHelpers.isNetworkConnected(mainActivity)) {
            getPersistence().getPendingChecks(
                    ((success, data) -> onOnlineCheckOutChecks(picture, currentLocation, status, day,
                            success, data)));
        } else {
            saveOfflineCheckOut(status, picture, day, currentLocation);
        }
    }

    /**
     * Check-out counterpart of onOnlineCheckInChecks; the fine-location flag is computed once and
     * reused for the request and the log row.
     */
    private void onOnlineCheckOutChecks(final Bitmap bitmap, final Location location, final String status,
                                        final Date day, final boolean dbSuccess, final Object data) {
        if (dbSuccess) {
            List<Report> result = (List<Report>) data;
            if (result.isEmpty()) {
                //Method where shift picture gets compressed
                byte[] attachment = bitmap != null ? AppHelpers.toJpegBytes(bitmap) : null;
                String accuracy = location == null ? "0" : String.valueOf(location.getAccuracy());
                boolean fineLocation = AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION);

                // Check Out
                currentRequest = getApiClient().checkOut(currentShift.getLabel(), location, status,
                        null, attachment, accuracy, fineLocation,
                        ((code, obj) -> onOnlineCheckOutSaved(status, day, location,
                                accuracy, fineLocation, bitmap, code, obj)
                        )
                );
            } else {
                // After the queued checks upload, checkOutWithPhoto re-runs the whole check-out
                // with a fresh time and location.
                syncPendingChecks(result, 1, (() -> checkOutWithPhoto(status, bitmap)));
            }
        } else {
            //Loading local checks went wrong
            Log.e(ErrorLogger.getStepInfo(), "DB Error! Check action could not get checks");
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1, R.color.red, null);
        }
    }

    /**
     * Sync completion callback for check-outs, re-entering checkOut.
     */
    private void checkOutWithPhoto(String status, Bitmap picture) {
        checkOut(status, picture);
    }

    /**
     * Check-out counterpart of onOnlineCheckInSaved: logs the ONLINE attempt, then hands the code
     * to onCheckOutResult.
     */
    private void onOnlineCheckOutSaved(final String status, final Date day, final Location location,
                                       final String accuracy, final boolean fineLocation,
                                       final Bitmap bitmap, final int code, final String response) {
        if (isAdded()) {
            getPersistence().saveLog(
                    new Report(currentShift.getLabel(), currentShift.getNotes(), "CHECKOUT", status, day,
                            location, accuracy, null, String.valueOf(fineLocation), timeCaptureEnabled),
                    "ONLINE", response,
                    ((success, data) -> onCheckOutResult(code, status, location, response, bitmap, day,
                            success, data))
            );
        }
        if (!cameraPending) hideLoading();
        cameraPending = false;
    }

    /**
     * Same outcome handling as onCheckInResult, with the check-out snack bar texts.
     */
    private void onCheckOutResult(int code, final String status, final Location location,
                                  final String response, final Bitmap bitmap, final Date day,
                                  final boolean insertResult, final Object data) {
        if (insertResult) {
            switch (code) {
                case 3:
                    //Operation was successful
                    if (!syncing && status.contentEquals("WORKING")) {
                        showSnackBar(getString(R.string.snack_bar_agency_notified),
                                getString(R.string.snack_bar_check_out_completed), -1,
                                R.color.Magenta, null);
                    }
                    if (location == null) {
                        showWarningDialog(getString(R.string.agency_cannot_verify_location));
                    }
                    //Update UI shift state is checked out
                    refreshShift(true, true);
                    break;
                case -1:
                case 2:
                    JsonObject jsonObject = AppHelpers.parseJsonObject(response);
                    if (isNotAllowedError(jsonObject)) {
                        showSnackBar(getString(R.string.error), getString(R.string.it_is_not_possible_execute_action),
                                -1, R.color.yellow, null);
                        refreshShift(true, true);
                    } else {
                        //Server/Device went offline
                        setOfflineMode(0, false);
                        //Update shift information
                        saveOfflineCheckOut(status, bitmap, day, location);
                        // The raw response goes to the API client's debug log after the offline
                        // save has started.
                        getApiClient().logDebug(ErrorLogger.getStepInfo(), response);
                    }
                    break;
                case 1:
                    //Invalid grant
                    showInvalidGrantError();
                    break;
                default:
                    Log.d(ErrorLogger.getStepInfo(), "Unexpected code: " + code);
                    Log.d(ErrorLogger.getStepInfo(), "Unexpected response: " + response);
                    showSnackBar(getString(R.string.error), getString(R.string.bad_response),
                            -1, R.color.red, null);
            }
        } else {
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_online_check_out), -1,
                    R.color.red, null);
        }
    }

    /**
     * Check-out counterpart of saveOfflineCheckIn, with the same offset adjustment and JPEG
     * attachment.
     */
    private void saveOfflineCheckOut(String status, Bitmap picture, Date day, Location location) {
        //Log the offline check out operation
        getApiClient().logDebug(ErrorLogger.getStepInfo(), "Offline check out");
        cameraPending = false;
        hideLoading();
        boolean fineLocation = AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        //Method where shift picture gets compressed
        byte[] attachment = picture != null ? AppHelpers.toJpegBytes(picture) : null;
        //Get the clock adjusted time
        final Date adjustedDay = new Date(day.getTime() - getPrefs().getLong("PREFS_TIME_OFFSET", 0L));
        String accuracy = location == null ? "0" : String.valueOf(location.getAccuracy());
        final Report offlineCheckOut =
                new Report(currentShift.getLabel(), currentShift.getNotes(),
                        "CHECKOUT", status, adjustedDay, location, accuracy,
                        attachment, String.valueOf(fineLocation), timeCaptureEnabled);
        getPersistence().insertCheck(offlineCheckOut, ((success, data) ->
                saveOfflineCheckOutRecord(status, adjustedDay, location, accuracy, fineLocation,
                        offlineCheckOut, success, data))
        );
    }

    /**
     * Logs the offline check-out and updates the screen, as saveOfflineCheckInRecord does for
     * check-ins.
     */
    private void saveOfflineCheckOutRecord(final String status, final Date day,
                                           final Location location, final String accuracy,
                                           final boolean fineLocation,
                                           final Report offlineCheckOutRecord, final boolean insertResult,
                                           final Object data) {
        //Log the offline check out action
        String onlineStatus = insertResult ? "SUCCESS" : "DATABASE_ERROR";
        getPersistence().saveLog(
                new Report(currentShift.getLabel(), currentShift.getNotes(),
                        "CHECKOUT", status, day, location,
                        accuracy, null, String.valueOf(fineLocation), timeCaptureEnabled),
                "OFFLINE", onlineStatus,
                ((reportResult, checkData) -> onOfflineCheckOutSaved(reportResult, checkData))
        );

        //Update the local session information and ui
        onOfflineCheckStored(insertResult, offlineCheckOutRecord, day);
    }

    /**
     * Reports a failed offline check-out log write.
     */
    private void onOfflineCheckOutSaved(final boolean dbOperation, final Object checkData) {
        if (!dbOperation) {
            //Saving local report data went wrong
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1, R.color.yellow, null);
        }
    }

    /**
     * A stored check updates the shift locally; a failed insert means the check was not stored, so
     * the user is told and the shift is reloaded from the server.
     */
    private void onOfflineCheckStored(boolean insertResult, Report offlineReport, Date day) {
        if (insertResult) {
            onCheckDbSaved(offlineReport, day);
        } else {
            hideLoading();
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1, R.color.yellow, null);
            refreshShift(false, false);
        }
    }

    /**
     * Applies a locally stored check to the in-memory shift without the server, then saves the
     * shift. Time capture is taken from the shift's isDeleted value. A WORKING check-out before
     * the shift end allows a new check-in, one after the end leaves no action and shows
     * unavailable. Any other check moves the shift to CHECKOUT, with reference WORKING after a
     * status check-out and the check's status after a check-in. For example an offline BREAK
     * check-in gives CHECKOUT/BREAK, and the following BREAK check-out gives CHECKOUT/WORKING.
     */
    private void onCheckDbSaved(Report offlineReport, Date day) {
        // The dashboard shows offline mode, since the check exists only locally.
        setOfflineMode(0, false);
        //Update notification time
        restartRefreshTimer();
        timeCaptureEnabled = currentShift.isDeleted();
        updateLayoutVisibility(timeCaptureEnabled ? View.VISIBLE : View.INVISIBLE);

        if (timeCaptureEnabled) {
            String reportType = offlineReport.getCategory();
            String state = offlineReport.getStatus();
            if (reportType.contentEquals("CHECKOUT")
                    && state.contentEquals("WORKING")
            ) {
                // The stored time was already adjusted by the saved offset before this comparison
                // with the shift end.
                if (offlineReport.getCreatedAt().before(currentShift.getEndTime().getTime())) {
                    // Checked out before the shift end => can check in again
                    currentShift.setCompleted(true);
                    currentShift.setAction("CHECKIN");
                    showCheckInState();
                } else {
                    currentShift.setAction("NO_ACTION");
                    adapter.notifyDataSetChanged();
                    shiftInfoHeader.setText(getString(R.string.dashboard_header_no_shifts));
                    shiftInfoText.setText("");
                    showUnavailableState();
                }
            } else {
                currentShift.setAction("CHECKOUT");
                if (day.after(currentShift.getEndTime().getTime())) {
                    shiftInfoHeader.setText(getString(R.string.dashboard_header_ended_shift));
                    shiftInfoText.setText("");
                } else {
                    shiftInfoHeader.setText(getString(R.string.dashboard_header_ending_shift));
                    // The time-until text uses the reference time of the last redraw.
                    shiftInfoText.setText(currentShift.formatTimeUntilEnd(mainActivity, now));
                }
                shiftInfoText.setTextColor(AppHelpers.getColor(mainActivity, R.color.deepGrey));
                //Set action button mode
                state = offlineReport.getCategory().contentEquals("CHECKOUT")
                        ? "WORKING" : offlineReport.getStatus();
                currentShift.setReference(state);
                updateMainButtonState();
            }
        }

        //Update current assignment value
        getPersistence().updateCurrentAssignment(currentShift, (success, data) -> onAssignmentUpdated(success, data));
        // Same add-status rule as updateShiftUi: visible only with the group collapsed, a CHECKOUT
        // action and the WORKING reference.
        addStatusButton.setVisibility(shiftList.isGroupExpanded(0) || !currentShift.getAction().contentEquals("CHECKOUT") ||
                !currentShift.getReference().contentEquals("WORKING")
                ? View.INVISIBLE : View.VISIBLE);
        hideLoading();
    }

    /**
     * A failed save of the updated shift switches the button to the unavailable state.
     */
    private void onAssignmentUpdated(final boolean dbOperation, final Object data) {
        if (dbOperation) {
            //Update completed successfully
            getApiClient().logDebug(ErrorLogger.getStepInfo(), "Current assignment updated successfully!");
        } else {
            showUnavailableState();
        }
    }

    /**
     * Toggles availability: an available worker asks to become unavailable and vice versa. Both
     * replies reach handleServerResponse with the old value, which decides the state shown on
     * success.
     */
    private void requestAvailability(final boolean available) {
        if (available) {
            currentRequest = getApiClient().requestUnavailable(((code, response) -> onCheckInResponse(available, code, response)));
        } else {
            currentRequest = getApiClient().requestAvailable(((code, response) -> onAvailabilityResponse(available, code, response)));
        }
    }

    /**
     * Uploads queued offline checks one at a time, recursing through the delete callbacks. Each
     * call removes the head of the caller's list, so the list shrinks as reports are sent;
     * offlineChecks is the 1-based position of the report being sent. Replayed checks carry their
     * stored creation time and picture. When the list is empty the sync bar shows 100 %, the
     * buttons are re-enabled and either the callback or a fresh refresh runs. Losing the
     * connection stops the loop and leaves the rest stored.
     */
    private void syncPendingChecks(final List<Report> checks, final int offlineChecks, final SyncCallback callback) {
        // Set before any upload and cleared only when the list runs out; while true, success snack
        // bars are suppressed.
        syncing = true;
        //Show progress, disable interaction
        mainButton.setEnabled(false);
        mainButtonTextLayout.setVisibility(View.INVISIBLE);
        mainButtonProgress.setVisibility(View.VISIBLE);
        addStatusButton.setEnabled(false);
        if (!checks.isEmpty()) {
            if (AppHelpers.isNetworkConnected(mainActivity)) {
                // Extract the current pending report to upload
                final Report currentReport = checks.remove(0);
                // Upload the current pending report to the API
                final ResultCallback resultCallback = ((code, response) -> syncPendingCheck(
                        currentReport, offlineChecks, checks, callback, code, response));
                // Mode 2 shows the sync bar while each report is sent.
                setOfflineMode(2, false);
                boolean fineLocation = AppHelpers.hasPermission(
                        mainActivity, Manifest.permission.ACCESS_FINE_LOCATION);
                // Anything not categorised CHECKIN is replayed as a check-out.
                if (currentReport.getCategory().contentEquals("CHECKIN")) {
                    currentRequest = getApiClient().checkIn(
                            currentReport.getTitle(), currentReport.getLocation(), currentReport.getStatus(),
                            currentReport.getCreatedAt(), currentReport.getPicture(), currentReport.getAccuracy(), fineLocation,
                            resultCallback);
                } else {
                    currentRequest = getApiClient().checkOut(
                            currentReport.getTitle(), currentReport.getLocation(), currentReport.getStatus(),
                            currentReport.getCreatedAt(), currentReport.getPicture(), currentReport.getAccuracy(), fineLocation,
                            resultCallback);
                }
            } else {
                //Disconnected => Show not connected
                resetSyncUi();
                // Goes offline and redraws from the stored assignment; the remaining checks stay
                // queued for the next refresh.
                setOfflineMode(0, true);
            }
        } else {
            syncing = false;
            //All reports have been synced
            syncProgress.setProgress(100);
            syncText.setText(R.string.dashboard_sync_finished);
            if (callback != null) {
                // A check-in or check-out that found checks queued resumes here once the queue is
                // empty.
                callback.onComplete();
            } else {
                //No callback => just refresh the shift
                refreshShift(true, true);
            }
            //Hide progress, enable interactivity
            mainButtonProgress.setVisibility(View.INVISIBLE);
            mainButtonAction.setVisibility(View.VISIBLE);
            mainButton.setEnabled(true);
            addStatusButton.setEnabled(true);
        }
    }

    /**
     * Ends an interrupted sync: clears the overlay and button progress, switches to offline mode
     * with a reload, re-enables the buttons and restarts the timer, so another refresh, and with
     * it another sync attempt, comes within a minute.
     */
    private void resetSyncUi() {
        hideLoading();
        mainButtonProgress.setVisibility(View.INVISIBLE);
        setOfflineMode(0, true);
        mainButton.setEnabled(true);
        addStatusButton.setEnabled(true);
        restartRefreshTimer();
    }

    /**
     * Cancelable warning in the shared dialog slot, replacing any dialog already showing.
     */
    private void showWarningDialog(String warningText) {
        //Previous shown dialogs
        if(dialog != null && dialog.isShowing()) dialog.dismiss();
        //Create warning dialog
        View.OnClickListener posListener = (view) -> onDismissWarning(view);
        dialog = AppHelpers.createOneButtonDialog(getActivity(),
                getString(R.string.warning), warningText, posListener).buildDialog();
        dialog.setCancelable(true);
        dialog.show();
    }

    private void onDismissWarning(View view) {
        dialog.dismiss();
    }

    /**
     * Recognises the server refusing the action, as opposed to a failure that is stored offline
     * for retry; true only when error_description is present and begins with the fixed phrase.
     */
    private boolean isNotAllowedError(JsonObject jsonObject) {
        return jsonObject.has("error_description")
                && jsonObject.get("error_description").getAsString().startsWith("Imposible execute action");
    }

    /**
     * An invalid grant ends the session: a toast explains it and the user is logged out.
     */
    private void showInvalidGrantError() {
        showToast(getString(R.string.invalid_grant), 1);
        logout();
    }

    /**
     * Handles the server reply to one replayed check. A copy of the report, stamped with the
     * offset-adjusted current time, is logged as SYNC with the raw response, and the outcome is
     * only acted on after that log write. Success deletes the stored check and moves on; no
     * connection goes offline and stops; an "In service" error deletes the check and moves on; any
     * other reply, including -1, stops and keeps the check queued.
     */
    private void syncPendingCheck(final Report currentReport, final int offlineChecks,
                                  final List<Report> reports, final SyncCallback callback,
                                  final int code, final String response) {
        if (!isAdded()) return;
        //Log the synced check with the current adjusted time
        Report localReport = new Report(currentReport);
        // Only the copy gets the new time; currentReport keeps its stored fields for deleteCheck.
        localReport.setCreatedAt(new Date(System.currentTimeMillis() - getPrefs().getLong("PREFS_TIME_OFFSET", 0L)));
        getPersistence().saveLog(localReport, "SYNC", response,
                (offlineLocationResult, offlineLocationData) -> {
                    if (!offlineLocationResult) {
                        showSnackBar(getString(R.string.snack_bar_db_error_title),
                                getString(R.string.snack_bar_db_error_text), -1, R.color.yellow, null);
                    }
                    switch (code) {
                        case 1:
                            //Invalid grant
                            showInvalidGrantError();
                            break;
                        case 2:
                            //Go offline
                            setOfflineMode(0, true);
                            // setOfflineMode above already reloads the stored shift; resetSyncUi
                            // then restores the buttons and restarts the timer.
                            resetSyncUi();
                            break;
                        case 3: {
                            getApiClient().logDebug(
                                    ErrorLogger.getStepInfo(), "Offline check action synchronized");
                            //Once the check was synced remove it, this way when the sync
                            // finishes there should be no more pending checks in the phone
                            getPersistence().deleteCheck(
                                    currentReport, (resultDeleted, data) -> onOfflineCheckSynced(
                                            offlineChecks, reports, callback, resultDeleted, data));
                            break;
                        }
                        default:
                            Log.e(ErrorLogger.getStepInfo(), "Synchronization failed");
                            // Matched as a plain substring, so any reply containing {"error":"In
                            // service" drops the check.
                            if (response.contains("{\"error\":\"In service\"")) {
                                //The check can not be applied anymore => drop it and continue
                                getPersistence()
                                        .deleteCheck(currentReport,
                                                (resultDeleted, data) ->
                                                        onOfflineSyncFailed(reports, offlineChecks,
                                                                callback, resultDeleted, data)
                                        );
                            } else {
                                resetSyncUi();
                            }
                    }
                });
    }

    /**
     * Advances the sync after a successful upload, even when the local delete failed. Progress is
     * the sent count over the total: with offlineChecks 1 and three reports left, 1 / (3 + 1)
     * gives 25 %.
     */
    private void onOfflineCheckSynced(final int offlineChecks, final List<Report> reports,
                                      final SyncCallback callback, final boolean resultDeleted,
                                      final Object data) {
        if (!resultDeleted) {
            Log.e(ErrorLogger.getStepInfo(), "Error! The synced offline check could not be removed from DB");
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_offline_check_remove), -1, R.color.yellow, null);
        }
        //Update the progress
        float progress = (float) offlineChecks / (float) (reports.size() + offlineChecks);
        syncProgress.setProgress((int) (progress * 100));
        syncPendingChecks(reports, offlineChecks + 1, callback);
    }

    /**
     * A dropped check moves the sync on without updating the progress bar.
     */
    private void onOfflineSyncFailed(final List<Report> reports, final int offlineChecks,
                                     final SyncCallback callback, final boolean resultDeleted,
                                     final Object data) {

        if (!resultDeleted) {
            Log.e(ErrorLogger.getStepInfo(), "Error! The synced offline check could not be removed from DB");
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_offline_check_sync), -1, R.color.yellow, null);
        }
        syncPendingChecks(reports, offlineChecks + 1, callback);
    }

    /**
     * Finishes the late check started in updateShiftUi: with no queued offline checks the worker
     * is shown as late, with the time since start in red, otherwise the plain check-in state
     * appears. A storage failure leaves the button as it was.
     */
    private void onLateCheck(final Calendar currentTime, final boolean dbSuccess, final Object data) {
        if (!dbSuccess) {
            return;
        }
        // The data is read as the list of queued checks.
        if (((ArrayList) data).isEmpty()) {
            //The worker is late for his shift
            shiftInfoHeader.setText(getString(R.string.dashboard_header_late));
            shiftInfoText.setText(currentShift.formatTimeSinceStart(mainActivity, currentTime));
            shiftInfoText.setTextColor(AppHelpers.getColor(mainActivity, R.color.red));
            showLateState();
        } else {
            showCheckInState();
        }
    }

    /**
     * Redraw used by the offline paths: the reference time is the local clock minus the saved
     * offset, and a returned stored assignment replaces currentShift. On a storage failure the
     * action becomes NO_ACTION so the no-shift branch runs.
     */
    private void onShiftReloaded(boolean success, Object data) {
        //Update current local time
        Calendar now = Calendar.getInstance();
        // For example with a 5,000 ms offset a local reading of 12:00:05 becomes 12:00:00.
        now.setTimeInMillis(System.currentTimeMillis() - getPrefs().getLong("PREFS_TIME_OFFSET", 0L));
        if (success) {
            //Use the locally stored assignment
            if (data != null) currentShift = (Session) data;
        } else {
            //ERROR When loading local data
            Log.e(ErrorLogger.getStepInfo(), "DB Error! current assignment could not be loaded");
            if(currentShift != null) currentShift.setAction("NO_ACTION");
            showSnackBar(getString(R.string.snack_bar_db_error_title),
                    getString(R.string.snack_bar_db_error_text), -1, R.color.yellow, null);
        }
        updateShiftUi(now);
    }

    /**
     * Called once all pending checks are synchronized.
     */
    public interface SyncCallback {
        /**
         * syncPendingChecks calls this once the queue is empty, in place of its default refresh.
         */
        void onComplete();
    }

    /**
     * Adapter for a list with at most one group and one child, both showing currentShift: the
     * group row holds title, company and rate, and the child holds date, time, address, distance,
     * an embedded map and a directions link.
     */
    private class ShiftListAdapter extends BaseExpandableListAdapter {

        /**
         * Most recent map fragment added by getChildView; removeMap removes only this one.
         */
        private TouchableMapFragment mapFragment;
        /**
         * Height of the group row last bound, used to stretch the child over the rest of the list.
         */
        private int groupHeight;

        @Override
        public int getGroupCount() {
            // Zero groups when there is no shift or it has no action, which empties the list.
            return currentShift != null && !currentShift.hasNoAction() ? 1 : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The single group always has exactly one detail child.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return currentShift;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return currentShift;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Constant ids with hasStableIds false; there is only ever one row of each kind.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Binds the group row, reusing the recycled view when one is passed. The company line
         * shows only for a reminded shift and the rate only for an accepted one, built as suffix
         * then prefix; with Screens.debugEnabled the first letter of the locale is added, so
         * suffix "15", prefix "$" and locale "Hour" give 15$/h. The arrow and separator follow the
         * expanded state.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.dashboard_shift_view_group, null);
            }
            //Init group view components
            TextView title = view.findViewById(R.id.dashboardShiftViewGroupTitle);
            TextView company = view.findViewById(R.id.dashboardShiftViewGroupCompany);
            TextView salary = view.findViewById(R.id.dashboardShiftViewGroupSalary);
            ImageView indicator = view.findViewById(R.id.dashboardShiftViewGroupIndicator);
            View separator = view.findViewById(R.id.dashboardShiftViewGroupSeparator);
            //Update values
            title.setText(currentShift.getNotes());
            if (currentShift.isReminded()) {
                company.setText(currentShift.getDescription());
                company.setVisibility(View.VISIBLE);
            } else {
                company.setVisibility(View.GONE);
            }
            if (currentShift.isAccepted()) {
                String rate = currentShift.getSuffix() + currentShift.getPrefix();
                // The locale letter needs a locale of at least two characters; shorter ones are
                // skipped.
                if (Screens.debugEnabled && currentShift.getLocale() != null
                        && currentShift.getLocale().length() > 1) {
                    rate += "/" + currentShift.getLocale().substring(0, 1).toLowerCase(Locale.ROOT);
                }
                salary.setText(rate);
                salary.setVisibility(View.VISIBLE);
            } else {
                salary.setVisibility(View.GONE);
            }
            indicator.setImageResource(isExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            indicator.setColorFilter(androidx.core.content.ContextCompat.getColor(mainActivity, R.color.secondaryColor));
            separator.setVisibility(isExpanded ? View.INVISIBLE : View.VISIBLE);

            //Get group height
            groupHeight = view.getHeight();
            // The height recorded just above is zero for a freshly inflated row that has not been
            // laid out yet, and the previous height for a recycled one.
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.dashboard_shift_view_child, null);
            }
            view.setMinimumHeight(parent.getHeight() - groupHeight);
            //Init child view components
            TextView date = view.findViewById(R.id.dashboardShiftViewChildDate);
            TextView time = view.findViewById(R.id.dashboardShiftViewChildTime);
            ImageButton schedule = view.findViewById(R.id.dashboardShiftViewChildSchedule);
            TextView address = view.findViewById(R.id.dashboardShiftViewChildAddress);
            TextView distance = view.findViewById(R.id.dashboardShiftViewChildDistance);
            LinearLayout directionsLayout = view.findViewById(R.id.dashboardShiftViewChildFooter);

            //Update values
            date.setText(currentShift.formatDateRange());
            time.setText(AppHelpers.formatLocalTime(mainActivity, currentShift.getStartTime()) +
                    "-" + AppHelpers.formatLocalTime(mainActivity, currentShift.getEndTime()));
            schedule.setVisibility(View.GONE);
            address.setText(currentShift.getCategory());
            String distanceVal = AppHelpers.formatDistance(
                    mainActivity.getLastLocation(), currentShift.getLocation(), mainActivity);

            // formatDistance yields the n/a text when no distance can be computed; it is shown as
            // unknown instead.
            if (getString(R.string.n_a).equals(distanceVal)) {
                distance.setText(getString(R.string.unknown));
            } else {
                distance.setText(distanceVal);
            }

            //Init map fragment
            mapFragment = new TouchableMapFragment();
            final FragmentTransaction trx = getChildFragmentManager().beginTransaction();
            //Set done map listener
            mapFragment.getMapAsync((googleMap) -> showShiftMap(googleMap));
            // Touching the map stops the list from intercepting the gesture, so drags pan the map
            // instead of scrolling the list.
            mapFragment.setTouchListener((() -> blockListTouch()));
            //Set directions click listener
            directionsLayout.setOnClickListener((v) -> onDirectionsClick(v));
            //Add the map fragment
            trx.add(R.id.dashboardShiftViewChildMap, mapFragment);
            // The commit is asynchronous; the map arrives later through getMapAsync into
            // showShiftMap.
            trx.commit();
            return view;
        }

        private void blockListTouch() {
            shiftList.requestDisallowInterceptTouchEvent(true);
        }

        /**
         * Removes the current map fragment, but only once a map has been delivered; before that
         * the fragment stays in place.
         */
        public void removeMap() {
            if (mapFragment == null || map == null) return;
            FragmentTransaction trx = getChildFragmentManager().beginTransaction();
            trx.remove(mapFragment);
            trx.commit();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Marks the shift on the map from its latitude and longitude strings, which must parse as
         * doubles. With fine location granted, location services on and a last known position, the
         * camera frames both points; otherwise it centres on the shift at zoom 14.
         */
        private void showShiftMap(GoogleMap googleMap) {
            map = googleMap;
            //Get 2 points latLong coordinates
            LatLng shift = new LatLng(
                    Double.parseDouble(currentShift.getLatitude()),
                    Double.parseDouble(currentShift.getLongitude()));
            //Now set all the markers
            map.addMarker(new MarkerOptions()
                    .position(shift)
                    .title(currentShift.getCategory()));
            //Move to the shift location
            LatLngBounds bounds = null;
            if (AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    && AppHelpers.isLocationEnabled(mainActivity)) {
                // The my-location layer needs the permission checked just above.
                googleMap.setMyLocationEnabled(true);
                Location self = mainActivity.getLastLocation();
                if (self != null) {
                    LatLng current = new LatLng(self.getLatitude(), self.getLongitude());
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(shift);
                    builder.include(current);
                    bounds = builder.build();
                }
            }
            if (bounds == null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(shift, 14.0F));
            } else {
                // A tenth of the screen width, for example 108 px on a 1080 px wide display.
                int padding = getResources().getDisplayMetrics().widthPixels / 10; // offset from edges of the map in pixels
                CameraUpdate framing = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                // Bounds-based camera updates need the map laid out, so the move waits for the
                // map-loaded callback.
                map.setOnMapLoadedCallback(() -> map.moveCamera(framing));
            }
        }

        /**
         * Directions need fine location, location services and a last known position; each missing
         * piece gets its own message, and a missing permission triggers the activity's permission
         * request instead.
         */
        private void onDirectionsClick(View view) {
            if (AppHelpers.hasPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if(AppHelpers.isLocationEnabled(mainActivity)) {
                    LatLng shift = new LatLng(
                            Double.parseDouble(currentShift.getLatitude()),
                            Double.parseDouble(currentShift.getLongitude()));
                    if (mainActivity.getLastLocation() != null) {
                        openDirections(shift);
                    } else {
                        //The location data is unavailable
                        showSnackBar(getString(R.string.error),
                                getString(R.string.unable_determine_your_location),
                                -1, R.color.yellow, null);
                    }
                } else {
                    showSnackBar(getString(R.string.permission_required),
                            getString(R.string.enable_location), -1,
                            R.color.yellow, null);
                }
            } else {
                //Ask for location permission
                mainActivity.requestLocationPermission();
            }
        }

        /**
         * Builds a directions URL from the current position to the shift and opens it in the maps
         * app only. Locale.ENGLISH keeps a dot as the decimal separator in the coordinates
         * whatever the device language. Because the intent is bound to one package, startActivity
         * throws ActivityNotFoundException when that app is absent.
         */
        private void openDirections(LatLng shift) {
            // onDirectionsClick checked the last location just before calling.
            Location self = mainActivity.getLastLocation();
            //Draw the directions view with Google Maps App
            String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f (%s)",
                    self.getLatitude(), self.getLongitude(), "Current location", shift.latitude, shift.longitude, "Where the JOB is at");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        }
    }
}
