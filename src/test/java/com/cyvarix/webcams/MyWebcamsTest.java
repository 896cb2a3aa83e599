/*
 * Exercises the user's own webcams reached from the launcher's drawer: the grid, the add and edit
 * form, the delete question and the single webcam view. Tests seed rows directly into
 * tbl_my_webcams with insert and check what the screens stored with rows, both through
 * WebcamDatabaseHelper. Images and streams come from the server's /ipcam addresses, whose recorded
 * requests some assertions count. Helpers wait with Host.waitFor until spinners are gone and cells
 * are laid out, reading MyWebcamsActivity's static webcamIds and webcamsById to learn which webcam
 * each cell shows.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My webcams, from the launcher's drawer: add, edit, delete and view the user's own webcams. */
public class MyWebcamsTest extends AppTest {

    @Before
    public void decodeLikeADevice() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // what is no image decodes to null, as on Android
    }

    @Test
    public void addSavesJpegAndMjpegWebcamsAndTheGridShowsThem() throws Exception {
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        // The fab opens an empty add form.
        grid.get().findViewById(R.id.fab).performClick();
        EditWebcamActivity edit = open(grid, EditWebcamActivity.class).get();
        type(edit, R.id.nameEditText, "Gate");
        type(edit, R.id.jpegEditText, server.base + "/ipcam/secure/snapshot.jpg");
        ((SeekBar) edit.findViewById(R.id.intervalSeekBar)).setProgress(2);
        type(edit, R.id.usernameEditText, "admin");
        type(edit, R.id.passwordEditText, "secret");
        save(grid, edit);

        grid.get().findViewById(R.id.fab).performClick();
        edit = open(grid, EditWebcamActivity.class).get();
        type(edit, R.id.nameEditText, "Door");
        // With MJPEG chosen and the seek bar untouched, this row stores an empty url_jpeg and
        // interval 5.
        edit.findViewById(R.id.mjpegRadioButton).performClick();
        type(edit, R.id.mjpegEditText, server.base + "/ipcam/secure/video.mjpg");
        type(edit, R.id.usernameEditText, "admin");
        type(edit, R.id.passwordEditText, "secret");
        save(grid, edit);

        // Rows come back in insert order as six bar-joined columns, so an empty field shows as two
        // adjacent bars.
        assertEquals(Arrays.asList("Gate|" + server.base + "/ipcam/secure/snapshot.jpg|15||admin|secret",
                "Door||5|" + server.base + "/ipcam/secure/video.mjpg|admin|secret"), rows());
        List<View> cells = cells(grid.get(), 2);
        assertEquals(Arrays.asList("Gate"), Host.texts(cells.get(0)));
        assertEquals(400, thumbnailWidth(cells.get(0))); // the camera's 320x240 snapshot, fitted to 400x300
        assertEquals(Arrays.asList("Door"), Host.texts(cells.get(1)));
        // Door has only a stream address, and its cell shows the error drawable instead of a
        // thumbnail.
        assertTrue(showsErrorIcon(cells.get(1)));
    }

    @Test
    public void editLoadsTheRowIntoTheFormAndSavesTheChanges() throws Exception {
        insert("Yard", server.base + "/ipcam/snapshot.jpg", 30, "", "admin", "secret");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        // The only cell, through its menu's Edit.
        EditWebcamActivity edit = editForm(grid, 1, 0);
        assertEquals("Yard", text(edit, R.id.nameEditText));
        assertTrue(((RadioButton) edit.findViewById(R.id.imageRadioButton)).isChecked());
        // The stored 30 seconds comes back as step 5.
        assertEquals(5, ((SeekBar) edit.findViewById(R.id.intervalSeekBar)).getProgress());
        assertEquals("admin", text(edit, R.id.usernameEditText));
        assertEquals("secret", text(edit, R.id.passwordEditText));

        type(edit, R.id.nameEditText, "Back yard");
        edit.findViewById(R.id.mjpegRadioButton).performClick();
        type(edit, R.id.mjpegEditText, server.base + "/ipcam/video.mjpg");
        // A cleared password is stored as an empty string, the last column of the row below.
        type(edit, R.id.passwordEditText, "");
        save(grid, edit);

        // After the switch to MJPEG the JPEG address is kept and the interval is stored as 5, not
        // the loaded 30.
        assertEquals(Arrays.asList("Back yard|" + server.base + "/ipcam/snapshot.jpg|5|" + server.base + "/ipcam/video.mjpg|admin|"), rows());
        View cell = cells(grid.get(), 1).get(0);
        assertEquals(Arrays.asList("Back yard"), Host.texts(cell));
        // The kept JPEG address still yields the 400-wide thumbnail.
        assertEquals(400, thumbnailWidth(cell));
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndTheGridReloads() throws Exception {
        insert("Gate", server.base + "/ipcam/snapshot.jpg", 5, "", "", "");
        insert("Door", server.base + "/ipcam/snapshot.jpg", 5, "", "", "");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        // Delete from the menu of the first of two cells.
        menu(grid.get(), 2, 0, R.id.menu_my_webcams_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View shown = dialog.getWindow().getDecorView();
        // The dialog's four texts appear only after layout, so they are waited for.
        Host.waitFor(() -> Host.texts(shown).size() == 4);
        assertEquals(Arrays.asList("Delete webcam", "Delete this webcam?", "Cancel", "Delete"), Host.texts(shown));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Delete and reload finish asynchronously; once one row is left it must be Door, and the
        // grid's single cell must match.
        Host.waitFor(() -> rows().size() == 1);
        assertTrue(rows().get(0).startsWith("Door|"));
        assertEquals(Arrays.asList("Door"), Host.texts(cells(grid.get(), 1).get(0)));

        // an image asked for the second cell before the reload finds no webcam there
        Message.obtain(grid.get().imageHandler, 0, 1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Door"), Host.texts(cells(grid.get(), 1).get(0)));
    }

    @Test
    public void backOnTheScreenTheGridKeepsItsWebcamsWhileTheyReload() throws Exception {
        insert("Gate", server.base + "/ipcam/snapshot.jpg", 5, "", "", "");
        insert("Door", server.base + "/ipcam/snapshot.jpg", 5, "", "", "");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        cells(grid.get(), 2);
        // The screen goes through pause, stop, restart and resume, as on return; the adapter count
        // is read at once, before any reload completes.
        grid.pause().stop().restart().resume();
        assertEquals(2, ((GridView) grid.get().findViewById(R.id.gridView)).getAdapter().getCount());
        assertEquals(Arrays.asList("Door"), Host.texts(cells(grid.get(), 2).get(1)));
    }

    @Test
    public void aCellScrolledOntoAWebcamStillLoadingShowsTheSpinnerNotTheImageItHad() throws Exception {
        // Twelve webcams give the grid rows to scroll to.
        for (int i = 1; i <= 12; i++) {
            insert("Cam " + i, server.base + "/ipcam/snapshot.jpg", 5, "", "", "");
        }
        MyWebcamsActivity activity = openMyWebcams().get();
        GridView grid = activity.findViewById(R.id.gridView);
        // The wait ends only when every visible webcam has its image cached, so an image missing
        // after the scrolls belongs to a cell that scrolling showed.
        Host.waitFor(() -> activity.progressBar.getVisibility() == View.GONE && grid.getChildCount() > 0 && !grid.isLayoutRequested()
                && shown(grid).stream().allMatch(w -> w.cachedImage != null));
        // The top of child 2 minus the top of child 0 serves as one row's scroll distance.
        int row = grid.getChildAt(2).getTop() - grid.getChildAt(0).getTop();
        grid.scrollListBy(row); // down a row, up and down again before the new row's images come
        grid.scrollListBy(-row);
        grid.scrollListBy(row);

        List<Webcam> shown = shown(grid);
        // At least one shown webcam must be requested but not cached, or the loading case never
        // arose.
        assertTrue(shown.stream().anyMatch(w -> w.imageRequested && w.cachedImage == null));
        for (int i = 0; i < shown.size(); i++) {
            View cell = grid.getChildAt(i);
            assertEquals(shown.get(i).name, ((TextView) cell.findViewById(R.id.nameTextView)).getText().toString());
            // A webcam without a cached image must show an empty image view and a visible spinner,
            // and a cached one a drawable and no spinner, so a reused cell may not keep another
            // webcam's picture.
            boolean loading = shown.get(i).cachedImage == null;
            assertEquals(loading, ((ImageView) cell.findViewById(R.id.imageView)).getDrawable() == null);
            assertEquals(loading ? View.VISIBLE : View.GONE, cell.findViewById(R.id.progressBar).getVisibility());
        }
    }

    /** The webcams of the cells on screen. */
    static List<Webcam> shown(GridView grid) {
        List<Webcam> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Child i is adapter position firstVisiblePosition + i, mapped through the static id
            // list to its webcam.
            shown.add(MyWebcamsActivity.webcamsById.get(MyWebcamsActivity.webcamIds.get(grid.getFirstVisiblePosition() + i)));
        }
        return shown;
    }

    @Test
    public void viewShowsTheStreamOrRefetchesTheJpegUntilTheScreenIsLeft() throws Exception {
        insert("Door", "", 5, server.base + "/ipcam/secure/video.mjpg", "admin", "secret");
        insert("Gate", server.base + "/ipcam/snapshot.jpg", 5, "", "", "");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();

        // The first cell is Door, which has only an MJPEG address.
        cells(grid.get(), 2).get(0).performClick();
        ActivityController<MyWebcamViewActivity> view = open(grid, MyWebcamViewActivity.class);
        assertEquals("Door", view.get().getTitle().toString());
        ImageView image = view.get().findViewById(R.id.imageView);
        Host.waitFor(() -> image.getDrawable() != null);
        Bitmap first = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // A bitmap other than the first shows frames keep arriving.
        Host.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != first); // the stream's next frame
        view.pause().stop();
        shadowOf(Looper.getMainLooper()).idle(); // shows a frame handed over before the stop
        Bitmap last = ((BitmapDrawable) image.getDrawable()).getBitmap();
        Host.run(1000); // the stand-in sends a frame every 200 ms
        // Compared by identity: no new frame may appear after the stop.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap() == last);
        // The grid is brought back to resumed before its second cell is tapped, as returning from
        // the view would.
        grid.resume();

        cells(grid.get(), 2).get(1).performClick();
        // Counting starts before the view opens, so the first fetch plus the one 5 seconds later
        // make before + 2.
        int before = snapshots();
        view = open(grid, MyWebcamViewActivity.class);
        assertEquals("Gate", view.get().getTitle().toString());
        Host.waitFor(() -> snapshots() == before + 2); // fetched again after 5 s
        assertTrue(((ImageView) view.get().findViewById(R.id.imageView)).getDrawable() != null);
        view.pause().stop();
        // 6000 ms exceeds the 5-second interval, so a refetch still scheduled would have raised
        // the count.
        Host.run(6000);
        assertEquals(before + 2, snapshots());
    }

    @Test
    public void saveIsOffWhileTheFormLoadsTheRow() throws Exception {
        insert("Yard", server.base + "/ipcam/snapshot.jpg", 30, "", "admin", "secret");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        menu(grid.get(), 1, 0, R.id.menu_my_webcams_edit);
        Intent intent = shadowOf(grid.get()).getNextStartedActivity();
        grid.pause();
        // Only create runs, so the fab is checked before start and resume let the row load;
        // pausing the grid first matches the form covering it.
        ActivityController<EditWebcamActivity> form = Robolectric.buildActivity(EditWebcamActivity.class, intent).create();
        View fab = form.get().findViewById(R.id.fab);
        assertFalse(fab.isEnabled()); // a tap now would store the empty fields
        form.start().resume().visible();
        Host.waitFor(() -> form.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("Yard", text(form.get(), R.id.nameEditText));
        // Save is enabled once the row has filled the form.
        assertTrue(fab.isEnabled());
    }

    @Test
    public void intervalSeekBarMapsSteps0To11To5To60SecondsAndBack() throws Exception {
        // 60 seconds is the top of the range and 3 lies below its bottom.
        insert("Yard", server.base + "/ipcam/snapshot.jpg", 60, "", "", "");
        insert("Road", server.base + "/ipcam/snapshot.jpg", 3, "", "", "");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        EditWebcamActivity edit = editForm(grid, 2, 0);
        SeekBar seekBar = edit.findViewById(R.id.intervalSeekBar);
        assertEquals(11, seekBar.getProgress());
        assertEquals("Refresh interval: 60 seconds", text(edit, R.id.intervalTextView));
        seekBar.setProgress(0);
        assertEquals("Refresh interval: 5 seconds", text(edit, R.id.intervalTextView));
        // Step 0 is stored as 5 seconds.
        save(grid, edit);
        assertTrue(rows().get(0).startsWith("Yard|" + server.base + "/ipcam/snapshot.jpg|5|"));

        // Road's 3 seconds opens at step 0, the lowest step.
        assertEquals(0, ((SeekBar) editForm(grid, 2, 1).findViewById(R.id.intervalSeekBar)).getProgress());
    }

    @Test
    public void anAddressWithoutSchemeGetsHttpWhenEditedOrAdded() throws Exception {
        insert("Yard", "", 5, "", "", "");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        EditWebcamActivity edit = editForm(grid, 1, 0);
        String host = server.base.substring("http://".length());
        type(edit, R.id.jpegEditText, host + "/ipcam/snapshot.jpg");
        edit.findViewById(R.id.mjpegRadioButton).performClick();
        type(edit, R.id.mjpegEditText, host + "/ipcam/video.mjpg");
        save(grid, edit);

        assertEquals(Arrays.asList("Yard|" + server.base + "/ipcam/snapshot.jpg|5|" + server.base + "/ipcam/video.mjpg||"), rows());
        assertEquals(400, thumbnailWidth(cells(grid.get(), 1).get(0)));

        grid.get().findViewById(R.id.fab).performClick();
        edit = open(grid, EditWebcamActivity.class).get();
        type(edit, R.id.nameEditText, "Gate");
        type(edit, R.id.jpegEditText, host + "/ipcam/snapshot.jpg");
        save(grid, edit);
        // A new webcam, the second row, gets the same prefix and the default 5 seconds.
        assertEquals("Gate|" + server.base + "/ipcam/snapshot.jpg|5|||", rows().get(1));
        assertEquals(400, thumbnailWidth(cells(grid.get(), 2).get(1)));
    }

    @Test
    public void aWrongOrHalfLoginGivesTheErrorIconNotACrash() throws Exception {
        // Wrong sends a wrong password and Half a user name with an empty password, both to the
        // /ipcam/secure paths.
        insert("Wrong", server.base + "/ipcam/secure/snapshot.jpg", 5, server.base + "/ipcam/secure/video.mjpg", "admin", "guess");
        insert("Half", server.base + "/ipcam/secure/snapshot.jpg", 5, "", "admin", "");
        ActivityController<MyWebcamsActivity> grid = openMyWebcams();
        List<View> cells = cells(grid.get(), 2);
        assertTrue(showsErrorIcon(cells.get(0)));
        assertTrue(showsErrorIcon(cells.get(1)));

        cells.get(0).performClick();
        MyWebcamViewActivity view = open(grid, MyWebcamViewActivity.class).get();
        // The stream must have been requested and its parser stopped, and then no frame may be
        // showing.
        Host.waitFor(() -> server.requests.contains("/ipcam/secure/video.mjpg?") && !view.mjpegParser.running);
        assertNull(((ImageView) view.findViewById(R.id.imageView)).getDrawable());
    }

    static ActivityController<MyWebcamsActivity> openMyWebcams() throws Exception {
        // From the launcher, the drawer's My webcams item starts the grid, and open returns its
        // controller.
        ActivityController<? extends Activity> cams = Host.launch();
        drawer(cams.get(), R.id.nav_mywebcams);
        return open(cams, MyWebcamsActivity.class);
    }

    /** Picks an item of the menu of a cell of the grid (of n cells). */
    static void menu(MyWebcamsActivity grid, int n, int cell, int item) throws Exception {
        // The cell's menu button shows a popup, whose item is then run by id.
        cells(grid, n).get(cell).findViewById(R.id.menuImageButton).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /** The cell's menu Edit: the form once it has loaded the row. */
    static EditWebcamActivity editForm(ActivityController<MyWebcamsActivity> grid, int n, int cell) throws Exception {
        menu(grid.get(), n, cell, R.id.menu_my_webcams_edit);
        EditWebcamActivity edit = open(grid, EditWebcamActivity.class).get();
        // The form loads the row asynchronously; its spinner going away marks the fields as
        // filled.
        Host.waitFor(() -> edit.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return edit;
    }

    /** The form's fab saves; the form closes and the grid comes back. */
    static void save(ActivityController<MyWebcamsActivity> grid, EditWebcamActivity edit) throws Exception {
        edit.findViewById(R.id.fab).performClick();
        // Saving ends with the form finishing, which is waited for before the grid controller is
        // resumed.
        Host.waitFor(edit::isFinishing);
        grid.resume();
    }

    /** The grid's cells once n are shown, every image has loaded and the grid shows it. */
    static List<View> cells(MyWebcamsActivity activity, int n) throws Exception {
        GridView grid = activity.findViewById(R.id.gridView);
        // Webcams with an empty JPEG address never get a cached image, so they are left out;
        // otherwise a stream-only webcam would keep the condition false.
        Host.waitFor(() -> activity.progressBar.getVisibility() == View.GONE && grid.getChildCount() == n && !grid.isLayoutRequested()
                && MyWebcamsActivity.webcamsById.values().stream().allMatch(w -> w.jpegUrl.isEmpty() || w.cachedImage != null));
        List<View> cells = new ArrayList<>();
        // The first n children, in screen order.
        for (int i = 0; i < n; i++) cells.add(grid.getChildAt(i));
        return cells;
    }

    static int thumbnailWidth(View cell) {
        // The width of the bitmap the cell's image view holds, which tells a fitted thumbnail from
        // the camera's raw size.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth();
    }

    static boolean showsErrorIcon(View cell) {
        // The Robolectric shadow records which resource a drawable was made from, so the error
        // icon is found without comparing pixels.
        return shadowOf(((ImageView) cell.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId() == R.drawable.ic_my_webcams_error;
    }

    int snapshots() {
        // Only exact matches of /ipcam/snapshot.jpg? count, so requests to /ipcam/secure paths are
        // left out; the request list is copied before the stream reads it.
        return (int) new ArrayList<>(server.requests).stream().filter("/ipcam/snapshot.jpg?"::equals).count();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void insert(String name, String jpeg, int interval, String mjpeg, String user, String password) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("url_jpeg", jpeg);
        values.put("interval", interval);
        values.put("url_mjpeg", mjpeg);
        values.put("username", user);
        values.put("password", password);
        // A new helper opens the app's database, so the row lands in the table the screens read;
        // it is closed right after the insert.
        SQLiteDatabase db = new WebcamDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("tbl_my_webcams", null, values);
        db.close();
    }

    /** tbl_my_webcams in rowid order: name|url_jpeg|interval|url_mjpeg|username|password. */
    static List<String> rows() {
        SQLiteDatabase db = new WebcamDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<String> rows = new ArrayList<>();
        // getString returns the integer interval as text such as 15, and a null column would join
        // as the word null.
        try (Cursor c = db.rawQuery("SELECT name, url_jpeg, interval, url_mjpeg, username, password FROM tbl_my_webcams ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < 6; i++) row.add(c.getString(i));
                rows.add(String.join("|", row));
            }
        }
        db.close();
        return rows;
    }
}
