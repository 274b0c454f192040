/*
 * Stand-in for Google Play services' fused location API (com.google.android.gms.location): the
 * device service can't run here. Only what the app calls.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
