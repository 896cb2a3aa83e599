/*
 * Robolectric tests that drive the camera page from the list screen and check its title, info
 * text, stream status, likes, full-screen zoom and panning, and frame filtering against the
 * requests the test server records. The static helpers share one stack of activity controllers in
 * `screens`. launchList pushes the list, follow pushes each screen the top one starts, back pops
 * and destroys the top and resumes the one beneath, and closeAll after each test pauses the top
 * and empties the stack. Since `screens` is static, top() and the helpers built on it need a
 * launched screen first and fail on an empty stack.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.viewpager.widget.ViewPager;


import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera page, opened from a cell of the list; the helpers serve CameraExtrasTest too. */
public class CameraPageTest extends AppTest {

    /** The screens started in this test, the one on top last. */
    static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Pushes the list controller, then waits until the pager has a page for its current item,
     * which means the first batch is laid out.
     */
    static CamsActivity launchList() throws Exception {
        screens.add(Host.launch());
        Host.waitFor(() -> page(top()) != null);
        return (CamsActivity) top();
    }

    static Activity top() {
        // Throws IndexOutOfBoundsException when no screen has been pushed.
        return screens.get(screens.size() - 1).get();
    }

    /** The page on screen (pages carry their position as tag). */
    static View page(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // findViewWithTag compares with equals against the boxed current item, so it gives null
        // while that page is not yet instantiated; callers wait on that null.
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    static String title(Activity activity) {
        return activity.getTitle().toString();
    }

    static int shows(View root, int id) {
        // Gives a View visibility constant (VISIBLE, INVISIBLE or GONE) to compare with.
        return root.findViewById(id).getVisibility();
    }

    static String text(Activity activity, int id) {
        return text(page(activity), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void touch(View view, int action, float x, float y, long time) {
        // A one-pointer event with down time 0 and the given event time, so a gesture is a series
        // of calls with rising times.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /** A finger drawn right to left (forward) or back; the screen draws until the pager settles. */
    static void swipe(ViewPager pager, boolean forward) throws Exception {
        // A one-element array so the anonymous listener can write the latest scroll state that the
        // wait below reads.
        int[] state = {ViewPager.SCROLL_STATE_IDLE};
        ViewPager.OnPageChangeListener settling = new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int newState) {
                state[0] = newState;
            }
        };
        pager.addOnPageChangeListener(settling);
        // Forward starts at x 280 and steps -10, so after 24 moves the finger is at 40 and has
        // travelled 240 px; backward runs from 40 to 280.
        float x = forward ? 280 : 40, step = forward ? -10 : 10;
        for (int i = 0; i <= 25; i++) {
            // Step 0 is DOWN, 1 to 24 are MOVEs and 25 is UP at the same point as step 24, since
            // Math.min caps the offset at 24; events are 16 ms apart, from 0 to 400 ms.
            touch(pager, i == 0 ? MotionEvent.ACTION_DOWN : i == 25 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + step * Math.min(i, 24), 200, 16 * i);
        }
        View screen = pager.getRootView();
        // An offscreen canvas as big as the window, so each poll can draw the screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        Host.waitFor(() -> {
            // Drawing runs the pager's scroll animation; without it the settling scroll never
            // advances and the state never returns to IDLE.
            screen.draw(canvas);
            return state[0] == ViewPager.SCROLL_STATE_IDLE;
        });
        // Removed so listeners from earlier swipes do not pile up on the pager.
        pager.removeOnPageChangeListener(settling);
    }

    /** Taps cell 1..8 (down and up at one place) and follows the intent. */
    static CameraActivity openCell(int cell) {
        // Looks up the cell's id by its name, "linearLayout1" to "linearLayout8", on the page
        // shown.
        View view = page(top()).findViewById(top().getResources().getIdentifier("linearLayout" + cell, "id", "com.cyvarix.webcams"));
        touch(view, MotionEvent.ACTION_DOWN, 30, 30, 0);
        // Down and up at one point 80 ms apart, so the cell sees a tap rather than a drag.
        touch(view, MotionEvent.ACTION_UP, 30, 30, 80);
        return follow(CameraActivity.class);
    }

    /** Starts the activity the top screen asked for, as Android does, pausing that screen. */
    static <T extends Activity> T follow(Class<T> type) {
        // windowFocusChanged(true) gives the new screen window focus, as a real start would.
        screens.add(open(screens.get(screens.size() - 1), type).windowFocusChanged(true));
        return type.cast(top());
    }

