/*
 * Shows a help prompt whose buttons open the Intercom help center, open the Intercom message
 * composer, or just close it. initIntercom picks one of two Intercom credential pairs from the
 * stored custom_url preference and registers an anonymous user; it has to have run before a button
 * handler calls Intercom.client(). show passes the three private handlers to buildDialog, stores
 * the built AlertDialog in the dialog field and shows it, and each handler dismisses that stored
 * dialog.
 */
package com.caldatro.app.help;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import io.intercom.android.sdk.Intercom;

public class HelpDialog {

    private Activity activity;
    private AlertDialog dialog;

    public HelpDialog(Activity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    /**
     * Listeners are matched by position: the second argument goes to the positive (articles)
     * button and the third to the neutral (contact) button, so swapping them swaps what the
     * buttons do.
     */
    public static HorizontalAlertDialog buildDialog(Activity activity,
                                                     View.OnClickListener cancelClickListener,
                                                     View.OnClickListener articlesClickListener,
                                                     View.OnClickListener contactClickListener) {
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, R.layout.custom_alert_dialog_vertical, activity.getString(R.string.intercom_welcome), activity.getString(R.string.intercom_option_message));
        dialog.setPositiveButton(activity.getString(R.string.intercom_articles)).setOnClickListener(articlesClickListener);
        dialog.setNeutralButton(activity.getString(R.string.contact)).setOnClickListener(contactClickListener);
        dialog.setNegativeButton(activity.getString(R.string.cancel)).setOnClickListener(cancelClickListener);
        return dialog;
    }

    public static void initIntercom(Application application, SharedPreferences sharedPreferences) {
        // Only a non-empty URL that AppHelpers.isKnownServerUrl does not recognise selects the
        // custom-server credentials; every other value uses the default pair.
        String customUrl = AppHelpers.getStringPref(sharedPreferences, "custom_url");
        // Selects the Intercom workspace depending on the configured server URL
        if (!"".equals(customUrl) && !AppHelpers.isKnownServerUrl(customUrl)) {
            Intercom.initialize(application, "INTERCOM_API_KEY_CUSTOM_SERVER", "INTERCOM_APP_ID_CUSTOM_SERVER");
        } else {
            Intercom.initialize(application, "INTERCOM_API_KEY_DEFAULT", "INTERCOM_APP_ID_DEFAULT");
        }
        Intercom.client().registerUnidentifiedUser();
    }

    private void onHelpCenterClick(View view) {
        dialog.dismiss();
        Intercom.client().displayHelpCenter();
    }

    private void onMessageClick(View view) {
        dialog.dismiss();
        Intercom.client().displayMessageComposer();
    }

    private void onCancelClick(View view) {
        dialog.dismiss();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        View.OnClickListener helpCenterClickListener = this::onHelpCenterClick;
        View.OnClickListener messageClickListener = this::onMessageClick;
        View.OnClickListener cancelClickListener = this::onCancelClick;
        HorizontalAlertDialog buildDialogBuilder = buildDialog(activity, cancelClickListener, helpCenterClickListener, messageClickListener);
        // Replaces the dialog given to the constructor, so getDialog and the handlers' dismiss
        // calls act on this newly built dialog from here on.
        dialog = buildDialogBuilder.buildDialog();
        // With cancelling off, Back and taps outside do not close the prompt; only the three
        // buttons do.
        dialog.setCancelable(false);
        dialog.show();
    }
}
