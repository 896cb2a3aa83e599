// Stand-in for Google Maps (not served by any registry): a flat map with red dots, no tiles or camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows a GoogleMap as a flat light-blue area with each marker as a small red dot, placed by an
 * equirectangular projection over the view (longitude -180..180 to x 0..width, latitude 90..-90
 * to y 0..height). A tap within HIT_RADIUS_PX of a dot calls the marker click listener with the
 * nearest marker. There is no zoom, no tiles and no camera.
 */
public class MapView extends FrameLayout {

    private static final float DOT_RADIUS_PX = 6f;
    private static final float HIT_RADIUS_PX = 24f;
    private static final float TAP_SLOP_PX = 10f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap(this);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(173, 216, 230));
        dotPaint.setColor(Color.RED);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Drops callbacks still waiting for the map. */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            canvas.drawCircle(xOf(marker.getPosition()), yOf(marker.getPosition()), DOT_RADIUS_PX, dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > TAP_SLOP_PX) {
                    tapping = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping && Math.hypot(event.getX() - downX, event.getY() - downY) <= TAP_SLOP_PX) {
                    performClick();
                    tapAt(event.getX(), event.getY());
                }
                tapping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Calls the marker click listener with the marker nearest to (x, y), if one is within reach. */
    private void tapAt(float x, float y) {
        Marker nearest = null;
        double nearestDistance = HIT_RADIUS_PX;
        for (Marker marker : map.markers) {
            double distance = Math.hypot(xOf(marker.getPosition()) - x, yOf(marker.getPosition()) - y);
            if (distance <= nearestDistance) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        if (nearest != null && map.onMarkerClickListener != null) {
            map.onMarkerClickListener.onMarkerClick(nearest);
        }
    }

    private float xOf(LatLng position) {
        return (float) ((position.longitude + 180.0) / 360.0 * getWidth());
    }

    private float yOf(LatLng position) {
        return (float) ((90.0 - position.latitude) / 180.0 * getHeight());
    }
}