    /** Back: the top screen finishes and is destroyed; the one below resumes. */
    static void back() {
        top().onBackPressed();
        // Fails the test if the top screen ignores Back instead of finishing.
        assertTrue(top().isFinishing());
        // Runs the rest of the finished screen's lifecycle and drops it from the stack, so top()
        // becomes the screen beneath.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // Lets work posted during the teardown run before the screen beneath resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screens.get(screens.size() - 1).resume();
    }

    @After
    public void close() {
        closeAll();
    }

    static void closeAll() {
        // Guards the case where a test failed before any screen was pushed. Only the top is
        // paused, because follow and the tests pause the screens below when they push.
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        screens.clear();
    }

    /** An enabled item of the options menu the screen makes. */
    static void select(Activity activity, int item) {
        // A standalone MenuBuilder lets the test call the screen's menu callbacks directly, with
        // no toolbar involved.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(item);
        assertTrue(menuItem.isEnabled());
        // The screen must report the item as handled.
        assertTrue(activity.onOptionsItemSelected(menuItem));
    }

    static Bitmap shown(Activity camera) {
        ImageView image = page(camera).findViewById(R.id.imageView);
        // Null when there is no drawable or it is not a bitmap; tests compare the returned object
        // by identity to see whether a new frame arrived.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    static void waitLive(CameraActivity camera, int id) throws Exception {
        Host.waitFor(() -> page(camera) != null && text(camera, R.id.progressTextView).equals("Live"));
        // The "?" after the id keeps camera 4 from matching a request for camera 40.
        assertTrue(server.requests.contains("/media/mjpeg/" + id + "?"));
    }

    @Test
    public void watchPlaysTheStreamAndPagesThroughTheCameras() throws Exception {
        CamsActivity list = launchList();
        // Four forward swipes move from page 1 to page 5; with eight cells a page, cell 8 there is
        // camera 4 × 8 + 8 = 40, hence "# 40/70".
        for (int i = 0; i < 4; i++) {
            swipe(list.findViewById(R.id.viewPager), true);
        }
        CameraActivity camera = openCell(8);
        waitLive(camera, 40);
        assertEquals("# 40/70", title(camera));
        assertEquals("Italy, Milan", text(camera, R.id.infoTextView));
        Bitmap frame = shown(camera);
        // Waits for a different bitmap object, which shows frames keep coming in.
        Host.waitFor(() -> shown(camera) != frame);

        select(camera, R.id.action_next);
        assertEquals("# 41/70", title(camera));
        waitLive(camera, 41);
        assertEquals("Italy, Rimini", text(camera, R.id.infoTextView));
        select(camera, R.id.action_prev);
        assertEquals("# 40/70", title(camera));
        swipe(camera.findViewById(R.id.viewPager), true);
        assertEquals("# 41/70", title(camera));
        swipe(camera.findViewById(R.id.viewPager), false);
        assertEquals("# 40/70", title(camera));

        // on to the last of the 64 loaded cameras: the rest is loaded
        while (camera.currentIndex < 63) {
            // Waits out any batch fetch before each step, so the next press never overlaps a load.
            // Index 63 is the 64th camera, the last of the first batch.
            Host.waitFor(() -> !CamsActivity.loading);
            select(camera, R.id.action_next);
        }
        // The second batch asks for 64 from position 64 but the catalog holds only 70, so six
        // arrive.
        Host.waitFor(() -> AppSettings.itemsList.size() == 70);
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/cameras/cameras.php?pos=64&len=64&")));
        // Index 64 exists only after the second batch, so this step proves it was appended.
        select(camera, R.id.action_next);
        assertEquals("# 65/70", title(camera));
        assertEquals("United States, Honolulu", text(camera, R.id.infoTextView));

        back();
        assertEquals("Italy, Cortina d'Ampezzo", Host.texts(page(list)).get(0));
    }

    @Test
    public void withoutAPositionThePageShowsTheFirstCamera() throws Exception {
        launchList();
        // Paused by hand, because follow is not used to push this screen.
        screens.get(0).pause();
        // The intent carries no position extra; setup runs create, start, resume and makes the
        // screen visible.
        screens.add(Robolectric.buildActivity(CameraActivity.class, new Intent(top(), CameraActivity.class)).setup());
        CameraActivity camera = (CameraActivity) top();
        waitLive(camera, 1);
        assertEquals("# 1/70", title(camera));
        assertEquals("Norway, Oslo", text(camera, R.id.infoTextView));
    }

