/*
 * Shows the user's saved webcams in a grid and fetches each camera's JPEG snapshot on demand.
 * loadWebcams reads the rows from the local SQLite table on a background thread. It then swaps
 * them into the static webcamIds and webcamsById on the UI thread under LOCK, and the adapter
 * redraws from there. A message to refreshHandler triggers a reload. A message to imageHandler
 * carries a grid position; that cell's image is downloaded on its own thread and stored on the
 * Webcam only if the same webcam still occupies that position. An interstitial ad is loaded on
 * some creations, counted by the static adCounter, and shown on back press.
 */
package com.cyvarix.webcams;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.WindowHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MyWebcamsActivity extends AppCompatActivity {

    /**
     * Held while webcamIds and webcamsById are refilled. That happens on the main thread, which
     * also reads them for the grid.
     */
    public static final Object LOCK = new Object();
    /**
     * Grid order is rowid order from the query. An id appears once only, because the load adds it
     * only when it has not seen it yet.
     */
    public static List<Long> webcamIds = new ArrayList<>();
    /**
     * Keyed by Webcam.id and refilled in the same locked step as webcamIds, so every id in that
     * list has an entry here after a reload.
     */
    public static Map<Long, Webcam> webcamsById = new HashMap<Long, Webcam>();
    ProgressBar progressBar;
    GridView gridView;
    /**
     * Gets webcamIds in onCreate and is told to redraw with notifyDataSetChanged after each reload
     * and each finished image download.
     */
    MyWebcamsAdapter gridAdapter;

    // Interstitial Ads
    InterstitialAd interstitialAd;
    /**
     * Static, so the count runs across activity instances for the life of the process; onCreate
     * adds one only on creations where RewardedAdsHelper.shouldShowAd returns false.
     */
    public static int adCounter = 0;
    /**
     * Length of the ad cycle: an ad is loaded when adCounter is a multiple of this before its
     * increment, and onBackPressed shows it when the remainder is 1, the value right after that
     * increment.
     */
    public static int AD_FREQUENCY = 5;


    /**
     * Returns a new bitmap scaled to fit inside newWidth by newHeight with its aspect ratio kept.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        //Create a matrix
        Matrix matrix = new Matrix();

        // ScaleToFit.CENTER uses the smaller of the two ratios so both sides fit: 800x400 into
        // 400x300 takes min(0.5, 0.75) = 0.5 and gives 400x200.
        matrix.setRectToRect(new RectF(0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight()), new RectF(0, 0, newWidth, newHeight), Matrix.ScaleToFit.CENTER);

        // createBitmap sizes the result to the mapped rectangle, so the centring offset adds no
        // blank border; true turns on filtering while scaling.
        return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(),
                bitmapToScale.getHeight(), matrix, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape gets 3 columns and portrait 2; any other orientation value leaves the count as
        // it was, unlike onResume, which falls back to 2.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(3);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_webcams);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Not null here because the toolbar was just installed as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WindowHelper.hideStatusBar(this);


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts EditWebcamActivity with no extras; onResume reloads the grid when this
                // activity comes back to the front.
                Intent intent = new Intent(MyWebcamsActivity.this, EditWebcamActivity.class);
                startActivity(intent);
            }
        });
        progressBar = findViewById(R.id.progressBar);

        gridView = findViewById(R.id.gridView);
        // The adapter reads the shared static webcamIds, the same list that loadWebcams refills.
        gridAdapter = new MyWebcamsAdapter(this, webcamIds);
        gridView.setAdapter(gridAdapter);


        // The whole interstitial path, counter included, runs only when
        // RewardedAdsHelper.shouldShowAd returns false.
        if (!RewardedAdsHelper.shouldShowAd(this)) {
            // interstitialAd is an instance field, so a new activity starts with null and the
            // counter decides: with AD_FREQUENCY 5, creations that see 0, 5, 10 and so on load an
            // ad.
            if (this.interstitialAd == null && adCounter % AD_FREQUENCY == 0) {
                this.interstitialAd = new InterstitialAd(this);
                this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                this.interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        super.onAdFailedToLoad(errorCode);

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();

                    }
                });


                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                // Loading is asynchronous; onBackPressed checks isLoaded, so an ad that has not
                // arrived by then is not shown.
                this.interstitialAd.loadAd(adRequest);
            }
            // Incremented whether or not an ad was loaded, so at back press the value is one past
            // the value tested above.
            ++adCounter;
        }
    }

    /**
     * Reads tbl_my_webcams off the main thread, then swaps the rows into the shared lists on the
     * UI thread. The progress bar is hidden and the grid refreshed there even when the query fails.
     */
    @SuppressLint("StaticFieldLeak")
    void loadWebcams() {
        // Shown on the calling thread, which is the main thread from onResume and from
        // refreshHandler; the UI-thread step below hides it again.
        progressBar.setVisibility(View.VISIBLE);

        new Thread() {
            @Override
            public void run() {
                // Rows go into local collections first, so the shared ones stay whole until the
                // swap on the UI thread.
                final List<Long> ids = new ArrayList<>();
                final Map<Long, Webcam> byId = new HashMap<Long, Webcam>();
                try {
                    // A new helper and database are opened for each load and closed once the
                    // cursor has been read.
                    WebcamDatabaseHelper dbHelper = new WebcamDatabaseHelper(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // rowid must be in the column list for getColumnIndexOrThrow("rowid") below to
                    // find it; a missing column throws into the catch.
                    Cursor cursor = db.query("tbl_my_webcams",
                            new String[] { "rowid", "name", "url_jpeg", "interval", "url_mjpeg", "username", "password" },
                            null, null, null, null, "rowid");


                    while (cursor.moveToNext()) {
                        Webcam w = new Webcam();
                        // getInt widens to the long id used as the key in byId and ids.
                        w.id = cursor.getInt(cursor.getColumnIndexOrThrow("rowid"));
                        w.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        w.jpegUrl = cursor.getString(cursor.getColumnIndexOrThrow("url_jpeg"));
                        w.mjpegUrl = cursor.getString(cursor.getColumnIndexOrThrow("url_mjpeg"));
                        w.interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval"));
                        w.username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                        w.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));

                        if (!byId.containsKey(w.id)) {
                            byId.put(w.id, w);
                            ids.add(w.id);
                        }
                    }
                    cursor.close();

                    db.close();
                    dbHelper.close();
                } catch (Exception e) {
                    Log.e("___MyWebcamsActivity", "Exception", e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both collections are cleared and refilled in one step under LOCK, so a
                        // reader holding LOCK never sees one updated without the other.
                        synchronized (LOCK) {
                            webcamIds.clear();
                            webcamsById.clear();
                            webcamIds.addAll(ids);
                            webcamsById.putAll(byId);
                        }
                        progressBar.setVisibility(View.GONE);
                        // Runs even when nothing changed, so after each load the progress bar is
                        // hidden and the grid redrawn.
                        gridAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The column count is set on every resume, because onConfigurationChanged only reports
        // changes while the activity is alive; anything not landscape gets 2.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            gridView.setNumColumns(3);
        else
            gridView.setNumColumns(2);
        // Reloading on each resume picks up table changes made while another activity was in
        // front.
        loadWebcams();
    }

    @Override
    public void onBackPressed() {
        // With AD_FREQUENCY 5: onCreate saw 0, loaded an ad and left 1, so 1 % 5 == 1 shows it;
        // creations that leave 2 to 5 skip it until one that sees 5 leaves 6.
        if (adCounter % AD_FREQUENCY == 1 && this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }

        // Runs after show, so the activity finishes whether or not an ad appeared.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // So Interstitial Ad is displayed.
                onBackPressed();

                MyWebcamsActivity.this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any message, whatever its what or obj, triggers a full reload; the main looper puts
     * loadWebcams on the UI thread it needs for the progress bar.
     */
    public final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Reload the webcams.
            loadWebcams();
        }
    };

    // Thread to load images.
    public class LoadResult {
        /**
         * Carries one download from the worker thread to the UI thread; position and webcamId let
         * the UI step check that the slot still holds the same webcam.
         */
        public Drawable drawable = null;
        public int position = 0;
        public int webcamId = 0;
    }
    /**
     * msg.obj must be an Integer grid position; the cast unboxes it, so a null or any other type
     * throws on the main thread.
     */
    public final Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (webcamIds.size() <= (int) msg.obj) {
                // A reload has left no webcam at this position, so there is nothing to render.
                return;
            }
            final int position = (int) msg.obj;
            // The webcam is looked up here on the main thread and captured by the worker, so a
            // later reload does not change which URL is fetched.
            final Long id = webcamIds.get(position);
            final Webcam webcam = webcamsById.get(id);

            // Each message starts its own thread and builds its own OkHttpClient, so several cells
            // can download at once.
            Thread t = new Thread() {
                @Override
                public void run() {
                    final LoadResult result = new LoadResult();

                    try {
                        result.position = position;
                        result.webcamId = Integer.parseInt("" + webcam.id);

                        // Use OkHttp.
                        OkHttpClient.Builder builder = new OkHttpClient.Builder();
                        // A camera that never accepts the connection is given up after 5 seconds,
                        // and one that stalls mid-transfer after 10 seconds without data; NO_PROXY
                        // sends the request straight to the camera, ignoring any system proxy.
                        builder.connectTimeout(5, TimeUnit.SECONDS);
                        builder.writeTimeout(10, TimeUnit.SECONDS);
                        builder.readTimeout(10, TimeUnit.SECONDS);
                        builder.proxy(Proxy.NO_PROXY);

                        OkHttpClient okHttpClient = builder.build();
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.header("Cache-Control", "no-cache");
                        requestBuilder.header("Pragma", "no-cache");

                        // This attempts to bypass the cache at a low level.
                        {
                            CacheControl.Builder ccb = new CacheControl.Builder();
                            ccb.noCache();
                            // cacheControl sets the Cache-Control header again, to the same
                            // no-cache value.
                            requestBuilder.cacheControl(ccb.build());
                        }

                        // A null or malformed jpegUrl throws here, and the outer catch shows the
                        // error icon.
                        requestBuilder.url(webcam.jpegUrl);

                        // Add Basic Authentication when appropriate.
                        if (webcam.username != null && webcam.username.length() > 0 && webcam.password != null && webcam.password.length() > 0) {
                            // Credentials are sent only when both username and password are
                            // non-empty, as Basic plus base64 of username:password; NO_WRAP keeps
                            // the value on one line, and getBytes uses the platform default
                            // charset.
                            requestBuilder.header("Authorization", "Basic " + Base64.encodeToString((webcam.username + ":" + webcam.password).getBytes(), Base64.NO_WRAP));
                        }

                        Request request = requestBuilder.build();
                        // try-with-resources closes the response after the whole body is read; the
                        // HTTP status is not checked, so any body goes to the decoder, and
                        // undecodable bytes give a null drawable.
                        try (Response response = okHttpClient.newCall(request).execute()) {
                            result.drawable = Drawable.createFromStream(new ByteArrayInputStream(response.body().bytes()), null);
                        } catch (IOException exception) {
                            result.drawable = null;
                        }

                        if (result.drawable != null) {
                            // A decoded drawable that is not a BitmapDrawable fails this cast, and
                            // the outer catch shows the error icon.
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) result.drawable;
                            // Fitted into 400x300 with the aspect ratio kept: a 1280x720 frame
                            // scales by min(0.3125, 0.4167) and becomes 400x225.
                            Bitmap bitmap = scaleBitmap(bitmapDrawable.getBitmap(), 400, 300);
                            if (bitmap != null)
                                result.drawable = new BitmapDrawable(getResources(), bitmap);

                            result.drawable.getIntrinsicWidth();
                            result.drawable.getIntrinsicHeight();
                        } else {
                            // Null here means either an IOException during the download or bytes
                            // that could not be decoded.
                            result.drawable = getResources().getDrawable(R.drawable.ic_my_webcams_error, null);
                        }
                    } catch (Exception exception) {
                        // Any other failure also ends with the error icon, so result.drawable is
                        // set on each path before the UI step.
                        result.drawable = getResources().getDrawable(R.drawable.ic_my_webcams_error, null);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reload during the download may have shortened the list, so the
                            // position is checked again here.
                            if (result.position >= webcamIds.size())
                                return;

                            Long webcamId = webcamIds.get(result.position);
                            Webcam w = webcamsById.get(webcamId);
                            // If a different webcam now sits at this position, the result is
                            // dropped rather than shown on the wrong cell.
                            if (w.id != result.webcamId)
                                return;

                            // The downloaded image belongs to the webcam still shown at this position.
                            w.cachedImage = result.drawable;
                            w.loading = false;

                            gridAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };
            t.start();
        }
    };
}
