package com.cyvarix.webcams;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's Stream screen with Robolectric's camera, Wi-Fi and microphone as the device, and a
 * plain socket client on 127.0.0.1 as the viewer.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StreamTest.Camera.class, StreamTest.Session.class})
public class StreamTest extends AppTest {

    /** Android hands a null handler's callbacks to the calling thread's looper; Robolectric's camera throws. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Camera extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // Looper.myLooper() is the calling thread's looper, so with no handler given, the
            // session's callbacks run on the thread that asked for the session.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The camera session keeps the request it repeats. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * Volatile because the app may set it from another thread while the test polls it in
         * Host.waitFor; tests reset it to null to wait for the next session.
         */
        static volatile CaptureRequest repeating;

        @Implementation
        protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Only the first request of the burst is kept, and tests read its FLASH_MODE; nothing
            // is captured and the callback is never called.
            repeating = requests.get(0);
            // A fixed sequence id.
            return 1;
        }
    }

    // What the fake microphone yields per read; the WAV test expects exactly these bytes right
    // after the 44-byte header.
    private static final byte[] SAMPLES = {1, 2, 3, 4, 5, 6, 7, 8};
    private ActivityController<StreamActivity> stream;

    @Before
    public void device() throws IOException {
        StreamActivity.streamServer = null; // a new app process
        StreamActivity.cameraIndex = 0;
        StreamActivity.flashOn = false;
        StreamActivity.flashAvailable = false;
        StreamActivity.cameraCount = 0;
        // A port that was free a moment ago, so each test's server listens on its own port.
        StreamServer.port = freePort();
        // Empty credentials: the stream answers requests without a login, which the first test
        // relies on.
        StreamServer.username = "";
        StreamServer.password = "";
        // Cleared so that waits on the repeating request see only this test's session.
        Session.repeating = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECORD_AUDIO);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The address the Stream screen shows in its Wi-Fi URL.
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Each read takes 20 ms, pacing the audio loop like a real microphone.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // When interrupted, the read returns 0 bytes and copies nothing.
                    return 0;
                }
                System.arraycopy(SAMPLES, 0, buffer, offset, SAMPLES.length);
                return SAMPLES.length;
            }
        });
    }

    @After
    public void leaveStream() {
        // openSettings leaves the stream stopped, so only a resumed one is paused here.
        if (stream != null && stream.get().isResumed()) {
            stream.pause(); // stops the camera and microphone threads
        }
    }

    @Test
    public void streamServesThePreviewAsMjpegAndTheMicrophoneAsWav() throws Exception {
        StreamActivity activity = openStream();
        // The URL joins the fake Wi-Fi address with the port device() picked.
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("Wi-Fi: http://192.168.1.23:" + StreamServer.port + "/"));
        TextureView preview = showPreview(activity);

        InputStream video = request("/", null).getInputStream();
        assertTrue(head(video).contains("Content-Type: multipart/x-mixed-replace; boundary=webcamframe"));
        // Each poll reports a new preview frame, as the camera would, until the screen counts this
        // socket as one viewer.
        Host.waitFor(() -> {
            preview.getSurfaceTextureListener().onSurfaceTextureUpdated(preview.getSurfaceTexture());
            return Host.texts(activity.getWindow().getDecorView()).contains("1 watching now");
        });
        // The frame has the preview view's size, not the camera's 640x480 output size.
        Bitmap frame = nextFrame(video);
        assertEquals(preview.getWidth(), frame.getWidth());
        assertEquals(preview.getHeight(), frame.getHeight());

        InputStream audio = request("/audio", null).getInputStream();
        // Exactly three header lines; head stops at the blank line, leaving the WAV bytes next in
        // the stream.
        assertEquals(Arrays.asList("HTTP/1.0 200 OK", "Content-Type: audio/wav", "Cache-Control: no-cache"), head(audio));
        // 44 header bytes plus the first read's 8 samples; WAV numbers are little-endian.
        ByteBuffer wav = ByteBuffer.wrap(readFully(audio, 44 + SAMPLES.length)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        // Offset 24 in the 44-byte WAV header holds the sample rate.
        assertEquals(44100, wav.getInt(24));
        assertArrayEquals(SAMPLES, Arrays.copyOfRange(wav.array(), 44, 44 + SAMPLES.length));
    }

    @Test
    public void withoutPermissionsStreamAsksForThemAndKeepsTheCameraClosed() throws Exception {
        // All four permissions granted in device() are taken back.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECORD_AUDIO);
        StreamActivity activity = openStream();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Opening Stream asks only for the microphone.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        // Showing the preview then asks for the other three, and without them no camera id is set.
        showPreview(activity);
        asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE}, asked.requestedPermissions);
        assertNull(activity.cameraId);
    }

    @Test
    public void loginFromTheSettingsGuardsTheStreamUntilReset() throws Exception {
        // With no stream open yet, openSettings opens it first.
        ActivityController<StreamSettingsActivity> settings = openSettings();
        settings.get().findViewById(R.id.linearLayoutAuth).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextUsername)).setText("ann");
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText("s3cret");
        // Saves ann / s3cret as the login.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        // Without an Authorization header, the server refuses the request.
        assertEquals("HTTP/1.0 401 Unauthorized", head(request("/", null).getInputStream()).get(0));
        List<String> answer = head(request("/", "ann:s3cret").getInputStream());
        assertEquals("HTTP/1.0 200 OK", answer.get(0));
        assertTrue(answer.contains("Content-Type: multipart/x-mixed-replace; boundary=webcamframe"));

        settings.get().findViewById(R.id.linearLayoutAuth).performClick();
        // The neutral button resets the login: requests pass again and the stored username is
        // removed.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("HTTP/1.0 200 OK", head(request("/", null).getInputStream()).get(0));
        assertFalse(prefs().contains("username"));
    }

    @Test
    public void portFromTheSettingsIsShownAndServedFromTheNextStart() throws Exception {
        int oldPort = StreamServer.port;
        int newPort = freePort();
        showPreview(openStream());
        // A repeating request means the camera session is running.
        Host.waitFor(() -> Session.repeating != null);
        ActivityController<StreamSettingsActivity> settings = openSettings();
        // one camera: no camera row
        assertEquals(Arrays.asList("Stream settings", "Port", "" + oldPort, "Authentication", "Flash", "Off"), texts(settings));

        // Stores the new port, then enters an empty value, which leaves the port unchanged.
        enterPort(settings, "" + newPort);
        enterPort(settings, "");
        assertTrue(texts(settings).contains("" + newPort));
        assertEquals(newPort, prefs().getInt("port", 0));
        // Cleared so the wait below sees the session the stream opens after returning.
        Session.repeating = null;
        back(settings);
        Host.waitFor(() -> Session.repeating != null);
        // The screen shows the new port as soon as it resumes.
        assertTrue(Host.texts(stream.get().getWindow().getDecorView()).contains("Wi-Fi: http://192.168.1.23:" + newPort + "/"));

        nextStart();
        // nextStart set the port to 8080 first, so this value comes from the preferences read at
        // the next start.
        assertEquals(newPort, StreamServer.port);
        assertEquals("HTTP/1.0 200 OK", head(request("/", null).getInputStream()).get(0));

        // the dialog keeps the port for one out of range; stored before (by an older version),
        // a port that no socket takes still lets Stream open, and its settings set another
        settings = openSettings();
        // 70000 is above 65535, so the dialog keeps newPort.
        enterPort(settings, "70000");
        assertTrue(texts(settings).contains("" + newPort));
        assertEquals(newPort, prefs().getInt("port", 0));
        // Writes the out-of-range port directly, bypassing the dialog.
        prefs().edit().putInt("port", 70000).commit();
        back(settings);
        nextStart();
        // Stream still opens and shows 70000.
        assertTrue(Host.texts(stream.get().getWindow().getDecorView()).contains("Wi-Fi: http://192.168.1.23:70000/"));
        settings = openSettings();
        enterPort(settings, "8181");
        back(settings);
        nextStart();
        // A valid port entered in the settings replaces it at the next start.
        assertEquals(8181, StreamServer.port);
        assertEquals("HTTP/1.0 200 OK", head(request("/", null).getInputStream()).get(0));
    }

    private void nextStart() throws Exception {
        // Ends the stream activity and clears the server and port, as a new process would, then
        // opens Stream again.
        stream.pause().stop().destroy();
        StreamActivity.streamServer = null; // the app's next process
        StreamServer.port = 8080;
        openStream();
    }

    @Test
    public void flashAndCameraRowsFollowTheCamerasAndSwitchThePreview() throws Exception {
        // A second camera, facing front and without flash.
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false);
        showPreview(openStream());
        Host.waitFor(() -> Session.repeating != null);
        // The first session starts with the flash off.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) Session.repeating.get(CaptureRequest.FLASH_MODE));

        ActivityController<StreamSettingsActivity> settings = openSettings();
        String port = "" + StreamServer.port;
        // With two cameras the camera row appears, showing Back.
        assertEquals(Arrays.asList("Stream settings", "Port", port, "Authentication", "Flash", "Off", "Camera", "Back"), texts(settings));
        settings.get().findViewById(R.id.linearLayoutFlash).performClick();
        assertTrue(texts(settings).contains("On"));
        back(settings);
        // After returning, the repeating request asks for the torch.
        Host.waitFor(() -> Session.repeating.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH);

        settings = openSettings();
        settings.get().findViewById(R.id.linearLayoutCamera).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioFront).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(settings).contains("Front"));
        back(settings);
        // Waits until the stream opens camera "1", the front one.
        Host.waitFor(() -> stream.get().cameraDevice != null && stream.get().cameraDevice.getId().equals("1"));

        // the front camera has no flash
        assertEquals(Arrays.asList("Stream settings", "Port", port, "Authentication", "Camera", "Front"), texts(openSettings()));
    }

    @Test
    public void bitmapFrameFollowsItsTransformAndALeavingViewerIsNoLongerCounted() throws Exception {
        // A server started directly, with no Stream screen.
        StreamServer server = new StreamServer();
        server.start(RuntimeEnvironment.getApplication());
        InputStream viewer = request("/", null).getInputStream();
        Socket leaver = request("/", null);
        // Both sockets are counted once the server has accepted them.
        Host.waitFor(() -> server.getClientCount() == 2);

        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // setPixels writes a 20x20 block at x 20, y 0 with row stride 20, so columns 20 to 39 turn
        // blue.
        bitmap.setPixels(blue(20 * 20), 0, 20, 20, 0, 20, 20); // right half blue
        Matrix mirror = new Matrix();
        // Mirrors around x 20: a point at x maps to 40 - x, so the left and right halves swap.
        mirror.setScale(-1, 1, 20, 10);
        head(viewer);
        // Empty JPEG bytes plus a bitmap and matrix; the frame sent matches the bitmap drawn
        // through the matrix.
        server.pushFrame(new byte[0], ImageFormat.JPEG, 40, 20, bitmap, mirror);
        Bitmap frame = nextFrame(viewer);
        assertEquals(40, frame.getWidth());
        assertEquals(20, frame.getHeight());
        // Pixel x 5 now shows what was at x 35, which is blue; the loose thresholds allow for JPEG
        // loss.
        assertTrue(Color.blue(frame.getPixel(5, 10)) > 200 && Color.red(frame.getPixel(5, 10)) < 60);
        // And x 35 shows the red that was at x 5.
        assertTrue(Color.red(frame.getPixel(35, 10)) > 200 && Color.blue(frame.getPixel(35, 10)) < 60);

        leaver.close();
        // Closing one socket brings the count back to 1.
        Host.waitFor(() -> server.getClientCount() == 1);
    }

    @Test
    public void yuvImageBecomesAJpegOfItsSize() {
        // reddish: V above the middle; rows padded, chroma interleaved as cameras deliver them
        Image.Plane[] planes = {plane(80, 1, 48, 64, 100), plane(64, 2, 24, 32, 128), plane(64, 2, 24, 32, 200)};
        // Image is abstract; this one reports YUV_420_888 at 64x48 over the three planes.
        Image image = new Image() {
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 64; }
            public int getHeight() { return 48; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
        // Y rows carry 16 padding bytes (stride 80 for 64 pixels), and U and V are 32x24 at every
        // second byte. U at 128 is neutral and V at 200 leans red.
        byte[] jpeg = app.util.ImageConverter.toJpegBytes(image);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, decoded.getWidth());
        assertEquals(48, decoded.getHeight());
        // The last row and column are reached only through the full row and pixel strides.
        int pixel = decoded.getPixel(63, 47);
        assertTrue(Color.red(pixel) > Color.blue(pixel) + 60);
    }

    private static void addCamera(String id, int facing, boolean flash) {
        // Each added camera gets its facing, its flash, and a single 640x480 output size, and is
        // registered under id with the camera service.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /** Launcher, drawer item Stream. */
    private StreamActivity openStream() throws Exception {
        // Launches the app, picks Stream in the drawer and builds Stream from the intent that was
        // started; setup runs create, start and resume.
        CamsActivity cams = (CamsActivity) Host.launch().get();
        drawer(cams, R.id.nav_stream);
        stream = Robolectric.buildActivity(StreamActivity.class, shadowOf(cams).getNextStartedActivity()).setup();
        // The controller is kept in stream for openSettings, back, nextStart and leaveStream.
        return stream.get();
    }

    /** The device gives the preview view its surface, as a drawn hardware-accelerated window does. */
    private static TextureView showPreview(StreamActivity activity) {
        TextureView preview = activity.findViewById(R.id.texture);
        // Texture name 0; the listener gets the view's size, and this is what makes the screen
        // open the camera or ask for its permissions.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
        return preview;
    }

    /** The settings button of the stream screen, which the settings screen then covers. */
    private ActivityController<StreamSettingsActivity> openSettings() throws Exception {
        if (stream == null) {
            openStream();
        }
        // The click starts the settings activity, whose intent is taken from the shadow.
        stream.get().settingsButton.performClick();
        Intent intent = shadowOf(stream.get()).getNextStartedActivity();
        // Paused and stopped before the settings screen is created, the order a covered activity
        // goes through.
        stream.pause().stop();
        return Robolectric.buildActivity(StreamSettingsActivity.class, intent).setup();
    }

    private void back(ActivityController<StreamSettingsActivity> settings) {
        // Back finishes the settings screen; the stream then restarts and resumes, which is where
        // tests see it apply the new settings.
        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        stream.restart().resume();
    }

    private static void enterPort(ActivityController<StreamSettingsActivity> settings, String port) {
        settings.get().findViewById(R.id.linearLayoutPort).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The port field is the first child of the dialog's custom view container.
        EditText field = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        field.setText(port);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the dismiss and any handlers the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(ActivityController<StreamSettingsActivity> settings) {
        // Idles first so that posted view updates appear in the texts read.
        shadowOf(Looper.getMainLooper()).idle();
        return Host.texts(settings.get().getWindow().getDecorView());
    }

    private static android.content.SharedPreferences prefs() {
        // The app's preferences file is named after AppSettings.packageName.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.packageName, Context.MODE_PRIVATE);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes on return, leaving the port
        // unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Socket request(String path, String login) throws IOException {
        Socket socket = new Socket("127.0.0.1", StreamServer.port);
        // A 10-second read timeout makes a silent server fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        // For "ann:s3cret" this is the Base64 of those UTF-8 bytes; null sends no header.
        String auth = login == null ? "" : "Authorization: Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)) + "\r\n";
        // The request line, the optional header, then an empty line that ends the request.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + auth + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** The lines of a head up to the blank line. */
    private static List<String> head(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time so nothing past the blank line is consumed, leaving the body in
        // the stream for the caller; bytes become chars, so only ASCII heads read right.
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
                if (line.length() == 0) {
                    break;
                }
                lines.add(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        }
        return lines;
    }

    private static Bitmap nextFrame(InputStream in) throws IOException {
        List<String> part = head(in);
        // Each part starts with the boundary and content type, and the third line holds the
        // length: "Content-Length: 5120" reads 5120 bytes.
        assertEquals(Arrays.asList("--webcamframe", "Content-Type: image/jpeg"), part.subList(0, 2));
        byte[] jpeg = readFully(in, Integer.parseInt(part.get(2).substring("Content-Length: ".length())));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until all bytes arrive, or throws EOFException if the stream ends
        // first; it is unbuffered, so it reads no further.
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    private static int[] blue(int count) {
        int[] pixels = new int[count];
        Arrays.fill(pixels, Color.BLUE);
        return pixels;
    }

    /** A plane whose pixels hold value; the gaps between them (strides) hold 0. */
    private static Image.Plane plane(int rowStride, int pixelStride, int rows, int columns, int value) {
        // Sized rowStride * rows: 80 * 48 = 3840 for Y. For U and V it is 64 * 24, with pixels at
        // row*64 + col*2, so the last column sits at 62 and byte 63 stays 0.
        byte[] bytes = new byte[rowStride * rows];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                bytes[row * rowStride + col * pixelStride] = (byte) value;
            }
        }
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            // Each call wraps the bytes anew, so every reader starts at position 0.
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }
}
