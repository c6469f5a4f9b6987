/*
 * Shows the signed-in worker's profile: every time the fragment resumes it sends two API requests,
 * one for the profile picture and one for the worker data, and it cancels both when it pauses.
 * Each request keeps its task handle in a field so onPause can reach it. Each callback goes
 * through a handler that switches on the response code, showing a snack bar or toast on errors and
 * logging out on an invalid grant. The picture handler decodes a base64 JPEG from the response
 * body, while the data handler fills the text views from the API client's getters rather than from
 * the body.
 */
package com.caldatro.app.profile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

/**
 * Shows the worker's profile.
 */
public class ProfileFragment extends BaseFragment {
    
    /**
     * Host activity captured in onCreate; it is used only as the Context for converting the 90 dp
     * picture size to pixels.
     */
    private MainActivity mainActivity;

    /**
     * Kept so the navigation calls can look up the NavController from the inflated layout.
     */
    private View rootView;
    
    private ImageView backgroundView;
    private ImageView pictureView;
    private TextView nameView;
    private TextView emailView;
    private TextView phoneView;
    private TextView addressView;
    
    /**
     * Handles of the current requests; onResume replaces them and onPause cancels them.
     */
    private ServerRequestTask profileTask;
    private ServerRequestTask pictureTask;

    /**
     * Requests the profile picture.
     */
    private void requestProfilePicture() {
        // The callback reaches handlePictureResponse, which drops the result if the fragment is no
        // longer added.
        pictureTask = getApiClient().getProfilePicture((responseCode, response) -> handlePictureResponse(responseCode, response));
    }

    /**
     * Sets the retrieved picture.
     * @param bitmap The retrieved profile picture
     */
    private void showPicture(Bitmap bitmap) {
        // The same bitmap is used twice: unchanged as the background, and cropped to a circle 90
        // dp across, converted to pixels with the activity's density, for the avatar.
        Bitmap circlePic = AppHelpers.toCircleBitmap(bitmap, AppHelpers.dpToPx(mainActivity,90));
        backgroundView.setImageBitmap(bitmap);
        pictureView.setImageBitmap(circlePic);
    }

    /**
     * Handles the profile picture response.
     *
     * @param responseCode '-1' server error, '1' invalid grant, '2' connection failure, '3' success
     * @param response     The response body.
     */
    private void handlePictureResponse(int responseCode, String response) {
        // Callbacks can arrive after the fragment has detached, when getString and the views are
        // no longer usable, so the response is ignored.
        if (!isAdded()) {
            return;
        }

        switch (responseCode) {
            case -1:
                Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                        -1, R.color.red, null);
                break;
            case 1:
                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                // Code 1 means the grant is no longer valid, so the toast is followed by logout
                // and not by a retry.
                logout();
                break;
            case 2:
                showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                        -1, R.color.red, null);
                break;
            case 3:
                try {
                    // The JPEG data starts at its base64 header
                    int startIndex = response.indexOf("/9j/");
                    // If the marker is absent, indexOf returns -1 and substring throws; that lands
                    // in the catch below and is only logged, so no snack bar appears for picture
                    // decode failures.
                    response = response.substring(startIndex);
                    byte[] decodedString = Base64.decode(response, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
                            decodedString.length);
                    showPicture(bitmap);
                } catch (Exception ex) {
                    Log.e(ErrorLogger.getStepInfo(), "Decoding error", ex);
                    ErrorLogger.logException(ex);
                }
                break;
            // Any other code is logged together with its body, and the body itself becomes the
            // snack bar message.
            default:
                Log.d(ErrorLogger.getStepInfo(), responseCode + "::" + response);
                showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
        }
    }

    private void onBackClick(View view) {
        navigateToMain();
    }

    @Override
    protected void navigateToMain() {
        // Back goes to the messages destination rather than popping to the previous back-stack
        // entry.
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_profile_fragment_to_navigation_messages);
    }

    private void onEditClick(View view) {
        Navigation.findNavController(rootView).navigate(R.id.action_navigation_profile_fragment_to_navigation_profile_editor);
    }

    /**
     * Handles the profile data response.
     *
     * @param responseCode '-1' server error, '1' invalid grant, '2' connection failure, '3' success
     * @param response     The response body.
     */
    private void handleProfileResponse(int responseCode, String response) {
        // Unlike the picture handler, this one calls hideLoading below even when the fragment is
        // detached, so the progress started in requestProfile is cleared in every case.
        if (isAdded()) {
            switch (responseCode) {
                case -1:
                    Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                            -1, R.color.red, null);
                    break;
                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;
                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                            -1, R.color.red, null);
                    break;
                case 3:
                    //fullName, email, number, address,
                    nameView.setText(getApiClient().getName());
                    emailView.setText(getApiClient().getEmail());
                    phoneView.setText(getApiClient().getPhone());
                    addressView.setText(getApiClient().getAddress());
                    break;
                default:
                    Log.d(ErrorLogger.getStepInfo(), responseCode + "::" + response);
                    showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
            }
        }
        hideLoading();
    }

    @Override
    public void onRefreshFinished() {
    }

    private void requestProfile() {
        // The progress shown here is hidden by handleProfileResponse, or by onPause when the
        // request is cancelled.
        showProgress();
        profileTask = getApiClient().getWorkerData(((responseCode, response) -> {
            handleProfileResponse(responseCode, response);
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        
        backgroundView = rootView.findViewById(R.id.profileBackground);
        pictureView = rootView.findViewById(R.id.profileUserPicture);
        nameView = rootView.findViewById(R.id.profileUsername);
        emailView = rootView.findViewById(R.id.profileEmail);
        phoneView = rootView.findViewById(R.id.profilePhoneNumber);
        addressView = rootView.findViewById(R.id.profileAddress);
        rootView.findViewById(R.id.backButton).setOnClickListener(this::onBackClick);
        rootView.findViewById(R.id.profileEditButton).setOnClickListener(this::onEditClick);
        return rootView;
    }

    @Override
    public void onPause() {
        // Cancelling both requests keeps callbacks from updating a paused screen; hideLoading
        // clears the progress from requestProfile in case its handler does not run.
        if (profileTask != null)
            profileTask.cancel(true);
        if (pictureTask != null)
            pictureTask.cancel(true);
        hideLoading();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests are sent again on every resume, so returning from the profile editor
        // reloads the picture and the data.
        requestProfilePicture();
        requestProfile();
    }
}
