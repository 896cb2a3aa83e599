/*
 * Shows the catalog's cameras as markers on a MapView whose lifecycle is forwarded by hand. Once
 * the map is ready, a worker thread pages the catalog into AppSettings' shared list through
 * CamsActivity's URL builder and page parser. It stops when a fetch fails, when a page adds
 * nothing, or when the total is reached. It then flags the list screen for a reset and adds one
 * marker per item on the UI thread. Each marker is tagged with its list index, which a tap passes
 * to CameraActivity as "position".
 */
package com.cyvarix.webcams;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util.HttpUtil;

/**
 * The catalog's cameras as markers at their positions. They are loaded into the shared camera
 * list, so a tap on a marker opens the camera page at that camera's position.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    MapView mapView;
    ProgressBar progressBar;
    GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        mapView = findViewById(R.id.mapView);
        // MapView needs onCreate before getMapAsync. The overrides below forward onResume, onPause
        // and onDestroy.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Returning true consumes the tap, so the default info window and camera move do not
        // happen.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Intent intent = new Intent(MapActivity.this, CameraActivity.class);
                // The tag is the list index set in showMarkers.
                intent.putExtra("position", (Integer) marker.getTag());
                startActivity(intent);
                return true;
            }
        });

        new Thread() {
            @Override
            public void run() {
                // Batches as the list screen loads them, until the catalog's total is reached.
                while (true) {
                    // The offset is the list's current size, so each pass asks for the items after
                    // those already loaded. Each batch holds eight times gridItemsCount items.
                    int pos = AppSettings.itemsList.size();
                    String result = HttpUtil.fetch(MapActivity.this, CamsActivity.buildCamsUrl(pos, AppSettings.gridItemsCount * 8, MapActivity.this), HttpUtil.DecodeMode.AES);
                    if (result == null || result.length() == 0) {
                        break;
                    }
                    AppSettings.totalItems = CamsActivity.parseCamsPage(MapActivity.this, result).intValue();
                    // A page that adds nothing also ends the loop, so it cannot repeat the same
                    // offset forever. Example: with 40-item batches and a total of 100, if each
                    // page adds its items, the offsets go 0, 40, 80 and the loop ends at 100.
                    if (AppSettings.itemsList.size() == pos || AppSettings.itemsList.size() >= AppSettings.totalItems) {
                        break;
                    }
                }
                // The list screen reloads its pages on return.
                CamsActivity.pendingReset = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMarkers();
                    }
                });
            }
        }.start();
    }

    void showMarkers() {
        progressBar.setVisibility(View.GONE);
        // itemsLock is held so the shared list and map are read consistently while markers are
        // added.
        synchronized (AppSettings.itemsLock) {
            for (int i = 0; i < AppSettings.itemsList.size(); i++) {
                // Each id in itemsList is looked up in itemsMap to get its coordinates and place
                // names.
                Webcam webcam = AppSettings.itemsMap.get(AppSettings.itemsList.get(i));
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(webcam.latitude, webcam.longitude))
                        .title(webcam.country + ", " + webcam.city));
                marker.setTag(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // mapView is paused before the activity's own onPause, the reverse of the order used in
        // onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
