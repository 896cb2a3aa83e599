/*
 * Shows a live camera preview on a TextureView and feeds what it shows, plus microphone audio, to
 * one StreamServer held in a static field, along with the server's URL and viewer count. onCreate
 * loads the stored port and credentials into StreamServer and starts the server once. onResume
 * starts a background HandlerThread, opens the camera when the texture is ready, and starts audio
 * capture. onPause undoes all three, closing the camera before its callback thread stops. Camera
 * switches go through a main-thread Handler that does the same close, restart and reopen steps,
 * and banner and interstitial ads are shown depending on RewardedAdsHelper and a static counter.
 */
package com.cyvarix.webcams;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.ImageConverter;
import app.util.WindowHelper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

import java.net.InetAddress;
import java.util.Arrays;

public class StreamActivity extends AppCompatActivity {

    private TextureView textureView;
    TextView urlText;
    TextView clientsText;
    ImageButton settingsButton;

    AdView bannerAd;
    LinearLayout adsLayout;
    InterstitialAd interstitialAd;

    /**
     * Static, so it outlives this activity: onCreate builds and starts it only while it is null,
     * and later instances reuse the running server.
     */
    public static StreamServer streamServer;

    /**
     * Set by openCamera from the camera's characteristics; onConfigured and setFlashEnabled turn
     * on the torch only when this and flashOn are both true.
     */
    public static boolean flashAvailable = false;
    /**
     * The torch state the user asked for, read when each new capture session is configured;
     * openCamera forces it false on a camera without a flash.
     */
    public static boolean flashOn = false;
    /**
     * Both are assigned inside the camera callbacks, so setFlashEnabled can only run once a
     * session has been configured.
     */
    public CaptureRequest.Builder requestBuilder;
    public CameraCaptureSession captureSession;

    /**
     * Position in CameraManager's id list of the camera to open; static so it survives recreation,
     * and changed only through uiHandler.
     */
    public static int cameraIndex = 0;
    public static int cameraCount;

    /**
     * Counts onCreate calls that fall in the ad path. An interstitial loads when the count modulo
     * adInterval is 0, and back shows it when it is 1. With interval 5, the first create loads at
     * 0 and increments to 1, so the next back shows it; creates at 1 to 4 load nothing, and the
     * one at 5 loads again.
     */
    public static int adCounter = 0;
    public static int adInterval = 5;

    /**
     * Starts at 0, so the first onResume rewrites the URL text unless the port itself is 0.
     */
    int lastPort = 0;

    AudioRecord audioRecord;
    /**
     * Mono 16-bit PCM, used both to size the buffer and to build the recorder.
     */
    private int audioChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    Thread audioThread = null;

    private HandlerThread backgroundThread;
    public Handler backgroundHandler;

