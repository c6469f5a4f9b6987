// Stand-in for com.urbanairship.UAirship (Urban Airship push SDK), an outside service. takeOff keeps
// the options given and makes the channel (its id a random UUID, as a registered channel would
// have); the push manager keeps the user-notifications setting. Nothing is sent.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.push.PushManager;

import java.util.UUID;

public class UAirship {

    private static UAirship shared;
    private static Context applicationContext;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();
    private final AirshipChannel channel = new AirshipChannel(UUID.randomUUID().toString());

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        applicationContext = application.getApplicationContext();
        shared = new UAirship(options);
        Log.i("UAirship", "took off (" + (options.inProduction ? "production" : "development") + "); nothing is sent");
    }

    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return shared;
    }

    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("TakeOff must be called first.");
        }
        return applicationContext;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public AirshipChannel getChannel() {
        return channel;
    }
}
