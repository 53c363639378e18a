/*
 * Reads and writes two entries in the app's default shared preferences: a saved device MAC address
 * and a BTLE success flag. Each accessor does nothing, or returns an empty string, when no
 * preferences object is held.
 */
package com.bellavex.petscan.chipreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class DeviceSettings
{
    private SharedPreferences prefs;

    DeviceSettings(Context context)
    {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    String getDeviceMac() {
        return prefs != null ? prefs.getString("scan.bt.device.mac", "") : "";
    }

    void setDeviceMac(String macAddress) {
        if (prefs != null) {
            prefs.edit().putString("scan.bt.device.mac", macAddress).apply();
        }
    }

    void resetBtleSuccess() {
        if (prefs != null) {
            prefs.edit().putBoolean("scan.btle.success", false).apply();
        }
    }

}
