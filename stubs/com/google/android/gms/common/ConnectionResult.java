/*
 * Stand-in for Google Play services (com.google.android.gms): the device service can't run here.
 * Only what the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
