// Stand-in for com.urbanairship.push.fcm.AirshipFirebaseIntegration (Urban Airship FCM support): a
// new FCM token is noted in the log; the channel stays as made at take-off and nothing is sent.
package com.urbanairship.push.fcm;

import android.content.Context;
import android.util.Log;

public class AirshipFirebaseIntegration {

    public static void processNewToken(Context context) {
        Log.i("UAirship", "new FCM token noted (not sent by the stand-in)");
    }
}
