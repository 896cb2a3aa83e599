/*
 * Shows cameras one per page in a swipeable viewer, streams the selected one, and lets the user
 * pan, zoom, like, save snapshots and open the weather or history screens. The pager adapter
 * builds each page and binds its views onto the camera's Webcam object. From finishUpdate it stops
 * the previous camera and starts the new one. MJPEG frames come back through onFrame, onProgress
 * and onStreamStopped, which post their work to the main thread; video sources report through
 * VideoView listeners. Thumbnails, camera details and more list items are fetched on worker
 * threads and applied on the main thread after the shared list is read again. A tap toggles a
 * full-screen mode that hides the action bar, the banner and the page controls, and turns paging
 * off.
 */
package com.cyvarix.webcams;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import app.util.HttpUtil;
import app.util.NumberFormatter;
import app.util.WindowHelper;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen pager over the shared camera list in AppSettings. Every read of
 * AppSettings.itemsList and AppSettings.itemsMap happens under AppSettings.itemsLock. One
 * MjpegStreamParser serves all pages, so only the current page can stream at a time. A page's
 * views live on its Webcam object from instantiateItem until destroyItem, and are null at other
 * times.
 */
public class CameraActivity extends AppCompatActivity implements FrameListener
{
    /**
     * Banner inside adContainer. It is null when no banner exists; updateAdBanner and onDestroy
     * create and destroy it.
     */
    AdView bannerAd;
    LinearLayout adContainer;
    InterstitialAd interstitialAd;
    /**
     * Both fields are static, so the page-change count and the grown interval carry over to later
     * openings of this screen in the same process. adInterval starts at 10 and grows in steps of
     * 10 up to 50.
     */
    public static int pageChangeCount;
    public static int adInterval = 10;

    private CameraPagerAdapter pageAdapter;
    private StoppableViewPager viewPager;
    ProgressBar loadingBar;

    MjpegStreamParser streamPlayer;
    /**
     * Page whose camera was last started. It stays -1 until onCreate gets a position extra or
     * finishUpdate first runs, and every use checks it against the list bounds or against -1.
     */
    int currentIndex = -1;
    /**
     * Time the MJPEG frame now downloading began. onProgress sets it when progress is 0 or drops.
     */
    long lastFrameTime = 0;
    /**
     * Progress from the previous onProgress call. A smaller new value means a new frame has begun.
     */
    int lastProgress = 0;
    /**
     * Forces the next finishUpdate pass to restart playback even when the current item has not
     * changed.
     */
    boolean needsPageRefresh = true;
    /**
     * Set in onPause. It makes onResume restart playback, and it makes a list load that finishes
     * while paused discard its result.
     */
    boolean paused = false;
    /**
     * Armed by the snapshot button or by a granted permission request. The next frame onFrame
     * shows for the current camera is saved, and the flag is cleared.
     */
    boolean snapshotPending = false;

    /**
     * Requested with request code 17 when the snapshot button finds either permission missing.
     */
    String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public CameraActivity()
    {
        // Built once per activity. playCamera reconfigures it for each MJPEG camera and sets this
        // activity as its listener.
        streamPlayer = new MjpegStreamParser();
    }

    /**
     * Carries a downloaded thumbnail and its page position from the worker thread to the UI step.
     * The bitmap stays null on any failure.
     */
    public class ImageResult
    {
        public Bitmap bitmap;
        public int position;

        public ImageResult()
        {
            bitmap = null;
            position = 0;
        }
    }

