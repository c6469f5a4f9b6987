// Stand-in for io.intercom.android.sdk.push.IntercomPushClient (Intercom support-chat SDK). A push
// is Intercom's when its data says receiver=intercom_sdk. Handling a push or a new token only logs
// it; nothing is shown or sent.
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class IntercomPushClient {

    public IntercomPushClient() {
    }

    public boolean isIntercomPush(Map<String, String> message) {
        return "intercom_sdk".equals(message.get("receiver"));
    }

    public void handlePush(Application application, Map<String, String> message) {
        Log.i("Intercom", "Intercom push received (not shown by the stand-in)");
    }

    public void sendTokenToIntercom(Application application, String token) {
        Log.i("Intercom", "push token received (not sent by the stand-in)");
    }
}
