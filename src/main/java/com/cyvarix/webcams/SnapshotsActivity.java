/*
 * Pages through the files saved in the LiveCamera folder under CameraActivity.getStoragePath(),
 * newest first, one per ViewPager page. The page in view can be shared or deleted. onResume
 * reloads the snapshots list from disk. The adapter decodes each page's bitmap when the pager
 * creates it, and finishUpdate copies the pager's current item into selectedIndex and retitles. A
 * delete removes the file and its entry, clamps selectedIndex and rebuilds the pages; updateTitle
 * and onCreateOptionsMenu hide the actions once nothing is left.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.WindowHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SnapshotsActivity extends AppCompatActivity {

    /**
     * Kept newest first by loadSnapshots; most reads and writes here synchronize on the list
     * itself.
     */
    final List<Snapshot> snapshots = new ArrayList<Snapshot>();
    private SnapshotPagerAdapter adapter;
    private ViewPager pager;
    /**
     * Stays -1 until finishUpdate first copies the pager's current item; share and delete do
     * nothing while it is -1.
     */
    int selectedIndex = -1;

    /**
     * The title shows the 1-based position and the count: selectedIndex 2 with 5 snapshots gives
     * #3/5, and an empty list gives #0/0.
     */
    void updateTitle() {
        synchronized (snapshots) {
            if (snapshots.size() == 0) {
                setTitle(getResources().getString(R.string.menu_snapshots) + " - #0/" + snapshots.size());

                // Hide the delete button.
                invalidateOptionsMenu();
            }
            else {
                setTitle(getResources().getString(R.string.menu_snapshots) + " - #" + (selectedIndex + 1) + "/" + snapshots.size());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snapshots);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WindowHelper.hideStatusBar(this);

        pager = findViewById(R.id.viewPager);
        adapter = new SnapshotPagerAdapter();
        // The list is still empty at this point; onResume fills it.
        pager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.snapshots, menu);

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        synchronized (snapshots) {
            // Visibility follows the list size each time the menu is built or invalidated, so both
            // actions disappear once no snapshot is left.
            if (snapshots.size() > 0) {
                deleteItem.setVisible(true);
                shareItem.setVisible(true);
            } else {
                deleteItem.setVisible(false);
                shareItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // So Interstitial Ad is displayed.
                this.onBackPressed();

                this.finish();
                return true;
            case R.id.action_share:
            {
                try {
                    if (selectedIndex != -1) {
                        File file = new File(snapshots.get(selectedIndex).filePath);

                        // The text after the last dot is the extension: shot.png gives png and
                        // image/png; a name with no dot uses the whole name, and an unknown
                        // extension gives a null type.
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".") + 1));

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType(mimeType);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.snapshots_share)));
                    }
                } catch (Exception exception) {
                    // Any failure here, an index out of range included, is only logged.
                    Log.e("___SnapshotsActivity", "action_share", exception);
                }

                return true;
            }
            case R.id.action_delete: {
                // Nothing is deleted until the user confirms with the positive button.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.snapshots_alert_title);
                builder.setMessage(R.string.snapshots_alert_message);
                builder.setPositiveButton(R.string.snapshots_alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (selectedIndex != -1) {
                            synchronized (snapshots) {
                                File file = new File(snapshots.get(selectedIndex).filePath);
                                // The entry is removed only when the file itself was deleted; if
                                // delete returns false nothing changes and no message is shown.
                                if (file.delete()) {
                                    snapshots.remove(selectedIndex);

                                    // Clamps to the new last page: deleting index 2 of 3 leaves
                                    // size 2 and index 1; deleting the only snapshot leaves -1,
                                    // which the next check raises to 0.
                                    if (selectedIndex >= snapshots.size()) {
                                        selectedIndex = snapshots.size() - 1;
                                    }

                                    if (selectedIndex < 0) {
                                        selectedIndex = 0;
                                    }

                                    // getItemPosition returns POSITION_NONE, so the pager drops
                                    // and recreates every page.
                                    adapter.notifyDataSetChanged();
                                    pager.setCurrentItem(selectedIndex);
                                    updateTitle();

                                    if (snapshots.size() == 0) {
                                        // Re-attach the adapter so the pager drops its last page.
                                        pager.setAdapter(adapter);
                                    }
                                }
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.my_webcams_alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                builder.show();

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Stands for one file in the folder; the constructor ignores its argument, filePath is set
     * right after construction, and imageView is held only while the adapter has a page for it.
     */
    public class Snapshot {
        ImageView imageView;
        String filePath;

        public Snapshot(String name) {
        }
    }

    /**
     * Runs on the main thread from onResume, listing and sorting the files there.
     */
    void loadSnapshots() {
        synchronized (snapshots) {
            // Reload from disk without keeping the entries of an earlier load.
            snapshots.clear();
        }

        // mkdirs creates the folder if it is missing; listFiles returns null when it is still not
        // a readable directory, and the list then stays empty.
        File destDir = new File(CameraActivity.getStoragePath() + "LiveCamera/");
        destDir.mkdirs();

        File[] files = destDir.listFiles();
        if (files != null)
        {
            // Sorts oldest first by the sign of the lastModified difference: a file at 2000
            // against one at 1000 gives a positive value, so the newer file goes after.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    double value = (f1.lastModified() - f2.lastModified());
                    if (value > 0.0)
                        return 1;
                    else if (value < 0.0)
                        return -1;
                    else
                        return 0;
                }
            });

            // Subdirectories are skipped.
            for (File file : files) {
                if (file.isFile()) {
                    String filename = file.getName().replace(".png", "");
                    Snapshot snapshot = new Snapshot(filename);
                    snapshot.filePath = file.getAbsolutePath();

                    synchronized (snapshots) {
                        // Inserting each file at index 0 reverses the sorted order, so the newest
                        // file ends up first.
                        snapshots.add(0, snapshot);
                    }
                }
            }
        }

        // Called even when the folder is missing or empty, so the pager drops the pages of an
        // earlier load.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSnapshots();
    }

    private class SnapshotPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            synchronized (snapshots) {
                return snapshots.size();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent, then added to the container below.
            final LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.snapshot_view, null);
            synchronized (snapshots) {
                Snapshot snapshot = snapshots.get(position);
                snapshot.imageView = view.findViewById(R.id.imageView);

                // The full file is decoded on the main thread whenever a page is created; a file
                // that cannot be decoded gives null and the page shows no image.
                Bitmap bitmap = BitmapFactory.decodeFile(snapshot.filePath);

                snapshot.imageView.setImageBitmap(bitmap);
            }

            view.setTag(new Integer(position));
            container.addView(view, 0);
            return view;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        /**
         * The pager calls this when it finishes updating its pages, which is how selectedIndex
         * follows swipes and the title stays current.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            ViewPager viewPager = (ViewPager) container;

            synchronized (snapshots) {
                // With an empty list, selectedIndex keeps the value the delete handler gave it.
                if (snapshots.isEmpty())
                    return;

                // The title is only rebuilt when the page actually changed.
                if (selectedIndex != viewPager.getCurrentItem()) {
                    selectedIndex = viewPager.getCurrentItem();
                    updateTitle();
                }

            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the view from the current container
            synchronized (snapshots) {
                // After a delete the list may be shorter than the pager's old positions, so an
                // out-of-range page skips the snapshot and only its view is removed.
                if (snapshots.size() > 0 && position < snapshots.size()) {
                    Snapshot snapshot = snapshots.get(position);
                    snapshot.imageView = null;
                }
            }

            container.removeView((LinearLayout) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are always recreated when the data set changes.
            return POSITION_NONE;
        }
    }

}
