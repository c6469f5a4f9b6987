/*
 * Runs once per process to open the private preferences file, call HelpDialog.initIntercom with
 * it, and configure and launch the Airship push SDK; any exception from those steps is logged and
 * the app keeps starting. It also holds the process-wide WorkerApiClient, which is set only by
 * createApiClient or setApiClient and read by activities such as MainActivity through
 * getApiClient, so it stays null until one of those setters runs.
 */
package com.caldatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.help.HelpDialog;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

public class GlobalClass extends MultiDexApplication {

    private WorkerApiClient apiClient;
    private SharedPreferences preferences;
    private Activity currentActivity;

    /**
     * setInProduction(true) makes Airship use the production key and secret rather than the
     * development pair.
     */
    private void configureAirship(){
        AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
        builder.setFcmSenderId("YOUR_SENDER_ID");
        builder.setDevelopmentAppKey("YOUR_APP_KEY");
        builder.setDevelopmentAppSecret("YOUR_APP_SECRET");
        builder.setProductionAppKey("YOUR_APP_KEY");
        builder.setProductionAppSecret("YOUR_APP_SECRET");
        builder.setInProduction(true);

        /*
          Configure notification icon, color and channel
         */
        builder.setNotificationIcon(R.drawable.ic_notification);
        builder.setNotificationAccentColor(ContextCompat.getColor(this, R.color.primaryColor));
        builder.setNotificationChannel("customChannel");

        UAirship.takeOff(this, builder.build());
        // UAirship.shared() is only usable after takeOff, so this must stay after it; it copies
        // the system-level notification switch into Airship's user-notifications flag.
        UAirship.shared().getPushManager().setUserNotificationsEnabled(NotificationManagerCompat.from(this).areNotificationsEnabled());
    }

    public SharedPreferences getPreferences(){
        return  preferences;
    }

    public WorkerApiClient getApiClient(){
        return  apiClient;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setApiClient(WorkerApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Each call replaces the stored client, so references taken earlier from getApiClient no
     * longer match the held instance.
     */
    public WorkerApiClient createApiClient(Context context){
        apiClient = new WorkerApiClient(context, "YOUR_CLIENT_ID", false);
        return apiClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Mode 0 is private, and the file name matches the one MainActivity opens, so both
            // read the same keys, such as PREFS_APP_USER.
            preferences = getSharedPreferences("SP_FILE_TB", 0);
            HelpDialog.initIntercom(this, preferences);
            // Runs after initIntercom inside the same try, so if that call throws, Airship is
            // never configured in this process.
            configureAirship();
        } catch (Exception e) {
            /*
            Don't crash the app is something goes wrong.
             */
            Log.e(ErrorLogger.getStepInfo(),"OnCreateError",e);
        }
    }
}
