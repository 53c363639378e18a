/*
 * Shows one scan on a map, with a card giving chip type, country and id, all taken from intent
 * extras. onCreate fills the labels, keeps the scan date and location in fields, and asks the map
 * fragment for the map asynchronously. When the map arrives, onMapReady drops a marker titled with
 * the date and zooms in on it. Without extras the card is hidden and no marker is added. The
 * card's corners are rounded into a pill once its height is known.
 */
package com.bellavex.petscan.chipreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TransponderMapsActivity extends FragmentActivity implements OnMapReadyCallback {
    private String scanDate;
    /**
     * Written in onCreate and read in onMapReady.
     */
    private LatLng scanLocation;

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Without extras there is no scan to show.
        if (scanLocation == null) return;
        googleMap.addMarker(new MarkerOptions()
                .position(scanLocation)
                .title(scanDate));
        // 17 is a close, street-level zoom centred on the marker.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(scanLocation, 17.0F));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transponder_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment);
        // If the fragment is missing, onMapReady is never called.
        if (mapFragment != null)
            mapFragment.getMapAsync(this);

        TextView typeLabel = findViewById(R.id.xpdr_type_label);
        typeLabel.setTypeface(V8mApplication.robotoTypeface);
        TextView countryLabel = findViewById(R.id.xpdr_country_label);
        countryLabel.setTypeface(V8mApplication.robotoTypeface);
        TextView idLabel = findViewById(R.id.xpdr_id_text);
        idLabel.setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.xpdr_title_label))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.xpdr_type_title))
                .setTypeface(V8mApplication.robotoTypeface);
        ((TextView) findViewById(R.id.xpdr_country_title))
                .setTypeface(V8mApplication.robotoTypeface);

        boolean dataLoaded = false;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Any extras bundle counts as loaded, even one holding none of these keys.
                dataLoaded = true;
                typeLabel.setText(extras.getString("xpdr.type", "---"));
                countryLabel.setText(extras.getString("xpdr.country", "---"));
                idLabel.setText(extras.getString("xpdr.id", "---"));
                scanDate = extras.getString("scan.date", "");
                // A missing coordinate defaults to 0.0, so extras without coordinates place the
                // marker at latitude 0, longitude 0.
                scanLocation = new LatLng(extras.getDouble("scan.latitude", 0.0),
                        extras.getDouble("scan.longitude", 0.0));
            }
        }

        final CardView cardView = findViewById(R.id.xpdr_data_card_view);
        // Without extras the card is removed from layout entirely.
        cardView.setVisibility(!dataLoaded ? View.GONE : View.VISIBLE);
        cardView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener on its first call makes the radius be set once,
                        // from the first measured height.
                        cardView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Half the height gives fully round ends: a 120 px card gets a 60 px
                        // radius. Returning true lets that frame draw.
                        cardView.setRadius(cardView.getHeight() / 2f);
                        return true;
                    }
                });

        FloatingActionButton closeButton =
                findViewById(R.id.dismiss_transponder_maps_action_button);
        closeButton.setOnClickListener(this::onCloseClicked);
    }
}
