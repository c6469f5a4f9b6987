/*
 * Static helpers for the app's screens and network layer: they turn failed HTTP results into
 * messages, parse JSON leniently, format dates, times, durations and distances, and map job
 * statuses to labels and badge colours. They also process bitmaps, check permissions, network and
 * location, and split a week of shifts into per-day buckets. The class holds no fields, so calls
 * share no state beyond the SharedPreferences some helpers read. Several helpers feed each other:
 * setStatusBackground matches the labels getJobStatusText produces, getErrorMessage relies on
 * parseJsonObject, and the month helpers build on getStartOfDay, getEndOfDay and
 * formatIsoTimestamp.
 */
package com.caldatro.app.tools;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonSyntaxException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.caldatro.app.api.AvailabilitySchedule.TimeSlot;
import com.caldatro.app.api.HttpUtils;
import com.caldatro.app.data.Result;
import com.caldatro.app.data.SessionManager;
import com.caldatro.app.data.StatusMessage;
import com.caldatro.app.model.JobModel;
import com.caldatro.app.schedule.ShiftSchedule;
import com.caldatro.hws.workerapp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Utility class for App
 */

public class AppHelpers {

    /**
     * Private so the class is used only through its static methods.
     */
    private AppHelpers() {}

    public static Drawable getDrawable(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * The cast throws ClassCastException unless result is an ErrorResult. With an HTTP response,
     * the status code becomes the id and the raw error body becomes the text, for example 404 with
     * the server's page. Without a response, the id is the server_error string resource and the
     * text is the exception's message. So the first StatusMessage field holds either an HTTP
     * status or a resource id, depending on the branch.
     */
    public static StatusMessage getErrorResult(final Result result) {
        Result.ErrorResult errorResult = (Result.ErrorResult) result;
        Response<okhttp3.ResponseBody> errorResponse = errorResult.getResponse();
        // Kept as the text when there is no error body, when reading it fails, or when there is
        // neither response nor exception.
        String errorMessage = "error";
        int errorMessageId;
        if (errorResponse != null) {
            errorMessageId = errorResponse.code();
            try {
                if (errorResponse.errorBody() != null) {
                    // An OkHttp ResponseBody can be read only once, so this call consumes the
                    // error body for any later reader of the same response.
                    errorMessage = errorResponse.errorBody().string();
                }
            } catch (IOException e) {
                Log.e(ErrorLogger.getStepInfo(), "IOException", e);
                ErrorLogger.logException(e);
            }
        } else {
            // getMessage() may itself be null, and that null is passed into the StatusMessage
            // unchanged.
            Exception error = errorResult.getException();
            if (error != null) {
                errorMessage = error.getMessage();
            }
            errorMessageId = R.string.server_error;
        }
        return new StatusMessage(errorMessageId, errorMessage);
    }

    /**
     * The raw error body is tried first and returned as text when it can be read. Only if it is
     * null or reading throws does the method parse the body as JSON. For example, code 401 with
     * the JSON body {"error":"bad token"} gives "401 - bad token", while {"message":"Try later"}
     * gives just "Try later". An empty string comes back only when neither body is present.
     */
    public static String getErrorMessage(Response<okhttp3.ResponseBody> request) {
        okhttp3.ResponseBody responseBody = request.errorBody();
        if (responseBody != null) {
            try {
                String response = responseBody.string();
                // Bodies of 16000 characters or fewer are returned untouched. Longer ones are
                // stripped first and then cut, so a 20000-character HTML page loses its images and
                // scripts before truncation.
                if (response.length() > 16000) {
                    if (response.contains("<img")) {
                        // The greedy ".*" does not cross line breaks, so it removes from the first
                        // "<img" to the last "/>" on the same line.
                        response = response.replaceAll("(<img)(.*)(\\/>)", "");
                    }
                    if (response.contains("<script")) {
                        // "(.|\n)*" does cross lines and is greedy, so everything from the first
                        // "<script" to the last "</script>" in the body is removed in one pass.
                        response = response.replaceAll("(<script)((.|\\n)*)(<\\/script>)", "");
                    }
                    if (response.length() > 16000) {
                        // Hard cap: whatever is still longer keeps only its first 16000
                        // characters.
                        response = response.substring(0, 16000);
                    }
                }
                return response;
            } catch (IOException e) {
                // After a failed read, control falls through to the JSON path below instead of
                // returning.
                e.printStackTrace();
            }
        }

        // This is reached only when the first body is null or reading it threw. A non-null
        // request.body() replaces it here.
        okhttp3.ResponseBody responseErrorBody = request.body();
        if (responseErrorBody != null) {
            responseBody = responseErrorBody;
        }
        if (responseBody != null) {
            try {
                // parseJsonObject returns an empty object for empty or malformed text and wraps a
                // bare primitive under "return". Neither has "error" or "message", so both end in
                // the code-plus-message branch, e.g. "500 - Internal Server Error".
                JsonObject body = parseJsonObject(responseBody.string());
                // An "error" key wins over "message". Only the "error" form is prefixed with
                // request.code() and " - ".
                if (body.has("error")) {
                    return (request.code() + " - " + body.get("error").getAsString());
                } else if (body.has("message")) {
                    return body.get("message").getAsString();
                } else {
                    return request.code() + " - " + request.message();
                }
            } catch (IOException e) {
                Log.e(ErrorLogger.getStepInfo(), "Exception", e);
                // getMessage() may be null, so callers can receive null here rather than a string.
                return e.getMessage();
            }
        } else {
            Log.d(ErrorLogger.getStepInfo(), "Body response is null");
        }
        return "";
    }

    /**
     * The absolute difference is used, so a date in the future is also reported as "ago". Hours
     * are truncated: 5 h 59 min gives "5 h ago", and 30 hours passes the 23-hour check and gives
     * "1d ago". More than 1000 days gives "+1000d ago", and a null date gives "". The day form has
     * no space before "d", but the hour form has one before "h".
     */
    public static String formatTimeAgo(Calendar dateToCalculate) {
        String result = "";
        if (dateToCalculate != null) {
            long today = Calendar.getInstance().getTime().getTime();
            long date = dateToCalculate.getTime().getTime();
            long difference = Math.abs(date - today);
            long hours = TimeUnit.MILLISECONDS.toHours(difference);
            if (hours > 23) {
                long days = TimeUnit.MILLISECONDS.toDays(difference);
                result = (days > 1000 ? "+1000" : String.valueOf(days)) + "d ago";
            } else {
                result = hours + " h ago";
            }
        }
        return result;
    }

    /**
     * Every character except digits, '-' and '?' is deleted before parsing, so "abc12" gives 12
     * and "Order -42" gives -42. If nothing parseable is left, Integer.parseInt throws
     * NumberFormatException, and a null input throws NullPointerException.
     */
    public static int parseDigits(String input) {
        return Integer.parseInt(input.replaceAll("[^-?0-9]+", "").trim());
    }

    /**
     * A missing key yields "" rather than null.
     */
    public static String getStringPref(SharedPreferences prefs, String key) {
        return prefs.getString(key, "");
    }

    /**
     * The same server status can map to different labels depending on the job kind. REJECTED reads
     * "rejected" for an assignment, "cancelled" for an application and "not interested" for an
     * offer or advert. Any combination not listed yields "" and logs an error. setStatusBackground
     * compares these labels by string equality, so label changes here must be mirrored there. A
     * null status makes the string switch throw NullPointerException.
     */
    public static String getJobStatusText(Context context, JobModel instance) {
        String status;
        switch (instance.getJobInstance()) {
            case JOB_ASSIGNMENT:
                switch (instance.getStatus()) {
                    case "CWAIT":
                    case "UNCONFIRMED":
                        status = context.getString(R.string.on_hold);
                        break;
                    case "CONFIRMED":
                        status = context.getString(R.string.confirmed);
                        break;
                    case "EXPIRED":
                        status = context.getString(R.string.expired);
                        break;
                    case "CANCELLED":
                        status = context.getString(R.string.cancelled);
                        break;
                    case "REJECTED":
                        status = context.getString(R.string.rejected);
                        break;
                    default:
                        status = "";
                        Log.e(ErrorLogger.getStepInfo(), "Job status not supported: " + instance.toString());
                        break;
                }
                break;
            case JOB_APPLICATION:
                switch (instance.getStatus()) {
                    case "APPLIED":
                        status = context.getString(R.string.pending);
                        break;
                    // An application held IN_RESERVE is shown with the same "expired" label as an
                    // EXPIRED one.
                    case "IN_RESERVE":
                    case "EXPIRED":
                        status = context.getString(R.string.expired);
                        break;
                    case "REJECTED":
                    case "CANCELLED":
                        status = context.getString(R.string.cancelled);
                        break;
                    default:
                        status = "";
                        Log.e(ErrorLogger.getStepInfo(), "Job status not supported: " + instance.toString());
                        break;
                }
                break;
            // Offers and adverts share one status mapping.
            case JOB_OFFER:
            case JOB_ADVERT:
                switch (instance.getStatus()) {
                    case "CONFIRMED":
                        status = context.getString(R.string.interested);
                        break;
                    case "REJECTED":
                        status = context.getString(R.string.not_interested);
                        break;
                    case "EXPIRED":
                        status = context.getString(R.string.expired);
                        break;
                    default:
                        status = "";
                        Log.e(ErrorLogger.getStepInfo(), "Job status not supported: " + instance.toString());
                        break;
                }
                break;
            default:
                status = "";
                Log.e(ErrorLogger.getStepInfo(), "Job instance not supported: " + instance.toString());
                break;
        }
        return status;
    }

    /**
     * Returns true only when an active network exists and reports itself connected, so a network
     * that is still connecting counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns true if the permission is already granted, or on devices below API 23 where
     * permissions are granted at install. Otherwise it returns false, and only CAMERA or
     * READ_EXTERNAL_STORAGE actually triggers a system request. The user's answer then arrives
     * later in the activity's onRequestPermissionsResult with requestCode. Any other missing
     * permission returns false without prompting, and any exception is logged and also returns
     * false.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode){
        if (!AppHelpers.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return true;
        }
        try {
            if (ContextCompat.checkSelfPermission((activity.getApplicationContext()), permission) != PackageManager.PERMISSION_GRANTED) {
                if (permission.contentEquals("android.permission.CAMERA")) {
                    androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
                }
                if (permission.contentEquals("android.permission.READ_EXTERNAL_STORAGE")) {
                    androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                }
                return false;
            }
        } catch (Exception e) {
            Log.e(ErrorLogger.getStepInfo(), "Error during request permissions action", e);
            return false;
        }
        return true;
    }

    /**
     * Below API 23 it always reports true, because runtime permissions do not exist there.
     */
    public static boolean hasPermission(Context context, String permissionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * The isShowing check runs on the caller's thread, but hide and dismiss are posted to the UI
     * thread, so this can be called from a network callback. A null or hidden dialog is a no-op.
     */
    public static void hideDialog(final ProgressDialog dialog, final Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            activity.runOnUiThread(() -> {
                dialog.hide();
                dialog.dismiss();
            });
        }
    }

    /**
     * The text must contain "@". Otherwise indexOf returns -1 and setSpan throws
     * IndexOutOfBoundsException. Only the first "@" is replaced. The drawable's bounds are set to
     * its intrinsic size because ImageSpan sizes itself from those bounds, and with empty bounds
     * the image would not show.
     */
    public static SpannableString createImageSpan(Context context, String text, int flagImageResId) {
        SpannableString sb = new SpannableString(text);
        Drawable d = getDrawable(context, flagImageResId);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
        // Replace the "@" placeholder with the image
        sb.setSpan(span, sb.toString().indexOf("@"), sb.toString().indexOf("@") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static boolean isSdkAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * A read-only mount reports a different state than MEDIA_MOUNTED, so this returns false for
     * it.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isKnownServerUrl(String serverUrl) {
        return "https://portal.staffing.example/".equals(serverUrl) || "https://portal.staffing.example/".equals(serverUrl)
                || "https://eu.staffing.example/".equals(serverUrl);
    }

    /**
     * From API 28 the device-wide location switch is checked. Earlier versions count location as
     * enabled when either the GPS or the network provider is on. A null service returns false.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                return locationManager.isLocationEnabled();
            } else {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }
        return false;
    }

    /**
     * Each calendar's fields are read in its own time zone, so two calendars for the same instant
     * but different zones can compare as different days.
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Same per-zone field comparison as isSameDay, at month granularity.
     */
    public static boolean isSameMonth(Calendar calendar1, Calendar calendar2) {
        return calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    /**
     * 100 km × 0.621371 = 62.14, which rounds to 62. See convertDistance for the negative and 249
     * cases.
     */
    public static int kmToMiles(int distanceInKm) {
        return convertDistance(distanceInKm, false);
    }

    /**
     * The calendar is moved forward by the days left in its month. For a date on 10 Feb in a leap
     * year, 29 − 10 = 19 days lands on the 29th. The result is set to 23:59:59 and then printed in
     * UTC, so in a UTC+2 zone the text ends "T21:59:59Z". The input calendar is cloned and not
     * changed.
     */
    public static String formatEndOfMonth(Calendar date) {
        Calendar month = (Calendar) date.clone();
        month.add(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH) - month.get(Calendar.DAY_OF_MONTH));
        return formatIsoTimestamp(getEndOfDay(month));
    }

    /**
     * Same month-end arithmetic as formatEndOfMonth, returning the calendar in its own zone
     * instead of a UTC string.
     */
    public static Calendar getEndOfMonth(Calendar date) {
        Calendar month = (Calendar) date.clone();
        month.add(Calendar.DAY_OF_MONTH, month.getActualMaximum(Calendar.DAY_OF_MONTH) - month.get(Calendar.DAY_OF_MONTH));
        return getEndOfDay(month);
    }

    /**
     * Works on a clone in the calendar's own zone. Hour is set to 0, then minutes, seconds and
     * milliseconds are subtracted away, so 14:35:20.500 becomes 00:00:00.000 on the same date.
     */
    public static Calendar getStartOfDay(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.add(Calendar.MINUTE, -day.get(Calendar.MINUTE));
        day.add(Calendar.SECOND, -day.get(Calendar.SECOND));
        day.add(Calendar.MILLISECOND, -day.get(Calendar.MILLISECOND));
        return day;
    }

    /**
     * 100 mi / 0.621371 = 160.93, which rounds to 161.
     */
    public static int milesToKm(int distanceInMi) {
        return convertDistance(distanceInMi, true);
    }

    /**
     * The result is 23:59:59.000 on the same date. Milliseconds are zeroed, so an instant such as
     * 23:59:59.500 lies after the returned value.
     */
    public static Calendar getEndOfDay(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.add(Calendar.MINUTE, 59 - day.get(Calendar.MINUTE));
        day.add(Calendar.SECOND, 59 - day.get(Calendar.SECOND));
        day.add(Calendar.MILLISECOND, -day.get(Calendar.MILLISECOND));
        return day;
    }

    /**
     * scaledDensity includes the user's font scale, and the cast truncates. For example, 42 px at
     * a scaled density of 3.0 gives 14.
     */
    public static int pxToSp(Context context, final float pixel) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (pixel / metrics.scaledDensity);
    }

    /**
     * Case-sensitive membership in a list of two-letter codes plus the literal "Asia-Pacific". The
     * list is rebuilt on every call, and a null code returns false.
     */
    public static boolean isAsiaPacificCountry(String countryCode) {
        return Arrays.asList("AS", "AQ", "AU", "BD", "BT", "IO", "BN", "KH", "CN", "CX", "CC", "CK", "FJ", "PF", "TF",
                "GU", "HM", "HK", "IN", "ID", "JP", "KI", "KG", "LA", "MO", "MY", "MV", "MH", "FM", "MN", "MM", "NR",
                "NP", "NC", "NZ", "NU", "NF", "MP", "PK", "PW", "PG", "PH", "PN", "WS", "SG", "SB", "SS", "LK", "TW",
                "TJ", "TH", "TL", "TK", "TO", "TM", "TV", "UM", "UZ", "VU", "VN", "WF", "Asia-Pacific").contains(countryCode);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getStringPref sees the new value.
     */
    public static void putStringPref(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Only the codes listed match, so for example "BR" or "AR" returns false; null returns false.
     */
    public static boolean isAmericasCountry(String countryCode) {
        return Arrays.asList("AG", "AI", "AN", "AW", "BB", "BL", "BM", "BS", "BZ", "CA", "CR", "CU", "DM", "DO",
                "GD", "GL", "GP", "GT", "HN", "HT", "JM", "KN", "KY", "LC", "MF", "MQ", "MS", "MX", "NI", "PA",
                "PM", "PR", "SV", "TC", "TT", "US", "VC", "VG", "VI").contains(countryCode);
    }

    /**
     * statusText is compared with the same localized strings getJobStatusText returns, so both
     * must use the same locale. The first matching branch wins. Text is white on every background
     * except the white badge used for "interested" and "on hold", where it is green. An empty or
     * unrecognised label gets the grey badge.
     */
    public static void setStatusBackground(Context context, TextView textView, String statusText) {
        int resId;
        textView.setTextColor(Color.WHITE);
        if (context.getString(R.string.expired).equals(statusText)
                || context.getString(R.string.rejected).equals(statusText)
                || context.getString(R.string.cancelled).equals(statusText)) {
            resId = R.drawable.shape_rounded_days_left_red;
        } else if (context.getString(R.string.interested).equals(statusText)
                || context.getString(R.string.on_hold).equals(statusText)) {
            resId = R.drawable.shape_rounded_days_left_white;
            textView.setTextColor(AppHelpers.getColor(context, R.color.green));
        } else if (context.getString(R.string.pending).equals(statusText)) {
            resId = R.drawable.shape_rounded_days_left_yellow;
        } else if (context.getString(R.string.confirmed).equals(statusText)) {
            resId = R.drawable.shape_rounded_days_left_green;
        } else {
            resId = R.drawable.shape_rounded_days_left_grey;
        }
        textView.setBackground(AppHelpers.getDrawable(context, resId));
    }

    /**
     * The matrix maps the bitmap's bounds onto an identical rectangle, so the image is not
     * resized. It is encoded at JPEG quality 100, and any transparency is lost because JPEG has no
     * alpha channel.
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                Matrix.ScaleToFit.CENTER);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap , 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * All dialog setup runs on the UI thread. When a call is given, back-press cancelling is
     * allowed: it cancels the HTTP call and then calls activity.onBackPressed(), so the screen
     * also goes back. Without a call, the dialog cannot be cancelled. Touches outside never cancel
     * it, and a null dialog is a no-op.
     */
    public static void showProgressDialog(int progressStyle, final ProgressDialog dialog, final Activity activity,
                                          Call<okhttp3.ResponseBody> call) {
        if (dialog != null) {
            activity.runOnUiThread(() -> {
                dialog.setProgressStyle(progressStyle);
                if (call != null) {
                    dialog.setCancelable(true);
                    dialog.setOnCancelListener(dialog1 -> {
                        call.cancel();
                        activity.onBackPressed();
                    });
                } else {
                    dialog.setCancelable(false);
                }
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            });
        }
    }

    /**
     * The bitmap is scaled so its shorter side is 480 px and then cropped to a 480 × 480 square.
     * For example, 1000 × 2000 has a ratio of 0.5, so it becomes 480 × 960 before the crop, and
     * 2000 × 1000 becomes 960 × 480.
     */
    public static Bitmap toSquareThumbnail(Bitmap source) {
        double ratio = (double) source.getWidth() / (double) source.getHeight();
        int width = 480;
        int height = 480;
        if (source.getWidth() < source.getHeight()) {
            height = (int) (width / ratio);
        } else {
            width = (int) (height * ratio);
        }
        Bitmap centerCrop = centerCropSquare(Bitmap.createScaledBitmap(source, width, height, true));
        return centerCrop;
    }

    /**
     * The split is on exactly ", ". With three or more parts only the last two are kept, so "1
     * Main St, Springfield, USA" becomes "Springfield, USA". Shorter addresses are returned
     * unchanged, and a null address throws NullPointerException.
     */
    public static String shortenAddress(String address) {
        List<String> addressParts = Arrays.asList(address.split(", "));
        int pos = addressParts.size();
        if (!address.isEmpty() && pos >= 3) {
            String city = addressParts.get(pos - 2);
            String country = addressParts.get(pos - 1);
            address = city + ", " + country;
        }
        return address;
    }

    public static boolean isValidIpUrl(String serverUrl) {
        Pattern pattern = Pattern.compile("^http://(?:(?:25[0-5]|2[0-4][0-9]" +
                "|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:[0-9]{1,5})?/?$");
        Matcher matcher = pattern.matcher(serverUrl);
        return matcher.find();
    }

    /**
     * Null or empty input returns null. Invalid Base64 makes Base64.decode throw
     * IllegalArgumentException, and bytes that are not an image make BitmapFactory return null.
     */
    public static Bitmap decodeBase64Image(String encodedImage) {
        if (encodedImage != null && !encodedImage.isEmpty()) {
            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
            Bitmap bitmap= BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return bitmap;
        }
        return null;
    }

    /**
     * The offset is 20% of the excess, not half, so the crop keeps more of the top or left. For a
     * 480 × 960 source the excess is 480, the offset is 96, and rows 96 to 575 are kept. The fixed
     * size of 480 assumes the shorter side is already 480, as toSquareThumbnail guarantees.
     */
    private static Bitmap centerCropSquare(Bitmap source) {
        int size = 480;
        int max = (source.getWidth() > source.getHeight() ? source.getWidth() : source.getHeight()) - size;
        int correction = (int) (max * 0.2);
        Bitmap bmp = source.getWidth() > source.getHeight() ?
                Bitmap.createBitmap(source, correction, 0, source.getHeight(), source.getHeight()) :
                Bitmap.createBitmap(source, 0, correction, source.getWidth(), source.getWidth());
        return bmp;
    }

    /**
     * Null, empty or literal "null" text and malformed JSON all yield a new empty JsonObject. A
     * JSON object comes back as parsed, so callers can test has() on the result without a null
     * check for these inputs.
     */
    public static JsonObject parseJsonObject(String jsonToParse) {
        JsonObject result = new JsonObject();
        if (jsonToParse == null || jsonToParse.isEmpty() || "null".equals(jsonToParse)) {
            return result;
        }
        JsonParser gson = new JsonParser();
        try {
            com.google.gson.JsonElement o2 = gson.parse(jsonToParse);
            // For example, the body 42 becomes {"return":"42"}. A quoted JSON string keeps its
            // quote characters, because the raw text is stored rather than the parsed value.
            if (o2.isJsonPrimitive()) {
                // When o2.isJsonPrimitive() holds, the raw input string is stored under "return" in place of the
                // parsed value.
                result.addProperty("return", jsonToParse);
                return result;
            } else {
                return o2.getAsJsonObject();
            }
        } catch (JsonSyntaxException e) {
            Log.e(ErrorLogger.getStepInfo(), "Error parsing json", e);
            return result;
        }
    }

    /**
     * Attaches positiveAction to the positive button and negativeAction to the negative button,
     * and returns the dialog to the caller.
     */
    public static HorizontalAlertDialog createTwoButtonDialog(Activity activity, String title, CharSequence message,
                                                              String positiveButtonName, String negativeButtonName,
                                                              View.OnClickListener positiveAction, View.OnClickListener negativeAction) {
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, title, message);
        dialog.setPositiveButton(positiveButtonName).setOnClickListener(positiveAction);
        dialog.setNegativeButton(negativeButtonName).setOnClickListener(negativeAction);
        return dialog;
    }

    /**
     * Null, empty or literal "null" text, malformed JSON and any valid JSON that is not an array
     * all yield an empty JsonArray. Malformed input is also logged at debug level in full.
     */
    public static JsonArray parseJsonArray(String jsonToParse) {
        JsonArray result = new JsonArray();
        if (jsonToParse == null || jsonToParse.isEmpty() || "null".equals(jsonToParse)) {
            return result;
        }
        JsonParser gson = new JsonParser();
        try {
            com.google.gson.JsonElement o2 = gson.parse(jsonToParse);
            if (!o2.isJsonArray()) {
                return new JsonArray();
            } else {
                return o2.getAsJsonArray();
            }
        } catch (JsonSyntaxException e) {
            Log.e(ErrorLogger.getStepInfo(), "Exception", e);
            Log.d(ErrorLogger.getStepInfo(), jsonToParse);
            return result;
        }
    }

    /**
     * There is a single neutral button labelled with the close string, and positiveAction is
     * attached to it.
     */
    public static HorizontalAlertDialog createOneButtonDialog(Activity activity, String title, String message, View.OnClickListener positiveAction) {
        HorizontalAlertDialog dialog = new HorizontalAlertDialog(activity, title, message);
        String close = activity.getString(R.string.close);
        dialog.setNeutralButton(close).setOnClickListener(positiveAction);
        return dialog;
    }

    /**
     * Whole hours and the rounded leftover minutes are joined with a space. 1.5 gives 1 + hour
     * unit + " " + 30 + minute unit, 0.25 gives only 15 + minute unit, and 2.0 gives only 2 + hour
     * unit. Exactly zero returns the non_assigned string. Units are appended with no space, so any
     * spacing must come from the string resources.
     */
    public static String formatDuration(Context context, double hours) {
        int fullHours = (int) hours;
        double remainingHours = hours - fullHours;
        if (fullHours == 0 && remainingHours == 0.00) {
            return context.getString(R.string.non_assigned);
        }
        String hUnit = context.getString(R.string.unit_hours);
        String mUnit = context.getString(R.string.unit_minutes);
        String result = fullHours != 0 ? fullHours + hUnit : "";
        if (remainingHours != 0.00) {
            if (fullHours != 0) {
                result += " ";
            }
            result += Math.round(remainingHours * 60.00) + mUnit;
        }
        return result;
    }

    /**
     * Rounds to the nearest pixel, so 16 dp at a density of 2.625 gives 42.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int pixel = Math.round(dp  * metrics.density);
        return pixel;
    }

    /**
     * Negative input returns 1 without conversion, and 0 stays 0. The factor is miles per
     * kilometre, so it is divided for miles-to-km and multiplied for km-to-miles.
     */
    private static int convertDistance(int distance, boolean isMiToKm) {
        if (distance < 0) {
            return 1;
        }
        int res = isMiToKm ? (int) Math.round(distance / 0.621371) : (int) Math.round(distance * 0.621371);
        // Both directions can land here: 400 km × 0.621371 = 248.55, which rounds to 249, and 155
        // mi / 0.621371 = 249.45, which also rounds to 249.
        if (res == 249) { // 249 is reported as 250
            res = 250;
        }
        return res;
    }

    /**
     * The date is moved back to day 1, set to 00:00:00 in its own zone, and printed in UTC. In a
     * UTC+2 zone, 1 March 00:00 local prints as the last day of February at 22:00:00Z.
     */
    public static String formatStartOfMonth(Calendar date) {
        Calendar month = (Calendar) date.clone();
        month.add(Calendar.DAY_OF_MONTH, 1 - month.get(Calendar.DAY_OF_MONTH));
        return formatIsoTimestamp(getStartOfDay(month));
    }

    /**
     * Only the zone changes; the instant stays the same. Fields read afterwards are in UTC, so
     * 10:00 in a UTC+2 calendar reads HOUR_OF_DAY 8. The input calendar is cloned and not changed.
     */
    public static Calendar toUtc(Calendar dateTime) {
        Calendar day = (Calendar) dateTime.clone();
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        return day;
    }

    /**
     * Same as formatStartOfMonth, but returns the calendar in its own zone rather than a UTC
     * string.
     */
    public static Calendar getStartOfMonth(Calendar date) {
        Calendar month = (Calendar) date.clone();
        month.add(Calendar.DAY_OF_MONTH, 1 - month.get(Calendar.DAY_OF_MONTH));
        return getStartOfDay(month);
    }

    /**
     * Expects the schedule to hold days at indices 1 to 7; index 0 is never read and stays null in
     * the result. Only days whose isFreeDay() is true have their time slots distributed. Each slot
     * goes to the day, or days, its start and end actually fall on. The week wraps, so a slot
     * spilling before day 1 goes to day 7 moved seven days ahead, and one spilling past day 7 goes
     * to day 1 moved seven days back.
     */
    public static ShiftSchedule[] splitScheduleByDay(Context context, ShiftSchedule[] schedule) throws Exception {
        ShiftSchedule[] splittedSchedule = new ShiftSchedule[8];
        for (int i = 1; i < schedule.length; i ++) {
            ShiftSchedule dayShift = new ShiftSchedule(context, schedule[i].getDate());
            splittedSchedule[i] = dayShift;
        }
        for (int i = 1; i < schedule.length; i ++) {
            if (schedule[i].isFreeDay()) {
                // The day's bounds are rebuilt from its date text as 00:00:00 and 23:59:59, so
                // slot times are compared against that day's window as produced by
                // HttpUtils.parseDateTime.
                SimpleDateFormat datePattern = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Calendar startOfDay = Calendar.getInstance();
                startOfDay.setTime(HttpUtils.parseDateTime(datePattern.format(schedule[i].getDate().getTime()) + " 00:00:00"));
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.setTime(HttpUtils.parseDateTime(datePattern.format(schedule[i].getDate().getTime()) + " 23:59:59"));
                for (TimeSlot period : schedule[i].getShifts()) {
                    Calendar start = period.getStart();
                    Calendar end = period.getEnd();
                    if (start.before(startOfDay)) {
                        if (end.before(startOfDay)) { // Start < SOD and End < SOD
                            if (i == 1) { // The first day of the week
                                // In both wrap branches the slot is shifted through
                                // getStart()/getEnd() and period itself is passed to addShift,
                                // whereas the other branches pass new TimeSlot(period).
                                period.getStart().add(Calendar.DAY_OF_YEAR, 7);
                                period.getEnd().add(Calendar.DAY_OF_YEAR, 7);
                                splittedSchedule[7].addShift(period);
                            } else {
                                splittedSchedule[i - 1].addShift(new TimeSlot(period));
                            }
                            continue;
                        }
                        // Start < SOD <= End split on midnight
                        Calendar midnight = (Calendar) startOfDay.clone();
                        // The earlier part ends one second before startOfDay, at 23:59:59 of the
                        // previous date. For example, 22:00 on the previous date to 02:00 today
                        // splits into 22:00–23:59:59 for the previous day and 00:00:00–02:00 for
                        // today.
                        midnight.add(Calendar.SECOND, -1);
                        if (i == 1) { // split into previous time period
                            start.add(Calendar.DAY_OF_YEAR, 7);
                            midnight.add(Calendar.DAY_OF_YEAR, 7);
                            splittedSchedule[7].addShift(new TimeSlot(start, midnight, true));
                        } else { // add to previous day till midnight
                            splittedSchedule[i - 1].addShift(new TimeSlot(start, midnight, true));
                        }
                        // A slot ending exactly at startOfDay adds no zero-length part to day i.
                        if (end.after(startOfDay)) {
                            splittedSchedule[i].addShift(new TimeSlot(startOfDay, end, true));
                        }
                    } else if (start.after(endOfDay)) { //EOD < Start // move into next day
                        if (i == 7) { // The last day of the week
                            period.getStart().add(Calendar.DAY_OF_YEAR, -7);
                            period.getEnd().add(Calendar.DAY_OF_YEAR, -7);
                            splittedSchedule[1].addShift(period);
                        } else {
                            splittedSchedule[i + 1].addShift(new TimeSlot(period));
                        }
                    } else if (end.after(endOfDay)) { // Start <= EOD < End split on midnight
                        splittedSchedule[i].addShift(new TimeSlot(start, endOfDay, true));
                        Calendar midnight = (Calendar) endOfDay.clone();
                        // The later part starts one second after endOfDay, at 00:00:00 of the next
                        // date. For example, 22:00–02:00 starting on day i gives 22:00–23:59:59 on
                        // day i and 00:00:00–02:00 on day i + 1.
                        midnight.add(Calendar.SECOND, 1);
                        if (i == 7) { // split into next time period
                            midnight.add(Calendar.DAY_OF_YEAR, -7);
                            end.add(Calendar.DAY_OF_YEAR, -7);
                            splittedSchedule[1].addShift((new TimeSlot(midnight, end, true)));
                        } else { // add to next day after midnight
                            splittedSchedule[i + 1].addShift(new TimeSlot(midnight, end, true));
                        }
                    } else {// SOD <= Start, End <= EOD // if everything is within day
                        splittedSchedule[i].addShift(new TimeSlot(period));
                    }
                }
            }
        }
        return splittedSchedule;
    }

    /**
     * Printed in UTC whatever the calendar's own zone, so 10:15:00 in a UTC+2 zone gives
     * "08:15:00". A null calendar gives "".
     */
    public static String formatUtcTime(Calendar dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        format.setTimeZone(timeZone);
        String dateTimeString = "";
        if (dateTime != null) {
            dateTimeString = format.format(dateTime.getTime());
        }
        return dateTimeString;
    }

    /**
     * Uses the device's default time zone; a null date gives "".
     */
    public static String formatDateTime(Date dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String dateTimeString = "";
        if (dateTime != null) {
            dateTimeString = format.format(dateTime);
        }
        return dateTimeString;
    }

    /**
     * The literal 'Z' is accurate only because the formatter is set to UTC. The calendar's own
     * zone is ignored, and only its instant is used.
     */
    public static String formatIsoTimestamp(Calendar dateTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        format.setTimeZone(timeZone);
        String dateTimeString = "";
        if (dateTime != null) {
            dateTimeString = format.format(dateTime.getTime());
        }
        return dateTimeString;
    }

    /**
     * Reads the hour-format flag from the "SP_FILE_TB" preferences, defaulting to true, which
     * means the 24-hour "HH:mm" form. The calendar's own zone is ignored: its instant is printed
     * in the default zone. In 12-hour form, locale markers such as "PM", "p.m." or "p. m." are all
     * turned into "pm", so 2:30 PM prints as "02:30 pm".
     */
    public static String formatLocalTime(Context context, Calendar dateTime) {
        String dateTimeString = "";
        if (dateTime != null) {
            SharedPreferences prefs = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
            SimpleDateFormat format = prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true)
                    ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                    : new SimpleDateFormat("hh:mm a", Locale.getDefault());
            dateTimeString = format.format(dateTime.getTime());
            // shorten am/pm markers
            dateTimeString = dateTimeString.replace("AM", "am")
                    .replace("a.m.", "am")
                    .replace("a. m.", "am")
                    .replace("PM", "pm")
                    .replace("p.m.", "pm")
                    .replace("p. m.", "pm");
        }
        return dateTimeString;
    }

    /**
     * Same logic as the Calendar overload, so changes to the preference keys or marker
     * replacements must be made in both.
     */
    public static String formatLocalTime(Context context, Date dateTime) {
        String dateTimeString = "";
        if (dateTime != null) {
            SharedPreferences prefs = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
            SimpleDateFormat format = prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true)
                    ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                    : new SimpleDateFormat("hh:mm a", Locale.getDefault());
            dateTimeString = format.format(dateTime);
            // shorten am/pm markers
            dateTimeString = dateTimeString.replace("AM", "am")
                    .replace("a.m.", "am")
                    .replace("a. m.", "am")
                    .replace("PM", "pm")
                    .replace("p.m.", "pm")
                    .replace("p. m.", "pm");
        }
        return dateTimeString;
    }

    /**
     * Uses the default locale and zone; an English locale gives text such as "Monday, 3 Mar". Null
     * gives "".
     */
    public static String formatLongDate(Calendar dateTime) {
        SimpleDateFormat datePattern = new SimpleDateFormat("EEEE, d MMM", Locale.getDefault());
        String dateTimeString = "";
        if (dateTime != null) {
            dateTimeString = datePattern.format(dateTime.getTime());
        }
        return dateTimeString;
    }

    /**
     * The "On " prefix is fixed English text, while the date part follows the default locale, e.g.
     * "On Mon 3 Mar". Null gives "".
     */
    public static String formatShortDate(Calendar dateTime) {
        SimpleDateFormat datePattern = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        String dateTimeString = "";
        if (dateTime != null) {
            dateTimeString = "On " + datePattern.format(dateTime.getTime());
        }
        return dateTimeString;
    }

    /**
     * Three spaces separate date and time, e.g. "Mon 3 Mar   14:05" or "Mon 3 Mar   02:05 PM".
     * Unlike formatLocalTime, the am/pm marker is left as the locale prints it.
     */
    public static String formatDateAndTime(boolean is24HoursView, Calendar dateTime) {
        SimpleDateFormat dateTimeFormat;
        String datePattern = "EEE d MMM";
        if (is24HoursView) {
            dateTimeFormat = new SimpleDateFormat(datePattern + "   HH:mm", Locale.getDefault());
        } else {
            dateTimeFormat = new SimpleDateFormat(datePattern + "   hh:mm a", Locale.getDefault());
        }
        String dateTimeString = "";
        if (dateTime != null) {
            dateTimeString = dateTimeFormat.format(dateTime.getTime());
        }
        return dateTimeString;
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /**
     * The source is scaled with ScaleToFit.CENTER so it fits within size × size with its aspect
     * ratio kept. An anti-aliased circle is drawn first, and then the SRC_IN mode keeps bitmap
     * pixels only where the circle is, so the corners of the ARGB_8888 output stay transparent. A
     * null bitmap returns null.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap, int size) {
        Bitmap output = null;
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, size, size),
                    Matrix.ScaleToFit.CENTER);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap , 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, size, size);

            paint.setAntiAlias(true);
            canvas.drawCircle(size / 2F, size / 2F, size / 2F, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(newBitmap, rect, rect, paint);
        }
        return output;
    }

    /**
     * Both ends are shown as day and short month in the default zone, e.g. "3 Mar - 5 Mar", or
     * just "3 Mar" when the two strings match. The year is not part of the text, so the same day
     * and month in different years collapse to one date. A missing start or end returns "".
     */
    public static String formatJobDateRange(JobModel instance) {
        if (instance.getStart() == null || instance.getEnd() == null) {
            return "";
        }
        TimeZone timeZone = TimeZone.getDefault();
        DateValue startDate = new DateValue(instance.getStart(), timeZone);
        DateValue endDate = new DateValue(instance.getEnd(), timeZone);
        String startDateString = startDate.getCalendar().get(Calendar.DAY_OF_MONTH)
                + " " + DateValue.formatCalendar(startDate.getCalendar(), "MMM");
        String endDateString = endDate.getCalendar().get(Calendar.DAY_OF_MONTH)
                + " " + DateValue.formatCalendar(endDate.getCalendar(), "MMM");
        if (startDateString.equals(endDateString)) {
            return startDateString;
        } else {
            return startDateString + " - " + endDateString;
        }
    }

    /**
     * The absolute difference is used, so an expiration already past also shows a positive count.
     * Days are truncated: 36 hours gives "Expires in 1 d", and more than 1000 days gives "+1000".
     * A null expiration returns "".
     */
    public static String formatExpiresIn(JobModel instance) {
        if (instance.getExpirationDate() == null) {
            return "";
        }
        long today = Calendar.getInstance().getTime().getTime();
        long expirationDate = instance.getExpirationDate().getTime().getTime();
        long differenceDays = Math.abs(expirationDate - today);
        long days = TimeUnit.MILLISECONDS.toDays(differenceDays);
        return "Expires in " + (days > 1000 ? "+1000" : String.valueOf(days)) + " d";
    }

    /**
     * Returns the n_a string when from is null or to sits exactly at latitude 0 and longitude 0.
     * When the "PREFS_SET_MI" preference is true, the kilometre value is converted to miles. For
     * example, 12,500 m gives "12.50 km" or "7.77 mi". The decimal separator follows the default
     * locale.
     */
    public static String formatDistance(Location from, Location to, Context context) {
        if (from == null || to.getLatitude() == 0.0 && to.getLongitude() == 0.0) {
            return context.getString(R.string.n_a);
        }
        // The unit preference comes from the session's global preferences, not from the context
        // argument.
        final SharedPreferences preferences = SessionManager.getInstance().getGlobalClass().getPreferences();
        final boolean unitsMetric = preferences.getBoolean("PREFS_SET_MI", false);
        float distance = from.distanceTo(to) / 1000;
        String units = unitsMetric ? "mi" : "km";
        if (unitsMetric) {
            distance = (float) (distance * 0.621371);
        }
        units = " " + units;
        return String.format(Locale.getDefault(), "%.02f", distance) + units;
    }

    /**
     * Builds a Location from the job's coordinates and delegates to formatDistance, so a job at
     * 0,0 shows the n_a text.
     */
    public static String formatDistanceToJob(Location currentLocation, JobModel job, Context context) {
        Location jobLocation = new Location("JobLocation");
        jobLocation.setLatitude(job.getLatitude());
        jobLocation.setLongitude(job.getLongitude());
        return formatDistance(currentLocation, jobLocation, context);
    }
}
