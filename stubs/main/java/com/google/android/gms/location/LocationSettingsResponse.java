/* Stand-in for Google Play services' location settings answer (see SettingsClient). */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
