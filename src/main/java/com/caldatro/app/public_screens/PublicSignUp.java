/*
 * Reads ten form fields, trims them, turns the sector and agency ids into ints, and passes
 * everything to the API client's register call with onSignUpResult as the callback. The button
 * stays disabled from the click until the result arrives, so one form cannot be sent twice at
 * once. The result text is cleared first, so an old answer never stands next to a new attempt.
 * Only code 3 counts as success; every other code shows the given message both in the result text
 * and in a red snackbar.
 */
package com.caldatro.app.public_screens;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;

/**
 * Sign up: sends the filled-in form to the registration endpoint and shows the server's answer
 */
public class PublicSignUp extends PublicFragment {

    private View rootView;
    private EditText firstNameField, middleNameField, lastNameField, emailField, phoneField,
            usernameField, passwordField, sectorIdField, agencyIdField, agencyNameField;
    private Button signUpButton;
    private TextView resultText;

    /**
     * Back returns to the landing screen
     */
    @Override
    protected void signOut() {
        // Only pops this screen off the back stack; no stored state is touched.
        Navigation.findNavController(rootView).popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_public_sign_up, container, false);
        firstNameField = rootView.findViewById(R.id.signUpFirstName);
        middleNameField = rootView.findViewById(R.id.signUpMiddleName);
        lastNameField = rootView.findViewById(R.id.signUpLastName);
        emailField = rootView.findViewById(R.id.signUpEmail);
        phoneField = rootView.findViewById(R.id.signUpPhone);
        usernameField = rootView.findViewById(R.id.signUpUsername);
        passwordField = rootView.findViewById(R.id.signUpPassword);
        sectorIdField = rootView.findViewById(R.id.signUpSectorId);
        agencyIdField = rootView.findViewById(R.id.signUpAgencyId);
        agencyNameField = rootView.findViewById(R.id.signUpAgencyName);
        signUpButton = rootView.findViewById(R.id.signUpButton);
        resultText = rootView.findViewById(R.id.signUpResultText);

        signUpButton.setOnClickListener(this::onSignUpClick);
        return rootView;
    }

    private void onSignUpClick(View v) {
        // It is enabled again only in onSignUpResult, so it stays disabled until the callback
        // runs.
        signUpButton.setEnabled(false);
        resultText.setText("");
        getApiClient().register(text(firstNameField), text(middleNameField), text(lastNameField),
                text(emailField), text(phoneField), text(usernameField), text(passwordField),
                number(sectorIdField), number(agencyIdField), text(agencyNameField), this::onSignUpResult);
    }

    private void onSignUpResult(int resultCode, String message) {
        signUpButton.setEnabled(true);
        if (resultCode == 3) {
            resultText.setText(getString(R.string.sign_up_success));
            showSnackBar(getString(R.string.sign_up), getString(R.string.sign_up_success), -1, R.color.green);
        } else {
            // The code and message are logged together, so a failure can be matched to what the
            // user saw.
            Log.e(ErrorLogger.getStepInfo(), "Sign up failed: " + resultCode + " " + message);
            resultText.setText(message);
            showSnackBar(getString(R.string.sign_up_failed), message, -1, R.color.red);
        }
    }

    /**
     * Trimming drops leading and trailing spaces, so a field holding only spaces is sent as an
     * empty string.
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Empty and non-numeric input both become 0, so 0 also stands for "not given": "" gives 0,
     * "12a" gives 0 and " 7 " gives 7 after trimming. A number outside the int range also throws
     * NumberFormatException and gives 0.
     */
    private static int number(EditText field) {
        String value = text(field);
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
