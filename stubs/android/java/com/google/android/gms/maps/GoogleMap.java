// Stand-in for Google Maps (not served by any registry): a flat map with red dots, no tiles or camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map shown by a MapView: its markers and the listener for taps on them. */
public final class GoogleMap {

    private final MapView mapView;
    final List<Marker> markers = new ArrayList<>();
    OnMarkerClickListener onMarkerClickListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("A marker needs a position.");
        }
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }
}
