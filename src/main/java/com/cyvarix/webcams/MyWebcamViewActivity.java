/*
 * Plays one of the user's webcams. The webcam is found under MyWebcamsActivity.LOCK by the "id"
 * extra, and the screen closes at once when it is absent. On each resume one parser starts, MJPEG
 * first, else JPEG polling; on pause both are stopped. Frames come back through the FrameListener
 * methods and are shown on the UI thread, which also hides the spinner at the first frame.
 */
package com.cyvarix.webcams;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one of the user's webcams live: its MJPEG stream, else its JPEG address fetched again
 * every interval seconds. The webcam comes from MyWebcamsActivity's list by the "id" extra.
 */
public class MyWebcamViewActivity extends AppCompatActivity implements FrameListener {

    Webcam webcam;
    ImageView imageView;
    ProgressBar progressBar;
    MjpegStreamParser mjpegParser = new MjpegStreamParser();
    JpegStreamParser jpegParser = new JpegStreamParser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_webcam_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);

        synchronized (MyWebcamsActivity.LOCK) {
            // A missing extra falls back to -1. An unknown id gives null, and the screen closes.
            webcam = MyWebcamsActivity.webcamsById.get(getIntent().getLongExtra("id", -1));
        }
        if (webcam == null) {
            finish();
            // The return is needed because webcam is null here. After finish in onCreate, onResume
            // is not reached.
            return;
        }
        setTitle(webcam.name);
        mjpegParser.setListener(this);
        jpegParser.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MJPEG wins when both addresses are set. With neither set, nothing starts and the spinner
        // stays.
        if (webcam.mjpegUrl != null && webcam.mjpegUrl.length() > 0) {
            mjpegParser.configure(webcam.mjpegUrl, webcam.username, webcam.password);
            mjpegParser.start();
        } else if (webcam.jpegUrl != null && webcam.jpegUrl.length() > 0) {
            jpegParser.configure(webcam.jpegUrl, webcam.interval);
            jpegParser.start();
        }
    }

    @Override
    protected void onPause() {
        // Both parsers are stopped, whichever one was started.
        mjpegParser.stop();
        jpegParser.stop();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onFrame(final Bitmap bitmap, String requestUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onStreamStopped() {
    }
}
