/*
 * Backs the grid of saved webcams: each position maps through webcamIds to a Webcam in
 * MyWebcamsActivity.webcamsById, and getView binds its name and image into a possibly recycled
 * cell. A tap opens MyWebcamViewActivity. The popup's edit item opens EditWebcamActivity. Its
 * delete item asks for confirmation, removes the row from tbl_my_webcams on a worker thread, then
 * messages the activity's refreshHandler from the UI thread. A missing image is requested once per
 * webcam by sending the position to imageHandler, and the cell shows a progress bar while
 * cachedImage is null.
 */
package com.cyvarix.webcams;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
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

import java.util.List;

public class MyWebcamsAdapter extends BaseAdapter
{
  MyWebcamsActivity activity;

  /**
   * Grid order: position n shows the webcam whose id is at index n.
   */
  List<Long> webcamIds;

  /**
   * Child views of one cell, stored as the view tag so that recycled views skip findViewById.
   */
  public class ViewHolder
  {
    TextView     nameText;

    ImageView    image;

    ProgressBar  progress;

    ImageButton  menuButton;

    // webcam currently bound to this (possibly recycled) view
    Webcam       webcam;
  }

  public MyWebcamsAdapter(MyWebcamsActivity activity, List<Long> ids)
  {
    this.webcamIds = ids;
    this.activity = activity;
  }

  @Override
  public int getCount()
  {
    return this.webcamIds.size();
  }

  @Override
  public Object getItem(int position)
  {
    // Returns the position as an Integer, not the Webcam or its id.
    return position;
  }

  @Override
  public long getItemId(int position)
  {
    // Item ids are positions, not webcam ids.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    View view;
    final ViewHolder holder;

    Long webcamId = this.webcamIds.get(position);

    final Webcam webcam = MyWebcamsActivity.webcamsById.get(webcamId);

    if (convertView == null)
    {
      holder = new ViewHolder();
      LayoutInflater inflater = LayoutInflater.from(this.activity);
      view = inflater.inflate(R.layout.grid_item, null);
      holder.nameText = view.findViewById(R.id.nameTextView);
      holder.image = view.findViewById(R.id.imageView);
      holder.progress = view.findViewById(R.id.progressBar);

      holder.menuButton = view.findViewById(R.id.menuImageButton);
      // The listener is attached only when a cell is created. It therefore reads holder.webcam at
      // click time, since a captured webcam would be out of date after the cell is recycled.
      holder.menuButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View imageButton)
        {
          final Webcam selectedWebcam = holder.webcam;

          PopupMenu popup = new PopupMenu(activity, imageButton);
          popup.inflate(R.menu.my_webcams_popup);

          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
          {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
              switch (item.getItemId())
              {
                case R.id.menu_my_webcams_edit:
                  Intent intent = new Intent(MyWebcamsAdapter.this.activity, EditWebcamActivity.class);

                  intent.putExtra("id", selectedWebcam.id);

                  MyWebcamsAdapter.this.activity.startActivity(intent);

                  return true;

                case R.id.menu_my_webcams_delete:
                  androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MyWebcamsAdapter.this.activity);

                  builder.setTitle(R.string.my_webcams_alert_title);
                  builder.setMessage(R.string.my_webcams_alert_message);

                  builder.setPositiveButton(R.string.my_webcams_alert_yes, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface alertDialog, final int which)
                    {
                      // The database delete runs off the UI thread; the refresh message is then
                      // posted back on the UI thread.
                      Thread thread = new Thread()
                      {
                        public void run()
                        {
                          SQLiteOpenHelper databaseHelper = new WebcamDatabaseHelper(MyWebcamsAdapter.this.activity);
                          SQLiteDatabase database = databaseHelper.getWritableDatabase();
                          // Deletes by SQLite rowid, using the webcam's id as the value.
                          database.delete("tbl_my_webcams", "rowid = ?", new String[] { Long.valueOf(selectedWebcam.id).toString() });
                          database.close();
                          databaseHelper.close();

                          MyWebcamsAdapter.this.activity.runOnUiThread(new Runnable()
                          {
                            public void run()
                            {
                              // An empty message is sent to refreshHandler once the row has been
                              // deleted.
                              Message message = Message.obtain();
                              message.setTarget(MyWebcamsAdapter.this.activity.refreshHandler);
                              message.sendToTarget();
                            }
                          });
                        }
                      };
                      thread.start();
                    }
                  });

                  // Choosing no only closes the dialog.
                  builder.setNegativeButton(R.string.my_webcams_alert_no, new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface alertDialog, final int which)
                    {
                    }
                  });

                  builder.show();

                  return true;
              }
              // Unknown menu ids return false, leaving the click unhandled.
              return false;
            }
          });

          popup.show();
        }
      });

      view.setTag(holder);
    }
    else
    {
      view = convertView;
      holder = (ViewHolder) view.getTag();
    }

    // Rebound on every call, including for recycled views, so the popup acts on the webcam now
    // shown.
    holder.webcam = webcam;

    // Created on each bind and capturing webcam directly, so taps always open the webcam currently
    // shown.
    final View.OnClickListener clickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        Intent intent = new Intent(MyWebcamsAdapter.this.activity, MyWebcamViewActivity.class);
        intent.putExtra("id", webcam.id);
        MyWebcamsAdapter.this.activity.startActivity(intent);
      }
    };

    view.setOnClickListener(clickListener);
    holder.nameText.setText(webcam.name);

    // A webcam without a JPEG URL shows the error icon and no progress bar.
    if ((webcam.jpegUrl != null) && (webcam.jpegUrl.length() > 0))
    {
      if (webcam.cachedImage == null)
      {
        // A recycled cell may still show another webcam's image.
        holder.progress.setVisibility(View.VISIBLE);
        holder.image.setImageDrawable(null);
        // imageRequested limits the request to one per webcam, since getView runs many times for
        // the same position.
        if (!webcam.imageRequested)
        {
          webcam.imageRequested = true;
          Message message = Message.obtain();
          // The handler receives the grid position as an Integer in obj.
          message.obj = new Integer(position);
          message.setTarget(this.activity.imageHandler);
          message.sendToTarget();
        }
        // Returns early, with the progress bar visible and the image cleared.
        return view;
      }
      holder.image.setImageDrawable(webcam.cachedImage);
    }
    else
    {
      holder.image.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.ic_my_webcams_error, null));
    }
    holder.progress.setVisibility(View.GONE);
    return view;
  }
}
