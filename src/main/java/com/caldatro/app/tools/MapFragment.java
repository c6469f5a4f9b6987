/*
 * Shows one job's location. The job arrives in the "job" argument, and the MapView is set up in
 * onViewCreated and receives the fragment's lifecycle calls. onMapReady places a marker and
 * positions the camera. The header shows the job's address and its distance from the activity's
 * last known location. The arrow opens directions in the Google Maps app, and back navigates to
 * the job details screen with the same job.
 */
package com.caldatro.app.tools;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.model.JobModel;
import com.caldatro.hws.workerapp.R;

import java.util.Locale;

public class MapFragment extends BaseFragment implements OnMapReadyCallback {

    private MainActivity activity;
    private View rootView;
    /**
     * Read from the "job" argument. setupMap, onMapReady and openDirections all read it.
     */
    private JobModel job;
    private MapView mapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        Bundle bundle = getArguments();
        if (bundle != null) {
            job = ((JobModel) bundle.get("job"));
        }
        else {
            navigateToMain();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.map_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map is set up only after the view exists, because setupMap looks up everything from
        // rootView.
        setupMap(savedInstanceState);
    }

    @Override
    public void onResume() {
        // MapView needs the host's lifecycle passed to it, so resume, pause, destroy and
        // low-memory calls are forwarded by hand.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        // Cleared so that onLowMemory, which checks for null, skips a destroyed view.
        mapView = null;
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    private void setupMap(Bundle savedInstanceState) {

        mapView = rootView.findViewById(R.id.mapView);
        // onCreate must reach the MapView before getMapAsync. The saved state is passed on so the
        // map can restore itself.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        TextView address = rootView.findViewById(R.id.full_address);
        TextView distance = rootView.findViewById(R.id.distance);

        address.setText(job.getFullAddress());
        String jobDistance = AppHelpers.formatDistanceToJob(activity.getLastLocation(), job, activity);

        View rightArrow = rootView.findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(this::onDirectionsClick);

        distance.setText(jobDistance);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(R.string.job_location);

        View backButton = rootView.findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onBackClick);
    }

    @Override
    protected void navigateToMain() {

        Bundle bundle = new Bundle();
        // The job is sent back so the details screen can show it again.
        bundle.putSerializable("job", job);

        Navigation.findNavController(rootView).navigate(R.id.action_map_fragment_to_job_details, bundle);
    }

    // event callbacks

    private void onDirectionsClick(View view) {
        openDirections();
    }

    private void onBackClick(View view) {
        navigateToMain();
    }

    private void openDirections() {

        // Used when the job does not show its location: a bare maps URL with no destination.
        String uri = "http://maps.google.com/maps";

        if (job.isShowingLocation()) {
            Location myLocation = activity.getLastLocation();
            // Locale.ENGLISH keeps a dot as the decimal separator for %f, which prints six
            // decimals, so 51.5 becomes 51.500000. The address label is URL-encoded.
            uri = String.format(Locale.ENGLISH,
                    "http://maps.google.com/maps?daddr=%f,%f (%s)",
                    job.getLatitude(), job.getLongitude(), Uri.encode(job.getLimitedAddress()));
            // With a known device location, a start point labelled "Current location" is added.
            // Without one, only the destination is sent.
            if (myLocation != null) {
                uri = String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?saddr=%f,%f(%s)&daddr=%f,%f (%s)",
                        myLocation.getLatitude(), myLocation.getLongitude(), "Current location",
                        job.getLatitude(), job.getLongitude(), Uri.encode(job.getLimitedAddress()));
            }
        }

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));
        // Only that package can handle the intent. startActivity throws ActivityNotFoundException
        // if none of its activities matches.
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }

    // google map callback

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The built-in my-location button is hidden even when the location layer is on.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        LatLng jobLocation = new LatLng(job.getLatitude(), job.getLongitude());
        MarkerOptions jobLocationMarker = new MarkerOptions();
        jobLocationMarker.position(jobLocation);
        jobLocationMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
        googleMap.addMarker(jobLocationMarker);

        LatLngBounds bounds = null;
        // The user's position is shown and framed only with fine location permission granted and
        // location services enabled. Otherwise the camera centres on the job alone.
        if (AppHelpers.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) && AppHelpers.isLocationEnabled(activity)) {

            googleMap.setMyLocationEnabled(true);
            Location userLocation = activity.getLastLocation();
            if (userLocation != null) {
                LatLng myLocation = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(jobLocation);
                builder.include(myLocation);
                bounds = builder.build();
            }
        }
        if (bounds == null) {

            // Zoom level 14, centred on the job, when there is no second point to frame.
            CameraUpdate location = CameraUpdateFactory.newLatLngZoom(jobLocation, 14.0f);
            googleMap.moveCamera(location);
        }
        else {
            // The padding is a tenth of the screen width, for example 108 px on a 1080 px screen.
            // The move waits for the map-loaded callback because a bounds update needs the map to
            // have its size.
            CameraUpdate location = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDisplayMetrics().widthPixels / 10);
            googleMap.setOnMapLoadedCallback(() -> googleMap.moveCamera(location));
        }
    }
}
