// Stand-in for com.urbanairship.util.UAStringUtil (Urban Airship push SDK).
package com.urbanairship.util;

public abstract class UAStringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
