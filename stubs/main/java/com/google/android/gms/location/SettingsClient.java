/*
 * Stand-in for Google Play services' settings client: the location settings are satisfied when
 * Android's LocationManager has a location provider enabled; otherwise the failure can be resolved
 * in the system's location settings.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return Tasks.forResult(new LocationSettingsResponse());
        return Tasks.forException(new ResolvableApiException(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
