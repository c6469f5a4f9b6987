/*
 * Fills five fields from the API client when the view is built, sends all five back on Save, and
 * leaves the screen only after the server confirms. The save request is kept in saveTask so that
 * onPause can cancel it. The reply handler checks isAdded before it touches the UI. The progress
 * shown on Save is hidden on every reply and on every pause.
 */
package com.caldatro.app.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

/**
 * Edits the worker's names, email and phone, starting from the values the profile screen loaded,
 * and saves them with updateUserInfo. Back on the profile, onResume shows the saved values.
 */
public class ProfileEditorFragment extends BaseFragment {

    private View rootView;

    private EditText firstNameView;
    private EditText middleNameView;
    private EditText lastNameView;
    private EditText emailView;
    private EditText phoneView;

    private ServerRequestTask saveTask;

    /**
     * Sends each field as typed, empty ones included; nothing is checked before sending, and the
     * reply is handled in handleSaveResponse.
     */
    private void onSaveClick(View view) {
        showProgress();
        // The task is kept so that leaving the screen can cancel a save that is still under way.
        saveTask = getApiClient().updateUserInfo(firstNameView.getText().toString(),
                middleNameView.getText().toString(), lastNameView.getText().toString(),
                emailView.getText().toString(), phoneView.getText().toString(),
                (responseCode, response) -> handleSaveResponse(responseCode, response));
    }

    /**
     * @param responseCode '-1' server error, '1' invalid grant, '2' connection failure, '3' success
     * @param response     The response body.
     */
    private void handleSaveResponse(int responseCode, String response) {
        // The reply can arrive after the fragment is detached, and getString and navigation need
        // it attached, so they are skipped in that case; hideLoading below still runs.
        if (isAdded()) {
            switch (responseCode) {
                case -1:
                    Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                            -1, R.color.red, null);
                    break;
                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    // The stored session can no longer be used, so the toast is shown first and
                    // the worker is then taken through logout.
                    logout();
                    break;
                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                            -1, R.color.red, null);
                    break;
                case 3:
                    showSnackBar(getString(R.string.success), getString(R.string.msg_profile_saved),
                            -1, R.color.green, null);
                    // Only success leaves the screen; on every error the entered values stay so
                    // the worker can try again.
                    navigateToMain();
                    break;
                // Any other code, such as 0, is logged together with the body, and the body is
                // shown as the error text.
                default:
                    Log.d(ErrorLogger.getStepInfo(), responseCode + "::" + response);
                    showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
            }
        }
        // Outside the isAdded check, so the progress is cleared whether or not the fragment is
        // still attached.
        hideLoading();
    }

    @Override
    protected void navigateToMain() {
        // Pops the back stack instead of navigating to a fixed destination, so whichever screen
        // opened the editor comes back.
        Navigation.findNavController(rootView).popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_editor, container, false);

        firstNameView = rootView.findViewById(R.id.profileEditorFirstName);
        middleNameView = rootView.findViewById(R.id.profileEditorMiddleName);
        lastNameView = rootView.findViewById(R.id.profileEditorLastName);
        emailView = rootView.findViewById(R.id.profileEditorEmail);
        phoneView = rootView.findViewById(R.id.profileEditorPhone);

        firstNameView.setText(getApiClient().getFirstName());
        middleNameView.setText(getApiClient().getMiddleName());
        lastNameView.setText(getApiClient().getLastName());
        emailView.setText(getApiClient().getEmail());
        phoneView.setText(getApiClient().getPhone());

        rootView.findViewById(R.id.profileEditorBackButton).setOnClickListener(view -> navigateToMain());
        rootView.findViewById(R.id.profileEditorSaveButton).setOnClickListener(this::onSaveClick);
        return rootView;
    }

    @Override
    public void onPause() {
        // A save still in flight is cancelled when the screen goes to the background, so a reply
        // no longer comes back to a paused editor.
        if (saveTask != null)
            saveTask.cancel(true);
        // Hidden here as well, so a save cancelled before its reply does not leave the progress
        // showing.
        hideLoading();
        super.onPause();
    }
}
