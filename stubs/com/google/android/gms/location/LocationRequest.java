/*
 * Stand-in for Google Play services' fused location API (com.google.android.gms.location): the
 * device service can't run here. Only what the app calls; the platform's GPS provider, which the
 * stand-in client hands requests on to, takes the interval alone.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
