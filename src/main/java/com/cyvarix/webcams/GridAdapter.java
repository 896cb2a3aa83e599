/*
 * Fills a grid with the user's saved webcams, one cell per id in the given list, and looks each id
 * up in MyWebcamsActivity.itemsMap for the Camera to show. Cells are reused through a Holder kept
 * as the view tag, and each bind rewrites the holder's camera, the click target, the name and the
 * thumbnail state. The cell menu opens EditWebcamActivity or, after a confirmation dialog, deletes
 * the camera's row from tbl_my_webcams off the main thread and then messages the activity's
 * updateGridHandler. Missing thumbnails are requested by sending the cell position to the
 * activity's thumbnailHandler.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class GridAdapter extends BaseAdapter {

    private final static String TAG = "___GridAdapter";

    //Data
    List<Long> items;
    /**
     * The activity hosts the grid and supplies the updateGridHandler and thumbnailHandler used
     * below.
     */
    MyWebcamsActivity context;

    private static LayoutInflater inflater = null;

    public GridAdapter(MyWebcamsActivity c, List<Long> data) {
        //fill the data structures
        items = data;
        context = c;

        //get system service
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Both return the position itself; getView resolves cameras through the id list, not through
     * these.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final Holder holder;

        final Long id = items.get(position);
        // Every id in the list needs an entry in itemsMap, because the camera's fields are read
        // below without a null check.
        final Camera camera = MyWebcamsActivity.itemsMap.get(id);

        if ( convertView == null ) {
            holder = new Holder();

            View gridView = LayoutInflater.from(context).inflate(R.layout.grid_item, null);

            // init
            holder.nameTextView = gridView.findViewById(R.id.nameTextView);
            holder.img = gridView.findViewById(R.id.imageView);
            holder.progressBar = gridView.findViewById(R.id.progressBar);
            holder.menuImageButton = gridView.findViewById(R.id.menuImageButton);

            // Tints the menu icon white.
            holder.menuImageButton.getDrawable().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);

            // Attached only when the cell is first inflated. It acts on holder.camera, the camera
            // the cell shows when the menu opens.
            holder.menuImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Camera camera = holder.camera;
                    PopupMenu menu = new PopupMenu(context, v);
                    menu.inflate(R.menu.my_webcams_popup);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_my_webcams_edit:
                                    Intent intent = new Intent(context, EditWebcamActivity.class);
                                    // Only the camera's id is passed, as a long extra named id.
                                    intent.putExtra("id", camera.id);
                                    context.startActivity(intent);
                                    return true;
                                case R.id.menu_my_webcams_delete:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(R.string.my_webcams_alert_title);
                                    builder.setMessage(R.string.my_webcams_alert_message);
                                    builder.setPositiveButton(R.string.my_webcams_alert_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The delete runs on a background thread.
                                            // onPostExecute runs on the main thread and sends an
                                            // empty message to the activity's updateGridHandler
                                            // once the row is deleted.
                                            AsyncTask<String, Void, Long> task = new AsyncTask<String, Void, Long>() {

                                                @Override
                                                protected Long doInBackground(String... params) {
                                                    MyWebcamsSQLiteOpenHelper helper = new MyWebcamsSQLiteOpenHelper(context);
                                                    SQLiteDatabase db = helper.getWritableDatabase();
                                                    // Matches the SQLite rowid against the camera id,
                                                    // which is passed as a string argument.
                                                    db.delete("tbl_my_webcams", "rowid = ?", new String[]{Long.valueOf(camera.id).toString() } );
                                                    db.close();
                                                    helper.close();
                                                    return 0L;
                                                }

                                                @Override
                                                protected void onPostExecute(Long result) {
                                                    Message msg = Message.obtain();
                                                    msg.setTarget(context.updateGridHandler);
                                                    msg.sendToTarget();
                                                }
                                            };
                                            // doInBackground does not read the string argument.
                                            task.execute("");
                                        }
                                    });
                                    builder.setNegativeButton(R.string.my_webcams_alert_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                                    builder.show();
                                    return true;
                            }
                            // Other menu items are left unhandled.
                            return false;
                        }
                    });
                    menu.show();
                }
            });

            // properties
            gridView.setTag(holder);
            convertView = gridView;
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Rebound on every call, recycled or not, so the menu listener attached at inflation acts
        // on the camera now shown.
        holder.camera = camera;

        // Replaced on every bind, so a recycled cell opens the camera it now shows and not the one
        // it was created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyWebcamViewActivity.class);
                intent.putExtra("id", camera.id);
                context.startActivity(intent);
            }
        });

        holder.nameTextView.setText(camera.name);

        // Only cameras with a non-empty url_jpeg get a thumbnail; the rest show the error icon
        // with the progress bar hidden.
        if ( camera.url_jpeg != null && camera.url_jpeg.length() > 0 ) {
            if ( camera.thumbnailDrawable != null ) {
                holder.img.setImageDrawable(camera.thumbnailDrawable);
                holder.progressBar.setVisibility(View.GONE);
            }
            else {
                // A recycled cell may still show another camera's thumbnail.
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.img.setImageDrawable(null);
                // The flag stops repeat requests when getView runs again for the same camera
                // during scrolling or refreshes. The message carries the position, not the id.
                if ( !camera.isLoadingThumbnail ) {
                    camera.isLoadingThumbnail = true;

                    Message msg = Message.obtain();
                    msg.obj = new Integer(position);
                    msg.setTarget(context.thumbnailHandler);
                    msg.sendToTarget();
                }
            }
        }
        else {
            holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_my_webcams_error, null));
            holder.progressBar.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * View holder stored as the cell's tag, so a recycled cell skips findViewById and carries the
     * camera it last showed.
     */
    public class Holder {
        TextView nameTextView;
        ImageView img;
        ProgressBar progressBar;
        ImageButton menuImageButton;
        Camera camera;
    }

}
