// Stand-in for com.google.android.gms.common.api.ResolvableApiException (Google Play services base):
// a failure the user can fix; its resolution is started for a result, as on a device.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }

    /** Starts the resolution (for location: the system's location settings screen); the outcome
     * comes back to the activity's onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(mStatus.getResolution().getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
