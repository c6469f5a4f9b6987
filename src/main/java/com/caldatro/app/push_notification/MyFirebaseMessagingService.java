/*
 * Receives Firebase Cloud Messaging pushes and registration tokens and routes them. A data push
 * that the Intercom client recognises goes to Intercom, but only while Airship user notifications
 * are on. Any other data push is read for an alert string and a comma-separated metadata string.
 * The metadata is parsed into a geofence bundle only when fine location permission is granted,
 * device location is on and a session is loaded. The alert is split on its first colon into a
 * title and a body for a system notification. A new token is passed to Airship and Intercom and
 * kept in a field for the API callback.
 */
package com.caldatro.app.push_notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldatro.app.MainActivity;
import com.caldatro.app.model.Session;
import com.caldatro.app.network.ApiCallback;
import com.caldatro.app.tools.AppHelpers;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;
import com.urbanairship.UAirship;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * One Intercom push client per service instance, used both to recognise and handle Intercom
     * pushes and to forward new tokens to Intercom.
     */
    private final IntercomPushClient intercomClient = new IntercomPushClient();
    /**
     * Filled by loadSession in onCreate; the message handlers need it to be non-null before they
     * build a geofence bundle.
     */
    private Session session;
    /**
     * Latest registration token from onNewToken, kept so the success callback can pass the same
     * value on again.
     */
    private String token;

    /**
     * Logs the outcome of a server call; the success path hands the stored token to
     * sendTokenToServer.
     */
    private final ApiCallback apiCallback = new ApiCallback() {
        @Override
        public void onFailure(Throwable t) {
            // A throwable with no message is logged as the word error rather than null.
            String errorMessage = t.getMessage() != null ? t.getMessage() : "error";

            Log.d(ErrorLogger.getStepInfo(), errorMessage);
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String statusCode) {
            Log.d(ErrorLogger.getStepInfo(), statusCode + "::onSuccess");
            sendTokenToServer(token);
        }

        @Override
        public void onError(Response<ResponseBody> response, String statusCode) {
            // The error text is pulled out of the response by the shared helper before it is
            // logged.
            String errorMessage = AppHelpers.getErrorMessage(response);

            Log.d(ErrorLogger.getStepInfo(), statusCode + "::onError: " + errorMessage);
        }
    };

    /**
     * Reads the stored credentials and server URL from the private preferences file into a fresh
     * Session. Any missing key yields an empty string, so a Session object exists even when
     * nothing was ever stored.
     */
    private void loadSession() {
        SharedPreferences prefs = getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);

        session = new Session();
        session.setToken(prefs.getString("TB_API_SP_ACCESS_TOKEN", ""));
        session.setRefreshToken(prefs.getString("TB_API_SP_REFRESH_TOKEN", ""));
        session.setServerUrl(prefs.getString("custom_url", ""));

        // Only log whether the credentials are present, never their values
        Log.d(ErrorLogger.getStepInfo(), "token: " + (TextUtils.isEmpty(session.getToken()) ? "empty" : "set"));
        Log.d(ErrorLogger.getStepInfo(), "refreshToken: " + (TextUtils.isEmpty(session.getRefreshToken()) ? "empty" : "set"));
        Log.d(ErrorLogger.getStepInfo(), "serverUrl: " + session.getServerUrl());
    }

    @Override
    public void onCreate() {
        Log.d(ErrorLogger.getStepInfo(), "onCreate");
        super.onCreate();
        // The session is loaded after the superclass set-up and before any message is delivered,
        // so it is read once per service instance.
        loadSession();
    }

    @Override
    public void onDestroy() {
        Log.d(ErrorLogger.getStepInfo(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(ErrorLogger.getStepInfo(), "onMessageReceived");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(ErrorLogger.getStepInfo(), "Message data payload: " + remoteMessage.getData());
            // The raw Map from the payload is passed as-is to both Intercom client calls.
            Map data = remoteMessage.getData();
            // Intercom takes the push only when it recognises the payload and Airship user
            // notifications are enabled. Otherwise the push falls through to the generic alert and
            // metadata handling below, even if it came from Intercom.
            if (intercomClient.isIntercomPush(data) && UAirship.shared().getPushManager().getUserNotificationsEnabled()){ // Is it from Intercom?
                intercomClient.handlePush(getApplication(), data); // Handle it!
            } else {

                // Get the alert and the metadata from the push notification payload
                String alertMessage = remoteMessage.getData().get("com.urbanairship.push.ALERT");
                String metadata = remoteMessage.getData().get("metadata");

                // Geofence data is considered only when metadata is present. All three checks
                // below must pass, so a missing permission, location switched off or no session
                // simply skips it.
                if (metadata != null && !metadata.isEmpty()) {

                    boolean locationPermission = AppHelpers.hasPermission(this,
                            "android.permission.ACCESS_FINE_LOCATION");
                    boolean isLocation = isLocationEnabled();
                    Log.d(ErrorLogger.getStepInfo(), "Location permission: " + locationPermission);
                    Log.d(ErrorLogger.getStepInfo(), "Location device service enable?: "
                            + isLocation);
                    Log.d(ErrorLogger.getStepInfo(), "Session: " + session);

                    if (locationPermission && isLocation && (session != null)) {
                        // Metadata with fewer than four fields, or with a non-numeric third field,
                        // throws from inside this call, and the rest of the message handling is
                        // stopped.
                        buildGeofenceBundle(metadata);
                    }
                }

                if (alertMessage != null && !alertMessage.isEmpty()) {

                    String title = "";
                    String body = alertMessage;

                    // Only the first colon splits the alert, so 'Shift update: Starts at 9:00'
                    // gives the title 'Shift update' and the body 'Starts at 9:00'. A leading
                    // colon gives an empty title.
                    int index = alertMessage.indexOf(':');
                    if (index > -1) {
                        title = alertMessage.substring(0, index);
                    }

                    // Without a "title:" prefix the whole alert is the body
                    if (index > -1) {
                        body = alertMessage.substring(index + 1).trim();
                    }

                    showNotification(title, body);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d(ErrorLogger.getStepInfo(), "Message Notification Body: " +
                    remoteMessage.getNotification().getBody());

            // Get the alert and the metadata from the push notification payload
            String alertMessage = remoteMessage.getData().get("com.urbanairship.push.ALERT");
            String metadata = remoteMessage.getData().get("metadata");

            // The same guards as in the data branch, with the session checked first.
            if ((session != null) && (metadata != null) && !metadata.isEmpty()) {
                if (AppHelpers.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION") &&
                        isLocationEnabled()) {
                    buildGeofenceBundle(metadata);
                }
            }

            if (alertMessage != null && !alertMessage.isEmpty()) {

                String title = "";
                String body = alertMessage;

                // The same first-colon split as above; an alert with no colon, such as 'Alert',
                // gives an empty title and the body 'Alert'.
                int index = alertMessage.indexOf(':');
                if (index > -1) {
                    title = alertMessage.substring(0, index);
                }

                // Without a "title:" prefix the whole alert is the body
                if (index > -1) {
                    body = alertMessage.substring(index + 1).trim();
                }

                showNotification(title, body);
            }
        }
    }

    @Override
    public void onNewToken(final String token) {
        Log.d(ErrorLogger.getStepInfo(), "Refreshed token received");
        // Airship is told about the new token first; this call receives only the application
        // context, not the token argument.
        com.urbanairship.push.fcm.AirshipFirebaseIntegration.processNewToken(UAirship.getApplicationContext());

        // Pass the token to Intercom
        intercomClient.sendTokenToIntercom(getApplication(), token);

        // The token is stored before sendTokenToServer so that the API callback can reuse the same
        // value later.
        this.token = token;

        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
    }

    /**
     * Check if device has Location service enabled or not
     */
    private boolean isLocationEnabled() {

        boolean locationEnabled = false;

        // Returns false when the location system service is unavailable.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // API 28 and later expose a single master switch. On older versions, location counts
            // as on when either the GPS provider or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationEnabled = lm.isLocationEnabled();
            } else {
                locationEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }

        return locationEnabled;
    }

    /**
     * Parses four comma-separated fields: the first field loses its first two characters to become
     * the latitude, and the third field is a radius multiplied by 1000. For 'xx45.1,-73.2,1.5,A12'
     * the bundle holds latitude '45.1', longitude '-73.2', radius 1500.0 and assignment 'A12'.
     * Fewer than four fields throws ArrayIndexOutOfBoundsException, a first field under two
     * characters throws StringIndexOutOfBoundsException, and a non-numeric radius throws
     * NumberFormatException.
     */
    private Bundle buildGeofenceBundle(String metadata) {

        String[] array = metadata.split(",");
        String latitude = array[0].substring(2);
        String longitude = array[1];
        float radius = Float.parseFloat(array[2]) * 1000;
        String assignment = array[3];

        Bundle bundle = new Bundle();
        bundle.putString("latitude", latitude);
        bundle.putString("longitude", longitude);
        bundle.putFloat("radius", (radius));
        bundle.putString("assignment", assignment);

        return bundle;
    }

    /**
     * Show a user notification
     * @param title
     * @param message
     */
    private void showNotification(String title, String message) {

        // Nothing is shown when the user has turned notifications off in Airship, which is the
        // same switch that gates Intercom pushes.
        if (!UAirship.shared().getPushManager().getUserNotificationsEnabled())
            return;

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses request code 0 with FLAG_ONE_SHOT. A tap opens MainActivity and clears any
        // activities above it, and the intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // The builder and the channel share this id, so the channel created below is the one the
        // notification posts to.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.primaryColor))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not replace it, so this can
            // run on every notification. From Oreo on, sound, vibration and lights come from the
            // channel rather than from the builder.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            // On pre-Oreo devices, where there is no channel, -1 turns on every builder default:
            // sound, vibration and lights.
            notificationBuilder.setDefaults(-1);
        }

        if (notificationManager != null) {
            // The fixed id 0 makes each new notification replace any one still showing instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }
}
