// Stand-in for com.urbanairship.push.PushManager (Urban Airship push SDK): keeps whether user
// notifications are enabled.
package com.urbanairship.push;

public class PushManager {

    private boolean userNotificationsEnabled;

    /** Stand-in only: made by UAirship.takeOff. */
    public PushManager() {
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public synchronized boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
