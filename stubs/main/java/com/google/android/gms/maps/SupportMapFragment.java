/*
 * Stand-in for Google Maps' map fragment, which needs Google Play services: it shows a blank
 * area and hands its GoogleMap, which keeps markers and camera in memory and draws nothing, to
 * each getMapAsync callback on the main thread.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View blank = new View(inflater.getContext());
        blank.setBackgroundColor(0xFFE0E0E0);
        return blank;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
