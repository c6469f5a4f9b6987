package com.caldatro.app.tools;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldatro.app.MainActivity;
import com.caldatro.app.persistence.Session;
import com.caldatro.hws.workerapp.R;

/**
 * Full-screen dialog that shows one job's location on a map, with an optional button to re-centre
 * on the device's last known location. The host activity must be a MainActivity, because it is
 * cast to one for the location and the snackbar.
 */
public class FullMapDialogFragment extends DialogFragment {

  private Activity hostActivity;
  private GoogleMap googleMap;
  private ImageButton locationButton;
  private TouchableMapFragment mapFragment;

  private void onBackButtonClicked(View v) {
    dismiss();
  }

  /**
   * The session's category becomes the address line and its description becomes the marker title.
   * Coordinates are parsed here, so a non-numeric value throws NumberFormatException and a null
   * one throws NullPointerException before the dialog exists.
   */
  public static FullMapDialogFragment newInstance(Session session) {
    FullMapDialogFragment fullMapDialogFragment = new FullMapDialogFragment();
    Bundle args = new Bundle();
    args.putString("EXTRAS_ADDRESS", session.getCategory());
    args.putString("EXTRAS_COMPANY", session.getDescription());
    args.putDouble("EXTRAS_LATITUDE", Double.parseDouble(session.getLatitude()));
    args.putDouble("EXTRAS_LONGITUDE", Double.parseDouble(session.getLongitude()));
    fullMapDialogFragment.setArguments(args);
    return fullMapDialogFragment;
  }

  private void centerOnCurrentLocation(View v){
    Location myCurrentLocation = ((MainActivity) this.hostActivity).getLastLocation();
    // With no known location the camera stays where it is, and an error snackbar is shown instead.
    if( myCurrentLocation != null ){
      googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude())));
    }else{
      ((MainActivity) hostActivity).showSnackBar(
          getString(R.string.location_error),
          getString(R.string.unable_determine_your_location),
          -1,
          R.color.red,
          null);
    }
  }

  /**
   * Runs once, from the getMapAsync callback. Until then the googleMap field is null.
   */
  private void setupMap(Location jobLocation, Bundle args, GoogleMap googleMap) {
    this.googleMap = googleMap;
    // display the job location
    LatLng jobLatLng = new LatLng(jobLocation.getLatitude(), jobLocation.getLongitude());
    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    googleMap.getUiSettings().setZoomControlsEnabled(false);
    // Setting the google map marker options for the job location and adding it to the google map
    MarkerOptions marker = new MarkerOptions();
    marker.position(jobLatLng);
    marker.title(args.getString("EXTRAS_COMPANY"));
    marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.ic20_map_marker_location));
    googleMap.addMarker(marker);
    // Zooming the google map in on the job location
    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(jobLatLng, 14f));
    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    // set the location button listener
    locationButton.setOnClickListener(v -> centerOnCurrentLocation(v));
    // if permissions were previously granted
    if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      googleMap.setMyLocationEnabled(true);
      locationButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Cached so the map callback and the button handlers can reach the host activity.
    this.hostActivity = getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // set layout location
    View rootView = inflater.inflate(R.layout.full_map_view_dialog, container, false);

    // get extras from the bundle passed
    Bundle args = this.getArguments();
    // The provider name is only a label. This location feeds the distance text and the map marker.
    Location jobLocation = new Location("DashboardFullMap");
    jobLocation.setLatitude(args.getDouble("EXTRAS_LATITUDE"));
    jobLocation.setLongitude(args.getDouble("EXTRAS_LONGITUDE"));

    // get root view widgets
    // the back button
    ImageButton backButton = rootView.findViewById(R.id.fullMapDialogBackButton);
    // the location button
    locationButton = rootView.findViewById(R.id.fullMapLocationButton);
    TextView destinationTextView = rootView.findViewById(R.id.fullMapDialogAddress);
    TextView distanceTextView = rootView.findViewById(R.id.fullMapDialogDistance);

    // set address text view
    destinationTextView.setText(args.getString("EXTRAS_ADDRESS"));
    // set Distance
    distanceTextView.setText(AppHelpers.formatDistance(((MainActivity) this.hostActivity).getLastLocation(), jobLocation, this.hostActivity));

    // create bare map fragment
    mapFragment = new TouchableMapFragment();
    // create the FragmentTransaction used to interact with the FragmentManager
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    // set up the map once it is ready
    mapFragment.getMapAsync(googleMap -> setupMap(jobLocation, args, googleMap)); // Asynchronous: will update the google map when it is ready to be used
    backButton.setOnClickListener(this::onBackButtonClicked);
    // Add the map fragment to this dialog's layout
    transaction.add(R.id.fullMapDialogMap, mapFragment);
    transaction.commit();

    return rootView;
  }

  /* Called when the dialog is dismissed */
  @Override
  public void onDismiss(DialogInterface dialog) {
    // remove the map fragment when the dialog is dismissed
    if (mapFragment != null) {
      // The child map fragment is removed only while the dialog is still attached to an activity.
      Activity activity = getActivity();
      if (activity != null) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(mapFragment);
        transaction.commit();
      }
    }
    super.onDismiss(dialog);
  }

  @Override
  public void onPause() {
    // close the dialog when the fragment is paused
    dismiss();
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ){
    // Only request code 81 is handled, and only the first grant result is read. A denial leaves
    // the button hidden.
    if ((requestCode == 81) && (grantResults.length > 0)) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        googleMap.setMyLocationEnabled(true);
        locationButton.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onResume() {
    // Stretches the dialog window to the full width and height of the screen before the superclass
    // resumes.
    Window window = getDialog().getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    window.setAttributes(params);
    super.onResume();
  }

}
