// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): a message
// built from a Bundle as the service receives it. Plain string entries are the data payload; the
// keys "gcm.n.title" / "gcm.n.body" (or "gcm.notification.title" / "gcm.notification.body") make
// the notification payload. Keys starting with "google." or "gcm." and "from" are not data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")) {
                map.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(map);
        String title = first(bundle, "gcm.n.title", "gcm.notification.title");
        String body = first(bundle, "gcm.n.body", "gcm.notification.body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    private static String first(Bundle bundle, String key, String legacyKey) {
        String value = bundle.getString(key);
        return value != null ? value : bundle.getString(legacyKey);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
