/*
 * Builds the About screen: it shows a version line, opens the help dialog, the FAQ destination and
 * the terms activity, and lets the user send a diagnostic report. The report path runs in order.
 * showSendReportDialog shows a confirmation, and onSendReportClick shows progress and asks
 * persistence for the stored assignment records. onReportDataLoaded turns them into an HTML table
 * with device details and posts it through the API client, and onReportResponse shows the outcome
 * and hides the progress. Both dialogs are stored in the one dialog field, so each button handler
 * dismisses whichever was shown last, and onPause cancels any report task still held.
 */
package com.caldatro.app.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.help.HelpDialog;
import com.caldatro.app.persistence.AssignmentRecord;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import io.intercom.android.sdk.Intercom;

import java.util.List;

/**
 * Screen that displays the About screen
 */
public class ProfileAbout extends BaseFragment {

    /**
     * Holds whichever dialog was shown last, either the help dialog or the report confirmation;
     * every click handler dismisses through this field, so it must be set before any of them runs.
     */
    private AlertDialog dialog;

    /**
     * Inflated layout, kept so navigation calls can find the NavController from it; it is null
     * until onCreateView runs.
     */
    private View rootView;

    /**
     * Host activity cast in onCreate and used as the context for the report dialog; attaching this
     * fragment to any other activity type would throw ClassCastException there.
     */
    private MainActivity activity;

    /**
     * Pending report upload returned by sendReport; onPause cancels it when set, and it is not
     * cleared after a response arrives.
     */
    private ServerRequestTask reportTask;

    /**
     * Full HTML text of the report, rebuilt on each successful load before it is sent.
     */
    private String reportHtml;


    /**
     * Returns two lines for the version label. For most builds that is the fixed version name and
     * build number, giving "2.8.11\n39". The branch check is case-insensitive because of
     * toLowerCase, so "TD-x" matches as well, and then the result is branch + "." + short hash on
     * the first line and the API server URL on the second.
     */
    private String getVersionText() {
        String text;
        String versionName = "2.8.11";
        String buildNumber = "39";
        // Branch builds starting with "td-" show the git branch, commit and server instead of the version
        if (!getString(R.string.gitBranch).toLowerCase().startsWith("td-")) {
            text = versionName + "\n" + buildNumber;
        } else {
            text = getString(R.string.gitBranch) + "." + getString(R.string.gitShortHash) + "\n" +
                    getApiClient().getServerUrl();
        }
        return text;
    }


    /**
     * Builds the help dialog with its three buttons routed to the handlers below and shows it
     * non-cancelable, so back or an outside tap cannot close it; only those buttons do, and each
     * dismisses it first.
     */
    private void showContactDialog() {
        View.OnClickListener helpCenterOnClickListener = (view) -> onHelpCenterClick(view);
        View.OnClickListener messageOnClickListener = (view) -> onMessageClick(view);
        View.OnClickListener cancelOnClickListener = (view) -> onCancelClick(view);

        dialog = HelpDialog.buildDialog(getActivity(), cancelOnClickListener, helpCenterOnClickListener,
                messageOnClickListener).buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }


    private void onMessageClick(View view) {
        dialog.dismiss();
        // Dismisses the help dialog and then opens the Intercom SDK message composer.
        Intercom.client().displayMessageComposer();
    }


    private void onCancelClick(View view) {
        dialog.dismiss();
    }


    private void onHelpCenterClick(View view) {
        dialog.dismiss();
        Intercom.client().displayHelpCenter();
    }


    /**
     * Negative button of the report confirmation: closes it without loading or sending anything.
     */
    private void onDoNotSendClick(View view) {
        dialog.dismiss();
    }


