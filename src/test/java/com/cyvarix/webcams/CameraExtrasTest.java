/*
 * Opens camera pages from cells of the list against the catalog server. It checks the weather
 * badge and forecast screen, the hourly history grid and viewer, and saving, sharing and deleting
 * snapshots. Navigation helpers are imported from CameraPageTest, and closeAll runs after each
 * test. Small helpers turn views into comparable values: a forecast row as text, an expected day
 * worked out from the first forecast date, a wind arrow's angle, and camera 17's expected history
 * entries.
 */
package com.cyvarix.webcams;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.MimeTypeMap;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;

import catalogstub.CatalogServer;

import static com.cyvarix.webcams.CameraPageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Weather, history and snapshots of the camera page, opened from a cell of the list. */
public class CameraExtrasTest extends AppTest {

    @After
    public void close() {
        closeAll();
    }

    /**
     * Polls for up to Host's 10 second limit and returns the view, so a click can be chained on
     * it.
     */
    static View shownOnce(View view) throws Exception {
        Host.waitFor(() -> view.getVisibility() == View.VISIBLE);
        return view;
    }

    /** The first camera's weather badge, once shown. */
    static View firstBadge() throws Exception {
        // Opens the first cell's camera page and waits for its weather layout, which is shown
        // later than the page itself.
        return shownOnce(page(openCell(1)).findViewById(R.id.weatherLinearLayout));
    }

    /** Day, date, max, min and wind of a forecast row. */
    static String row(TableLayout table, int i) {
        View row = table.getChildAt(i);
        // Joins the five texts with single spaces, in the same form day builds.
        return text(row, R.id.dayOfWeekTextView) + " " + text(row, R.id.dateTextView) + " " + text(row, R.id.maxTempTextView)
                + " " + text(row, R.id.minTempTextView) + " " + text(row, R.id.windSpeedTextView);
    }

