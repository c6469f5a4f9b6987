/*
 * Shows one scheduled shift, found in the API client's assignments by the label and start time
 * passed as arguments. onCreateView fills the labels and, when the shift is found, adds a map
 * fragment whose async callback draws a fixed marker view; tapping the footer opens a full-screen
 * map dialog. onActivityCreated, which runs after the views exist, measures the schema block once.
 * After that it shows or hides a top shadow as the scroll passes the block's bottom edge. Back and
 * navigateToMain both return to the schedule screen.
 */
package com.caldatro.app.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.Navigation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.persistence.Session;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.FullMapDialogFragment;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.app.tools.TouchableMapFragment;
import com.caldatro.hws.workerapp.R;

/** SHIFT DETAILS
 **********************************************
 *
 * Shows the details of a scheduled shift
 *
 **********************************************
 */
public class ScheduleShiftDetails extends BaseFragment {

    private View rootView;

    private MainActivity activity;
    /**
     ******************************************************************************************
     * This is the assignment details object
     *
     */
    private Session shift;
    private TextView viewButton;
    private TextView readyLabel;
    /**
     ******************************************************************************************
     * This is the call button. Touching it opens a confirmation dialog
     *
     */
    private ImageButton callButton;
    /**
     ******************************************************************************************
     * This is the call dialog
     *
     */
    private AlertDialog callDialog;


    private ScrollView scrollView;
    /**
     ******************************************************************************************
     * This is the top shadow separator, it is displayed when user scrolls down and the schema is not visible anymore
     *
     */
    private View topShadow;
    private LinearLayout schemaBackground;