    @Test
    public void videoOnlyCameraPlaysThroughTheVideoView() throws Exception {
        CamsActivity list = launchList();
        drawer(list, R.id.nav_video);
        Host.waitFor(() -> page(list) != null && Host.texts(page(list)).contains("France, Biarritz"));
        // Cell 3 of the video list is the Biarritz camera, whose address is an mp4 file.
        CameraActivity camera = openCell(3);

        VideoView video = page(camera).findViewById(R.id.videoView);
        assertEquals(server.base + "/media/video/24.mp4", shadowOf(video).getVideoURIString());
        assertEquals("Connecting…", text(camera, R.id.progressTextView));
        // A reachable source makes the player call the view's prepared listener, which the page
        // turns into "Live".
        play(video, true);
        Host.waitFor(() -> text(camera, R.id.progressTextView).equals("Live"));
        assertEquals(View.GONE, page(camera).findViewById(R.id.imageView).getVisibility());

        select(camera, R.id.action_prev);
        // Two steps back from cell 3 reach cell 1, Geiranger, whose address uses the rtsp scheme.
        select(camera, R.id.action_prev);
        assertEquals("Norway, Geiranger", text(camera, R.id.infoTextView));
        VideoView rtsp = page(camera).findViewById(R.id.videoView);
        assertEquals(server.base.replace("http", "rtsp") + "/9", shadowOf(rtsp).getVideoURIString());
        assertEquals("Connecting…", text(camera, R.id.progressTextView));
        play(rtsp, false);
        Host.waitFor(() -> text(camera, R.id.progressTextView).equals("Offline"));
    }

