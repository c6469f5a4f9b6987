/*
 * Runs MyFirebaseMessagingService, built and created through Robolectric, on one data message and
 * on one new token. The test expects the message's alert text to be split at its colon into the
 * notification title and body. It also expects the notification's content intent to open
 * MainActivity. For the token, it checks only what the push and help-chat SDKs log under their
 * tags, as captured by ShadowLog.
 */
package com.caldatro.app.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.caldatro.app.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Push: a data message becomes a notification that opens the main screen; a new token is handed on.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * create() runs the service's onCreate. A fresh service is built for each test instance.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    @Test
    public void dataMessageShowsNotificationOpeningTheMainScreen() {
        Bundle message = new Bundle();
        message.putString("com.urbanairship.push.ALERT", "New shift: Warehouse operative tomorrow 08:00");

        // The RemoteMessage is built straight from the bundle, so no Firebase delivery takes part.
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted for one message.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("New shift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Warehouse operative tomorrow 08:00", notification.extras.getString(Notification.EXTRA_TEXT));
        // The shadow exposes the intent wrapped in the PendingIntent, so its target class and
        // flags can be checked.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes a tap bring back an existing MainActivity and drop the
        // activities above it, instead of stacking a new one.
        assertTrue((opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void newTokenIsHandedToPushAndHelpChat() {
        service.onNewToken("fcm-token-1");

        // The hand-off is visible only through these log lines, because ShadowLog records the Log
        // calls made under each tag.
        assertTrue(ShadowLog.getLogsForTag("UAirship").stream().anyMatch(l -> l.msg.contains("new FCM token")));
        assertTrue(ShadowLog.getLogsForTag("Intercom").stream().anyMatch(l -> l.msg.contains("push token received")));
    }
}
