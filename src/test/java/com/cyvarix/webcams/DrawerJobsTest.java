/*
 * Drives three drawer items of the catalog screen started by Host.launch: Map, Share and Exit.
 * Each test picks its item through drawer, then reads what the item did from the Robolectric
 * shadow: the next started activity or the latest dialog. The map test taps the map view at each
 * camera's coordinates with tap's linear projection and checks which camera page would open. The
 * share test checks the chooser and the analytics event the test server records. The exit test
 * installs a SecurityManager that records the exit call and throws instead of ending the test run.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Map, Share and Exit, from the launcher. */
public class DrawerJobsTest extends AppTest {

    /** A tap on the Maps stand-in at a place: it projects longitude and latitude over the view. */
    private static void tap(View view, double latitude, double longitude) {
        // Longitude −180..180 spans the width and latitude 90..−90 spans the height from the top;
        // for (21.307, −157.858) x is 22.142/360 ≈ 0.0615 of the width and y is 68.693/180 ≈ 0.382
        // of the height.
        float x = (float) ((longitude + 180) / 360 * view.getWidth());
        float y = (float) ((90 - latitude) / 180 * view.getHeight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void mapShowsEveryCameraAndATapOnAMarkerOpensItsPage() throws Exception {
        Activity cams = Host.launch().get();
        drawer(cams, R.id.nav_map);
        Intent intent = shadowOf(cams).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // The spinner going away marks the catalog as loaded, so the shared list holds every
        // camera before its size is checked.
        Host.waitFor(() -> map.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(70, AppSettings.itemsList.size());

        // A tap on each camera's spot opens that camera's page.
        MapView view = map.findViewById(R.id.mapView);
        assertTrue(view.getWidth() > 0);
        // Index i of AppSettings.itemsList gives the coordinates through itemsMap, and the tap
        // there must start a camera page whose position extra is i.
        for (int i = 0; i < 70; i++) {
            Webcam webcam = AppSettings.itemsMap.get(AppSettings.itemsList.get(i));
            tap(view, webcam.latitude, webcam.longitude);
            Intent open = shadowOf(map).getNextStartedActivity();
            assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(i, open.getIntExtra("position", -1));
        }
        // (−60, −120) projects to 1/6 of the width and 5/6 of the height.
        tap(view, -60, -120); // the South Pacific: no camera
        assertNull(shadowOf(map).getNextStartedActivity());

        tap(view, 21.307, -157.858); // camera 65 of catalog.txt
        ActivityController<CameraActivity> page = Robolectric.buildActivity(CameraActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        // Idling runs work the page posted during setup, so its title and texts are final when
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("# 65/70", page.get().getTitle().toString());
        assertTrue(Host.texts(page.get().getWindow().getDecorView()).contains("United States, Honolulu"));
        page.pause().stop().destroy();
    }

    @Test
    public void shareReportsTheEventAndOffersTheStoreLink() throws Exception {
        Activity cams = Host.launch().get();
        drawer(cams, R.id.nav_share);

        Intent chooser = shadowOf(cams).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.cyvarix.webcams", send.getStringExtra(Intent.EXTRA_TEXT));
        // The share event reaches the server asynchronously, so it is waited for before the
        // analytics log line is checked.
        Host.waitFor(() -> server.events.contains("share"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("select_content"));
    }

    @Test
    public void exitAsksFirstNoStaysAndYesEndsTheApp() throws Exception {
        Activity cams = Host.launch().get();
        drawer(cams, R.id.nav_exit);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out before its title, message and both buttons are read in
        // that order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Exit", "Do you want to exit?", "No", "Yes"), Host.texts(ask.getWindow().getDecorView()));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(cams.isFinishing());

        // Back with the drawer open closes the drawer and asks nothing.
        DrawerLayout drawer = cams.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        cams.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object as before proves this back press opened no new one.
        assertSame(ask, ShadowDialog.getLatestDialog());
        // Closing the drawer lets the next back press reach the exit question.
        drawer.closeDrawer(GravityCompat.START, false);

        List<Integer> exits = new ArrayList<>();
        SecurityManager before = System.getSecurityManager();
        // Every permission check passes, but any exit becomes a recorded status and a
        // SecurityException, so exiting ends neither the JVM nor the test; the old manager comes
        // back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            cams.onBackPressed();
            ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if Yes never calls exit; the expected exception skips it.
            fail("no exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        // One exit with status 1, a finishing activity and a killed own process all follow from
        // Yes.
        assertEquals(List.of(1), exits);
        assertTrue(cams.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
