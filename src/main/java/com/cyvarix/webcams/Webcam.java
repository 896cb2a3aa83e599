/*
 * Holds one webcam's data and its per-camera display state, with no methods. The catalogue fields
 * cover identity, place, coordinates, the JPEG, MJPEG, MPEG and RTSP addresses, an interval,
 * credentials, the last snapshot and likes. The remaining fields are display state: references to
 * its views, sizes, pan and zoom matrices with the touch mode, the liked flag, the cached
 * thumbnail, the weather load state with its days, and 24 fixed history address slots.
 */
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
import android.widget.VideoView;

import java.util.ArrayList;

public class Webcam {

    public long id;

    public String name;

    public String city;
    public String country;

    public double latitude;
    public double longitude;

    public String jpegUrl;
    public String mjpegUrl;
    public String mpegUrl;
    public String rtspUrl;
    public int interval = 5;

    public String thumbnail;

    public String username;
    public String password;


    public String lastSnapshot;

    public int likes;

    // UI
    FrameLayout imageFrame;
    ImageView imageView;
    Button likeButton;
    ImageButton historyButton;
    ImageButton snapshotButton;
    ImageButton fullscreenButton;
    ImageButton fullscreenExitButton;
    LinearLayout actionsLayout;
    LinearLayout weatherLayout;
    TextView temperatureText;
    ImageView weatherIcon;
    ProgressBar progressBar;
    TextView infoTextView;
    TextView likeTextView;
    VideoView videoView;

    ImageView viewImageView;
    TextView infoView;
    ProgressBar viewProgressBar;
    TextView progressText;

    /**
     * These sizes start at 0 and hold no measurement until other code sets them.
     */
    int frameWidth = 0;
    int frameHeight = 0;
    int imageWidth = 0;
    int imageHeight = 0;

    // image touch
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Current and saved transform for touch pan/zoom. touchMode starts at NONE and takes the values
     * NONE, DRAG or ZOOM.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    PointF touchStart = new PointF();
    float pinchSpacing = 1f;
    PointF pinchMid = new PointF();
    int touchMode = NONE;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // like
    public boolean liked = false;

    // thumbnail
    public boolean imageRequested = false;
    public Drawable cachedImage = null;
    boolean loading = true;
    boolean loaded = false;

    // weather
    public enum LoadState { NONE, LOADING, DONE }
    /**
     * Weather starts at NONE with an empty list rather than null, so weatherDays can be read
     * before any load.
     */
    public LoadState loadState = LoadState.NONE;
    public ArrayList<WeatherDay> weatherDays = new ArrayList<>();

    // history
    public boolean hasHistory = false;
    public String historyUrl0 = "";
    public String historyUrl1 = "";
    public String historyUrl2 = "";
    public String historyUrl3 = "";
    public String historyUrl4 = "";
    public String historyUrl5 = "";
    public String historyUrl6 = "";
    public String historyUrl7 = "";
    public String historyUrl8 = "";
    public String historyUrl9 = "";
    public String historyUrl10 = "";
    public String historyUrl11 = "";
    public String historyUrl12 = "";
    public String historyUrl13 = "";
    public String historyUrl14 = "";
    public String historyUrl15 = "";
    public String historyUrl16 = "";
    public String historyUrl17 = "";
    public String historyUrl18 = "";
    public String historyUrl19 = "";
    public String historyUrl20 = "";
    public String historyUrl21 = "";
    public String historyUrl22 = "";
    public String historyUrl23 = "";

}
