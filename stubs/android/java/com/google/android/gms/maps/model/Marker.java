// Stand-in for Google Maps (not served by any registry): a flat map with red dots, no tiles or camera.
package com.google.android.gms.maps.model;

/** A marker on a GoogleMap, made by GoogleMap.addMarker. */
public final class Marker {

    private final LatLng position;
    private final String title;
    private Object tag;

    /** Used by GoogleMap.addMarker; the app makes markers only through it. */
    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
