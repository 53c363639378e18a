/*
 * Stand-in for Google Play services' fused location client, which only talks to the Google Play
 * services program on a phone: location updates are handed on from Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        for (String provider : locationManager.getProviders(true))
            locationManager.requestLocationUpdates(provider, request.interval, 0, listener,
                    looper != null ? looper : Looper.getMainLooper());
    }
}
