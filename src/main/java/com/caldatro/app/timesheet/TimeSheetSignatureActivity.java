/*
 * Collects a drawn signature and a chosen approver, then submits them to approve a time sheet.
 * onCreate reads the time sheet id, agency id and approver list from the "E_SIGN_RESPONSE_JSON"
 * extra and fills a spinner whose position 0 is a placeholder. Approve checks for a signature and
 * a real approver, scales the drawing to JPEG bytes, shows the progress overlay and calls
 * signTimeSheet. handleSignResult then finishes with RESULT_OK and leaves a tab choice in
 * SessionManager for TimeSheetFragment, logs the user out on an invalid grant, or shows the server
 * message. Pausing or leaving the screen clears the drawing and cancels the request.
 */
package com.caldatro.app.timesheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.api.ServerRequestTask;
import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.persistence.DataRepository;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.tools.SignatureView;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ProgressOverlay;
import com.caldatro.hws.workerapp.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity to get user signature in order to approve the time sheet.
 * Receives timeSheet data.
 */
public class TimeSheetSignatureActivity extends Activity {

    /**
     * Preferences file that logout wipes along with the local database.
     */
    private SharedPreferences prefs;
    private DataRepository localStore;
    private WorkerApiClient apiService;
    private SignatureView signatureView;
    private String timeSheetRefId;
    private String agencyId;
    /**
     * Parallel to approverTypes and filled in JSON order, so spinner position p maps to array
     * index p - 1.
     */
    private String[] approverIds;
    private String[] approverTypes;
    private ProgressOverlay progressOverlay;
    private Handler handler;
    /**
     * Latest sign request, cancelled in onPause.
     */
    private ServerRequestTask pendingCall;