    /** Robolectric's media player opens the view's address and tells the view's listeners. */
    static void play(VideoView video, boolean reachable) {
        // Registers with Robolectric's player either media info for the view's address or an
        // IOException for it, then wires a new player to the view's prepared listener.
        // MediaInfo(60000, 0) gives a 60000 ms duration and no preparation delay. For an
        // unreachable address, setDataSource throws the registered exception, and the catch passes
        // it on as MEDIA_ERROR_UNKNOWN through the view's error listener.
        ShadowVideoView view = shadowOf(video);
        DataSource source = DataSource.toDataSource(view.getVideoURIString());
        if (reachable) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(60000, 0));
        } else {
            ShadowMediaPlayer.addException(source, new IOException("no route"));
        }
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(view.getOnPreparedListener());
        try {
            player.setDataSource(view.getVideoURIString());
            player.prepareAsync();
        } catch (IOException e) {
            view.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Test
    public void fullScreenHidesTheBarsAndZoomsAndPans() throws Exception {
        launchList();
        CameraActivity camera = openCell(1);
        waitLive(camera, 1);
        View page = page(camera);
        ImageView image = page.findViewById(R.id.imageView);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // A tap on the image toggles full screen: bars, info, actions and ads hide and the exit
        // button shows.
        touch(image, MotionEvent.ACTION_UP, 100, 100, 50);
        assertFalse(camera.getSupportActionBar().isShowing());
        assertEquals(View.GONE, shows(page, R.id.infoTextView));
        assertEquals(View.GONE, shows(page, R.id.actionsLinearLayout));
        assertEquals(View.GONE, camera.findViewById(R.id.adsLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, shows(page, R.id.fullscreenExitButton));
        // Lets the work posted by the switch run before the gestures that follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // no paging: the drag pans the image, which is pulled back into its frame on release
        RectF fit = bounds(image);
        // In full screen the drag goes to the image, so the title stays on camera 1.
        swipe(camera.findViewById(R.id.viewPager), true);
        assertEquals("# 1/70", title(camera));
        assertEquals(fit.toString(), bounds(image).toString());

        // pinched to twice the spacing, then dragged far right: zoom kept, left edge back at the frame's
        pinch(image, 100, 200);
        RectF zoomed = bounds(image);
        assertEquals(fit.width() * 2, zoomed.width(), 1);
        touch(image, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(image, MotionEvent.ACTION_MOVE, 200, 100, 20);
        // The drag moves 800 px to the right in all; on release the left edge is pulled back to 0,
        // within 0.5, and the zoom is kept.
        touch(image, MotionEvent.ACTION_MOVE, 900, 100, 40);
        touch(image, MotionEvent.ACTION_UP, 900, 100, 60);
        assertEquals(0, bounds(image).left, 0.5);
        assertEquals(zoomed.width(), bounds(image).width(), 1);

        // The exit button brings back the bars, actions and ads.
        page.findViewById(R.id.fullscreenExitButton).performClick();
        Host.waitFor(camera.getSupportActionBar()::isShowing);
        assertEquals(View.VISIBLE, shows(page, R.id.actionsLinearLayout));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.adsLinearLayout).getVisibility());

        page.findViewById(R.id.fullscreenButton).performClick();
        assertFalse(camera.getSupportActionBar().isShowing());
        // A tap on the image also leaves full screen, after which a swipe pages again, to camera
        // 2.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(image, MotionEvent.ACTION_UP, 100, 100, 50);
        Host.waitFor(camera.getSupportActionBar()::isShowing);
        swipe(camera.findViewById(R.id.viewPager), true);
        assertEquals("# 2/70", title(camera));
    }

    /** Two fingers about the view's centre, moved apart from one spacing to the other, then lifted. */
    static void pinch(View view, float from, float to) {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        for (int a = 0; a < actions.length; a++) {
            // Steps 0 (DOWN) and 4 (UP) carry one pointer; the rest carry two.
            int count = a == 0 || a == 4 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                // Pointer 0 sits half a spacing left of centre and pointer 1 half a spacing right.
                // Steps 0 and 1 use `from` and the rest use `to`. For a 320 px wide view with from
                // 100 and to 200, the fingers start at 110 and 210 and move to 60 and 260.
                coords[i].x = view.getWidth() / 2f + (i == 0 ? -1 : 1) * (a < 2 ? from : to) / 2;
                coords[i].y = view.getHeight() / 2f;
            }
            // Events are 10 ms apart, with x and y precision 1 and other fields 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10 * a, actions[a], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Where the image's drawable lies in its view. */
    static RectF bounds(ImageView image) {
        RectF rect = new RectF(image.getDrawable().getBounds());
        // Maps the drawable's bounds through the image matrix, which gives the drawn rectangle in
        // view coordinates, including zoom and pan.
        new Matrix(image.getImageMatrix()).mapRect(rect);
        return rect;
    }

    @Test
    public void likeShowsInBookmarksUntilLikedAgain() throws Exception {
        CamsActivity list = launchList();
        // Cell 3 of the list is camera 3 (Bergen, 122 likes); the button stays disabled until the
        // camera's data arrives.
        Button like = page(openCell(3)).findViewById(R.id.likeButton);
        Host.waitFor(like::isEnabled);
        assertEquals("122 likes", like.getText().toString());
        like.performClick();
        Host.waitFor(like::isEnabled);
        // The like request must name the camera and end with this device's id.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/cameras/camera.php?id=3&") && r.endsWith("&like&device_uid=" + Host.DEVICE_ID)));
        assertEquals("123 likes", like.getText().toString());
        // A liked camera shows green text and the bookmark icon.
        assertEquals(0xFF00CE7D, like.getCurrentTextColor());
        assertEquals(R.drawable.ic_bookmark, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        back();

        drawer(list, R.id.nav_bookmarks);
        Host.waitFor(() -> !CamsActivity.loading && page(list) != null);
        // The bookmarks list now holds only the liked camera with its new count.
        assertEquals("[Norway, Bergen, 123]", Host.texts(page(list)).toString());

        Button again = page(openCell(1)).findViewById(R.id.likeButton);
        Host.waitFor(again::isEnabled);
        again.performClick();
        // Waits for both enabled and text, so the check sees the answer to the second like.
        Host.waitFor(() -> again.isEnabled() && again.getText().toString().equals("122 likes"));
        assertEquals(0xFFFFFFFF, again.getCurrentTextColor());
        assertEquals(R.drawable.ic_like, shadowOf(again.getCompoundDrawables()[0]).getCreatedFromResId());
        back();
        Host.waitFor(() -> !CamsActivity.loading);
        // After the second like, the bookmarks list reloads empty.
        assertEquals(0, AppSettings.itemsList.size());
    }

    @Test
    public void framesFromAnotherCamerasAddressAreDropped() throws Exception {
        launchList();
        CameraActivity camera = openCell(1);
        waitLive(camera, 1);
        // Moves to camera 2, so frames tagged with camera 1's address are stale.
        select(camera, R.id.action_next);
        Bitmap late = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

        // onFrame runs directly on the test thread; the frame tagged with the previous camera's
        // address must not replace the one shown.
        camera.onFrame(late, server.base + "/media/mjpeg/1");
        assertNotSame(late, shown(camera));
        camera.onFrame(late, server.base + "/media/mjpeg/2");
        assertSame(late, shown(camera));
    }
}