    /**
     * Runs on the main looper whatever thread called switchCamera. The camera is closed before its
     * callback thread stops, then the new index is stored and a fresh thread is started before
     * reopening, because openCamera passes backgroundHandler for its callbacks. msg.obj must hold
     * an Integer.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            closeCamera();
            stopBackgroundThread();
            cameraIndex = (int)msg.obj;
            startBackgroundThread();
            if (textureView.isAvailable()) {
                openCamera(textureView.getWidth(), textureView.getHeight());
            } else {
                textureView.setSurfaceTextureListener(surfaceListener);
            }
        }
    };
    /**
     * Opens the camera once the texture exists, re-fits the preview when the view is resized, and
     * forwards every displayed frame to the server.
     */
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera(width, height);
        }
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            configureTransform(StreamActivity.this, width, height);
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Runs each time a new frame reaches the view. getBitmap copies what is shown, and it
            // is sent with an empty byte array and the view's transform, so the server gets the
            // displayed frame rather than encoded bytes. The viewer count is refreshed at the same
            // rate.
            Bitmap bitmap = textureView.getBitmap();
            streamServer.pushFrame(new byte[] {}, ImageFormat.JPEG, bitmap.getWidth(), bitmap.getHeight(), bitmap, textureView.getTransform(null));
            clientsText.setText(streamServer.getClientCount() + " " + getResources().getString(R.string.stream_watching_now));
        }
    };

    public String cameraId;
    protected CameraDevice cameraDevice;
    private Size previewSize;
    /**
     * Called on backgroundHandler's thread once openCamera's request succeeds. onOpened builds a
     * preview request aimed at a Surface wrapping the view's texture, then opens a session whose
     * only output is that surface.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            try {
                final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
                // This must come before the Surface is made so that the camera delivers frames at
                // previewSize, which openCamera chose, rather than at the view's size.
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                final Surface previewSurface = new Surface(surfaceTexture);
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                requestBuilder.addTarget(previewSurface);

                // A YUV reader that holds at most one image; its listener runs on
                // backgroundHandler.
                ImageReader reader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 1);
                CaptureRequest.Builder captureReaderBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                captureReaderBuilder.addTarget(reader.getSurface());
                captureReaderBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

                ImageReader.OnImageAvailableListener readerListener = new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image;
                        // acquireLatestImage drops any older queued images, and the loop stops
                        // when it returns null. Each image is converted to JPEG, pushed, then
                        // closed so the single slot can be filled again.
                        do {
                            image = reader.acquireLatestImage();
                            if (image != null) {
                                byte[] jpgBytes = ImageConverter.toJpegBytes(image);
                                streamServer.pushFrame(jpgBytes, image.getFormat(), previewSize.getWidth(), previewSize.getHeight(),null, null);
                                image.close();
                            }
                        } while (image != null);
                    }
                };
                reader.setOnImageAvailableListener(readerListener, backgroundHandler);

                CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                                   @NonNull TotalCaptureResult result) {
                        super.onCaptureCompleted(session, request, result);
                    }
                };

                // A null handler delivers the session callbacks on the calling thread's looper,
                // which here is the background thread.
                cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(@NonNull CameraCaptureSession session) {
                                // closeCamera may have nulled the device between the open and this
                                // callback; in that case the session is not used.
                                if(null == cameraDevice) {
                                    return;
                                }
                                captureSession = session;
                                requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                                // The torch is used only when the camera has a flash and the user
                                // asked for it. AE mode ON, rather than an auto-flash mode, lets
                                // FLASH_MODE alone control the torch.
                                if (flashAvailable && flashOn) {
                                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                } else {
                                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                }
                                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                try {
                                    // A burst of one request repeated without end keeps the
                                    // preview running; there is no per-capture listener.
                                    captureSession.setRepeatingBurst(Arrays.asList(requestBuilder.build()), null, backgroundHandler);
                                } catch (CameraAccessException cae) {
                                    Log.e("___StreamActivity", "CameraDevice.StateCallback CameraAccessException", cae);
                                }
                            }
                            @Override
                            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            // Only a short toast is shown; no session is set up, so the preview
                            // stays blank until the camera is reopened.
                            Toast.makeText(StreamActivity.this, "Configuration change", Toast.LENGTH_SHORT).show();
                            }
                        }, null);
            } catch (CameraAccessException cae) {
                Log.e("___StreamActivity", "CameraDevice.StateCallback onOpened", cae);
            }
        }
        @Override
        public void onError(@NonNull CameraDevice camera, int i) {
            // Closes the camera handed to the callback; the cameraDevice field is left unchanged
            // here.
            camera.close();
        }
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            cameraDevice.close();
        }
    };

    /**
     * Nulling the field makes repeated calls no-ops and lets onConfigured see that the camera has
     * gone.
     */
    private void closeCamera() {
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Builds the matrix that fits the preview buffer to a width by height view for the current
     * display rotation. In the landscape branch with a 2340x1080 view and a 1920x1080 preview:
     * aspectRatio is 2.1667, ratio 2.1667 and ratioX 1080/2340 = 0.4615. The first scale swaps the
     * stretched aspect so that rotating by 90*(rotation-2), which is -90 for ROTATION_90 and 90
     * for ROTATION_270, fills the view. Because 1.7778 < 2.1667, scaleX = 1080*1.7778/2340 =
     * 0.8205, narrowing the picture to 1920 px so it keeps the preview's shape.
     */
    private void configureTransform(Activity activity, int width, int height) {
        if (null == textureView || null == previewSize || null == activity) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            float ratio = 1;
            float ratioX = 1;
            float scaleX = 1;
            float ratioY = 1;
            float aspectRatio = (float) width / height;

            if(width > height) {
                ratio = aspectRatio;
            } else {
                ratio = (float) height / width;
            }

            if(height > width) {
                ratioX = aspectRatio;
            } else { 
                ratioX = (float) height / width;
            }

            float previewWidth = previewSize.getWidth();
            float previewHeight = previewSize.getHeight();
            if (previewWidth/previewHeight < aspectRatio) {
                scaleX = height*previewWidth/previewHeight/(float)width;
            }
            else {
                ratioY = width/previewWidth*previewHeight/height;
            }
            matrix.postScale(ratioX, ratio, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
            matrix.postScale(scaleX, ratioY, centerX, centerY);
        } else if (Surface.ROTATION_0 == rotation || Surface.ROTATION_180 == rotation) {
            float ratioY = 1;
            float ratioX = 1;
            float aspectRatio = (float) width / height;

            // the preview size is reported in sensor orientation, so width and height are swapped here
            float previewWidth = previewSize.getHeight();
            float previewHeight = previewSize.getWidth();
            // In portrait with a 1080x2340 view and a 1920x1080 preview, the swapped ratio
            // 1080/1920 = 0.5625 exceeds 0.4615. So ratioY = 1080/1080*1920/2340 = 0.8205 and the
            // picture is 1920 px tall, with the view's shape matched.
            if (!(previewWidth/previewHeight > aspectRatio)) {
                ratioX = height*previewWidth/previewHeight/(float)width;
            }
            else {
                ratioY = width/previewWidth*previewHeight/height;
            }
            matrix.postScale(ratioX, ratioY, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    /**
     * Without camera, storage and Wi-Fi-state permissions it only asks for them with code 200.
     * onRequestPermissionsResult has no case for that code, so the camera opens when a later
     * onResume calls here again. Every failure after that is logged and leaves the camera closed.
     */
    private void openCamera(int width, int height) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE},
                    200);
        } else {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                // Both branches index the id list by cameraIndex; an index outside the list
                // throws, and the catch below logs it.
                cameraCount = manager.getCameraIdList().length;
                if(manager.getCameraIdList().length < 2) {
                    cameraId = manager.getCameraIdList()[cameraIndex];
                } else {
                    cameraId = manager.getCameraIdList()[cameraIndex];
                }
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                StreamActivity.flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (!StreamActivity.flashAvailable) {
                    StreamActivity.flashOn = false;
                }
                StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The first size the platform lists for SurfaceTexture output is used as-is, with
                // no matching to the view.
                previewSize = streamConfigurationMap.getOutputSizes(SurfaceTexture.class)[0];

                // Runs before the open so the matrix is based on the previewSize just chosen.
                configureTransform(this, width, height);

                // Callbacks arrive on backgroundHandler, so startBackgroundThread must have run
                // first; onResume and uiHandler both do so.
                manager.openCamera(cameraId, cameraStateCallback, backgroundHandler);
            } catch (Exception e) {
                Log.e("___StreamActivity", "openCamera", e);
            }
        }
    }

    /**
     * refresh false, from onCreate, tears down any old banner and builds a new one. refresh true,
     * from onResume, just resumes an existing banner, or builds one if there is none. A banner is
     * built only when RewardedAdsHelper.shouldShowAd returns false.
     */
    private void setupBanner(boolean refresh) {
        if(!refresh && bannerAd != null) {
            adsLayout.removeView(bannerAd);
            bannerAd.destroy();
            bannerAd = null;
        }
        if (bannerAd == null) {
            if(!RewardedAdsHelper.shouldShowAd(this)) {
                bannerAd = new AdView(this);
                bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
                bannerAd.setAdSize(AdSize.BANNER);
                bannerAd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });
                adsLayout.addView(bannerAd);
                AdRequest adRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(adRequest);
            }
        } else {
            bannerAd.resume();
        }
    }

    /**
     * Asks for the microphone with code 201 and returns; onRequestPermissionsResult calls back
     * here when it is granted. The null check stops repeated resumes from starting a second
     * recorder and thread.
     */
    public void startAudioRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    201);
            return;
        }
        if(audioRecord == null) {
            // This is ten times the platform minimum, and the same size is used for the read
            // buffer. The recorder is made here, not on the thread, so that a pause right after
            // this resume finds it and releases it.
            final int minBufferSize = AudioRecord.getMinBufferSize(StreamServer.sampleRate, audioChannelConfig, audioEncoding) * 10;
            final AudioRecord record;
            try {
                record = audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, StreamServer.sampleRate,
                        audioChannelConfig, audioEncoding, minBufferSize);
            } catch (Exception e) {
                Log.e("___StreamActivity", "Exception", e);
                return;
            }
            audioThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] byteBuffer = new byte[minBufferSize];
                        record.startRecording();

                        int numberRead;
                        while (true) {
                            // stopAudioRecording nulls the field (a later start sets a new
                            // recorder), which ends this loop at the next check.
                            if (audioRecord != record) {
                                return;
                            }
                            // read blocks until data arrives and returns a count or a negative
                            // error code.
                            numberRead = record.read(byteBuffer, 0, byteBuffer.length);
                            if (numberRead > 0) {
                                // Only positive counts are sent, copied to exactly the bytes read,
                                // so the server gets its own array while the buffer is refilled.
                                streamServer.pushAudio(Arrays.copyOfRange(byteBuffer, 0, numberRead));
                            }
                        }
                    } catch (Exception e) {
                        // Any exception ends the thread after it is logged; the recorder field is
                        // not touched here.
                        Log.e("___StreamActivity", "Exception", e);
                    }
                }
            });
            audioThread.start();
        }
    }

    /**
     * Release ends capture, and nulling the field makes the capture thread's identity check fail,
     * so its loop exits.
     */
    public void stopAudioRecording() {
        if(audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Safe to call from any thread: the id is boxed into a Message and the camera is restarted on
     * uiHandler.
     */
    public void switchCamera(int id) {
        Message m = Message.obtain();
        m.obj = new Integer(id);
        uiHandler.sendMessage(m);
    }

    /**
     * Creates a new thread on each call, so every start must be matched by stopBackgroundThread
     * before the next one.
     */
    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    protected void stopBackgroundThread() {
        // quitSafely lets already queued messages finish, and join waits for the thread to end. If
        // the wait is interrupted, the fields keep their old values.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            Log.e("___StreamActivity", "stopBackgroundThread", e);
        }
    }

    /**
     * Needs requestBuilder and captureSession from a configured session. It re-issues the
     * repeating burst so the change takes effect at once, and flashOn is stored so the next
     * session starts in the same state.
     */
    public void setFlashEnabled(boolean enable) {
        try {
            if (StreamActivity.flashAvailable && enable) {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                StreamActivity.flashOn = true;
            } else {
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                StreamActivity.flashOn = false;
            }
            captureSession.setRepeatingBurst(Arrays.asList(requestBuilder.build()), null, backgroundHandler);
        } catch (CameraAccessException cae) {
            Log.e("___StreamActivity", "CameraAccessException", cae);
        }
    }

    @Override
    public void onBackPressed(){
        // Shows the interstitial only on the create count that followed a load, and only if it has
        // finished loading; the back action then goes ahead either way.
        if (adCounter % adInterval == 1) {
            if ((interstitialAd != null) && (interstitialAd.isLoaded())) {
                interstitialAd.show();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides and pauses the banner, and portrait shows and resumes it; any other
        // orientation value leaves it as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bannerAd != null) {
                bannerAd.pause();
                adsLayout.setVisibility(View.GONE);
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (bannerAd != null) {
                adsLayout.setVisibility(View.VISIBLE);
                bannerAd.resume();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException npe) {
            Log.e("___StreamActivity", "onCreate", npe);
        }
        WindowHelper.hideStatusBar(this);
        // Hardware acceleration is needed for TextureView to render at all.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        adsLayout = findViewById(R.id.adsLinearLayout);
        setupBanner(false);

        settingsButton = findViewById(R.id.settingsImageButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StreamActivity.this, StreamSettingsActivity.class);
                startActivity(intent);
            }
        });

        textureView = findViewById(R.id.texture);
        textureView.setSurfaceTextureListener(surfaceListener);

        urlText = findViewById(R.id.urlTextView);

        clientsText = findViewById(R.id.clientsTextView);
        clientsText.setText("");

        // Only keys that are present override StreamServer's static defaults, so the fallback
        // values passed here are never used.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if(prefs.contains("port")) {
            StreamServer.port = prefs.getInt("port", 8080);
        }
        if(prefs.contains("username")) {
            StreamServer.username = prefs.getString("username", "");
        }
        if(prefs.contains("password")) {
            StreamServer.password = prefs.getString("password", "");
        }
        try {
            // Runs after the port is loaded so the URL shows the stored port; on failure the text
            // keeps its layout value and the error is logged.
            InetAddress localaddr = StreamServer.getLocalAddress(this);
            urlText.setText("Wi-Fi: http://" + localaddr.getHostAddress() + ":" + StreamServer.port + "/");
        } catch (Exception e) {
            Log.e("___StreamActivity", "Exception", e);
        }

        // Started with the application context, which outlives this activity, matching the
        // server's static lifetime.
        if(streamServer == null) {
            streamServer = new StreamServer();
            streamServer.appContext = getApplicationContext();
            streamServer.start(getApplicationContext());
        }

        if (!RewardedAdsHelper.shouldShowAd(this)) {
            // Loads at most one interstitial per activity instance, and only on creates whose
            // count is a multiple of adInterval; the counter moves on each create in this path.
            if ((interstitialAd == null) && ((adCounter % adInterval) == 0)) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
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
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
            adCounter++;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu holds only what the toolbar already has.
        return true;
    }

    @Override
    public void onDestroy() {
        // The banner is detached from the layout before it is destroyed, so the view tree holds no
        // destroyed ad.
        if(bannerAd != null) {
            adsLayout.removeView(bannerAd);
            bannerAd.destroy();
            bannerAd = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed may show the interstitial and already finishes the activity;
                // finish is called again after it.
                onBackPressed();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }

        // The camera is closed while its callback thread is still running, then the thread is
        // stopped, then the recorder is released so the audio loop ends.
        closeCamera();
        stopBackgroundThread();
        stopAudioRecording();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case 201:
                // Only the microphone request code is handled; an empty result array means the
                // request was cancelled.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    startAudioRecording();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupBanner(true);
        // The thread must exist before openCamera passes backgroundHandler; if the texture is not
        // ready yet, the listener opens the camera later.
        startBackgroundThread();
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceListener);
        }
        startAudioRecording();

        // Refreshes the URL when the port differs from the last one shown, for example after the
        // settings screen stores a new port.
        if (lastPort != StreamServer.port) {
            try {
                InetAddress localaddr = StreamServer.getLocalAddress(this);
                urlText.setText("Wi-Fi: http://" + localaddr.getHostAddress() + ":" + StreamServer.port + "/");
            } catch (Exception e) {
                Log.e("___StreamActivity", "Exception", e);
            }
            lastPort = StreamServer.port;
        }
    }
}