    /**
     * Scales and compresses signature image for uploading
     *
     * @return resulting array of bytes
     */
    private static byte[] toJpegBytes(Bitmap unscaledBitmap, int outW, int outH) {
        // Maps the whole bitmap into the outW x outH box while keeping its aspect ratio; for
        // example a 1000 x 300 drawing with a 500 x 200 box gets a 0.5 scale and becomes 500 x
        // 150, not padded to 200.
        Matrix matrix = new Matrix();
        RectF inRect = new RectF(0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight());
        RectF outRect = new RectF(0, 0, outW, outH);
        matrix.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
        Bitmap scaledBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, so only the scaling shrinks the upload.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayStream);
        return byteArrayStream.toByteArray();
    }

    /**
     * Code 3 means signed and code 1 means invalid grant; any other code shows the message passed
     * in and closes the screen. The order of the cases does not matter because each one breaks.
     */
    private void handleSignResult(Bundle extras, int code, String message) {
        switch (code) {
            // signed successfully
            case 3:
                setResult(Activity.RESULT_OK);
                Bundle bundle = new Bundle();
                // Passes the tab the caller opened with, defaulting to 0, on to
                // TimeSheetFragment.onStart through SessionManager, because the fragment reads it
                // under the same "timeSheetTab" key.
                int type = extras != null ? extras.getInt("timeSheetTab", 0) : 0;
                bundle.putInt("timeSheetTab", type);
                Map<Object, Object> data = new HashMap<>();
                data.put("timeSheetTab", bundle);
                SessionManager.getInstance().setAssignmentData(data);
                finish();
                break;
            default:
                showToast(message, Toast.LENGTH_LONG);
                finish();
                break;
            // invalid grant
            case 1:
                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                logout();
                break;
        }
        // The overlay shown by cancelPendingRequests is hidden after every outcome, including the
        // ones that have already called finish.
        hideProgress();
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onClearClicked(View v) {
        signatureView.clear();
    }

    private void onApproveClicked(Spinner approvedBy, Bundle extras, View v) {
        // Position 0 is the placeholder entry, so a position of 0 or less means no approver was
        // picked.
        if (signatureView.isEmpty() || approvedBy.getSelectedItemPosition() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            // When both checks fail, the missing-signature message is the one shown.
            if (signatureView.isEmpty()) {
                builder.setMessage(R.string.time_sheet_signature_alert_dialog_signature_empty);
            } else {
                builder.setMessage(R.string.time_sheet_signature_alert_dialog_approver_empty);
            }
            builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = builder.show();
            // getButton returns null until the dialog is shown, so the colour is set after show().
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(AppHelpers.getColor(getApplicationContext(), R.color.secondaryColor));
        } else {
            // Subtracts the placeholder's slot; for example spinner position 1 selects
            // approverIds[0].
            int approverIndex = approvedBy.getSelectedItemPosition() - 1;
            byte[] signatureImageBytes = toJpegBytes(signatureView.getBitmap(), 500, 200);

            // Drops any queued handler work and shows the progress overlay before the new request
            // starts.
            cancelPendingRequests();
            pendingCall = apiService.signTimeSheet(timeSheetRefId, agencyId, approverIds[approverIndex], approverTypes[approverIndex],
                    signatureImageBytes, (code, message) -> handleSignResult(extras, code, message));
        }
    }

    protected void hideProgress() {
        if (progressOverlay != null && progressOverlay.isVisible()) {
            progressOverlay.hide();
        }
    }

    /**
     * Removes every pending callback and message on this activity's handler, then shows the
     * overlay; it does not touch pendingCall.
     */
    public void cancelPendingRequests() {
        handler.removeCallbacksAndMessages(null);
        progressOverlay.show();
    }

    public void showToast(String text, int length) {
        Toast.makeText(this, text, length).show();
    }

    /**
     * Clears the API session, then the preferences with a synchronous commit, then the database,
     * and only then opens PublicActivity and closes this screen.
     */
    protected void logout() {
        apiService.clearSession();
        // clear prefs
        prefs.edit().clear().commit();

        // clear db
        localStore.clearDatabase();

        // go to public screen
        Intent intent = new Intent(this, PublicActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_sheet_signature);

        apiService = ((GlobalClass) this.getApplication()).getApiClient();
        prefs = getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
        localStore = new DataRepository(getApplicationContext());

        Button back = findViewById(R.id.timeSheetSignatureBackButton);
        Spinner approvedBy = findViewById(R.id.timeSheetSignatureApprovedBy);
        signatureView = findViewById(R.id.timeSheetSignatureSurface);
        TextView clearSignature = findViewById(R.id.timeSheetSignatureClearButton);
        Button approve = findViewById(R.id.timeSheetSignatureApproveButton);

        // Without extras, or if the JSON fails to parse, the ids and approver arrays stay null and
        // the failure is only logged.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                JSONObject responseJson = new JSONObject(extras.getString("E_SIGN_RESPONSE_JSON"));
                timeSheetRefId = responseJson.getString("timesheetRefID");
                agencyId = responseJson.getString("agencyID");

                JSONArray approvers = responseJson.getJSONArray("approverList");
                List<String> approverNames = new ArrayList<>();
                // The placeholder must be added first so that spinner positions stay one ahead of
                // the approver array indexes.
                approverNames.add(getString(R.string.time_sheet_signature_approver_default));
                approverIds = new String[approvers.length()];
                approverTypes = new String[approvers.length()];
                for (int i = 0; i < approvers.length(); i++) {
                    JSONObject approverJsonObject = approvers.getJSONObject(i);
                    approverIds[i] = approverJsonObject.getString("approverID");
                    approverTypes[i] = approverJsonObject.getString("approverType");
                    approverNames.add(approverJsonObject.getString("approverName"));
                }
                approvedBy.setAdapter(new ApproverAdapter(this, R.layout.spinner_editing_item, approverNames));
            } catch (Exception e) {
                Log.e(ErrorLogger.getStepInfo(), "Error!", e);
                ErrorLogger.logException(e);
            }
        }

        back.setOnClickListener(this::onBackClicked);
        clearSignature.setOnClickListener(this::onClearClicked);
        // The lambda captures extras so the success path can read the tab the caller asked for.
        approve.setOnClickListener(v-> onApproveClicked(approvedBy, extras, v));

        // Created last in onCreate; cancelPendingRequests and hideProgress both rely on this
        // overlay and on the handler below.
        progressOverlay = new ProgressOverlay((ViewGroup) findViewById(R.id.timeSheetSignatureProgressLayout), true);
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        // A paused screen loses its drawing and its in-flight request, so the user must sign again
        // after returning.
        signatureView.clear();
        if (pendingCall != null) {
            pendingCall.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key runs the same back handling as the back button before the
        // default behaviour.
        onBackPressed();
        super.onUserLeaveHint();
    }

    /**
     * Spinner adapter that applies the app's regular font to both the selected view and the
     * drop-down rows; the casts require both item layouts to have a TextView as their root.
     */
    private class ApproverAdapter extends ArrayAdapter<String> {
        public ApproverAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) super.getDropDownView(position, convertView, parent);
            // Resources.getFont needs API 26, so older devices keep the default typeface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Typeface typeface = TimeSheetSignatureActivity.this.getResources().getFont(R.font.roboto_regular);
                label.setTypeface(typeface);
            }
            return label;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = (TextView) super.getView(position, convertView, parent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Typeface typeface = TimeSheetSignatureActivity.this.getResources().getFont(R.font.roboto_regular);
                label.setTypeface(typeface);
            }
            return label;
        }
    }
}
