/*
 * Shows one timesheet's header card and shift rows, and drives its flow from editing through
 * saving to signing. onCreateView picks the timesheet by the E_TAB and E_POS arguments, wraps it
 * with the API client's shift list in a TimeSheet, and bindTimeSheet renders it. Adding or editing
 * a shift hands that TimeSheet to the shift screen through SessionManager. Saving runs
 * saveTimeSheet then onSaveResult; the sign text runs, after an optional save, loadTimeSheet then
 * onLoadResult, which switches the screen into signing mode and replaces the shift rows with the
 * server's sign summary. The signing and saved flags, shared by the click handlers, onResume and
 * navigateToMain, decide whether Back leaves the screen or returns to edit mode, and whether the
 * main button saves or opens the signature activity.
 */
package com.caldatro.app.timesheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.timesheet2.TimeSheet;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.HorizontalAlertDialog;
import com.caldatro.hws.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Leans on inherited helpers for the API client, progress, snack bars, toasts and logout, and
 * overrides navigateToMain for its own Back handling.
 */
public class TimeSheetDetails extends BaseFragment {

    /**
     * Host activity captured in onCreate; used as the Context for alerts, resources and the
     * signature Intent.
     */
    private MainActivity mainActivity;
    /**
     * The one alert currently shown: every alert builder in this class stores its dialog here, and
     * each button handler dismisses whatever it holds, so only one alert is expected at a time.
     */
    private AlertDialog dialog;

    /**
     * Handles of the sign-summary and save requests, kept so onPause can cancel them.
     */
    private ServerRequestTask loadTask;
    private ServerRequestTask saveTask;

    // Layout
    private View rootView;
    private TextView titleView;
    private ImageButton moreInfoButton;
    private LinearLayout schemaBackground;
    private View topShadow;
    private ScrollView scrollView;
    /**
     * Scroll offset seen at the previous scroll event; comparing it with the current offset gives
     * updateTopShadow the scroll direction.
     */
    private float lastScrollY;
    /**
     * Scroll offset of the header's bottom edge, set once after the first layout; the top shadow
     * toggles around it.
     */
    private float scrollThreshold;
    private ImageButton addButton;
    private TextView jobText;
    private TextView companyText;
    private TextView readyText;
    private TextView calendarText;
    private TextView workedTimeText;
    private Button mainButton;
    private LinearLayout shiftListEmptyLayout;
    private LinearLayout shiftsBackground;
    private LinearLayout shiftsList;

    // Content to show
    private long position;
    /**
     * Read with position from the E_TAB and E_POS arguments. TIME_SHEET_APPROVED,
     * TIME_SHEET_PENDING or any other value (new) chooses the lookup in onCreateView, the main
     * button label, whether the sign text shows and the tab index sent back to the list.
     */
    private String tab;
    private TimeSheet timeSheet;

    // Sign state
    private boolean signing;
    private TextView signText;
    /**
     * The results object of the last sign summary; set by renderSignSummary and passed as JSON to
     * the signature activity, so it must be set before the main button is pressed in signing mode.
     */
    private JSONObject signResponse;
    /**
     * True once a save made on the way to signing succeeded; Back from signing mode then pops the
     * screen instead of restoring edit mode.
     */
    private boolean saved;

    private void onBackClicked(View v) {
        navigateToMain();
    }

