/*
 * Checks that an AgencyJobTypes built by Gson from JSON, with one job type carrying linkedAs and
 * one without it, is still equal after a write to and read from an Android Parcel.
 */
package com.caldatro.app.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgencyJobTypesTest {

    @Test
    public void jobTypesSurviveAParcel() {
        AgencyJobTypes types = new Gson().fromJson("{\"agency\":\"12\",\"agencyName\":\"Acme\",\"jobTypes\":"
                + "[{\"id\":3,\"value\":\"Driver\",\"linkedAs\":\"core\"},{\"id\":4,\"value\":\"Porter\"}]}", AgencyJobTypes.class);

        Parcel parcel = Parcel.obtain();
        types.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it must be rewound before the
        // CREATOR reads the same bytes back.
        parcel.setDataPosition(0);
        AgencyJobTypes copy = AgencyJobTypes.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(types, copy);
    }
}