    /** The stand-in's forecast day i, counted from the first date it sent. */
    static String day(int i, String rest) {
        // Counts from the first date the server sent, not from today, so the test holds on any
        // day. Day name and d MMMM yyyy use the default locale.
        LocalDate date = LocalDate.parse(WeatherActivity.forecast.weatherDays.get(0).date).plusDays(i);
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " "
                + date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault())) + " " + rest;
    }

    /** The angle the arrow is turned to by its animation. */
    static long degrees(View arrow) {
        Animation rotation = arrow.getAnimation();
        // The animation needs a size before it gives a matrix. A rotation puts its cosine in
        // MSCALE_X and its sine in MSKEW_Y.
        rotation.initialize(24, 24, 24, 24);
        Transformation t = new Transformation();
        rotation.getTransformation(rotation.getStartTime(), t);
        float[] v = new float[9];
        t.getMatrix().getValues(v);
        // atan2 gives -180 to 180 degrees. Adding 360 and taking mod 360 maps that to 0..359; for
        // example -135 becomes 225.
        return (Math.round(Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]))) + 360) % 360;
    }

    @Test
    public void weatherBadgeOpensTheForecastAndSettingsSwitchTheUnits() throws Exception {
        CamsActivity list = launchList();
        View badge = firstBadge();
        assertEquals("21°C", text(badge, R.id.temperatureTextView));
        assertEquals(R.drawable.ic_weather_sunny, shadowOf(((ImageView) badge.findViewById(R.id.weatherImageView)).getDrawable()).getCreatedFromResId());
        badge.performClick();
        WeatherActivity weather = follow(WeatherActivity.class);
        assertEquals("Oslo, Norway", title(weather));
        TableLayout table = weather.findViewById(R.id.tableLayout);
        assertEquals(5, table.getChildCount());
        assertEquals(day(0, "21°C 12°C 9 km/h"), row(table, 0));
        assertEquals(225, degrees(table.getChildAt(1).findViewById(R.id.windDirectionImageView)));
        // Waiting for the first row's icon makes sure its fetch has reached the server before the
        // request log is checked.
        shownOnce(table.getChildAt(0).findViewById(R.id.imageView));
        assertTrue(server.requests.contains("/media/weather/sunny.png?"));
        // Two backs leave the forecast and the camera page, returning to the list.
        back();
        back();

        drawer(list, R.id.nav_settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        settings.findViewById(R.id.fahrenheitRadioButton).performClick();
        settings.findViewById(R.id.mphRadioButton).performClick();
        back();

        // the app started anew keeps the units
        closeAll();
        // Clearing the static app state and the cached units makes the new launch load the saved
        // units, as a fresh start would.
        resetAppState();
        WeatherActivity.tempUnit = WeatherActivity.windUnit = "";
        launchList();
        badge = firstBadge();
        // 21°C is 69.8°F, shown as 70. In the table, 12°C is 53.6°F, shown as 54, and rows put a
        // space before the unit where the badge does not.
        assertEquals("70°F", text(badge, R.id.temperatureTextView));
        badge.performClick();
        assertEquals(day(0, "70 °F 54 °F 5 mph"), row(follow(WeatherActivity.class).findViewById(R.id.tableLayout), 0));
    }

    @Test
    public void weatherRowsKeepTheDaysParsedBeforeABadEntry() throws Exception {
        // A copy of the catalog, with one value of the cloudy day replaced by the quoted word
        // warm, is given to a second server through catalog.file. The property is cleared right
        // after start so later servers are not given it.
        Path data = Files.createTempFile("catalog", ".txt");
        String catalog = new String(getClass().getResourceAsStream("/catalog.txt").readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(data, catalog.replace("cloud|Cloudy|9|15|", "cloud|Cloudy|9|\"warm\"|"));
        System.setProperty("catalog.file", data.toString());
        CatalogServer badWeather = CatalogServer.start(0);
        System.clearProperty("catalog.file");
        try {
            Host.prepare(badWeather.base);
            launchList();
            View badge = firstBadge();
            assertEquals("21°C", text(badge, R.id.temperatureTextView));
            badge.performClick();
            TableLayout table = follow(WeatherActivity.class).findViewById(R.id.tableLayout);
            // Only the days parsed before the bad entry remain, so the table has two rows.
            assertEquals(2, table.getChildCount());
            assertEquals(day(1, "19°C 11°C 14 km/h"), row(table, 1));
        } finally {
            // Runs even when an assertion fails, so the extra server stops and the temp file goes.
            badWeather.stop();
            Files.delete(data);
        }
    }

    @Test
    public void historyShowsTheHourlySnapshotsNewestFirst() throws Exception {
        launchList();
        shownOnce(page(openCell(1)).findViewById(R.id.historyButton)).performClick();
        GridView grid = follow(HistoryActivity.class).findViewById(R.id.gridView);
        // One entry for each hour from 1 to 23 hours ago.
        assertEquals(23, grid.getAdapter().getCount());
        // Waits for at least two cells and for the first cell's image to finish loading, its
        // progress bar gone.
        Host.waitFor(() -> grid.getChildCount() > 1 && grid.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("1 hours ago", text(grid.getChildAt(0), R.id.textViewLike));
        assertEquals("2 hours ago", text(grid.getChildAt(1), R.id.textViewLike));

        grid.getChildAt(0).performClick();
        HistoryViewActivity view = follow(HistoryViewActivity.class);
        assertEquals("1 hours ago", title(view));
        // action_next walks from 2 to 23 hours ago, and one more step wraps back to the newest.
        for (int i = 2; i <= 23; i++) {
            select(view, R.id.action_next);
            assertEquals(i + " hours ago", title(view));
        }
        select(view, R.id.action_next);
        assertEquals("1 hours ago", title(view));
    }

    @Test
    public void anotherCamerasHistoryGetsNoneOfTheSnapshotsStillOnTheirWay() throws Exception {
        launchList();
        shownOnce(page(openCell(1)).findViewById(R.id.historyButton)).performClick();
        // create alone starts camera 1's loads. Its static entries are copied before a second
        // HistoryActivity replaces them.
        Robolectric.buildActivity(HistoryActivity.class, shadowOf(top()).getNextStartedActivity()).create();
        List<HistoryActivity.HistoryEntry> first = new ArrayList<>(HistoryActivity.historyEntries);
        // camera 2's history (it has no snapshots) while camera 1's 23 are on their way
        Robolectric.buildActivity(HistoryActivity.class, new Intent(top(), HistoryActivity.class).putExtra("camera_id", 2L)).create();
        // Once all of camera 1's images arrive, the static list must still hold camera 2's zero
        // entries.
        Host.waitFor(() -> first.stream().allMatch(entry -> entry.image != null));
        assertEquals(23, first.size());
        assertEquals(0, HistoryActivity.historyEntries.size());
    }

    /** Camera 17's entries (a snapshot every third hour UTC) at this UTC hour. */
    static List<String> everyThirdHour(int hour) {
        List<String> entries = new ArrayList<>();
        // Each ago from 1 to 23 maps to the UTC hour (hour - ago + 24) % 24 and is kept when
        // divisible by 3. Adding 24 does not change the test, since 24 divides by 3. At hour 2:
        // ago 1 is skipped, ago 2 gives hour 0, and ago 5 gives 21.
        for (int ago = 1; ago < 24; ago++) {
            if ((hour - ago + 24) % 3 == 0) {
                entries.add(ago + " hours ago: /history/17/" + (hour - ago + 24) % 24 + ".jpg");
            }
        }
        return entries;
    }

    @Test
    public void historySkipsEmptyHoursAndWrapsPastMidnight() throws Exception {
        CamsActivity list = launchList();
        // Two swipes move the pager to the third page, whose first cell is camera 17.
        swipe(list.findViewById(R.id.viewPager), true);
        swipe(list.findViewById(R.id.viewPager), true);
        shownOnce(page(openCell(1)).findViewById(R.id.historyButton)).performClick();
        // The hour is read before and after history opens, and either list is accepted in case the
        // UTC hour changes in between.
        int before = LocalTime.now(ZoneOffset.UTC).getHour();
        follow(HistoryActivity.class);
        int after = LocalTime.now(ZoneOffset.UTC).getHour();

        List<String> entries = new ArrayList<>();
        for (HistoryActivity.HistoryEntry entry : HistoryActivity.historyEntries) {
            // Stripping the server base and /media leaves the paths that everyThirdHour builds.
            entries.add(entry.hoursAgo + " hours ago: " + entry.url.replace(server.base + "/media", ""));
        }
        assertTrue(entries.toString(), entries.equals(everyThirdHour(before)) || entries.equals(everyThirdHour(after)));
    }

    @Test
    public void snapshotSavesTheNextFrameAndSnapshotsShowsSharesAndDeletesIt() throws Exception {
        // Snapshots go to the LiveCamera folder under EXTERNAL_STORAGE. It is emptied first so
        // file counts start at 0.
        File folder = new File(System.getenv("EXTERNAL_STORAGE"), "com.cyvarix.webcams/LiveCamera");
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            assertTrue(old.delete());
        }
        CamsActivity list = launchList();
        CameraActivity camera = openCell(1);
        View snapshot = page(camera).findViewById(R.id.snapshotButton);
        Host.waitFor(snapshot::isEnabled);

        snapshot.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Until permission is granted, a new frame arrives but nothing is saved. The grant then
        // gives one PNG and a toast.
        Bitmap frame = shown(camera);
        Host.waitFor(() -> shown(camera) != frame);
        assertEquals(0, folder.list().length);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Snapshot saved", ShadowToast.getTextOfLatestToast());
        File first = folder.listFiles()[0];
        assertTrue(first.getName().endsWith(".png"));

        // another, in a later second (files are named by the second)
        Host.waitFor(() -> System.currentTimeMillis() / 1000 > first.lastModified() / 1000 + 1 && snapshot.isEnabled());
        snapshot.performClick();
        Host.waitFor(() -> folder.list().length == 2);
        back();

        drawer(list, R.id.nav_snapshots);
        SnapshotsActivity snapshots = follow(SnapshotsActivity.class);
        // Titles read position/count, starting at 1.
        assertEquals("Snapshots - #1/2", title(snapshots));
        swipe(snapshots.findViewById(R.id.viewPager), true);
        assertEquals("Snapshots - #2/2", title(snapshots));

        // MimeTypeMap starts empty under Robolectric, so png is mapped here for the share intent
        // to get its type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        select(snapshots, R.id.action_share);
        Intent chooser = shadowOf(snapshots).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/png", share.getAction() + " " + share.getType());
        // The second page shares the first file saved, so pages run newest first.
        assertEquals(Uri.fromFile(first), share.getParcelableExtra(Intent.EXTRA_STREAM));

        select(snapshots, R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this snapshot?", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting removes the file from disk and from the pager, leaving #1/1.
        Host.waitFor(() -> !first.exists());
        assertEquals(1, folder.list().length);
        assertEquals("Snapshots - #1/1", title(snapshots));
    }
}