    /**
     * Bottom edge of schemaBackground in its parent's coordinates, measured after the first
     * layout; it stays 0 until then.
     */
    private float topShadowThreshold;
    /**
     * Previous scroll position, compared with the current one to get the scroll direction.
     */
    private float lastScrollY;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A one-shot layout listener: it removes itself on the first pass, so the threshold is
        // measured once, after the schema has a real height. Only then does it attach the scroll
        // listener.
        schemaBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {

                schemaBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                topShadowThreshold = schemaBackground.getY() + schemaBackground.getHeight();

                // The shadow appears only while scrolling down at or past the threshold, and hides
                // only while scrolling up to or before it. With a threshold of 300, moving from
                // 290 to 310 shows it, and moving from 310 back to 295 hides it. A move that fails
                // either rule leaves the shadow as it is.
                scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                    float currentScroll = scrollView.getScrollY();
                    if (topShadow.getVisibility() == View.INVISIBLE &&
                            currentScroll >= topShadowThreshold &&
                            lastScrollY < currentScroll) {
                        topShadow.setVisibility(View.VISIBLE);
                    }

                    if (topShadow.getVisibility() == View.VISIBLE &&
                            currentScroll <= topShadowThreshold &&
                            lastScrollY > currentScroll) {
                        topShadow.setVisibility(View.INVISIBLE);
                    }
                    lastScrollY = currentScroll;
                });
            }
        });

        // The ready label, view button and call button are hidden after onCreateView bound the
        // call listener, and nothing in this class makes them visible again.
        readyLabel.setVisibility(View.GONE);

        viewButton.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_schedule_shift_details, container, false);
        callButton = rootView.findViewById(R.id.scheduleShiftDetailsCallButton);
        topShadow = rootView.findViewById(R.id.scheduleShiftDetailsTopShadow);
        scrollView = rootView.findViewById(R.id.scheduleShiftDetailsScrollView);
        schemaBackground = rootView.findViewById(R.id.scheduleShiftDetailsSchemaBackground);
        TextView jobLabel = rootView.findViewById(R.id.assignmentCardJob);
        TextView companyLabel = rootView.findViewById(R.id.assignmentCardCompany);
        TextView rateLabel = rootView.findViewById(R.id.assignmentCardPayRate);
        readyLabel = rootView.findViewById(R.id.assignmentCardReady);
        TextView dateWeekdayText = rootView.findViewById(R.id.assignmentCardCalendar);
        TextView timeInterval = rootView.findViewById(R.id.assignmentCardWorkedTime);
        viewButton = rootView.findViewById(R.id.assignmentCardViewButton);
        TextView address = rootView.findViewById(R.id.scheduleShiftDetailsDescription);
        TextView city = rootView.findViewById(R.id.scheduleShiftDetailsAddress);
        TextView distance = rootView.findViewById(R.id.scheduleShiftDetailsDistance);


        // getArguments() must not be null. A missing id reads as an empty string and a missing
        // date as 0.
        Bundle args = getArguments();
        String assignment_id = args.getString("E_ASSIGNMENT_ID","");
        long shift_start_date = args.getLong("E_SHIFT_DATE");

        // The first session whose label equals the id and whose start time in milliseconds equals
        // the date is used. If none matches, shift stays null: the labels keep their layout text,
        // and no map or footer handler is set.
        for (Session session : getApiClient().getAssignments()) {
            if (session.getLabel().contentEquals(assignment_id)
                    && session.getStartTime().getTimeInMillis() == shift_start_date) {
                shift = session;
                break;
            }
        }

        lastScrollY = 0;
        topShadowThreshold = 0;

        rootView.findViewById(R.id.scheduleShiftDetailsBackButton).setOnClickListener((view) -> onBackClicked(view));
        rootView.findViewById(R.id.scheduleShiftDetailsCallButton).setOnClickListener((view) -> showCallDialog(view));

        //create assignment details view
        if (shift != null) {
            //add the map fragment
            SupportMapFragment mapFragment = new TouchableMapFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // getMapAsync calls back once the map is ready, so setUpMap may run after this method
            // has returned.
            mapFragment.getMapAsync(googleMap -> setUpMap(googleMap));

            transaction.add(R.id.scheduleShiftDetailsMap, mapFragment);
            transaction.commit();

            jobLabel.setText(shift.getNotes());
            companyLabel.setText(shift.getDescription());
            rateLabel.setText(shift.getKey());
            dateWeekdayText.setText(shift.formatDateRange());
            timeInterval.setText(AppHelpers.formatLocalTime(activity, shift.getStartTime()) + "-" + AppHelpers.formatLocalTime(activity, shift.getEndTime()));
            address.setText(shift.getAddress());
            city.setText(shift.getCategory());
            distance.setText(AppHelpers.formatDistance(activity.getLastLocation(), shift.getLocation(), activity));
            rootView.findViewById(R.id.scheduleShiftDetailsFooter).setOnClickListener((view) -> showFullMap(view));
        }

        // These three labels are set to white whether or not a shift was found.
        jobLabel.setTextColor(AppHelpers.getColor(getContext(), R.color.white));
        dateWeekdayText.setTextColor(AppHelpers.getColor(getContext(), R.color.white));
        timeInterval.setTextColor(AppHelpers.getColor(getContext(), R.color.white));

        return rootView;
    }

    private void showFullMap(View view) {
        final DialogFragment mapDialog = FullMapDialogFragment.newInstance(shift);
        mapDialog.setStyle(DialogFragment.STYLE_NO_TITLE,R.style.Dialog_FullScreen);
        mapDialog.show(getChildFragmentManager(),"fullMapDialog");
    }

    private void setUpMap(GoogleMap googleMap) { //called when the map fragment is ready

        // Latitude and longitude arrive as strings. Double.parseDouble throws if either is null or
        // is not a number.
        final LatLng lastPosition = new LatLng(Double.parseDouble(shift.getLatitude()),Double.parseDouble(shift.getLongitude()));

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        final MarkerOptions markerOptions = new MarkerOptions()
                .position(lastPosition)
                .title(shift.getDescription())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic20_map_marker_location));
        googleMap.addMarker(markerOptions);


        // The camera centres on the marker at zoom 14, and all gestures are then disabled, so the
        // map stays fixed. The footer opens the full-screen map dialog.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPosition,14f));
        googleMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Builds a non-cancelable yes/no dialog and keeps it in callDialog so both button handlers can
     * dismiss it. Neither handler does more than dismiss it.
     */
    private void showCallDialog(View view) {
        HorizontalAlertDialog builder =
                new HorizontalAlertDialog(
                        activity,
                        getString(R.string.are_you_sure),
                        getString(R.string.do_you_want_to_call_your_agency)
                );
        builder.setPositiveButton(getString(R.string.yes)).setOnClickListener((v) -> onCallConfirmed(v));
        builder.setNegativeButton(getString(R.string.no)).setOnClickListener((v) -> onCallCancelled(v));
        callDialog = builder.buildDialog();
        callDialog.setCancelable(false);
        callDialog.show();
    }

    private void onCallCancelled(View v) {
        callDialog.dismiss();
    }

    private void onCallConfirmed(View v) {
        callDialog.dismiss();
    }

    /**
     ******************************************************************************************
     * Handler for back button
     *
     */
    private void onBackClicked(View view) {
        navigateToMain();
    }


    /**
     * Navigates straight back to the schedule screen, since this screen holds no edits to confirm.
     */
    @Override
    protected void navigateToMain() {
        Navigation.findNavController(rootView).navigate(R.id.action_schedule_shift_details_to_navigation_schedule);
    }

    @Override
    public void onRefreshFinished() {
    }

}
