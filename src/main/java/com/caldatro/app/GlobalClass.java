package com.caldatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.l;

import c.g.e.a;
import c.o.b_2;

import com.caldatro.app.api.WorkerApiClient;
import com.caldatro.app.help.HelpDialog;
import com.caldatro.app.tools.ErrorLogger;
import com.caldatro.hws.workerapp.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

public class GlobalClass extends b_2 {

    private WorkerApiClient apiClient;
    private SharedPreferences preferences;

    private void configureAirship(){
        AirshipConfigOptions.b_2 builder = new AirshipConfigOptions.b_2();
        builder.e0("YOUR_SENDER_ID");
        builder.Y("YOUR_APP_KEY");
        builder.Z("YOUR_APP_SECRET");
        builder.l0("YOUR_APP_KEY");
        builder.m0("YOUR_APP_SECRET");
        builder.f0(true);

        /*
          Configure notification icon, color and channel
         */
        builder.j0(R.drawable.ic_notification);
        builder.h0(a.d(this, R.color.primaryColor));
        builder.i0("customChannel");

        UAirship.M(this, builder.K());
        UAirship.L().D().Q(l.c(this).a());
    }

    public SharedPreferences getPreferences(){
        return  preferences;
    }

    public WorkerApiClient getApiClient(){
        return  apiClient;
    }

    public void setApiClient(WorkerApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public WorkerApiClient createApiClient(Context context){
        // This replaces whatever client was stored. getApiClient returns null until this method or
        // setApiClient has run, and MainActivity treats null as logged out.
        apiClient = new WorkerApiClient(context, "YOUR_CLIENT_ID", false);
        return apiClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One try covers all three steps, so if any step throws, the later steps are skipped. For
        // example, if initIntercom throws, Airship is never configured. The app keeps running and
        // the error is only logged.
        try {
            // The file name and mode must match the getSharedPreferences call in
            // MainActivity.onCreate, or the two would read different files. Mode 0 is
            // MODE_PRIVATE.
            preferences = getSharedPreferences("SP_FILE_TB", 0);
            HelpDialog.initIntercom(this, preferences);
            configureAirship();
        } catch (Exception e) {
            /*
            Don't crash the app is something goes wrong.
             */
            Log.e(ErrorLogger.getStepInfo(),"OnCreateError",e);
        }
    }
}
