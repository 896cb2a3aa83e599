package com.cyvarix.webcams;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Model for one webcam. It also holds references to the views that currently display it.
 */
public class Camera {

    /**
     * Used as the SQLite rowid when deleting and as the key in itemsMap.
     */
    public long id;

    public String name;

    public String city;
    public String country;

    public double latitude;
    public double longitude;

    public String url_jpeg;
    public String url_mjpeg;
    /**
     * Default 5, matching JpegStreamParser's default, which is used as seconds between fetches.
     */
    public int interval = 5;

    public String thumbnail;

    public String username;
    public String password;


    public String last_snapshot;

    public int likes;

    // UI
    FrameLayout imageFrameLayout;
    ImageView imageView;
    Button likeButton;
    ImageButton historyButton;
    ImageButton snapshotButton;
    ImageButton fullscreenButton;
    ImageButton fullscreenExitButton;
    LinearLayout actionsLinearLayout;
    LinearLayout weatherLinearLayout;
    TextView temperatureTextView;
    ImageView weatherImageView;
    ProgressBar progressBar;
    TextView infoTextView;

    ImageView viewImageView;
    TextView viewInfoTextView;
    ProgressBar viewProgressBar;
    TextView viewProgressTextView;

    /**
     * Both sizes stay 0 until measured.
     */
    int imageFrameLayoutWidth = 0;
    int imageFrameLayoutHeight = 0;
    int imageWidth = 0;
    int imageHeight = 0;

    // image touch
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Current and saved transform for touch pan/zoom. mode starts at NONE and takes the values
     * NONE, DRAG or ZOOM.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    PointF startPoint = new PointF();
    float oldDist = 1f;
    PointF midPoint = new PointF();
    int mode = NONE;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // like
    public boolean isLike = false;

    // thumbnail
    public boolean isLoadingThumbnail = false;
    /**
     * Once set, the grid shows this drawable and sends no new request.
     */
    public Drawable thumbnailDrawable = null;
    boolean isFirstFrame = true;

    // weather
    public enum State { NONE, LOADING, DONE }
    /**
     * NONE, then LOADING, then DONE.
     */
    public State infoState = State.NONE;
    public ArrayList<Weather> weather = new ArrayList<>();

    // history
    public boolean hasHistory = false;
    /**
     * One slot for each index 0 to 23. All start empty.
     */
    public String history_utc_0 = "";
    public String history_utc_1 = "";
    public String history_utc_2 = "";
    public String history_utc_3 = "";
    public String history_utc_4 = "";
    public String history_utc_5 = "";
    public String history_utc_6 = "";
    public String history_utc_7 = "";
    public String history_utc_8 = "";
    public String history_utc_9 = "";
    public String history_utc_10 = "";
    public String history_utc_11 = "";
    public String history_utc_12 = "";
    public String history_utc_13 = "";
    public String history_utc_14 = "";
    public String history_utc_15 = "";
    public String history_utc_16 = "";
    public String history_utc_17 = "";
    public String history_utc_18 = "";
    public String history_utc_19 = "";
    public String history_utc_20 = "";
    public String history_utc_21 = "";
    public String history_utc_22 = "";
    public String history_utc_23 = "";

}