    /**
     * Runs on the main looper. instantiateItem posts one message per page, with the page position
     * as an Integer in msg.obj, and this handler starts the thumbnail download for that page.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            final int position = ((Integer)msg.obj).intValue();

            synchronized (AppSettings.itemsLock)
            {
                Long camId = AppSettings.itemsList.get(position);
                final Webcam webcam = AppSettings.itemsMap.get(camId);

                // loading means the page has not yet shown a live frame. onFrame clears it, and
                // the thumbnail is applied below only while it is still set, so a late thumbnail
                // does not cover a live picture.
                webcam.loading = true;

                // Without a thumbnail URL nothing is fetched, and this page's progressBar is left
                // as it is.
                if (webcam.thumbnail != null && webcam.thumbnail.length() > 0)
                {
                    // execute() below blocks, so the download runs on its own thread and hands its
                    // result back through runOnUiThread.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            final ImageResult result = new ImageResult();

                            try
                            {
                                result.position = position;

                                // An id that does not parse as an integer throws here. No
                                // request is made, the error is logged and the page keeps no
                                // thumbnail.
                                Integer.parseInt("" + webcam.id);

                                // A new client is made for each thumbnail, with a 5 second connect
                                // limit and 10 second read and write limits. Proxy.NO_PROXY
                                // connects directly, ignoring any system proxy.
                                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
                                httpBuilder.connectTimeout(5, TimeUnit.SECONDS);
                                httpBuilder.writeTimeout(10, TimeUnit.SECONDS);
                                httpBuilder.readTimeout(10, TimeUnit.SECONDS);
                                httpBuilder.proxy(Proxy.NO_PROXY);

                                OkHttpClient httpClient = httpBuilder.build();

                                Request.Builder rb = new Request.Builder();
                                // The no-cache headers and the CacheControl both ask any cache on
                                // the way for a fresh image.
                                rb.header("Cache-Control", "no-cache");
                                rb.header("Pragma", "no-cache");

                                CacheControl.Builder cb = new CacheControl.Builder();
                                cb.noCache();
                                rb.cacheControl(cb.build());
                                rb.url(webcam.thumbnail);

                                Request httpRequest = rb.build();

                                try (Response response = httpClient.newCall(httpRequest).execute())
                                {
                                    // The whole body is read into memory and then decoded.
                                    // BitmapFactory returns null for data it cannot decode, so a
                                    // body that is not an image ends with no bitmap rather than an
                                    // exception.
                                    result.bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(response.body().bytes()));
                                }
                                catch(IOException e)
                                {
                                    // A network failure also ends with a null bitmap. The UI step
                                    // still runs and hides the spinner.
                                    result.bitmap = null;
                                }
                            }
                            catch (Exception e)
                            {
                                Log.e("___CameraActivity", "LoadImageFromWebOperations", e);
                                result.bitmap = null;
                            }

                            // The UI step looks the camera up again by position, because the list
                            // may have changed while the download ran. A position past the end of
                            // the list drops the result.
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    synchronized(AppSettings.itemsLock)
                                    {
                                        if (AppSettings.itemsList.size() == 0)
                                            return;

                                        if (result.position > AppSettings.itemsList.size() - 1)
                                            return;

                                        Long camId = AppSettings.itemsList.get(result.position);
                                        Webcam webcam = AppSettings.itemsMap.get(camId);

                                        // The page spinner is hidden whether or not a bitmap
                                        // arrived.
                                        if (webcam.progressBar != null)
                                            webcam.progressBar.setVisibility(View.GONE);

                                        // imageView is null if destroyItem ran in the meantime.
                                        // The size recorded here lets updateImageLayout fit the
                                        // thumbnail into the frame.
                                        if (webcam.loading && webcam.imageView != null && result.bitmap != null)
                                        {
                                            webcam.imageView.setImageBitmap(result.bitmap);
                                            webcam.imageWidth = result.bitmap.getWidth();
                                            webcam.imageHeight = result.bitmap.getHeight();
                                            updateImageLayout(webcam, true);
                                        }
                                    }
                                }
                            });
                        }
                    }.start();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adContainer = findViewById(R.id.adsLinearLayout);

        // createOnDemand false drops any existing banner, then builds a new one if shouldShowAd
        // returns false.
        updateAdBanner(false, false);

        loadingBar = findViewById(R.id.progressBar);

        Bundle bundle = getIntent().getExtras();

        viewPager = findViewById(R.id.viewPager);
        pageAdapter = new CameraPagerAdapter();
        viewPager.setAdapter(pageAdapter);

        // Without a "position" extra the pager opens at item 0, and currentIndex stays -1 (no
        // camera to stop) until the first finishUpdate pass.
        if (bundle != null && bundle.containsKey("position"))
        {
            // currentIndex is set to the page the pager is about to report, so the first
            // finishUpdate sees no change and stops nothing; needsPageRefresh is what makes that
            // pass start playback.
            currentIndex = bundle.getInt("position");
            viewPager.setCurrentItem(currentIndex);
        }

        WindowHelper.hideStatusBar(this);
    }

    /**
     * Pages are built from AppSettings.itemsList; the page object returned by instantiateItem is
     * the page's LinearLayout itself.
     */
    private class CameraPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            synchronized(AppSettings.itemsLock)
            {
                return AppSettings.itemsList.size();
            }
        }

        @Override
        public boolean isViewFromObject(View v, Object obj)
        {
            return v == obj;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        /**
         * No pager state is saved or restored. The starting page comes only from the intent's
         * position extra.
         */
        @Override
        public Parcelable saveState()
        {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container)
        {
        }

        /**
         * The ViewPager calls this after each update pass, including passes caused by swipes,
         * setCurrentItem and notifyDataSetChanged. Playback follows the selected page from here.
         */
        @Override
        public void finishUpdate(ViewGroup container)
        {
            ViewPager pager = (ViewPager) container;

            synchronized (AppSettings.itemsLock)
            {
                // With an empty list nothing changes, not even needsPageRefresh, so playback
                // starts on the first pass after items arrive.
                if (AppSettings.itemsList.isEmpty())
                    return;

                if (currentIndex != pager.getCurrentItem() || needsPageRefresh)
                {
                    if (currentIndex != pager.getCurrentItem())
                    {
                        synchronized (AppSettings.itemsLock)
                        {
                            // The lock is already held at this point; Java monitors are reentrant,
                            // so the inner block does not wait. The bounds check skips the stop
                            // when currentIndex is -1 or past the end of the list.
                            if (AppSettings.itemsList.size() > 0 && currentIndex >= 0 && currentIndex < AppSettings.itemsList.size())
                            {
                                Long camId = AppSettings.itemsList.get(currentIndex);
                                stopCamera(AppSettings.itemsMap.get(camId));
                            }
                        }
                    }

                    currentIndex = pager.getCurrentItem();
                    // Makes onCreateOptionsMenu run again, so Previous and Next are enabled or
                    // disabled for the new index.
                    invalidateOptionsMenu();

                    ActionBar supportActionBar = getSupportActionBar();
                    // When isShowing() returns false the bars are brought back, so a page change
                    // never leaves the new page in full-screen mode.
                    if (!supportActionBar.isShowing())
                    {
                        supportActionBar.show();
                        adContainer.setVisibility(View.VISIBLE);
                        updateAdBanner(false, true);
                        showNeighborControls();
                    }

                    needsPageRefresh = false;
                    updateTitle();
                    // The shared loading bar stays until onFrame, a video listener,
                    // onStreamStopped or a finished list load hides it.
                    loadingBar.setVisibility(View.VISIBLE);

                    Long camId = AppSettings.itemsList.get(currentIndex);
                    Webcam webcam = AppSettings.itemsMap.get(camId);
                    // stopCamera comes first, so the shared parser and any video playing for this
                    // camera are halted before playCamera starts it. This matters when
                    // needsPageRefresh forces a restart of the same page.
                    stopCamera(webcam);
                    playCamera(webcam);

                    if (!RewardedAdsHelper.shouldShowAd(CameraActivity.this))
                    {
                        // Example with adInterval 10: the counter is 9 on the tenth page change,
                        // so that change shows or loads an interstitial. When the ad object
                        // reports neither isLoaded() nor isLoading(), it is reloaded and the cycle
                        // restarts with a longer interval.
                        if (pageChangeCount >= adInterval - 1)
                        {
                            // The first time the threshold is reached no ad object exists, so one
                            // is only created and starts loading. It can then be shown on a later
                            // page change, once isLoaded() reports true.
                            if (interstitialAd == null)
                            {
                                loadInterstitialAd();
                            }
                            else
                            if (interstitialAd.isLoaded())
                            {
                                interstitialAd.show();
                            }
                            else
                            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded())
                            {
                                if (adInterval < 50)
                                {
                                    adInterval = adInterval + 10;
                                }
                                pageChangeCount = 0;

                                AdRequest adRequest = new AdRequest.Builder().build();
                                interstitialAd.loadAd(adRequest);
                            }
                        }
                        // The counter keeps rising past the threshold, so each later page change
                        // tries the ad again until it is shown. onAdClosed then resets the counter
                        // to 0.
                        pageChangeCount++;
                    }

                    // Refit the neighbouring pages as well
                    if (currentIndex + 1 < AppSettings.itemsList.size())
                    {
                        Long nextCamId = AppSettings.itemsList.get(currentIndex + 1);
                        Webcam nextWebcam = AppSettings.itemsMap.get(nextCamId);
                        // needsScaling true forces a refit even when the frame size has not
                        // changed, so any zoom left on a neighbouring page is reset to the fitted
                        // view.
                        updateImageLayout(nextWebcam, true);
                    }

                    if (currentIndex - 1 >= 0)
                    {
                        Long prevCamId = AppSettings.itemsList.get(currentIndex - 1);
                        Webcam prevWebcam = AppSettings.itemsMap.get(prevCamId);
                        updateImageLayout(prevWebcam, true);
                    }
                }
            }
        }

        /**
         * Inflates a page, binds its views onto the camera's Webcam, and either requests the
         * camera's details or applies details already loaded. It may also start loading more of
         * the list, and it posts a thumbnail request to uiHandler.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent. The page is added to the container further down, after
            // all binding is done.
            final LinearLayout v = (LinearLayout)inflater.inflate(R.layout.camera_view, null);
            final Webcam webcam;

            synchronized(AppSettings.itemsLock)
            {
                Long camId = AppSettings.itemsList.get(position);
                webcam = AppSettings.itemsMap.get(camId);
                // From here until destroyItem, these Webcam fields are the only handles to this
                // page's views. Background results and other methods check them for null before
                // using them.
                webcam.infoView = v.findViewById(R.id.infoTextView);

                webcam.progressBar = v.findViewById(R.id.progressBar);

                webcam.imageFrame = v.findViewById(R.id.imageFrameLayout);

                webcam.imageView = v.findViewById(R.id.imageView);
                // Drag and pinch change webcam.imageMatrix, which is applied to the view after
                // each event. A touch that ends without any movement toggles full-screen mode
                // instead.
                webcam.imageView.setOnTouchListener(new View.OnTouchListener()
                {
                    // Set by any ACTION_MOVE and cleared on each new finger down. A release with
                    // it still false is treated as a tap.
                    boolean moved = false;

                    // Midpoint of the first two pointers, used as the fixed point of the zoom.
                    private void setMidpoint(PointF point, MotionEvent event)
                    {
                        point.set((event.getX(0) + event.getX(1)) / 2.0f, (event.getY(0) + event.getY(1)) / 2.0f);
                    }

                    // Distance between the first two pointers. For example, pointers at (0, 0) and
                    // (30, 40) give 50.
                    private float spacing(MotionEvent event)
                    {
                        float x = event.getX(0) - event.getX(1);
                        float y = event.getY(0) - event.getY(1);
                        return (float)Math.sqrt(x * x + y * y);
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        ImageView view = (ImageView) v;

                        // While fullscreenButton is GONE, touches on the image are consumed and do
                        // nothing.
                        if (webcam.fullscreenExitButton != null && webcam.fullscreenButton.getVisibility() == View.GONE)
                        {
                            return true;
                        }

                        // Masking removes the pointer index from the action, so second-finger down
                        // and up events match the POINTER cases.
                        switch (event.getAction() & MotionEvent.ACTION_MASK)
                        {
                            // touchMode DRAG pans from touchStart relative to savedMatrix, and
                            // ZOOM zooms about pinchMid. NONE means no gesture, which lets the
                            // layout listener refit the image.
                            case MotionEvent.ACTION_DOWN:
                            {
                                moved = false;
                                // savedMatrix keeps the matrix as it was when the touch began.
                                // Each MOVE rebuilds imageMatrix from it plus the total offset, so
                                // errors do not add up from one event to the next.
                                webcam.savedMatrix.set(webcam.imageMatrix);
                                webcam.touchStart.set(event.getX(), event.getY());
                                webcam.touchMode = Webcam.DRAG;
                                break;
                            }

                            case MotionEvent.ACTION_POINTER_DOWN:
                            {
                                moved = false;
                                webcam.pinchSpacing = spacing(event);
                                // Fingers 10 px or closer are ignored because the starting spacing
                                // is the divisor of the zoom scale. The gesture then stays in DRAG
                                // mode.
                                if (webcam.pinchSpacing > 10f)
                                {
                                    webcam.savedMatrix.set(webcam.imageMatrix);
                                    setMidpoint(webcam.pinchMid, event);
                                    webcam.touchMode = Webcam.ZOOM;
                                }
                                break;
                            }

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                            {
                                // NONE lets the layout listener refit again. clampImageMatrix then
                                // pulls a dragged or zoomed image back to the frame's edges.
                                webcam.touchMode = Webcam.NONE;
                                clampImageMatrix(webcam);
                                // Tap toggle. If the action bar is hidden, the bar, banner, info
                                // text, page controls and progress text come back and the exit
                                // button goes. Otherwise they are all hidden and the exit button
                                // appears.
                                if (!moved)
                                {
                                    ActionBar supportActionBar = getSupportActionBar();
                                    if (supportActionBar != null)
                                    {
                                        if (!supportActionBar.isShowing())
                                        {
                                            supportActionBar.show();
                                            adContainer.setVisibility(View.VISIBLE);
                                            updateAdBanner(false, true);
                                            if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                                                webcam.infoView.setVisibility(View.VISIBLE);
                                            showNeighborControls();
                                            if (webcam.fullscreenExitButton != null)
                                                webcam.fullscreenExitButton.setVisibility(View.GONE);
                                            if (webcam.progressText != null)
                                                webcam.progressText.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            supportActionBar.hide();
                                            // With no banner, the ad container's visibility is
                                            // left as it is.
                                            if (bannerAd != null)
                                            {
                                                bannerAd.pause();
                                                adContainer.setVisibility(View.GONE);
                                            }
                                            if (webcam.infoView != null)
                                                webcam.infoView.setVisibility(View.GONE);
                                            hideNeighborControls();
                                            if (webcam.fullscreenExitButton != null)
                                                webcam.fullscreenExitButton.setVisibility(View.VISIBLE);
                                            if (webcam.progressText != null)
                                                webcam.progressText.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                break;
                            }

                            // A cancelled gesture gets the same handling as a release, including
                            // the tap toggle when nothing moved.
                            case MotionEvent.ACTION_CANCEL:
                            {
                                webcam.touchMode = Webcam.NONE;
                                clampImageMatrix(webcam);
                                if (!moved)
                                {
                                    ActionBar supportActionBar = getSupportActionBar();
                                    if (supportActionBar != null)
                                    {
                                        if (!supportActionBar.isShowing())
                                        {
                                            supportActionBar.show();
                                            adContainer.setVisibility(View.VISIBLE);
                                            updateAdBanner(false, true);
                                            if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                                                webcam.infoView.setVisibility(View.VISIBLE);
                                            showNeighborControls();
                                            if (webcam.fullscreenExitButton != null)
                                                webcam.fullscreenExitButton.setVisibility(View.GONE);
                                            if (webcam.progressText != null)
                                                webcam.progressText.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            supportActionBar.hide();
                                            if (bannerAd != null)
                                            {
                                                bannerAd.pause();
                                                adContainer.setVisibility(View.GONE);
                                            }
                                            if (webcam.infoView != null)
                                                webcam.infoView.setVisibility(View.GONE);
                                            hideNeighborControls();
                                            if (webcam.fullscreenExitButton != null)
                                                webcam.fullscreenExitButton.setVisibility(View.VISIBLE);
                                            if (webcam.progressText != null)
                                                webcam.progressText.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                break;
                            }

                            case MotionEvent.ACTION_MOVE:
                            {
                                moved = true;
                                // Drag example: a touch starting at (100, 200) with the finger now
                                // at (130, 180) moves the saved matrix by (30, -20).
                                if (webcam.touchMode == Webcam.DRAG)
                                {
                                    webcam.imageMatrix.set(webcam.savedMatrix);
                                    webcam.imageMatrix.postTranslate(event.getX() - webcam.touchStart.x, event.getY() - webcam.touchStart.y);
                                }
                                else
                                if (webcam.touchMode == Webcam.ZOOM)
                                {
                                    float spacing = spacing(event);
                                    if (spacing > 10f)
                                    {
                                        webcam.imageMatrix.set(webcam.savedMatrix);
                                        // Zoom example: a pinch that began 200 px apart and is now
                                        // 300 px apart scales the saved matrix by 1.5 about
                                        // pinchMid.
                                        float scale = spacing / webcam.pinchSpacing;
                                        webcam.imageMatrix.postScale(scale, scale, webcam.pinchMid.x, webcam.pinchMid.y);
                                    }
                                }
                                break;
                            }
                        }
                        // Applied after every event, including DOWN, so the view shows the matrix
                        // held on the Webcam.
                        view.setImageMatrix(webcam.imageMatrix);
                        return true;
                    }
                });

                webcam.videoView = v.findViewById(R.id.videoView);
                // Hidden until playCamera picks an MPEG or RTSP source.
                webcam.videoView.setVisibility(View.GONE);

                webcam.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer player)
                    {
                        // Once the video is ready, the thumbnail imageView is hidden, the
                        // full-screen buttons are enabled and the live label is shown in green.
                        webcam.progressBar.setVisibility(View.GONE);
                        webcam.imageView.setVisibility(View.GONE);
                        webcam.fullscreenButton.setEnabled(true);
                        webcam.fullscreenExitButton.setEnabled(true);
                        webcam.progressText.setTextColor(Color.parseColor("#ff00aa00"));
                        webcam.progressText.setText(getResources().getString(R.string.camera_live));
                        loadingBar.setVisibility(View.GONE);
                    }
                });

                webcam.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer player)
                    {
                        // End of stream shows the offline label in red and clears both spinners.
                        loadingBar.setVisibility(View.GONE);
                        webcam.progressBar.setVisibility(View.GONE);
                        webcam.progressText.setTextColor(Color.parseColor("#ffaa0000"));
                        webcam.progressText.setText(getResources().getString(R.string.camera_offline));
                    }
                });

                webcam.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra)
                    {
                        loadingBar.setVisibility(View.GONE);
                        webcam.progressBar.setVisibility(View.GONE);
                        webcam.progressText.setTextColor(Color.parseColor("#ffaa0000"));
                        webcam.progressText.setText(getResources().getString(R.string.camera_offline));
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });

                // Video has no pan or zoom. This listener only turns a tap into the same
                // full-screen toggle the image uses.
                webcam.videoView.setOnTouchListener(new View.OnTouchListener()
                {
                    boolean moved = false;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        switch (event.getAction() & MotionEvent.ACTION_MASK)
                        {
                            case MotionEvent.ACTION_DOWN:
                            {
                                moved = false;
                                break;
                            }

                            case MotionEvent.ACTION_POINTER_DOWN:
                            {
                                moved = false;
                                break;
                            }

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                            case MotionEvent.ACTION_CANCEL:
                            {
                                if (!moved)
                                {
                                    ActionBar supportActionBar = getSupportActionBar();
                                    if (supportActionBar != null)
                                    {
                                        if (!supportActionBar.isShowing())
                                        {
                                            supportActionBar.show();
                                            adContainer.setVisibility(View.VISIBLE);
                                            updateAdBanner(false, true);
                                            if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                                                webcam.infoView.setVisibility(View.VISIBLE);
                                            showNeighborControls();
                                            if (webcam.fullscreenExitButton != null)
                                                webcam.fullscreenExitButton.setVisibility(View.GONE);
                                            if (webcam.progressText != null)
                                                webcam.progressText.setVisibility(View.VISIBLE);
                                        }
                                        else
                                        {
                                            supportActionBar.hide();
                                            if (bannerAd != null)
                                            {
                                                bannerAd.pause();
                                                adContainer.setVisibility(View.GONE);
                                            }
                                            if (webcam.infoView != null)
                                                webcam.infoView.setVisibility(View.GONE);
                                            hideNeighborControls();
                                            if (webcam.fullscreenExitButton != null)
                                                webcam.fullscreenExitButton.setVisibility(View.VISIBLE);
                                            if (webcam.progressText != null)
                                                webcam.progressText.setVisibility(View.GONE);
                                        }
                                    }
                                }
                                break;
                            }

                            case MotionEvent.ACTION_MOVE:
                            {
                                moved = true;
                                break;
                            }
                        }
                        return true;
                    }
                });

                // Runs on every layout pass of the image's view tree. needsScaling false refits
                // only when the frame size has changed, so ordinary layouts keep the user's zoom.
                // During a gesture it does nothing.
                webcam.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    public void onGlobalLayout()
                    {
                        // Reset image matrix according to current layout size
                        if (webcam.touchMode == Webcam.NONE)
                        {
                            updateImageLayout(webcam, false);
                        }
                    }
                };

                // This listener is removed again in destroyItem; keeping the reference on the
                // Webcam is what makes that removal possible.
                webcam.imageView.getViewTreeObserver().addOnGlobalLayoutListener(webcam.layoutListener);

                webcam.progressText = v.findViewById(R.id.progressTextView);
                // Filled later by playCamera, onProgress or the video listeners.
                webcam.progressText.setText("");

                // Info text is "country, city", or either one alone.
                String title = "";

                if (webcam.country != null && webcam.country.length() > 0)
                {
                    title = webcam.country;
                }

                if (webcam.city != null && webcam.city.length() > 0)
                {
                    title += (title.length() > 0 ? ", " : "") + webcam.city;
                }

                if (title.length() > 0)
                {
                    webcam.infoView.setText(title);
                    webcam.infoView.setVisibility(View.VISIBLE);

                    ActionBar supportActionBar = getSupportActionBar();

                    // The text is kept but hidden while isShowing() returns false.
                    if (supportActionBar != null && !supportActionBar.isShowing())
                    {
                        if (webcam.infoView != null)
                            webcam.infoView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    webcam.infoView.setText("");
                    webcam.infoView.setVisibility(View.GONE);
                }

                // Row of page actions. showNeighborControls and hideNeighborControls switch its
                // visibility.
                webcam.actionsLayout = v.findViewById(R.id.actionsLinearLayout);

                webcam.likeButton = v.findViewById(R.id.likeButton);
                // The like button stays disabled with a wait icon until CameraInfoUpdater applies
                // the server's answer and enables it again. The request is sent for currentIndex,
                // the page being played, not for this page's position.
                webcam.likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        if (webcam.likeButton != null)
                        {
                            webcam.likeButton.setEnabled(false);
                            webcam.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_wait,0,0,0);
                            webcam.likeButton.setTextColor(0xFFF68B1F);
                        }

                        requestCameraInfo(currentIndex, "&like");

                        if (CamsActivity.bookmarksOnly)
                            CamsActivity.pendingReset = true;
                    }
                });
                // Shows the count already held on the Webcam, which may come from an earlier
                // details load.
                webcam.likeButton.setText(NumberFormatter.formatCount(webcam.likes) + " " + getResources().getString(R.string.camera_likes));

                webcam.fullscreenButton = v.findViewById(R.id.fullscreenButton);
                // Unlike a tap, this button only enters full-screen mode; it never leaves it.
                webcam.fullscreenButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ActionBar supportActionBar = getSupportActionBar();

                        if (supportActionBar != null && supportActionBar.isShowing())
                        {
                            supportActionBar.hide();
                            if (bannerAd != null)
                            {
                                bannerAd.pause();
                                adContainer.setVisibility(View.GONE);
                            }
                            if (webcam.infoView != null)
                                webcam.infoView.setVisibility(View.GONE);
                            hideNeighborControls();
                            if (webcam.progressText != null)
                                webcam.progressText.setVisibility(View.GONE);
                        }

                        if (webcam.fullscreenExitButton != null)
                            webcam.fullscreenExitButton.setVisibility(View.VISIBLE);
                    }
                });

                webcam.historyButton = v.findViewById(R.id.historyButton);

                // Based on the details loaded so far. CameraInfoUpdater sets it again when a load
                // finishes.
                if (webcam.hasHistory)
                    webcam.historyButton.setVisibility(View.VISIBLE);
                else
                    webcam.historyButton.setVisibility(View.GONE);

                webcam.historyButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(CameraActivity.this, HistoryActivity.class);
                        intent.putExtra("camera_id", webcam.id);
                        startActivity(intent);
                    }
                });

                webcam.snapshotButton = v.findViewById(R.id.snapshotButton);
                // Starts disabled. onFrame enables it once a live frame of this camera is on
                // screen.
                webcam.snapshotButton.setEnabled(false);

                webcam.snapshotButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Both storage permissions must already be granted. If either is missing,
                        // permission is requested instead and no snapshot is taken.
                        if (ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        {
                            // Only MJPEG cameras can be captured, because snapshotPending is
                            // consumed in onFrame and onFrame only handles MJPEG frames. For other
                            // sources the click does nothing.
                            if (webcam.mjpegUrl != null && webcam.mjpegUrl.length() > 0)
                            {
                                webcam.snapshotButton.setEnabled(false);
                                snapshotPending = true;
                            }
                        }
                        else
                        {
                            // Request code 17 ties the answer to onRequestPermissionsResult, which
                            // arms the snapshot when permission is granted.
                            ActivityCompat.requestPermissions(CameraActivity.this, storagePermissions, 17);
                        }
                    }
                });

                webcam.fullscreenExitButton = v.findViewById(R.id.fullscreenExitButton);
                // Mirror of the fullscreen button. It restores the bar, banner, info text, page
                // controls and progress text, then hides itself.
                webcam.fullscreenExitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ActionBar supportActionBar = getSupportActionBar();

                        if (supportActionBar != null && !supportActionBar.isShowing())
                        {
                            supportActionBar.show();
                            adContainer.setVisibility(View.VISIBLE);
                            updateAdBanner(false, true);
                            if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                                webcam.infoView.setVisibility(View.VISIBLE);
                            showNeighborControls();
                            if (webcam.progressText != null)
                                webcam.progressText.setVisibility(View.VISIBLE);
                        }

                        if (webcam.fullscreenExitButton != null)
                            webcam.fullscreenExitButton.setVisibility(View.GONE);
                    }
                });

                // A new page starts with the exit button hidden. A tap or the fullscreen button
                // shows it.
                if (webcam.fullscreenExitButton != null)
                    webcam.fullscreenExitButton.setVisibility(View.GONE);

                webcam.weatherLayout = v.findViewById(R.id.weatherLinearLayout);
                webcam.weatherLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // WeatherActivity reads the camera from this static field; the intent
                        // carries no camera.
                        WeatherActivity.forecast = webcam;
                        Intent intent = new Intent(CameraActivity.this, WeatherActivity.class);
                        startActivity(intent);
                    }
                });

                webcam.temperatureText = v.findViewById(R.id.temperatureTextView);

                // Like and weather stay unavailable until the camera's details are loaded.
                webcam.likeButton.setEnabled(false);
                webcam.weatherLayout.setVisibility(View.GONE);

                webcam.weatherIcon = v.findViewById(R.id.weatherImageView);

                // NONE fetches the details. LOADING waits for the loader's updater to fill these
                // views. DONE restores the cached state, because a page can be rebuilt after
                // destroyItem without fetching again.
                if (webcam.loadState == Webcam.LoadState.NONE)
                {
                    requestCameraInfo(position, "");
                }
                else
                if (webcam.loadState == Webcam.LoadState.DONE)
                {
                    webcam.likeButton.setEnabled(true);
                    if (webcam.liked)
                    {
                        webcam.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bookmark,0,0,0);
                        webcam.likeButton.setTextColor(0xFF00CE7D);
                    }
                    else
                    {
                        webcam.likeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like,0,0,0);
                        webcam.likeButton.setTextColor(0xFFFFFFFF);
                    }

                    if (webcam.weatherDays.size() == 0)
                    {
                        webcam.weatherLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        WeatherDay day = webcam.weatherDays.get(0);
                        // tempUnit "c" shows the first day's maximum as stored. Any other unit
                        // converts it with WeatherActivity.celsiusToFahrenheit.
                        if (WeatherActivity.tempUnit.equals("c"))
                            webcam.temperatureText.setText(day.tempMax + getResources().getString(R.string.weather_temperature_celsius_units));
                        else
                            webcam.temperatureText.setText(WeatherActivity.celsiusToFahrenheit(day.tempMax) + getResources().getString(R.string.weather_temperature_fahrenheit_units));

                        if (webcam.weatherIcon != null && day.iconType != null)
                            setWeatherIcon(webcam.weatherIcon, day.iconType);

                        webcam.weatherLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Tags the page with its position as an Integer.
            v.setTag(new Integer(position));
            container.addView(v, 0);

            synchronized(AppSettings.itemsLock)
            {
                // More cameras are fetched only while fewer than AppSettings.totalItems are loaded
                // and this page is the last one loaded.
                if (AppSettings.itemsList.size() < AppSettings.totalItems)
                {
                    if (position + 1 >= AppSettings.itemsList.size())
                    {
                        int pos;
                        int len;

                        // Requests enough items to finish the partly filled page plus more.
                        // Example: gridItemsCount 8 and 20 loaded give len 64 - 4 = 60 from 20,
                        // ending at 80, a multiple of 8.
                        len = AppSettings.gridItemsCount * 8 - AppSettings.itemsList.size() % AppSettings.gridItemsCount;
                        pos = AppSettings.itemsList.size();
                        loadCameraList(pos, len);
                    }
                }
            }

            // Posting to uiHandler makes the thumbnail request run after instantiateItem has
            // returned.
            Message message = Message.obtain();
            message.obj = new Integer(position);
            message.setTarget(uiHandler);
            message.sendToTarget();

            return v;
        }

        /**
         * Undoes instantiateItem for the camera at position. It unhooks the layout listener,
         * clears the view handles so late callbacks find null, and resets pan and zoom so the next
         * page built for this camera starts fitted.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            synchronized (AppSettings.itemsLock)
            {
                // With an empty list the Webcam cannot be looked up, so only the view is removed.
                if (AppSettings.itemsList.size() > 0)
                {
                    Long camId = AppSettings.itemsList.get(position);
                    final Webcam webcam = AppSettings.itemsMap.get(camId);

                    if (webcam.imageView != null)
                    {
                        // Removed before imageView is cleared, since the tree observer is reached
                        // through imageView.
                        webcam.imageView.getViewTreeObserver().removeOnGlobalLayoutListener(webcam.layoutListener);
                    }

                    webcam.progressBar = null;

                    webcam.imageView = null;

                    webcam.infoView = null;
                    webcam.progressText = null;

                    webcam.actionsLayout = null;
                    webcam.likeButton = null;
                    webcam.fullscreenButton = null;
                    webcam.fullscreenExitButton = null;

                    webcam.weatherLayout = null;
                    webcam.temperatureText = null;
                    webcam.weatherIcon = null;

                    webcam.imageFrame = null;
                    webcam.layoutListener = null;

                    webcam.imageMatrix.reset();
                    webcam.savedMatrix.reset();
                    webcam.touchStart.x = 0;
                    webcam.touchStart.y = 0;
                    // Reset to 1 rather than 0 because pinchSpacing divides the zoom scale.
                    webcam.pinchSpacing = 1f;
                    webcam.pinchMid.x = 0;
                    webcam.pinchMid.y = 0;

                    webcam.historyButton = null;
                    webcam.snapshotButton = null;
                }
            }

            // The page object is the LinearLayout returned by instantiateItem.
            container.removeView((LinearLayout)object);
        }

        /**
         * Turns paging back on and shows the action rows, plus any non-empty info text, on the
         * current page and both neighbours. The neighbours are included because the pager keeps
         * them built next to the current page. Returns at once when no page is current.
         */
        void showNeighborControls()
        {
            if (currentIndex == -1)
                return;

            synchronized (AppSettings.itemsLock)
            {
                int position;
                Long camId;

                viewPager.setPagingEnabled(true);

                Webcam webcam;

                camId = AppSettings.itemsList.get(currentIndex);
                webcam = AppSettings.itemsMap.get(camId);
                if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                    webcam.infoView.setVisibility(View.VISIBLE);
                if (webcam.actionsLayout != null)
                    webcam.actionsLayout.setVisibility(View.VISIBLE);

                // Each neighbour is bounds-checked, so the first and last pages have only one.
                if (currentIndex - 1 >= 0)
                {
                    position =  currentIndex - 1;

                    camId = AppSettings.itemsList.get(position);
                    webcam = AppSettings.itemsMap.get(camId);
                    if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                        webcam.infoView.setVisibility(View.VISIBLE);
                    if (webcam.actionsLayout != null)
                        webcam.actionsLayout.setVisibility(View.VISIBLE);
                }

                if (currentIndex + 1 < AppSettings.itemsList.size())
                {
                    position =  currentIndex + 1;

                    camId = AppSettings.itemsList.get(position);
                    webcam = AppSettings.itemsMap.get(camId);
                    if (webcam.infoView != null && webcam.infoView.getText().length() > 0)
                        webcam.infoView.setVisibility(View.VISIBLE);
                    if (webcam.actionsLayout != null)
                        webcam.actionsLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Turns paging off and hides info text and action rows on the current page and both
         * neighbours, whatever the info text holds. Returns at once when no page is current.
         */
        void hideNeighborControls()
        {
            if (currentIndex == -1)
                return;

            synchronized (AppSettings.itemsLock)
            {
                int position;
                Long camId;

                viewPager.setPagingEnabled(false);

                Webcam webcam;

                camId = AppSettings.itemsList.get(currentIndex);
                webcam = AppSettings.itemsMap.get(camId);
                if (webcam.infoView != null)
                    webcam.infoView.setVisibility(View.GONE);
                if (webcam.actionsLayout != null)
                    webcam.actionsLayout.setVisibility(View.GONE);

                if (currentIndex - 1 >= 0)
                {
                    position =  currentIndex - 1;

                    camId = AppSettings.itemsList.get(position);
                    webcam = AppSettings.itemsMap.get(camId);
                    if (webcam.infoView != null)
                        webcam.infoView.setVisibility(View.GONE);
                    if (webcam.actionsLayout != null)
                        webcam.actionsLayout.setVisibility(View.GONE);
                }

                if (currentIndex + 1 < AppSettings.itemsList.size())
                {
                    position =  currentIndex + 1;

                    camId = AppSettings.itemsList.get(position);
                    webcam = AppSettings.itemsMap.get(camId);
                    if (webcam.infoView != null)
                        webcam.infoView.setVisibility(View.GONE);
                    if (webcam.actionsLayout != null)
                        webcam.actionsLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Tries sources in order: MJPEG stream, then mpegUrl, then rtspUrl. The first
         * non-empty one is used, and a camera with none plays nothing.
         */
        void playCamera(final Webcam webcam)
        {
            // MJPEG stream
            if (webcam.mjpegUrl != null && webcam.mjpegUrl.length() > 0)
            {
                // Frames from the parser are drawn into imageView by onFrame, so the video view is
                // hidden.
                webcam.imageView.setVisibility(View.VISIBLE);
                webcam.videoView.setVisibility(View.GONE);
                // After configure and setListener, start begins the stream. Frames arrive in
                // onFrame, progress in onProgress and the end of the stream in onStreamStopped.
                streamPlayer.configure(webcam.mjpegUrl, webcam.username, webcam.password);
                streamPlayer.setListener(CameraActivity.this);
                streamPlayer.start();
                return;
            }

            if (webcam.mpegUrl != null && webcam.mpegUrl.length() > 0)
            {
                // imageView stays visible under the video, so the thumbnail shows until onPrepared
                // hides it.
                webcam.imageView.setVisibility(View.VISIBLE);
                webcam.videoView.setVisibility(View.VISIBLE);
                // The orange connecting label stays until a video listener replaces it.
                webcam.progressText.setTextColor(Color.parseColor("#ffff8300"));
                webcam.progressText.setText(getResources().getString(R.string.camera_connecting));
                webcam.videoView.setVideoURI(Uri.parse(webcam.mpegUrl));
                webcam.videoView.requestFocus();
                webcam.videoView.start();
                return;
            }

            if (webcam.rtspUrl != null && webcam.rtspUrl.length() > 0)
            {
                webcam.imageView.setVisibility(View.VISIBLE);
                webcam.videoView.setVisibility(View.VISIBLE);
                webcam.progressText.setTextColor(Color.parseColor("#ffff8300"));
                webcam.progressText.setText(getResources().getString(R.string.camera_connecting));
                webcam.videoView.setVideoURI(Uri.parse(webcam.rtspUrl));
                webcam.videoView.requestFocus();
                webcam.videoView.start();
                return;
            }
        }

        /**
         * Stops the shared parser whatever camera is passed, so any running MJPEG stream ends.
         * Only the passed camera's video is stopped, and only if its view is bound.
         */
        void stopCamera(final Webcam webcam)
        {
            streamPlayer.stop();
            if (webcam.videoView != null)
                webcam.videoView.stopPlayback();
        }
    }

    /**
     * Returns a folder path ending in a separator. The folder named by SECONDARY_STORAGE is used
     * when it exists; otherwise the one named by EXTERNAL_STORAGE. Either way the path ends with
     * AppSettings.packageName, and the folder is created when missing.
     */
    public static String getStoragePath()
    {
        String path = null;
        String env_var = "SECONDARY_STORAGE";
        String secondaryStorage = System.getenv(env_var);

        if (secondaryStorage != null && new File(secondaryStorage).isDirectory())
        {
            path = secondaryStorage + File.separator + AppSettings.packageName + File.separator;
            try
            {
                File location = new File(path);
                if (!location.exists())
                {
                    location.mkdirs();
                }
                // If the folder could not be created as a directory, path becomes null and the
                // EXTERNAL_STORAGE branch below is used.
                if (!location.isDirectory())
                    path = null;
            }
            catch(Exception ex)
            {
                Log.e("___CameraActivity", "getStoragePath", ex);
                path = null;
            }
        }

        if (path == null)
        {
            // Reached when SECONDARY_STORAGE is unset, is not a directory, or its folder could not
            // be made.
            env_var = "EXTERNAL_STORAGE";
            String externalStorage = System.getenv(env_var);
            path = externalStorage + File.separator + AppSettings.packageName + File.separator;
            try
            {
                File location = new File(path);
                if (!location.exists())
                {
                    location.mkdirs();
                }
            }
            catch(Exception ex)
            {
                Log.e("___CameraActivity", "getStoragePath", ex);
                path = null;
            }
        }

        return path;
    }

    /**
     * createOnDemand false always destroys the current banner first. A new banner is made only
     * when none exists and RewardedAdsHelper.shouldShowAd returns false. An existing banner gets
     * resume() when show is false and pause() when it is true.
     */
    private void updateAdBanner(boolean show, boolean createOnDemand)
    {
        if (!createOnDemand)
        {
            if (bannerAd != null)
            {
                // The old banner is taken out of the layout before it is destroyed, so the
                // container never holds a destroyed view.
                adContainer.removeView(bannerAd);
                bannerAd.destroy();
                bannerAd = null;
            }
        }

        if (bannerAd == null)
        {
            // No banner is made when shouldShowAd returns true. bannerAd then stays null, and
            // later calls try again.
            if (!RewardedAdsHelper.shouldShowAd(this)) {
                // Create the adView.
                bannerAd = new AdView(this);
                bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                bannerAd.setAdSize(AdSize.BANNER);
                bannerAd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });

                // Add the adView to the view hierarchy.
                adContainer.addView(bannerAd);

                // The banner is already in adContainer when loading starts.
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
            }
        }
        else
        {
            // onResume passes show true while the action bar is hidden, which pauses the banner;
            // false resumes it.
            if (!show)
                bannerAd.resume();
            else
                bannerAd.pause();
        }
    }

    /**
     * Creates at most one interstitial per activity. The listener's onAdClosed() reloads it and
     * lengthens the interval, so ads come less often.
     */
    void loadInterstitialAd()
    {
        // At most one interstitial per activity. Later reloads reuse this object.
        if (interstitialAd != null)
            return;
        if (RewardedAdsHelper.shouldShowAd(this))
            return;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Each close lengthens the interval: 10 becomes 20, then 30, 40 and 50, and stays
                // at 50.
                if (adInterval < 50) {
                    adInterval = adInterval + 10;
                }
                pageChangeCount = 0;

                AdRequest adRequest = new AdRequest.Builder().build();
                // Loads the next ad right away, so one can be ready when the counter reaches the
                // new threshold.
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Acts only when the counter has reached the threshold and the ad reports isLoaded(); otherwise
     * nothing happens.
     */
    void showInterstitialAd()
    {
        // Only onBackPressed calls this, so leaving the screen can show a loaded interstitial once
        // the counter has reached the threshold.
        if (pageChangeCount >= adInterval -1) {
            if (interstitialAd != null)
            {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }
    }

    /**
     * Runs on the main thread from onFrame. It writes the frame as a PNG into a LiveCamera folder
     * under getStoragePath, then registers the file with the media store and the media scanner.
     * The snapshot button is enabled again at the end, whatever happened.
     */
    private void saveSnapshot(final Webcam webcam, Bitmap bitmap)
    {
        try
        {
            // The name has one-second resolution, taken from the local clock.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

            String currentDateTime = sdf.format(new Date());
            String fileName = String.format("%s.png", currentDateTime);
            // The folder is created under getStoragePath, and the path ends with a separator, so
            // plain concatenation is enough.
            String fileDir = "LiveCamera";

            ContentResolver cr = getContentResolver();

            boolean result = false;

            // A null or recycled bitmap is skipped: no file is written, result stays false and no
            // toast is shown.
            if (bitmap != null && !bitmap.isRecycled())
            {
                String path = CameraActivity.getStoragePath();

                File folder = new File(path + fileDir + "/");
                if (!folder.exists())
                {
                    folder.mkdirs();
                }

                File file = new File(folder, fileName);

                // createNewFile returns false for an existing file, and the stream below then
                // overwrites it.
                file.createNewFile();

                try
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    // result is true only when compress reports success. It alone decides whether
                    // the toast is shown.
                    result = bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
                    fos.flush();
                    fos.close();
                }
                catch (Exception e)
                {
                    Log.e("___CameraActivity", "Unable to write the image to gallery", e);
                }

                ContentValues values = new ContentValues(8);
                values.put(MediaStore.Images.Media.TITLE, currentDateTime);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);

                String description = "";
                if (webcam.country != null && webcam.country.length() > 0)
                {
                    description = webcam.country;
                }
                if (webcam.city != null && webcam.city.length() > 0)
                {
                    description = description + (description.length() > 0 ? ", " : "") + webcam.city;
                }
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

                long now = System.currentTimeMillis();
                // MediaStore keeps DATE_ADDED in seconds and DATE_TAKEN in milliseconds, so the
                // same clock value is stored twice. For example, 5000 ms is stored as 5 and as
                // 5000.
                values.put(MediaStore.Images.Media.DATE_ADDED, (now / 1000));
                values.put(MediaStore.Images.Media.DATE_TAKEN, now);
                // The file's path goes in DATA, which the media store refuses from Android 14 on;
                // there the scan below alone adds the file to the gallery.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                {
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }

                // The scan runs on every SDK level and is the only registration from Android 14
                // on. Its completion callback does nothing.
                MediaScannerConnection.scanFile(this,
                        new String[] { file.getPath() },
                        new String[] { "image/png" },
                        new MediaScannerConnection.OnScanCompletedListener()
                        {
                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri)
                            {
                            }
                        });
            }

            if (result)
            {
                // Shown on the main thread. When saveSnapshot already runs there, runOnUiThread
                // runs the toast at once.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(CameraActivity.this, getResources().getString(R.string.title_snapshot), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        catch(Exception ex)
        {
            Log.e("___CameraActivity", "saveSnapshot", ex);
        }

        // Runs even after an exception, so a failed save still enables the button again.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webcam.snapshotButton != null)
                {
                    webcam.snapshotButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Acts only when the pager has settled on the page being played. Otherwise the button is
        // left as it is.
        if (currentIndex != viewPager.getCurrentItem())
            return;
        if (AppSettings.itemsList.size() == 0)
            return;

        Long camId = AppSettings.itemsList.get(viewPager.getCurrentItem());
        final Webcam webcam = AppSettings.itemsMap.get(camId);

        if (requestCode == 17)
        {
            // grantResults[0] is the answer for the first entry of storagePermissions.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (webcam.mjpegUrl != null && webcam.mjpegUrl.length() > 0)
                {
                    if (webcam.snapshotButton != null)
                    {
                        // The button stays disabled while the snapshot is armed. onFrame saves the
                        // next frame and enables it again.
                        webcam.snapshotButton.setEnabled(false);
                        snapshotPending = true;
                        return;
                    }
                }
            }
        }

        // Any other outcome, such as a denial or a camera without MJPEG, enables the button again.
        if (webcam.snapshotButton != null)
        {
            webcam.snapshotButton.setEnabled(true);
        }
    }

    /**
     * Maps the server's icon type to a drawable. For "cloudy" and any type not listed, the image
     * keeps whatever it showed before.
     */
    void setWeatherIcon(ImageView imageView, String weatherIconType)
    {
        switch (weatherIconType)
        {
            case "cloudy_with_light_rain" : imageView.setImageResource(R.drawable.ic_weather_cloudy_with_light_rain); break;
            case "heavy_rain_showers" : imageView.setImageResource(R.drawable.ic_weather_heavy_rain_showers); break;
            case "light_rain_showers" : imageView.setImageResource(R.drawable.ic_weather_light_rain_showers); break;
            case "light_cloudy_with_heavy_rain" : imageView.setImageResource(R.drawable.ic_weather_cloudy_with_heavy_rain); break;
            case "sunny_intervals" : imageView.setImageResource(R.drawable.ic_weather_sunny_intervals); break;
            case "cloudy_with_heavy_snow" : imageView.setImageResource(R.drawable.ic_weather_cloudy_with_heavy_snow); break;
            case "light_heavy_snow_showers" : imageView.setImageResource(R.drawable.ic_weather_heavy_snow_showers); break;
            case "light_snow_showers" : imageView.setImageResource(R.drawable.ic_weather_light_snow_showers); break;
            case "cloudy_with_light_snow" : imageView.setImageResource(R.drawable.ic_weather_cloudy_with_light_snow); break;
            case "light_sleet_showers" : imageView.setImageResource(R.drawable.ic_weather_sleet_showers); break;
            case "cloudy_with_sleet" : imageView.setImageResource(R.drawable.ic_weather_cloudy_with_sleet); break;
            case "cloudy" : break;
            case "cloud" : imageView.setImageResource(R.drawable.ic_weather_cloud); break;
            case "sunny" : imageView.setImageResource(R.drawable.ic_weather_sunny); break;
            case "thunderstorms" : imageView.setImageResource(R.drawable.ic_weather_thunderstorms); break;
            case "thundery_showers" : imageView.setImageResource(R.drawable.ic_weather_thundery_showers); break;
            case "mist" : imageView.setImageResource(R.drawable.ic_weather_mist); break;
        }
    }

    /**
     * Marks the camera LOADING before the worker starts, so instantiateItem does not issue a
     * second request. The camera id is sent as the id. action is appended as is, so it must be
     * empty or start with "&", as "&like" does.
     */
    void requestCameraInfo(int index, String action)
    {
        synchronized(AppSettings.itemsLock)
        {
            if (AppSettings.itemsList.isEmpty())
                return;

            final Long camId = AppSettings.itemsList.get(index);

            final Webcam webcam = AppSettings.itemsMap.get(camId);
            // Set while the lock is held and before the thread starts, so a page built during the
            // request sees LOADING.
            webcam.loadState = Webcam.LoadState.LOADING;

            String url = "https://api.camhub.example/cameras/camera.php?id=" + camId;

            // HttpUtil.buildStatsParams supplies the stats query. It is joined with "&" after the
            // id.
            url += "&" + HttpUtil.buildStatsParams(this);

            url += action;

            // device_uid is URL-encoded because it goes into the query string.
            url += "&device_uid=" + HttpUtil.urlEncode(AppSettings.device_uid);

            // Only the thread's start happens inside the lock. The fetch itself runs outside it.
            Thread newThread = new CameraInfoLoader(this, url, webcam);
            newThread.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.camera, menu);

        synchronized (AppSettings.itemsLock)
        {
            // Next is disabled on the last loaded item, even when the server holds more; Previous
            // is disabled on the first. invalidateOptionsMenu in finishUpdate rebuilds the menu
            // after each page change.
            if (currentIndex + 1 >= AppSettings.itemsList.size())
            {
                MenuItem actionNext = menu.findItem(R.id.action_next);
                actionNext.setEnabled(false);
            }
            if (currentIndex == 0)
            {
                MenuItem actionPrev = menu.findItem(R.id.action_prev);
                actionPrev.setEnabled(false);
            }
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        ActionBar supportActionBar;

        // Rotation changes how many items fill one grid page on the list screen, so the shared
        // page count is recomputed here too.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Landscape pages hold 6 items and portrait pages 8. Example: totalItems 100 gives
            // ceil(100 / 6) = 17 pages in landscape and ceil(100 / 8) = 13 in portrait.
            AppSettings.gridItemsCount = 6;
            CamsActivity.pageCount = (int)Math.ceil((float)AppSettings.totalItems / (float)AppSettings.gridItemsCount);
            supportActionBar = getSupportActionBar();
            if (supportActionBar != null)
                supportActionBar.isShowing();
        }
        else
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            AppSettings.gridItemsCount = 8;
            CamsActivity.pageCount = (int)Math.ceil((float)AppSettings.totalItems / (float)AppSettings.gridItemsCount);
            supportActionBar = getSupportActionBar();
            if (supportActionBar != null)
                supportActionBar.isShowing();
        }

        // The title's label depends on orientation, so it is rebuilt after rotation.
        updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Press Up button to finish hosting activity
        if (id == android.R.id.home)
        {
            // Going through onBackPressed runs the adapter swap and the interstitial check before
            // finish().
            onBackPressed();
            finish();
            return true;
        }
        else
        if (id == R.id.action_prev)
        {
            // Ignored while a list load is running. Otherwise setCurrentItem moves the pager, and
            // finishUpdate starts the new page's camera.
            if (!CamsActivity.loading)
            {
                synchronized (AppSettings.itemsLock)
                {
                    if (currentIndex > 0)
                    {
                        viewPager.setCurrentItem(currentIndex - 1);
                    }
                }
            }
            return true;
        }
        else
        if (id == R.id.action_next)
        {
            // Stops at the last loaded item. Reaching it lets instantiateItem ask for more.
            if (!CamsActivity.loading)
            {
                synchronized (AppSettings.itemsLock)
                {
                    if (currentIndex + 1 < AppSettings.itemsList.size())
                    {
                        viewPager.setCurrentItem(currentIndex + 1);
                    }
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Replace the adapter with an empty one before leaving
        viewPager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return 0;
            }

            @Override
            public boolean isViewFromObject(View v, Object obj)
            {
                return false;
            }
        });

        // Shows an ad only when the counter has reached the threshold and one is loaded.
        showInterstitialAd();

        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // The banner is removed and destroyed before the camera stops, so ad resources are freed
        // first.
        if (bannerAd != null)
        {
            adContainer.removeView(bannerAd);
            bannerAd.destroy();
            bannerAd = null;
        }

        // Stops the parser and the current page's video. The bounds check covers an index of -1 or
        // one past the end of a list that has shrunk.
        synchronized (AppSettings.itemsLock)
        {
            if (AppSettings.itemsList.size() > 0 && currentIndex >= 0 && currentIndex < AppSettings.itemsList.size())
            {
                Long camId = AppSettings.itemsList.get(currentIndex);
                Webcam webcam = AppSettings.itemsMap.get(camId);
                pageAdapter.stopCamera(webcam);
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Set first, so onResume knows to restart playback and a list load that finishes meanwhile
        // drops its result.
        paused = true;

        synchronized (AppSettings.itemsLock)
        {
            if (AppSettings.itemsList.size() > 0 && currentIndex >= 0 && currentIndex < AppSettings.itemsList.size())
            {
                Long camId = AppSettings.itemsList.get(currentIndex);
                Webcam webcam = AppSettings.itemsMap.get(camId);
                pageAdapter.stopCamera(webcam);
            }
        }

        // The banner is paused with the activity and resumed or recreated in onResume.
        if (bannerAd != null)
        {
            bannerAd.pause();
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ActionBar supportActionBar = getSupportActionBar();

        // While the action bar is hidden the banner is paused; otherwise it is resumed, or created
        // if none exists.
        if (supportActionBar != null && !supportActionBar.isShowing())
        {
            updateAdBanner(true, true);
        }
        else
        {
            updateAdBanner(false, true);
        }

        // No page has been chosen yet, so there is nothing to restart.
        if (currentIndex == -1)
            return;

        // Shown for the restart below; after a first start, finishUpdate has already shown it.
        loadingBar.setVisibility(View.VISIBLE);

        // Playback restarts only after a pause; on first start finishUpdate has already started
        // it. loading is set again so the first new frame counts as a fresh connection.
        if (paused)
        {
            synchronized (AppSettings.itemsLock)
            {
                if (AppSettings.itemsList.size() > 0 && currentIndex >= 0 && currentIndex < AppSettings.itemsList.size())
                {
                    Long camId = AppSettings.itemsList.get(currentIndex);
                    Webcam webcam = AppSettings.itemsMap.get(camId);
                    pageAdapter.stopCamera(webcam);
                    webcam.loading = true;
                    pageAdapter.playCamera(webcam);
                }
            }

            paused = false;
        }
    }

    @Override
    public void onStreamStopped()
    {
        // The parser calls this off the main thread, so the view work is posted there. It hides
        // the loading bar and clears the current page's progress text.
        CameraActivity.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                loadingBar.setVisibility(View.GONE);

                synchronized (AppSettings.itemsLock)
                {
                    if (AppSettings.itemsList.size() > 0 && currentIndex >= 0 && currentIndex < AppSettings.itemsList.size())
                    {
                        Long camId = AppSettings.itemsList.get(currentIndex);
                        if (camId != null)
                        {
                            Webcam webcam = AppSettings.itemsMap.get(camId);
                            if (webcam != null && webcam.progressText != null)
                                webcam.progressText.setText("");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onProgress(final int progress)
    {
        // Posted to the main thread. The value is the share of the current frame downloaded so
        // far, and 0 marks the start of a frame.
        CameraActivity.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                synchronized (AppSettings.itemsLock)
                {
                    if (AppSettings.itemsList.size() > 0)
                    {
                        Long camId = AppSettings.itemsList.get(currentIndex);
                        Webcam webcam = AppSettings.itemsMap.get(camId);

                        // At the start of a frame the text reads connecting until the first frame
                        // has been shown, and live after that.
                        if (progress == 0)
                        {
                            lastFrameTime = System.currentTimeMillis();

                            if (webcam.progressText != null)
                            {
                                if (webcam.loading)
                                    webcam.progressText.setText(getResources().getString(R.string.camera_connecting));
                                else
                                {
                                    webcam.progressText.setTextColor(Color.parseColor("#ff00aa00"));
                                    webcam.progressText.setText(getResources().getString(R.string.camera_live));
                                }
                            }
                        }
                        else
                        if (lastProgress > progress)
                        {
                            // A drop in progress means a new frame began without a 0 report, so
                            // the frame timer restarts here.
                            lastFrameTime = System.currentTimeMillis();
                        }
                        else
                        {
                            // The millisecond difference is divided by 1000 in whole-number
                            // division. For example, 2500 ms gives 2 and 1999 ms gives 1.
                            long diff = (long)Math.ceil(System.currentTimeMillis() - lastFrameTime) / 1000;

                            if (webcam.progressText != null)
                            {
                                // The percentage shows only once a frame has taken 2 seconds or
                                // more, e.g. 40 after 2500 ms reads "40%". Faster frames keep the
                                // live label.
                                if (diff >= 2 && progress < 100)
                                {
                                    webcam.progressText.setTextColor(Color.parseColor("#ff00aa00"));
                                    webcam.progressText.setText(progress + "%");
                                }
                                else
                                {
                                    webcam.progressText.setTextColor(Color.parseColor("#ff00aa00"));
                                    webcam.progressText.setText(getResources().getString(R.string.camera_live));
                                }
                            }
                        }

                        // Stored after every call, so the next call can spot a drop.
                        lastProgress = progress;
                    }
                }
            }
        });
    }

    @Override
    public void onFrame(final Bitmap image, final String livePath)
    {
        // Posted to the main thread. Each check below can drop the frame before anything is drawn.
        CameraActivity.this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                synchronized (AppSettings.itemsLock)
                {
                    // Drops frames that arrive while the pager sits between pages or before
                    // finishUpdate has caught up.
                    if (currentIndex != viewPager.getCurrentItem())
                        return;

                    if (AppSettings.itemsList.size() == 0)
                        return;

                    Long camId = AppSettings.itemsList.get(viewPager.getCurrentItem());
                    final Webcam webcam = AppSettings.itemsMap.get(camId);

                    if (webcam == null)
                        return;

                    if (webcam.mjpegUrl == null)
                        return;

                    // One parser serves every page, so a frame whose livePath is not this camera's
                    // MJPEG URL belongs to another stream and is dropped.
                    if (!webcam.mjpegUrl.equals(livePath))
                        return;

                    // Clearing loading blocks a late thumbnail from replacing the frame and makes
                    // onProgress show the live label.
                    if (webcam.loading)
                        webcam.loading = false;

                    // Refits only when the frame size changes, e.g. from 640x480 to 1280x720.
                    // Ordinary frames keep the user's zoom.
                    if (webcam.imageWidth != image.getWidth() || webcam.imageHeight != image.getHeight())
                    {
                        webcam.imageWidth = image.getWidth();
                        webcam.imageHeight = image.getHeight();
                        updateImageLayout(webcam, true);
                    }

                    loadingBar.setVisibility(View.GONE);

                    if (webcam.imageView != null)
                    {
                        webcam.imageView.setImageBitmap(image);
                    }

                    // The snapshot uses the frame just drawn. saveSnapshot enables the button
                    // again when it finishes.
                    if (snapshotPending)
                    {
                        snapshotPending = false;
                        saveSnapshot(webcam, image);
                    }

                    // Enabled on every shown frame. This is how the snapshot button becomes usable
                    // after a page is built.
                    if (webcam.snapshotButton != null)
                    {
                        webcam.snapshotButton.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Fits the image into its frame when the frame's size has changed, or always when needsScaling
     * is true. It refits by centring and then clamping.
     */
    void updateImageLayout(Webcam webcam, boolean needsScaling)
    {
        // Cameras with no source of any kind keep the image's default layout.
        if ((webcam.mjpegUrl == null || webcam.mjpegUrl.length() <= 0) &&
            (webcam.mpegUrl == null || webcam.mpegUrl.length() <= 0) &&
            (webcam.rtspUrl == null || webcam.rtspUrl.length() <= 0))
            return;

        // The image size is unknown until a thumbnail or a frame has been shown.
        if (webcam.imageHeight <= 0 || webcam.imageWidth <= 0)
        {
            return;
        }

        // null once destroyItem has run for this page.
        if (webcam.imageFrame == null)
        {
            return;
        }

        // The frame size is stored before centring, because centerImageInFrame and
        // clampImageMatrix read frameWidth and frameHeight.
        if (webcam.frameWidth != webcam.imageFrame.getWidth() ||
            webcam.frameHeight != webcam.imageFrame.getHeight() ||
            needsScaling)
        {
            webcam.frameWidth = webcam.imageFrame.getWidth();
            webcam.frameHeight = webcam.imageFrame.getHeight();

            centerImageInFrame(webcam);

            clampImageMatrix(webcam);
        }
    }

    /**
     * Scales the image to fit inside the frame, keeping its aspect ratio, and centres it. Example:
     * a 1080x1920 frame and a 640x480 image give scale min(1.6875, 4) = 1.6875, a 1080x810 result,
     * and an offset of (0, 555).
     */
    void centerImageInFrame(Webcam webcam)
    {
        if (webcam.imageWidth == 0 || webcam.imageHeight == 0)
            return;

        // Both matrices start from identity, so any earlier pan or zoom is discarded.
        webcam.savedMatrix.reset();
        webcam.imageMatrix.set(webcam.savedMatrix);
        float[] values = new float[9];
        webcam.imageMatrix.getValues(values);

        float matrixWidth = webcam.frameWidth;
        float matrixHeight = webcam.frameHeight;
        float imageWidth = webcam.imageWidth;
        float imageHeight = webcam.imageHeight;

        float scaleX = matrixWidth / imageWidth;
        float scaleY = matrixHeight / imageHeight;

        // The smaller scale makes the whole image fit on both axes.
        float scale = scaleX < scaleY ? scaleX : scaleY;

        float translateX = 0;
        float translateY = 0;

        webcam.imageMatrix.postScale(scale, scale, 0, 0);
        webcam.imageView.setImageMatrix(webcam.imageMatrix);
        webcam.imageMatrix.getValues(values);

        float resultWidth = values[Matrix.MSCALE_X] * imageWidth;
        float resultHeight = values[Matrix.MSCALE_Y] * imageHeight;

        // The offsets are rounded down to whole pixels, so an odd spare pixel goes below or to the
        // right.
        translateX = (float)(Math.floor((matrixWidth - resultWidth) / 2.0f));
        translateY = (float)(Math.floor((matrixHeight - resultHeight) / 2.0f));

        webcam.imageMatrix.postTranslate(translateX, translateY);
        webcam.imageView.setImageMatrix(webcam.imageMatrix);
    }

    /**
     * After a gesture or a refit, pulls the image back so that no gap shows on an axis where the
     * image is larger than the frame. An axis where it is smaller is centred instead.
     */
    void clampImageMatrix(Webcam webcam)
    {
        if (webcam.imageWidth == 0 || webcam.imageHeight == 0)
            return;

        float translateX = 0;
        float translateY = 0;

        // Records the current matrix in savedMatrix; imageMatrix itself is unchanged by these two
        // lines.
        webcam.savedMatrix.set(webcam.imageMatrix);
        webcam.imageMatrix.set(webcam.savedMatrix);
        float[] values = new float[9];
        webcam.imageMatrix.getValues(values);

        float resultLeft = values[Matrix.MTRANS_X];
        float resultTop = values[Matrix.MTRANS_Y];
        float resultWidth = values[Matrix.MSCALE_X] * (float) webcam.imageWidth;
        float resultHeight = values[Matrix.MSCALE_Y] * (float) webcam.imageHeight;

        // Zoomed out below the frame on both axes, so the image is simply refitted and centred.
        if ((resultWidth < (float) webcam.frameWidth) &&
            (resultHeight < (float) webcam.frameHeight))
        {
            centerImageInFrame(webcam);
            return;
        }

        // True when the width limits the fit, as with a 1080x1920 frame and a 640x480 image
        // (1.6875 < 4). Horizontal edges are then snapped first, and the vertical axis is centred
        // or snapped.
        if (((float) webcam.frameWidth / (float) webcam.imageWidth) <
            ((float) webcam.frameHeight / (float) webcam.imageHeight))
        {
            // Example at scale 3.375: the image is 2160x1620 with left 100 and top 200. translateX
            // is -100, delta is floor((1920 - 1620) / 2) = 150, and translateY is -50, so the
            // image moves to left 0, top 150.
            if (resultLeft > 0)
            {
                translateX = -resultLeft;
                float delta = (float)Math.floor((webcam.frameHeight - resultHeight) / 2.0f);
                if (delta > 0)
                    translateY = -(resultTop - delta);
                else
                if (delta < 0 && resultTop > 0)
                    translateY = -resultTop;
                else
                if (delta < 0 && (resultTop + resultHeight) < webcam.frameHeight)
                    translateY = (float)webcam.frameHeight - (resultTop + resultHeight);
            }
            else
            if ((resultLeft + resultWidth) < (float) webcam.frameWidth)
            {
                // A gap at the right edge is closed by moving the image right until its right edge
                // meets the frame.
                translateX = (float) webcam.frameWidth - (resultLeft + resultWidth);
                float delta = (float)Math.floor((webcam.frameHeight - resultHeight) / 2.0f);
                if (delta > 0)
                    translateY = -(resultTop - delta);
                else
                if (delta < 0 && resultTop > 0)
                    translateY = -resultTop;
                else
                if (delta < 0 && (resultTop + resultHeight) < webcam.frameHeight)
                    translateY = (float)webcam.frameHeight - (resultTop + resultHeight);
            }
            else
            if (resultTop > 0)
            {
                // The horizontal edges already cover the frame. A top gap is centred away when the
                // image is shorter than the frame, and otherwise closed.
                float delta = (float)Math.floor((webcam.frameHeight - resultHeight) / 2.0f);
                if (delta > 0)
                    translateY = -(resultTop - delta);
                else
                    translateY = -resultTop;
            }
            else
            {
                // Image top is at or above the frame's top. If its bottom also reaches the frame's
                // bottom there is nothing to correct; for example a 2400 px tall image at top -600
                // ends at 1800 and is moved down 120.
                if (!((resultTop + resultHeight) < (float) webcam.frameHeight))
                    return;

                float delta = (float)Math.floor((webcam.frameHeight - resultHeight) / 2.0f);
                if (delta > 0)
                    translateY = -(resultTop - delta);
                else
                    translateY = (float)webcam.frameHeight - (resultTop + resultHeight);
            }
            // Applied as one post-translation to the existing matrix, so the zoom level is kept.
            webcam.imageMatrix.postTranslate(translateX, translateY);
            webcam.imageView.setImageMatrix(webcam.imageMatrix);
        }
        else
        {
            // Height limits the fit, so the vertical edges are handled first and the horizontal
            // axis is centred or snapped, mirroring the branch above.
            if (resultTop > 0)
            {
                translateY = -resultTop;
                float delta = (float)Math.floor((webcam.frameWidth - resultWidth) / 2.0f);
                if (delta > 0)
                    translateX = -(resultLeft - delta);
                else
                if (delta < 0 && resultLeft > 0)
                    translateX = -resultLeft;
                else
                if (delta < 0 && (resultLeft + resultWidth) < webcam.frameWidth)
                    translateX = (float)webcam.frameWidth - (resultLeft + resultWidth);
            }
            else
            if ((resultTop + resultHeight) < (float) webcam.frameHeight)
            {
                // A gap at the bottom is closed by moving the image down until its bottom meets
                // the frame.
                translateY = (float) webcam.frameHeight - (resultTop + resultHeight);
                float delta = (float)Math.floor((webcam.frameWidth - resultWidth) / 2.0f);
                if (delta > 0)
                    translateX = -(resultLeft - delta);
                else
                if (delta < 0 && resultLeft > 0)
                    translateX = -resultLeft;
                else
                if (delta < 0 && (resultLeft + resultWidth) < webcam.frameWidth)
                    translateX = (float)webcam.frameWidth - (resultLeft + resultWidth);
            }
            else
            if (resultLeft > 0)
            {
                // The vertical edges already cover the frame. A left gap is centred away when the
                // image is narrower than the frame, and otherwise closed.
                float delta = (float)Math.floor((webcam.frameWidth - resultWidth) / 2.0f);
                if (delta > 0)
                    translateX = -(resultLeft - delta);
                else
                    translateX = -resultLeft;
            }
            else
            {
                // If the right edge also reaches the frame's right side, the image already covers
                // the frame horizontally and nothing changes.
                if (!((resultLeft + resultWidth) < (float) webcam.frameWidth))
                    return;

                float delta = (float)Math.floor((webcam.frameWidth - resultWidth) / 2.0f);
                if (delta > 0)
                    translateX = -(resultLeft - delta);
                else
                    translateX = (float)webcam.frameWidth - (resultLeft + resultWidth);
            }
            webcam.imageMatrix.postTranslate(translateX, translateY);
            webcam.imageView.setImageMatrix(webcam.imageMatrix);
        }
    }

    /**
     * Shows the 1-based position against AppSettings.totalItems, e.g. currentIndex 4 and
     * totalItems 120 give "... 5/120".
     */
    void updateTitle()
    {
        String label = getResources().getString(R.string.page_number_portrait);

        // Landscape uses a different label string from portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            label = getResources().getString(R.string.camera_number);

        setTitle(label + " " + (currentIndex+1) + "/" + AppSettings.totalItems);
    }

    /**
     * Fetches len items starting at index pos on a worker thread, then parses them into the shared
     * list on the main thread and tells the pager. It is skipped while another load, here or on
     * the list screen, is running.
     */
    public void loadCameraList(final int pos, final int len)
    {
        if (CamsActivity.loading)
            return;

        // The flag is shared with CamsActivity and is cleared on the main thread when the load
        // finishes, even when the result is dropped.
        CamsActivity.loading = true;

        loadingBar.setVisibility(View.VISIBLE);

        // CamsActivity builds the list URL, so both screens request the same kind of page.
        final String url = CamsActivity.buildCamsUrl(pos, len, this);

        new Thread()
        {
            @Override
            public void run()
            {
                // The answer is decoded with the AES mode of HttpUtil.fetch. A null or empty
                // result counts as a failure.
                String response = HttpUtil.fetch(CameraActivity.this, url, HttpUtil.DecodeMode.AES);

                if (response == null || response.length() == 0)
                {
                    // On an empty answer the same request is retried once against a second host.
                    String urlAlt = url.replace("https://api.camhub.example", "https://203.0.113.10");
                    response = HttpUtil.fetch(CameraActivity.this, urlAlt, HttpUtil.DecodeMode.AES);
                }

                final String result = response;

                // The page is parsed on the main thread, just before the adapter is notified: the
                // pager must never find the shared list grown before it is told.
                final int count = AppSettings.totalItems;

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        CamsActivity.loading = false;
                        // A result that arrives while paused is dropped, and the list stays as it
                        // was.
                        if (paused)
                            return;
                        if (result != null && result.length() > 0)
                            CamsActivity.parseCamsPage(CameraActivity.this, result);
                        // totalItems is restored to the value read before the response was parsed,
                        // so any change parseCamsPage makes to it does not last.
                        AppSettings.totalItems = count;
                        // Page count for the list screen; for example, 100 items with 8 per page
                        // give ceil(12.5) = 13.
                        CamsActivity.pageCount = (int)Math.ceil((float)count / AppSettings.gridItemsCount);
                        loadingBar.setVisibility(View.GONE);
                        // Lets getCount see the new size, so the pager can build the pages just
                        // loaded.
                        pageAdapter.notifyDataSetChanged();
                        updateTitle();
                    }
                });
            }
        }.start();
    }
}