    private void onSignTextClicked(View v) {
        // Signing needs at least one shift; with none, the no-shifts alert is shown instead.
        if (timeSheet.hasShifts()) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The isModified argument overrides the TimeSheet's own dirty flag, and counts as
                // false when absent.
                timeSheet.setDirty(bundle.getBoolean("isModified", false));
            }
            // Unsaved changes are sent before the summary is requested: Send saves with the load
            // flag set, so onSaveResult asks for the summary only after a successful save; Cancel
            // just closes the alert.
            if (timeSheet.isDirty()) {
                HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                        getString(R.string.you_have_unsaved_changes),
                        getString(R.string.time_sheet_alert_dialog_unsync_changes_text));
                alertDialog.setPositiveButton(getString(R.string.send))
                        .setOnClickListener(this::onSendClicked);
                alertDialog.setNegativeButton(getString(R.string.cancel))
                        .setOnClickListener(this::onCancelClicked);
                dialog = alertDialog.buildDialog();
                // Not cancelable, so the alert can only be left through its buttons.
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Nothing to send, so the sign summary is requested straight away.
                loadTimeSheet();
            }
        } else {
            // No shifts to submit
            showNoShiftsDialog();

        }
    }

    private void onSendClicked(View v) {
        // true asks onSaveResult to continue into loadTimeSheet after a successful save.
        saveTimeSheet(true);
        dialog.dismiss();
    }

    private void onCancelClicked(View v) {
        dialog.dismiss();
    }

    private void onErrorOkClicked(View v) {
        dialog.dismiss();
    }

    private void onSummaryOkClicked(View v) {
        dialog.dismiss();
    }

    private void loadTimeSheet() {
        // Progress stays up until onLoadResult calls hideLoading, which it does for every result
        // code.
        showProgress();
        // The summary is requested by the timesheet's ref id and agency id; the result arrives in
        // onLoadResult.
        loadTask = getApiClient().requestSignSummary(timeSheet.getTimesheetRefId(), timeSheet.getAgencyId(), this::onLoadResult);
    }

    private void onStayClicked(View v) {
        dialog.dismiss();
    }

    private void onNoShiftsOkClicked(View v) {
        dismissDialog(v);
    }

    private void dismissDialog(View v) {
        dialog.dismiss();
    }

    /**
     * shiftNumber is the row index bindTimeSheet gave the row; the shift screen receives it as
     * E_SHIFT_POS.
     */
    private void onEditShiftClicked(int shiftNumber, View v) {
        // The TimeSheet object travels through the SessionManager singleton rather than the
        // Bundle, which carries only plain values.
        HashMap<Object, Object> dataHashMap = new HashMap<>();
        dataHashMap.put("timeSheet", timeSheet);
        SessionManager.getInstance().setAssignmentData(dataHashMap);

        Bundle bundle = new Bundle();
        // E_IS_EDITING true together with a shift index edits that shift; openAddShift sends false
        // and no index to add one.
        bundle.putBoolean("E_IS_EDITING", true);
        bundle.putInt("E_SHIFT_POS", shiftNumber);
        // E_POS and E_TAB are the same values this screen read from its own arguments.
        bundle.putLong("E_POS", position);
        bundle.putString("E_TAB", tab);

        Navigation.findNavController(rootView).navigate(R.id.action_navigation_timesheet_to_timesheet_details_shift, bundle);
    }

    private void onConfirmSaveClicked(View v) {
        // false: after a successful save onSaveResult shows a confirmation and returns to the list
        // instead of loading the sign summary.
        saveTimeSheet(false);
        dialog.dismiss();
    }

    private void onSaveCancelClicked(View v) {
        dialog.dismiss();
    }

    /**
     * bundle comes from navigateToMain and carries timeSheetTab, so the list reopens on this
     * timesheet's tab; the pending changes are left unsent.
     */
    private void onDiscardClicked(Bundle bundle, View v) {
        dialog.dismiss();
        Navigation.findNavController(rootView).navigate(R.id.action_timesheet_details_to_navigation_timesheet, bundle);
    }

    private void onMainButtonClicked(View v) {
        // In signing mode, entered through onLoadResult, the button opens the signature screen
        // with the summary JSON and the tab index.
        if (signing) {
            Intent intent = new Intent(mainActivity, TimeSheetSignatureActivity.class);
            intent.putExtra("E_SIGN_RESPONSE_JSON", signResponse.toString());
            intent.putExtra("timeSheetTab", getTabIndex());
            // Request code 159 must match the check in onActivityResult.
            startActivityForResult(intent, 159);
        } else if (timeSheet.hasShifts()) {
            String alertTitle;
            String alertText;
            String buttonText;
            // An approved but unsigned timesheet gets the update message, any other tab the save
            // message; the title and confirm label are the same in both branches.
            if (tab.contentEquals("TIME_SHEET_APPROVED") && !timeSheet.isSigned()) {
                // Update approved timesheet
                alertTitle = getString(R.string.are_you_sure);
                alertText = getString(R.string.time_sheet_alert_dialog_update_shift_text);
                buttonText = getString(R.string.update);
            } else {
                // Save timesheet
                alertTitle = getString(R.string.are_you_sure);
                alertText = getString(R.string.time_sheet_alert_dialog_save_shift_text);
                buttonText = getString(R.string.update);
            }
            HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity, alertTitle, alertText);
            alertDialog.setPositiveButton(buttonText)
                    .setOnClickListener(this::onConfirmSaveClicked);
            alertDialog.setNegativeButton(getString(R.string.cancel))
                    .setOnClickListener(this::onSaveCancelClicked);
            dialog = alertDialog.buildDialog();
            dialog.show();
        } else {
            // No shifts to submit
            showNoShiftsDialog();
        }
    }

    private void showMoreInfoDialog(View v) {
        // Full-screen dialog without a title bar, whose three tick views are shown or hidden from
        // the TimeSheet's editable, signed and signable flags.
        Dialog d = new Dialog(mainActivity, R.style.Dialog_FullScreen);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.timesheet_details_more_info_dialog);
        d.findViewById(R.id.timeSheetDetailsDialogBackButton)
                .setOnClickListener((v1) -> d.dismiss());
        // The second tick shows only when the timesheet is editable and unsigned, the sixth only
        // when it is not signable, the eighth only when it is not editable; hidden ticks are
        // INVISIBLE, so they keep their space.
        d.findViewById(R.id.timeSheetDetailsDialogTickSecond)
                .setVisibility(timeSheet.isEditable() && !timeSheet.isSigned() ? View.VISIBLE : View.INVISIBLE);
        d.findViewById(R.id.timeSheetDetailsDialogTickSixth)
                .setVisibility(timeSheet.isSignable() ? View.INVISIBLE : View.VISIBLE);
        d.findViewById(R.id.timeSheetDetailsDialogTickEighth)
                .setVisibility(timeSheet.isEditable() ? View.INVISIBLE : View.VISIBLE);
        d.show();
        // After show(), the window is set to MATCH_PARENT in both directions.
        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        d.getWindow().setAttributes(params);
    }

    /**
     * Reached from both the add button and the empty-list button.
     */
    private void openAddShift(View v) {
        // Pass timesheet data to the next fragment via the SessionManager
        HashMap<Object, Object> dataHashMap = new HashMap<>();
        dataHashMap.put("timeSheet", timeSheet);
        SessionManager.getInstance().setAssignmentData(dataHashMap);

        Bundle bundle = new Bundle();
        bundle.putBoolean("E_IS_EDITING", false);
        bundle.putLong("E_POS", position);
        bundle.putString("E_TAB", tab);

        Navigation.findNavController(rootView).navigate(R.id.action_navigation_timesheet_to_timesheet_details_shift, bundle);
    }

    private View.OnClickListener moreInfoListener() {
        return this::showMoreInfoDialog;
    }

    private View.OnClickListener openAddShiftListener() {
        return this::openAddShift;
    }

    /**
     * Maps tab to the index the list screen receives as timeSheetTab: pending gives 1, approved 2,
     * and anything else, null included, 0.
     */
    private int getTabIndex() {
        if ("TIME_SHEET_PENDING".equals(tab)) {
            return 1;
        } else if ("TIME_SHEET_APPROVED".equals(tab)) {
            return 2;
        } else {
            return 0;
        }
    }

    private View.OnClickListener mainButtonListener() {
        return this::onMainButtonClicked;
    }

    // Renders the sign summary returned by the server
    private void renderSignSummary(String response, LinearLayout signSummaryList) {
        try {
            // Keeps the results object for the signature activity before reading its shiftSummary
            // array; a missing key or malformed JSON throws into the catch below.
            signResponse = (new JSONObject(response)).getJSONObject("results");
            JSONArray arr = signResponse.getJSONArray("shiftSummary");

            // One LayoutParams object, MATCH_PARENT in both directions with a 20dp bottom margin,
            // is reused for every row, so all rows are spaced alike.
            LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            int marginPx = AppHelpers.dpToPx(mainActivity, 20);
            lp.setMargins(0, 0, 0, marginPx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                View signSummaryItemView = createSignSummaryItem(o.toString());
                signSummaryList.addView(signSummaryItemView, lp);
            }
        } catch (Exception e) {
            // Any parse or layout error is logged and leads to navigateToMain; because
            // onLoadResult sets signing before calling here, that leaves signing mode when saved
            // is false and pops the screen when it is true.
            Log.e(ErrorLogger.getStepInfo(), "parseTimeSheetSignSummary error", e);
            ErrorLogger.logException(e);
            navigateToMain();
        }
    }

    // Creates a signSummary item view
    private View createSignSummaryItem(String itemData) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent, so the row's size comes from the LayoutParams the caller
        // passes to addView.
        View timesheetSignSummaryItem = inflater.inflate(R.layout.timesheet_details_sign_summary_item, null);

        try {
            JSONObject signSummary = new JSONObject(itemData);

            TextView timesheetSignSummaryItemDay = timesheetSignSummaryItem.findViewById(R.id.timeSheetDetailsSignSummaryItemDay);
            TextView timesheetSignSummaryItemSchedule = timesheetSignSummaryItem.findViewById(R.id.timeSheetDetailsSignSummaryItemSchedule);
            TextView timesheetSignSummaryItemTime = timesheetSignSummaryItem.findViewById(R.id.timeSheetDetailsSignSummaryItemTime);

            // Server times are parsed as yyyy-MM-dd HH:mm:ss in the device's default locale and
            // time zone, which Calendar.getInstance also uses.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            Calendar checkInCal = Calendar.getInstance();
            checkInCal.setTime(sdf.parse(signSummary.getString("checkin")));
            Calendar checkOutCal = Calendar.getInstance();
            checkOutCal.setTime(sdf.parse(signSummary.getString("checkout")));

            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is used directly as the index,
            // so the array needs an entry at every index up to 7.
            String[] daysNapis = getResources().getStringArray(R.array.apilib_days);
            timesheetSignSummaryItemDay.setText(daysNapis[checkInCal.get(Calendar.DAY_OF_WEEK)]);
            timesheetSignSummaryItemSchedule.setText(AppHelpers.formatLocalTime(mainActivity, checkInCal.getTime())
                    + " - " + AppHelpers.formatLocalTime(mainActivity, checkOutCal.getTime()));

            // hours is turned into minutes and back, so the duration shown equals the hours value:
            // 7.5 gives 450 minutes, then 7.5 hours.
            double workedHours = signSummary.getDouble("hours");
            double workedMinutes = workedHours * 60D;

            timesheetSignSummaryItemTime
                    .setText(AppHelpers.formatDuration(getContext(), workedMinutes / 60D));

        } catch (Exception ex) {
            // On failure the row is still returned, with only the fields set before the failure
            // filled in.
            Log.e(ErrorLogger.getStepInfo(), "Error! Trying to get JSONObject from shifts arrayList", ex);
            ErrorLogger.logException(ex);
        }

        return timesheetSignSummaryItem;
    }

    /**
     * position here is the shift's index in the list, not the position field; it becomes
     * E_SHIFT_POS when the row's edit button is pressed.
     */
    private View createShiftSummaryView(TimeSheet.Shift shift, int position) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View shiftSummaryView = inflater.inflate(R.layout.timesheet_details_shift_summary_view, null);
        TextView timeSheetDetailsShiftSummaryDate = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryDate);
        TextView timeSheetDetailsShiftSummaryWorkedTime = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryWorkedTime);
        ImageButton timeSheetDetailsShiftSummaryEditButton = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryEditButton);
        TextView timeSheetDetailsShiftSummaryCheckInTime = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryCheckInTime);
        TextView timeSheetDetailsShiftSummaryBreaks = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryBreaks);
        TextView timeSheetDetailsShiftSummaryCheckOutTime = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryCheckOutTime);
        TextView timeSheetDetailsShiftSummaryCheckOutOvernight = shiftSummaryView.findViewById(R.id.timeSheetDetailsShiftSummaryCheckOutOvernight);
        timeSheetDetailsShiftSummaryDate.setText(AppHelpers.formatLongDate(shift.getCheckInCalendar()));
        timeSheetDetailsShiftSummaryWorkedTime.setText(AppHelpers.formatDuration(getContext(), shift.getWorkedHoursValue()));
        timeSheetDetailsShiftSummaryCheckInTime.setText(AppHelpers.formatLocalTime(getContext(), shift.getCheckIn()));
        timeSheetDetailsShiftSummaryCheckOutTime.setText(AppHelpers.formatLocalTime(getContext(), shift.getCheckOut()));
        // The check-out date shows only for overnight shifts, where both calendars exist and fall
        // on different days of the year: check-in on day 100 and check-out on day 101 shows it,
        // while a same-day shift hides it with GONE.
        timeSheetDetailsShiftSummaryCheckOutOvernight.setText(AppHelpers.formatShortDate(shift.getCheckOutCalendar()));
        timeSheetDetailsShiftSummaryCheckOutOvernight.setVisibility(shift.getCheckInCalendar() != null && shift.getCheckOutCalendar() != null && shift.getCheckInCalendar().get(Calendar.DAY_OF_YEAR) != shift.getCheckOutCalendar().get(Calendar.DAY_OF_YEAR) ? View.VISIBLE : View.GONE);
        String breaksString = "";
        List<TimeSheet.Break> breaks = shift.getBreaks();
        StringBuilder breaksStringBuilder = new StringBuilder("");
        // Each break becomes a "start - end" line ending in a newline, and the last character is
        // cut, so two breaks give "a - b\nc - d" with no trailing newline; with no breaks the text
        // stays empty.
        if (!breaks.isEmpty()) {
            for (TimeSheet.Break breakObj : breaks) {
                breaksStringBuilder.append(AppHelpers.formatLocalTime(getContext(), breakObj.getBreakStart().getTime())
                        + " - " + AppHelpers.formatLocalTime(getContext(), breakObj.getBreakEnd().getTime()) + "\n");
            }
            String temp = breaksStringBuilder.toString();
            breaksString = temp.substring(0, temp.length() - 1);
        }
        timeSheetDetailsShiftSummaryBreaks.setText(breaksString);

        // On edit shift clicked
        timeSheetDetailsShiftSummaryEditButton.setOnClickListener((v) -> onEditShiftClicked(position, v));

        // Edit buttons are INVISIBLE rather than GONE for read-only timesheets, so every row keeps
        // the same layout.
        timeSheetDetailsShiftSummaryEditButton.setVisibility(timeSheet.isEditable() ? View.VISIBLE : View.INVISIBLE);
        return shiftSummaryView;
    }

    // Shows the sign summary when it was loaded
    private void onLoadResult(int resultCode, String message) {
        // The fragment may be detached when the response arrives; then no UI work or string lookup
        // runs, but hideLoading below still does.
        if (isAdded()) {
            switch (resultCode) {
                // -1 means the server answered with an error status; its message becomes the snack
                // bar text.
                case -1:
                    // API initial response error
                    Log.e(ErrorLogger.getStepInfo(), "RESPONSE STATUS ERROR");
                    showSnackBar(
                            getString(R.string.snack_bar_server_response_error_title),
                            message,
                            -1,
                            R.color.red, null
                    );
                    break;
                case 3:
                    // SUCCESS
                    signing = true;
                    titleView.setText(timeSheet.getSignTitle());
                    moreInfoButton.setVisibility(View.INVISIBLE);
                    // In signing mode no shifts can be added and the sign text is hidden; the main
                    // button is made visible even for timesheets whose edit-mode rule hides it.
                    addButton.setVisibility(View.GONE);
                    mainButton.setVisibility(View.VISIBLE);
                    mainButton.setText(mainButtonLabel());
                    signText.setVisibility(View.GONE);
                    // The shift rows give way to the summary view; onResume skips bindTimeSheet
                    // while signing, so this content is not rebuilt over.
                    shiftsList.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View signSummaryView = inflater.inflate(R.layout.timesheet_details_sign_summary, null);
                    LinearLayout timesheetDetailsSignSummaryList = signSummaryView.findViewById(R.id.timeSheetDetailsSignSummaryList);
                    renderSignSummary(message, timesheetDetailsSignSummaryList);
                    shiftsList.addView(signSummaryView);

                    // Show sign summary message
                    HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                            getString(R.string.time_sheet_details_alert_dialog_summary_title),
                            getString(R.string.time_sheet_details_alert_dialog_summary_text));
                    alertDialog.setNeutralButton(getString(R.string.ok))
                            .setOnClickListener(this::onSummaryOkClicked);
                    dialog = alertDialog.buildDialog();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 2:
                    // Connection error
                    showSnackBar(
                            getString(R.string.error),
                            getString(R.string.connection_error),
                            -1,
                            R.color.red, null
                    );
                    break;
                case 1:
                    // Invalid grant
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    // An invalid grant ends the session after the toast.
                    logout();
                    break;
                default:
                    // Unexpected result code
                    Log.d(ErrorLogger.getStepInfo(), resultCode + "::" + message);
                    showSnackBar(getString(R.string.error), message, -1, R.color.red, null);
                    break;
            }
        }
        hideLoading();
    }

    // Save local timesheet changes on server
    private void saveTimeSheet(boolean loadTimeSheet) {
        showProgress();
        // The lambda captures loadTimeSheet so onSaveResult knows whether to continue into
        // signing.
        saveTask = getApiClient().updateTimeSheet(timeSheet.toRequestParams(), (resultCode, message) -> onSaveResult(loadTimeSheet, resultCode, message));
    }

    // Loads the sign summary after saving if loadTimeSheet flag is set to true
    private void onSaveResult(boolean loadTimeSheet, int resultCode, String message) {
        if (isAdded()) {
            switch (resultCode) {
                case -1:
                    // Every "errorData" in the message is removed before it is shown, so
                    // "errorDataShift overlaps" becomes "Shift overlaps".
                    if (message.contains("errorData")) {
                        message = message.replace("errorData", "");
                    }
                    HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                            getString(R.string.snack_bar_server_response_error_title),
                            message);
                    alertDialog.setNeutralButton(getString(R.string.ok))
                            .setOnClickListener(this::onErrorOkClicked);
                    dialog = alertDialog.buildDialog();
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 3:
                    // Handled differently based on loadTimeSheet flag
                    if (loadTimeSheet) {
                        // A new request starts for the sign summary; saved marks that the changes
                        // reached the server, so Back from signing mode pops the screen instead of
                        // returning to the edit view.
                        loadTimeSheet();
                        saved = true;
                    } else {
                        // Timesheet updated, go back to the list
                        showSnackBar(
                                "",
                                getString(R.string.snack_bar_time_sheet_updated),
                                -1,
                                R.color.green, null
                        );
                        Bundle bundle = new Bundle();
                        // timeSheetTab reopens the list on this timesheet's tab.
                        bundle.putInt("timeSheetTab", getTabIndex());
                        Navigation.findNavController(rootView).navigate(R.id.action_timesheet_details_to_navigation_timesheet, bundle);
                    }
                    break;
                case 2:
                    // Connection error
                    showSnackBar(
                            getString(R.string.error),
                            getString(R.string.connection_error),
                            -1, R.color.red, null
                    );
                    break;
                case 1:
                    // Invalid grant
                    showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                    logout();
                    break;
                default:
                    // Unexpected result code
                    Log.d(ErrorLogger.getStepInfo(), resultCode + "::" + message);
                    showSnackBar(
                            getString(R.string.error),
                            message,
                            -1,
                            R.color.red, null
                    );
            }
        }
        // Runs for every result code, whether or not the fragment is still attached.
        hideLoading();
    }

    // Determines the title label for the main button
    private String mainButtonLabel() {
        // Signing mode gives the sign label; approved and unsigned gives update; anything else
        // gives send for approval. Called again whenever signing changes.
        if (signing) {
            return getString(R.string.time_sheet_details_main_button_sign);
        } else {
            return tab.contentEquals("TIME_SHEET_APPROVED") && !timeSheet.isSigned()
                    ? getString(R.string.update)
                    : getString(R.string.send_for_approval);
        }
    }

    /**
     * Fills the header card and rebuilds the shift rows, so it can run repeatedly from
     * onCreateView, onResume and navigateToMain.
     */
    public void bindTimeSheet() {
        jobText.setText(timeSheet.getEmployeeName());
        companyText.setText(timeSheet.getLocation());
        // The TimeSheet sets the status text and its look itself.
        timeSheet.bindApprovedStatus(readyText);
        calendarText.setText(timeSheet.formatDateRange());
        workedTimeText.setText(AppHelpers.formatDuration(getContext(), timeSheet.getWorkedHours()));
        workedTimeText.setCompoundDrawablesWithIntrinsicBounds(
                androidx.core.content.ContextCompat.getDrawable(
                        mainActivity,
                        R.drawable.ic20_stopwatch_thumbnail
                ),
                null,
                null,
                null);
        mainButton.setText(mainButtonLabel());
        // Rows are cleared first so repeated binds don't duplicate them.
        shiftsList.removeAllViews();
        if (timeSheet.hasShifts()) { // TimeSheet has Shifts, create ShiftSummaryViews
            shiftListEmptyLayout.setVisibility(View.GONE);
            for (int i = 0; i < timeSheet.getShifts().size(); i++) {
                // The loop index becomes the row's shift position for editing.
                shiftsList.addView(createShiftSummaryView(timeSheet.getShifts().get(i), i));
            }
        } else {
            // With no shifts only the empty layout, with its own add button, is shown.
            shiftListEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown when signing or saving is attempted on a timesheet without shifts.
     */
    public void showNoShiftsDialog() {
        HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                getString(R.string.time_sheet_alert_dialog_no_shifts_title),
                getString(R.string.time_sheet_alert_dialog_no_shifts_text));
        alertDialog.setNeutralButton(getString(R.string.ok))
                .setOnClickListener(this::onNoShiftsOkClicked);
        dialog = alertDialog.buildDialog();
        dialog.setCancelable(false);
        dialog.show();
    }

    // Lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every view field used below is already set.
        super.onActivityCreated(savedInstanceState);
        // Calculate scrollThreshold and paddings once the layout has been measured
        schemaBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Shows the shadow when scrolling down past scrollThreshold and hides it when
            // scrolling back up to or above it. With a threshold of 300, moving from 290 to 310
            // shows it and moving from 310 to 280 hides it; lastScrollY supplies the direction.
            private void updateTopShadow() {
                float currentScrollY = scrollView.getScrollY();
                if (topShadow.getVisibility() == View.INVISIBLE && currentScrollY >= scrollThreshold && lastScrollY < currentScrollY) {
                    topShadow.setVisibility(View.VISIBLE);
                }
                if (topShadow.getVisibility() == View.VISIBLE && currentScrollY <= scrollThreshold && lastScrollY > currentScrollY) {
                    topShadow.setVisibility(View.INVISIBLE);
                }
                lastScrollY = currentScrollY;
            }

            @Override
            public void onGlobalLayout() {
                // The header's size is known only after layout, and the paddings below add to the
                // current ones, so the listener removes itself first and runs once; a second run
                // would pad again.
                schemaBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The header's bottom edge within its parent: y 0 and height 400 give 400.
                scrollThreshold = schemaBackground.getY() + schemaBackground.getHeight();

                // The scroll listener is added only now, once the threshold is known.
                scrollView.getViewTreeObserver().addOnScrollChangedListener(this::updateTopShadow);

                // Set button top margin
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mainButton.getLayoutParams();
                // The main button's top margin equals the header height, so it starts at the
                // header's bottom edge; half of its height is added as padding on both sides of
                // that edge, 24px each for a 48px button.
                params.topMargin = schemaBackground.getHeight();
                mainButton.setLayoutParams(params);

                // Set schemaBackground bottom padding
                schemaBackground.setPadding(
                        schemaBackground.getPaddingLeft(),
                        schemaBackground.getPaddingTop(),
                        schemaBackground.getPaddingRight(),
                        schemaBackground.getPaddingBottom() + mainButton.getHeight() / 2
                );

                // Set shiftsBackground top padding
                int shiftsBgPadding = AppHelpers.dpToPx(mainActivity, 10);
                // Signed timesheets get only the 10dp padding; the others also get half the button
                // height, e.g. 10dp plus 24px for a 48px button.
                if (!timeSheet.isSigned()) {
                    // Leave space for button
                    shiftsBackground.setPadding(shiftsBgPadding, shiftsBgPadding + mainButton.getHeight() / 2, shiftsBgPadding, 0);
                } else {
                    // Don't leave space if button is gone
                    shiftsBackground.setPadding(shiftsBgPadding, shiftsBgPadding, shiftsBgPadding, 0);
                }

                // Calculate empty layout top margin
                Point point = new Point();
                mainActivity.getWindowManager().getDefaultDisplay().getSize(point);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) shiftListEmptyLayout.getLayoutParams();
                // The empty layout's top margin is half of the display width minus the header
                // height: 1080 wide with a 400px header gives 340. The params object is changed in
                // place.
                param.topMargin = (point.x - schemaBackground.getHeight()) / 2;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 159 is the request code used in onMainButtonClicked; only RESULT_OK from the signature
        // activity returns to the list, without a timeSheetTab, and any other result leaves the
        // screen in signing mode.
        if (requestCode == 159) {
            if (resultCode == Activity.RESULT_OK) {
                Navigation.findNavController(rootView).navigate(R.id.action_timesheet_details_to_navigation_timesheet);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host activity is MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_time_sheet_details, container, false);

        // Read received bundle
        Bundle bundle = getArguments();
        // Arguments must be present with E_POS and E_TAB; a missing bundle fails here and a null
        // tab fails at the contentEquals checks below.
        position = bundle.getLong("E_POS");
        tab = bundle.getString("E_TAB");

        // Load views and set default values
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.timeSheetDetailsBackButton);
        titleView = (TextView) rootView.findViewById(R.id.timeSheetDetailsTitle);
        moreInfoButton = (ImageButton) rootView.findViewById(R.id.timeSheetDetailsMoreInfoButton);
        schemaBackground = (LinearLayout) rootView.findViewById(R.id.timeSheetDetailsSchemaBackground);
        topShadow = rootView.findViewById(R.id.timeSheetDetailsTopShadow);
        scrollView = (ScrollView) rootView.findViewById(R.id.timeSheetDetailsScrollView);
        jobText = (TextView) rootView.findViewById(R.id.assignmentCardJob);
        companyText = (TextView) rootView.findViewById(R.id.assignmentCardCompany);
        readyText = (TextView) rootView.findViewById(R.id.assignmentCardReady);
        calendarText = (TextView) rootView.findViewById(R.id.assignmentCardCalendar);
        workedTimeText = (TextView) rootView.findViewById(R.id.assignmentCardWorkedTime);
        mainButton = (Button) rootView.findViewById(R.id.timeSheetDetailsMainButton);
        shiftsBackground = (LinearLayout) rootView.findViewById(R.id.timeSheetDetailsShiftsBackground);
        signText = (TextView) rootView.findViewById(R.id.timeSheetDetailsSignText);
        shiftListEmptyLayout = (LinearLayout) rootView.findViewById(R.id.timeSheetDetailsShiftListEmptyLayout);
        Button shiftListEmptyButton = (Button) rootView.findViewById(R.id.timeSheetDetailsShiftListEmptyButton);
        shiftsList = (LinearLayout) rootView.findViewById(R.id.timeSheetDetailsShiftsList);
        addButton = (ImageButton) rootView.findViewById(R.id.timeSheetDetailsAddButton);

        // Get current session TimeSheet object and set to local var
        TimeSheet timeSheetResponsePropertyData;
        // The tab decides which API list the position is looked up in: approved reads sent
        // timesheets, pending reads pending ones, anything else new ones.
        if (tab.contentEquals("TIME_SHEET_APPROVED")) {
            timeSheetResponsePropertyData = getApiClient().findSentTimesheet(position);
        } else if (tab.contentEquals("TIME_SHEET_PENDING")) {
            timeSheetResponsePropertyData = getApiClient().findPendingTimesheet(position);
        } else {
            timeSheetResponsePropertyData = getApiClient().findNewTimesheet(position);
        }
        // The local TimeSheet is built from the found data and the API client's shift list; this
        // screen's edits, saves and sign requests all use it.
        timeSheet = new TimeSheet(timeSheetResponsePropertyData, getApiClient().getShiftsList());
        lastScrollY = 0;
        scrollThreshold = 0;

        // Set callbacks
        backButton.setOnClickListener(this::onBackClicked);
        moreInfoButton.setOnClickListener(moreInfoListener());
        addButton.setOnClickListener(openAddShiftListener());
        mainButton.setOnClickListener(mainButtonListener());
        signText.setOnClickListener(this::onSignTextClicked);

        shiftListEmptyButton.setOnClickListener(openAddShiftListener());

        // Set color
        jobText.setTextColor(AppHelpers.getColor(mainActivity, R.color.white));
        companyText.setTextColor(AppHelpers.getColor(mainActivity, R.color.neutralGrey));
        calendarText.setTextColor(AppHelpers.getColor(mainActivity, R.color.white));
        workedTimeText.setTextColor(AppHelpers.getColor(mainActivity, R.color.white));
        rootView.findViewById(R.id.assignmentCardViewButton).setVisibility(View.GONE);

        // We bind the timeSheet data
        bindTimeSheet();

        // Set visibility
        addButton.setVisibility(timeSheet.isEditable() ? View.VISIBLE : View.GONE);
        shiftListEmptyButton.setVisibility(timeSheet.isEditable() ? View.VISIBLE : View.GONE);
        // A hidden main button is INVISIBLE rather than GONE, keeping its place in the layout;
        // navigateToMain repeats these visibility rules when leaving signing mode and must stay in
        // step with them.
        mainButton.setVisibility(timeSheet.isEditable() && !timeSheet.isSigned() ? View.VISIBLE : View.INVISIBLE);
        // The sign text appears only for pending or approved timesheets that are signable.
        signText.setVisibility(
                (tab.contentEquals("TIME_SHEET_PENDING") || tab.contentEquals("TIME_SHEET_APPROVED"))
                        && timeSheet.isSignable()
                        ? View.VISIBLE : View.GONE);

        // Set the default state
        signing = false;
        // A new view starts in edit mode with nothing saved.
        saved = false;

        return rootView;
    }

    @Override
    public void onPause() {
        // Any outstanding load or save task is asked to cancel when the fragment pauses.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Clears any progress a request cancelled in onPause may have left shown.
        hideLoading();
        super.onResume();
        // Binding in signing mode would replace the sign summary in shiftsList with shift rows, so
        // it only happens in edit mode.
        if (!signing) {
            bindTimeSheet();
        }
    }

    @Override
    public void navigateToMain() {
        Bundle bundle = new Bundle();
        bundle.putInt("timeSheetTab", getTabIndex());
        // Three cases: signing after a save pops the screen; signing without a save restores edit
        // mode in place; edit mode leaves for the list, asking first when there are unsaved
        // changes.
        if (signing) {
            // In signing state
            if (saved) {
                Navigation.findNavController(rootView).popBackStack();
            } else {
                // Back to edit state
                signing = false;
                titleView.setText(getString(R.string.time_sheet_details_title_text));
                moreInfoButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(timeSheet.isEditable() ? View.VISIBLE : View.GONE);
                mainButton.setVisibility(timeSheet.isEditable() && !timeSheet.isSigned() ? View.VISIBLE : View.INVISIBLE);
                mainButton.setText(mainButtonLabel());
                signText.setVisibility(
                        (tab.contentEquals("TIME_SHEET_PENDING") || tab.contentEquals("TIME_SHEET_APPROVED"))
                                && timeSheet.isSignable()
                                ? View.VISIBLE : View.GONE);
                bindTimeSheet();
            }
        } else {
            // Check if we have unsaved changes or unsent shifts
            if (!timeSheet.isDirty() && (getArguments() == null || !getArguments().getBoolean("isModified"))) {
                Navigation.findNavController(rootView).navigate(R.id.action_timesheet_details_to_navigation_timesheet, bundle);
            } else {
                HorizontalAlertDialog alertDialog = new HorizontalAlertDialog(mainActivity,
                        getString(R.string.time_sheet_alert_dialog_unsaved_changes_title),
                        getString(R.string.time_sheet_alert_dialog_unsaved_changes_text));
                alertDialog.setPositiveButton(getString(R.string.discard))
                        .setOnClickListener((v) -> onDiscardClicked(bundle, v));
                alertDialog.setNegativeButton(getString(R.string.cancel))
                        .setOnClickListener(this::onStayClicked);
                dialog = alertDialog.buildDialog();
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    /**
     * The base hook is overridden with no action; this screen does nothing when a refresh
     * finishes.
     */
    @Override
    public void onRefreshFinished() {
        // Nothing
    }
}
