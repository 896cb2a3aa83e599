/*
 * Robolectric tests of the catalog list screen as started from the launcher: paging with batch
 * fetches, search with its no-results panel, the drawer lists, the country and category pickers,
 * the no-connection panel, the update dialog and orientation changes. Each test launches through
 * Host.launch, waits for the load flag to clear and layout to settle, then checks titles, cell
 * texts and the request paths the server records. `controller` holds the list screen's lifecycle,
 * so picker tests can stop it and later restart and resume it as Android would when the picker
 * finishes. The private helpers find the shown page by matching child tags to the pager's current
 * item, and count recorded requests by substring.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog screens as a user runs them from the launcher, against the catalog stand-in. */
public class CatalogTest extends AppTest {

    /**
     * Set by launch or by a test that launches itself; the lifecycle of the list screen currently
     * under test.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void browseShowsPagesOfCellsAndFetchesTheNextBatchNearTheEnd() throws Exception {
        CamsActivity cams = launch();
        // 70 cameras at eight a page need 9 pages, although the first batch loads only 64.
        assertEquals("# 1/9", cams.getTitle().toString());
        // Texts alternate place and like count, two per cell.
        assertEquals(Arrays.asList("Norway, Oslo", "48", "Norway, Oslo", "85", "Norway, Bergen", "122", "Norway, Bergen", "159",
                "Norway, Tromso", "196", "Norway, Tromso", "22", "Norway, Stavanger", "64", "Norway, Stavanger", "96"), cells(cams));
        Host.waitFor(() -> thumbnails(cams) == 8);
        // Exactly one request for the first batch, of 64 from position 0.
        assertEquals(1, requests("/cameras/cameras.php?pos=0&len=64&"));

        // Page 9 needs cameras 65 to 70, so swiping to it must fetch the second batch.
        for (int page = 2; page <= 9; page++) {
            swipeLeft(cams);
            String title = "# " + page + "/9";
            Host.waitFor(() -> {
                cams.getWindow().getDecorView().draw(new Canvas()); // the frames that scroll the page into place
                return title.equals(cams.getTitle().toString()) && !CamsActivity.loading;
            });
        }
        // Exactly one request, so reaching the end does not fetch the batch twice.
        assertEquals(1, requests("/cameras/cameras.php?pos=64&len=64&"));
        // Page 9 holds six cells, 12 texts; texts 8 to 11 belong to its last two cameras.
        assertEquals(Arrays.asList("United States, Aspen", "32", "United States, Aspen", "74"), cells(cams).subList(8, 12));
        assertEquals(12, cells(cams).size());
        // Swipes must not start any screen the way a tap would.
        assertNull(shadowOf(cams).getNextStartedActivity());
    }

    @Test
    public void searchShowsTheMatchesOrTheNoResultsPanelWhoseResetBringsAllBack() throws Exception {
        CamsActivity cams = launch();
        SearchView search = (SearchView) ((Toolbar) cams.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // Expands the search view; submit=true on setQuery sends the query as if entered.
        search.setIconified(false);
        search.setQuery("tokyo", true);
        waitLoaded(cams);
        // One page of two cells, and the title carries the query after " - ".
        assertEquals("# 1/1 - tokyo", cams.getTitle().toString());
        assertEquals(Arrays.asList("Japan, Tokyo", "125", "Japan, Tokyo", "162"), cells(cams));

        search.setIconified(false);
        search.setQuery("Atlantis", true);
        waitLoaded(cams);
        View noResults = cams.findViewById(R.id.noResultsLinearLayout);
        assertEquals(Arrays.asList("No webcams found", "Reset"), Host.texts(noResults));
        // The query reached the server once.
        assertEquals(1, requests("&search=Atlantis"));

        cams.findViewById(R.id.resetButton).performClick();
        waitLoaded(cams);
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals("# 1/9", cams.getTitle().toString());
        assertEquals("Norway, Oslo", cells(cams).get(0));
    }

    @Test
    public void drawerListsAllRandomPopularAndVideoCameras() throws Exception {
        CamsActivity cams = launch();
        List<String> all = cells(cams);

        // The random list keeps the page count but not the order, and is asked for with "&random".
        drawerList(cams, R.id.nav_random);
        assertEquals("# 1/9", cams.getTitle().toString());
        assertFalse(all.equals(cells(cams)));
        assertEquals(1, requests("&random"));

        drawerList(cams, R.id.nav_popular);
        List<Integer> likes = new ArrayList<>();
        // Odd indexes are the like counts of the eight cells, which must fall from most to least.
        for (int i = 1; i < 16; i += 2) {
            likes.add(Integer.parseInt(cells(cams).get(i)));
        }
        assertEquals(Arrays.asList(210, 208, 207, 206, 199, 196, 195, 192), likes);

        drawerList(cams, R.id.nav_video);
        assertEquals("# 1/1", cams.getTitle().toString());
        assertEquals(Arrays.asList("Norway, Geiranger", "France, Nice", "France, Biarritz", "Italy, Positano", "Japan, Tokyo",
                "Japan, Sapporo", "United States, San Francisco", "United States, Chicago"), places(cams));
        // Every camera loaded in the video list has a stream address.
        for (Webcam webcam : AppSettings.itemsMap.values()) {
            assertTrue(webcam.mpegUrl != null || webcam.rtspUrl != null);
        }

        drawerList(cams, R.id.nav_camera);
        assertEquals("# 1/9", cams.getTitle().toString());
        assertEquals(all, cells(cams));
    }

    @Test
    public void countriesListCountsFilterWhileTypingAndATapFiltersTheList() throws Exception {
        CamsActivity cams = launch();
        drawerList(cams, R.id.nav_countries);
        // Builds the picker from the intent the list screen asked to start, then stops the list as
        // it would be when covered.
        ActivityController<CountryActivity> screen = Robolectric.buildActivity(CountryActivity.class, shadowOf(cams).getNextStartedActivity()).setup();
        CountryActivity countries = screen.get();
        controller.pause().stop();
        TableLayout table = countries.findViewById(R.id.tableLayout);
        // Waits for all five rows and for the search field inside the picker.
        Host.waitFor(() -> table.getChildCount() == 5 && countries.findViewById(R.id.search_src_text) != null);
        assertEquals(Arrays.asList("France", "14", "Italy", "14", "Japan", "14", "Norway", "14", "United States", "14"), Host.texts(table));

        // away to the home screen and back: the list, loaded again, shows each country once
        screen.pause().stop().restart().resume();
        Host.waitFor(() -> requests("/cameras/countries.php") == 2);
        Host.run(1000);
        assertEquals(5, table.getChildCount());

        ((TextView) countries.findViewById(R.id.search_src_text)).setText("ja");
        Host.waitFor(() -> !table.isLayoutRequested());
        assertEquals(Arrays.asList("Japan", "14"), Host.texts(table));

        // Index 2 is Japan's row in the unfiltered order, France, Italy, Japan.
        View japan = table.getChildAt(2);
        japan.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down and up 50 ms apart at one point make a tap, which must close the picker.
        japan.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(countries.isFinishing());

        // Returning to the list applies the picked country.
        controller.restart().resume();
        waitLoaded(cams);
        // 14 cameras at eight a page make two pages.
        assertEquals("# 1/2 - Japan", cams.getTitle().toString());
        assertEquals(8, places(cams).stream().filter(p -> p.startsWith("Japan, ")).count());
        assertEquals(1, requests("&country_id=4"));
    }

    @Test
    public void categoriesListAndATapFiltersTheList() throws Exception {
        CamsActivity cams = launch();
        drawerList(cams, R.id.nav_categories);
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, shadowOf(cams).getNextStartedActivity()).setup().get();
        controller.pause().stop();
        TableLayout table = categories.findViewById(R.id.tableLayout);
        // Waits until the four category rows are built.
        Host.waitFor(() -> table.getChildCount() == 4);
        assertEquals(Arrays.asList("Beaches", "20", "Cities", "26", "Mountains", "9", "Traffic", "15"), Host.texts(table));

        table.getChildAt(2).performClick();
        assertTrue(categories.isFinishing());
        controller.restart().resume();
        waitLoaded(cams);
        // Mountains has 9 cameras, so two pages.
        assertEquals("# 1/2 - Mountains", cams.getTitle().toString());
        assertEquals(Arrays.asList("Norway, Tromso", "Norway, Geiranger", "France, Chamonix", "Italy, Cortina d'Ampezzo",
                "Japan, Sapporo", "Japan, Hakone", "Japan, Fujiyoshida", "United States, Denver"), places(cams));
    }

    @Test
    public void noConnectionPanelRetryLoadsTheListOnceTheApiAnswers() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The app reads its API base from this property; the address points at the closed port.
        System.setProperty("webcams.api", "http://127.0.0.1:" + closedPort);
        controller = Host.launch();
        CamsActivity cams = (CamsActivity) controller.get();
        View noInternet = cams.findViewById(R.id.noInternetLinearLayout);
        Host.waitFor(() -> noInternet.getVisibility() == View.VISIBLE && !noInternet.isLayoutRequested());
        assertEquals(Arrays.asList("No internet connection", "Retry"), Host.texts(noInternet));
        // Nothing reached the server, since the app was sent to the closed port.
        assertEquals(0, requests("/cameras/"));

        // Points back at the server before pressing Retry, the panel's second child.
        System.setProperty("webcams.api", server.base);
        ((ViewGroup) noInternet).getChildAt(1).performClick();
        waitLoaded(cams);
        assertEquals(View.GONE, noInternet.getVisibility());
        assertEquals("# 1/9", cams.getTitle().toString());
        assertEquals("Norway, Oslo", cells(cams).get(0));
    }

    @Test
    public void newVersionDialogShowsAfterFiveSecondsWithUpdateAndLater() throws Exception {
        // Set above the app's own version so the app offers the update.
        server.versionCode = 4; // the app is version 1
        // Each pass launches a fresh list and answers the dialog with one of the two buttons.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            long start = SystemClock.uptimeMillis();
            CamsActivity cams = launch();
            Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The dialog must not appear before 5000 ms of the clock have passed since launch.
            assertTrue(SystemClock.uptimeMillis() - start >= 5000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(Arrays.asList("New version available", "A new version of the app is available. Update now?", "Later", "Update"),
                    Host.texts(dialog.getWindow().getDecorView()));

            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            Intent store = shadowOf(cams).getNextStartedActivity();
            // Update opens the store page for the app; Later starts nothing.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=com.cyvarix.webcams", store.getDataString());
            } else {
                assertNull(store);
            }
        }
    }

    @Test
    public void pagesHoldEightCellsInPortraitAndSixInLandscape() throws Exception {
        CamsActivity cams = launch();
        assertEquals(8, places(cams).size());

        // In landscape a page holds six cells: 70 cameras make 12 pages, and the title reads
        // "Page" instead of "#".
        RuntimeEnvironment.setQualifiers("land");
        cams.onConfigurationChanged(cams.getResources().getConfiguration());
        waitLoaded(cams);
        assertEquals("Page 1/12", cams.getTitle().toString());
        assertEquals(Arrays.asList("Norway, Oslo", "Norway, Oslo", "Norway, Bergen", "Norway, Bergen", "Norway, Tromso", "Norway, Tromso"), places(cams));

        RuntimeEnvironment.setQualifiers("port");
        // Back in portrait, eight cells a page and nine pages again.
        cams.onConfigurationChanged(cams.getResources().getConfiguration());
        waitLoaded(cams);
        assertEquals("# 1/9", cams.getTitle().toString());
        assertEquals(8, places(cams).size());
    }

    // ---- driving the app ----

    private CamsActivity launch() throws Exception {
        controller = Host.launch();
        CamsActivity cams = (CamsActivity) controller.get();
        waitLoaded(cams);
        return cams;
    }

    private static void waitLoaded(CamsActivity cams) throws Exception {
        // Done when no load is running and no layout is pending, so the page texts can be read.
        Host.waitFor(() -> !CamsActivity.loading && !cams.getWindow().getDecorView().isLayoutRequested());
    }

    private static void drawerList(CamsActivity cams, int item) throws Exception {
        drawer(cams, item);
        waitLoaded(cams);
    }

    /** A finger moving from the right to the left of the pager. */
    private static void swipeLeft(CamsActivity cams) {
        ViewPager pager = cams.findViewById(R.id.viewPager);
        long t = SystemClock.uptimeMillis();
        // The finger goes from 80 % to 20 % of the width; on a 320 px pager that is 256 to 64, in
        // five moves of 38.4 px.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.8f, to = pager.getWidth() * 0.2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        // Moves are 20 ms apart and the lift comes at 120 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The page the pager shows. */
    private static ViewGroup page(CamsActivity cams) {
        ViewPager pager = cams.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Integer.valueOf gives an Integer to compare with the tag by equals; null is returned
            // when no child carries the current item.
            if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
                return (ViewGroup) pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts of the cells on the page shown: place and like count of each. */
    private static List<String> cells(CamsActivity cams) {
        return Host.texts(page(cams));
    }

    private static List<String> places(CamsActivity cams) {
        List<String> places = new ArrayList<>();
        for (String text : cells(cams)) {
            // Only place texts contain ", ", so the like counts drop out.
            if (text.contains(", ")) {
                places.add(text);
            }
        }
        return places;
    }

    private static int thumbnails(CamsActivity cams) {
        int count = 0;
        for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4,
                R.id.imageView5, R.id.imageView6, R.id.imageView7, R.id.imageView8}) {
            ImageView image = page(cams).findViewById(id);
            // Counts cells whose drawable has a positive intrinsic width, meaning a loaded
            // thumbnail.
            count += image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0 ? 1 : 0;
        }
        return count;
    }

    private static int requests(String part) {
        // Counts the recorded requests that contain the given text anywhere.
        return (int) server.requests.stream().filter(r -> r.contains(part)).count();
    }
}
