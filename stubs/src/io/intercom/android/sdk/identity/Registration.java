// Stand-in for io.intercom.android.sdk.identity.Registration (Intercom Android SDK): the identity of
// a user to register.
package io.intercom.android.sdk.identity;

public class Registration {

    private String userId;

    public Registration() {
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
