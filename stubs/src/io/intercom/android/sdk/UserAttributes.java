// Stand-in for io.intercom.android.sdk.UserAttributes (Intercom Android SDK): attributes to update
// on the current user.
package io.intercom.android.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * build() copies the Builder's map and wraps it unmodifiable, so later withCustomAttribute calls
 * leave built attributes unchanged.
 */
public class UserAttributes {

    private final Map<String, Object> customAttributes;

    private UserAttributes(Map<String, Object> customAttributes) {
        this.customAttributes = customAttributes;
    }

    Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    public static class Builder {

        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder() {
        }

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(Collections.unmodifiableMap(new HashMap<>(customAttributes)));
        }
    }
}
