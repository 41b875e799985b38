/*
 * point holds the current choice, and both buttons stay disabled until it is non-null. onCreate
 * reads the extra at once, while the marker and camera wait until getMapAsync delivers the map to
 * onMapReady; after that each tap goes through setPoint.
 */
package evnelia.com.evnelia.placepicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ordertiger.R;

import evnelia.com.evnelia.activity.BaseActivity;
import evnelia.com.evnelia.listener.OrderCollectionListener;

/**
 * Map to pick a point by tapping. Starts at the extra "LATLNG" (may be null) and returns RESULT_OK
 * with the chosen LatLng in the extra "DATA", or orders for collection near it
 * (OrderCollectionListener).
 */
public class SearchPlaceOnMapActivity extends BaseActivity implements OnMapReadyCallback {

    private Button btnConfirm, btnCollect;
    /**
     * Null until onMapReady runs; setPoint relies on it and is only called from there or later.
     */
    private GoogleMap map;
    /**
     * Created on the first setPoint and moved afterwards, so the map never shows more than one
     * marker.
     */
    private Marker marker;
    private LatLng point;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place_on_map);

        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("DATA", point));
                finish();
            }
        });
        btnCollect = (Button) findViewById(R.id.btn_collect);
        btnCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set on this path, so the caller receives RESULT_CANCELED, the
                // default.
                OrderCollectionListener.getIntance().openSelectStore(point);
                finish();
            }
        });
        // Read before the map is ready, so a start point can be confirmed even before its marker
        // appears.
        point = getIntent().getParcelableExtra("LATLNG");
        btnConfirm.setEnabled(point != null);
        btnCollect.setEnabled(point != null);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The same extra is read again because the marker and camera need the map, which only
        // exists here.
        LatLng start = getIntent().getParcelableExtra("LATLNG");
        if (start != null) {
            setPoint(start);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15));
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                setPoint(latLng);
            }
        });
    }

    /**
     * Moves the marker to the point; confirming is possible once a point exists.
     */
    private void setPoint(LatLng latLng) {
        point = latLng;
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(latLng));
        } else {
            marker.setPosition(latLng);
        }
        // A tap always yields a point, so both actions become available from the first tap.
        btnConfirm.setEnabled(true);
        btnCollect.setEnabled(true);
    }
}
