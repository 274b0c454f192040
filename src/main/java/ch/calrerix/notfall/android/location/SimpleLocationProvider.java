/*
 * Requests high-accuracy fused location updates and keeps only the newest fix, which
 * getCurrentLocation returns. startUpdates creates the client and subscribes only if fine location
 * permission is already granted, and stopUpdates unsubscribes, drops the client and clears the
 * fix. A non-null client marks an active subscription, so a repeated start does nothing, and a
 * stop without a start only clears the fix.
 */
package ch.calrerix.notfall.android.location;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Keeps track of the most recent location delivered by the fused location provider.
 */
public class SimpleLocationProvider {

    /**
     * Both intervals are in milliseconds, so 10000 is ten seconds. They are applied only in the
     * constructor, so changing these fields later does not alter the request.
     */
    private long updateInterval = 10000;
    private long fastestUpdateInterval = 10000;

    private Location currentLocation;

    private final LocationRequest locationRequest;
    private final LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationProviderClient;

    public SimpleLocationProvider() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(fastestUpdateInterval);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = createLocationCallback();
    }


    /**
     * Must be matched with {@link #stopUpdates()}.
     */
    public synchronized void startUpdates(Activity context) {
        // A non-null client means updates are already running, so a second start without a stop is
        // ignored.
        if(fusedLocationProviderClient == null) {
            // Permission is only checked, not requested. Without it the method returns silently,
            // and getCurrentLocation stays null.
            if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                fusedLocationProviderClient =
                        LocationServices.getFusedLocationProviderClient(context);
                fusedLocationProviderClient.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        Looper.myLooper());
            }
        }
    }


    /**
     * Stops location updates and clears the current location.
     */
    public synchronized void stopUpdates() {
        if(fusedLocationProviderClient != null) {
            this.fusedLocationProviderClient.removeLocationUpdates(locationCallback);
            this.fusedLocationProviderClient = null;
        }
        // The fix is cleared even when no updates were active, so an old location is not returned
        // after a stop.
        currentLocation = null;
    }


    /**
     * Not synchronized. Returns null before the first fix, after stopUpdates, or when permission
     * was missing.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }


    /* private helpers */
    private void updateLocation(Location location) {
        this.currentLocation = location;
    }

    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the last location of each result is kept; any earlier ones in the same
                // batch are dropped.
                updateLocation(locationResult.getLastLocation());
            }
        };
    }


    @Override
    public String toString() {
        return "{ \"currentLocation\": " +
                (currentLocation != null ? currentLocation.toString() : "null") +
                "}";
    }
}