    /**
     * Callback for the report upload. Messages are only shown while the fragment is attached,
     * because getString needs a context, but hideLoading runs in every case to end the progress
     * started in onSendReportClick. Status -1 shows the server message in red, 2 a connection
     * error in yellow, 3 a success note in green, and 1 shows the invalid_grant toast and logs
     * out. Any other status only hides the loading.
     */
    private void onReportResponse(int status, String msg) {
        if (isAdded()) {
            switch (status) {
                case -1:
                    Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(getString(R.string.snack_bar_server_response_error_title), msg,
                            -1, R.color.red, null);
                    break;
                case 2:
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                            -1, R.color.yellow, null);
                    break;
                case 3:
                    showSnackBar(getString(R.string.action_completed),
                            getString(R.string.the_report_has_been_sent_successfully), -1,
                            R.color.green, null);
                    break;
                case 1:
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;
            }
        }
        hideLoading();
    }


    /**
     * Persistence callback. data is cast unchecked to a list of AssignmentRecord, and only the
     * true branch reads it. On success each record becomes one table row, and the footer is
     * appended before the upload starts; hiding the progress is then left to onReportResponse. On
     * failure a database error is shown if still attached, and the progress is hidden here
     * instead.
     */
    private void onReportDataLoaded(boolean allDataSent, Object data) {
        List<AssignmentRecord> records = (List<AssignmentRecord>) data;

        if (allDataSent) {
            reportHtml = "<html><body><table border=\"1\" style=\"width:100%\">" +
                    "<tr>" +
                    "<th>assignmentID</th>" +
                    "<th>assignmentTitle</th>" +
                    "<th>lat</th>" +
                    "<th>lng</th>" +
                    "<th>localTime</th>" +
                    "<th>serverTime</th>" +
                    "<th>status</th>" +
                    "<th>action</th>" +
                    "<th>type</th>" +
                    "<th>comment</th>" +
                    "</tr>";

            // Starts from the same header row as reportHtml; with an empty record list the report
            // holds only this header plus the footer.
            StringBuilder reportBuilder = new StringBuilder("<html><body><table border=\"1\" style=\"width:100%\">" +
                    "<tr>" +
                    "<th>assignmentID</th>" +
                    "<th>assignmentTitle</th>" +
                    "<th>lat</th>" +
                    "<th>lng</th>" +
                    "<th>localTime</th>" +
                    "<th>serverTime</th>" +
                    "<th>status</th>" +
                    "<th>action</th>" +
                    "<th>type</th>" +
                    "<th>comment</th>" +
                    "</tr>");

            // Each row writes ten cells in the same order as the header columns;
            // StringBuilder.append writes a null object or String value as the text "null".
            for (AssignmentRecord record : records) {

                reportBuilder.append("<tr>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getAssignmentId());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getAssignmentTitle());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getLocation().getLatitude());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getLocation().getLongitude());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getLocalTime());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getServerTime());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getStatus());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getAction());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getType());
                reportBuilder.append("</td>");
                reportBuilder.append("<td>");
                reportBuilder.append(record.getComment());
                reportBuilder.append("</td>");
                reportBuilder.append("</tr>");
            }

            reportHtml = reportBuilder.toString();

            // Closes the table and document, then adds the footer lines. The user comes from the
            // PREFS_INTERCOM_USER preference and falls back to "unknown" when it was never stored.
            reportHtml = new StringBuilder(reportHtml).append("</table>").append("</body></html>")
                    .append("<br>App Version ").append("2.8.11")
                    .append("<br>User ").append(getPrefs().getString("PREFS_INTERCOM_USER", "unknown"))
                    .append("<br>Android Version ").append(Build.VERSION.RELEASE)
                    .append("<br>Device ").append(Build.MODEL)
                    .toString();

            // The returned task is kept so onPause can cancel it, and its status and message are
            // passed on to onReportResponse.
            reportTask = getApiClient().sendReport(reportHtml, (status, msg) -> onReportResponse(status, msg));

        } else {
            if (isAdded()) {
                showSnackBar(getString(R.string.snack_bar_db_error_title), getString(R.string.snack_bar_db_error_text),
                        -1, R.color.red, null);
            }
            hideLoading();
        }
    }


    /**
     * Confirm button of the report dialog: it dismisses the dialog, shows progress and hands
     * loading to persistence with onReportDataLoaded as the callback.
     */
    private void onSendReportClick(View view) {
        dialog.dismiss();
        showProgress();
        getPersistence().loadAssignmentRecords((allDataSent, data) -> onReportDataLoaded(allDataSent, data));
    }


    /**
     * Pops back to the previous destination rather than navigating to a fixed one.
     */
    @Override
    protected void navigateToMain() {
        Navigation.findNavController(rootView).popBackStack();
    }


    private void onBackClick(View view) {
        navigateToMain();
    }


    private void onHelpClick(View view) {
        showContactDialog();
    }


    /**
     * Opens the FAQ through this destination's navigation action; the FAQ screen comes back here
     * through its own action.
     */
    private void onFaqClick(View view) {
        Navigation.findNavController(rootView).navigate(
                R.id.action_navigation_profile_about_to_navigation_profile_faq);
    }


    private void onTermsClick(View view) {
        // Terms open as a separate activity, with the hideBottomButtons extra set to true.
        Intent termsActivity = new Intent(getContext(), TermsAndConditionsActivity.class);
        termsActivity.putExtra("hideBottomButtons", true);
        startActivity(termsActivity);
    }


    /**
     * Shows the confirmation before anything is sent. It is non-cancelable, so only its two
     * buttons close it, and it replaces any earlier reference in the dialog field.
     */
    private void showSendReportDialog(View view) {
        HorizontalAlertDialog builder = new HorizontalAlertDialog(activity,
                getString(R.string.only_send_if_request_by_your_agency),
                getString(R.string.this_will_send_us_a_record_of_you));

        builder.setNegativeButton(getString(R.string.do_not_send)).
                setOnClickListener(sender -> onDoNotSendClick(sender));
        builder.setPositiveButton(getString(R.string.send_report)).
                setOnClickListener(sender -> onSendReportClick(sender));

        dialog = builder.buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the host activity as MainActivity for the dialogs built later.
        activity = (MainActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_about, container, false);

        TextView aboutTextView = rootView.findViewById(R.id.profileAboutText);

        RelativeLayout helpButton = rootView.findViewById(R.id.profileAboutHelpButton);

        RelativeLayout faqButton = rootView.findViewById(R.id.profileAboutFAQButton);
        RelativeLayout termsButton = rootView.findViewById(R.id.profileAboutTermsButton);

        Button reportButton = rootView.findViewById(R.id.profileAboutReportButton);

        TextView versionTextView = rootView.findViewById(R.id.profileAboutVersion);


        // Version text is fixed when the view is created and is not updated afterwards.
        versionTextView.setText(getVersionText());

        // The about string is a format string that receives the app name as its argument.
        aboutTextView.setText(getString(R.string.about_screen_text_wl, getString(R.string.app_name)));

        rootView.findViewById(R.id.profileAboutBackButton).setOnClickListener(view -> onBackClick(view));

        helpButton.setOnClickListener(view -> onHelpClick(view));

        faqButton.setOnClickListener(view -> onFaqClick(view));
        termsButton.setOnClickListener(view -> onTermsClick(view));

        // The report button only opens the confirmation dialog; sending starts from that dialog's
        // positive button.
        reportButton.setOnClickListener(view -> showSendReportDialog(view));


        return rootView;
    }


    /**
     * Left empty, so this screen does no work when a refresh finishes.
     */
    @Override
    public void onRefreshFinished() {

    }


    @Override
    public void onPause() {
        // Cancels any held report task, passing true, before the fragment pauses; the progress
        // indicator is not hidden here.
        if(reportTask != null)
            reportTask.cancel(true);
        super.onPause();
    }
}
