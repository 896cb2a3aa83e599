// Stand-in for Google Maps (not served by any registry): a flat map with red dots, no tiles or camera.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
