/*
 * Provides a form for adding a webcam or editing a saved one in the tbl_my_webcams table. When the
 * intent carries an "id" above 0, a background thread reads that row, and the form stays disabled
 * until the values are put into the fields on the UI thread. The floating button reads the fields
 * into ContentValues on the UI thread. A background thread then updates the row by rowid when
 * webcam.id is above 0, or inserts a new row otherwise, and closes the screen once the write is
 * done. The radio group switches between a still-image mode, with a refresh interval from the seek
 * bar, and an MJPEG mode, with a stream URL.
 */
package com.cyvarix.webcams;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import app.util.WindowHelper;

public class EditWebcamActivity extends AppCompatActivity {

    TextInputEditText nameEditText;
    TextInputEditText jpegEditText;
    TextInputEditText mjpegEditText;
    TextInputEditText usernameEditText;
    TextInputEditText passwordEditText;
    private RadioGroup typeRadioGroup;
    private RadioButton imageRadioButton;
    private RadioButton mjpegRadioButton;
    SeekBar intervalSeekBar;
    TextView intervalTextView;
    ProgressBar progressBar;

    /**
     * Holds the row being edited. Its id decides between update and insert, and its interval only
     * feeds the label, since saving reads the seek bar directly.
     */
    Webcam webcam = new Webcam();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_webcam);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // reset the background
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#FF27b769"));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WindowHelper.hideStatusBar(this);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View view) {
                // One save per form: a second tap would start a second insert.
                view.setEnabled(false);

                Thread t;
                // An id above 0 is set only from the intent extra and means an existing row is
                // updated; otherwise a new row is inserted.
                if(webcam.id > 0) {
                    final ContentValues values = new ContentValues();
                    values.put("name", nameEditText.getText().toString());

                    String url = jpegEditText.getText().toString();
                    if(url != null && !url.contains("http://") && !url.contains("https://")) {
                        url = "http://" + url;
                    }
                    values.put("url_jpeg", url);
                    // Seek bar position p is stored as (p+1)*5 seconds, so 0 gives 5 and 11 gives
                    // 60. MJPEG mode always stores 5, and with neither button checked the interval
                    // is 5 and url_mjpeg is empty.
                    if(imageRadioButton.isChecked()) {
                        values.put("interval", (intervalSeekBar.getProgress() + 1) * 5);
                    } else {
                        values.put("interval", 5);
                    }
                    if(mjpegRadioButton.isChecked()) {
                        String mjpeg = mjpegEditText.getText().toString();
                        if(mjpeg != null && !mjpeg.contains("http://") && !mjpeg.contains("https://")) {
                            mjpeg = "http://" + mjpeg;
                        }
                        values.put("url_mjpeg", mjpeg);
                    } else {
                        // Still-image mode clears the stream URL; the loader later picks the mode
                        // from whether this column is empty.
                        values.put("url_mjpeg", "");
                    }
                    values.put("username", usernameEditText.getText().toString());
                    values.put("password", passwordEditText.getText().toString());

                    // The database write runs off the UI thread, while the values were read from
                    // the views before the thread starts.
                    t = new Thread() {
                        @Override
                        public void run() {
                            SQLiteOpenHelper dbHelper = new WebcamDatabaseHelper(getApplicationContext());

                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            String[] args = { Long.valueOf(webcam.id).toString() };

                            // A rowid that matches no row changes nothing, and the screen still
                            // closes afterwards.
                            db.update("tbl_my_webcams", values, "rowid = ?", args);

                            db.close();
                            dbHelper.close();

                            EditWebcamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Closes the form only after the write has finished, on the UI
                                    // thread.
                                    onBackPressed();
                                }
                            });
                        }
                    };
                } else {
                    final ContentValues values = new ContentValues();
                    values.put("name", nameEditText.getText().toString());
                    String url = jpegEditText.getText().toString();
                    // Here empty text stays an empty string, without a scheme.
                    if(url != null && url.length() > 0 && !url.contains("http://") && !url.contains("https://")) {
                        url = "http://" + url;
                    }
                    values.put("url_jpeg", url);
                    if(imageRadioButton.isChecked()) {
                        values.put("interval", (intervalSeekBar.getProgress() + 1) * 5);
                    } else {
                        values.put("interval", 5);
                    }
                    if(mjpegRadioButton.isChecked()) {
                        String mjpeg = mjpegEditText.getText().toString();
                        if(mjpeg != null && mjpeg.length() > 0 && !mjpeg.contains("http://") && !mjpeg.contains("https://")) {
                            mjpeg = "http://" + mjpeg;
                        }
                        values.put("url_mjpeg", mjpeg);
                    } else {
                        values.put("url_mjpeg", "");
                    }
                    values.put("username", usernameEditText.getText().toString());
                    values.put("password", passwordEditText.getText().toString());

                    t = new Thread() {
                        @Override
                        public void run() {
                            SQLiteOpenHelper dbHelper = new WebcamDatabaseHelper(getApplicationContext());

                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            db.insert("tbl_my_webcams", null, values);

                            db.close();
                            dbHelper.close();

                            EditWebcamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    onBackPressed();
                                }
                            });
                        }
                    };
                }

                t.start();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        jpegEditText = findViewById(R.id.jpegEditText);
        mjpegEditText = findViewById(R.id.mjpegEditText);
        intervalSeekBar = findViewById(R.id.intervalSeekBar);
        intervalTextView = findViewById(R.id.intervalTextView);
        progressBar = findViewById(R.id.progressBar);
        // Shown only while an existing row is being loaded.
        progressBar.setVisibility(View.GONE);

        usernameEditText = findViewById(R.id.usernameEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        typeRadioGroup = findViewById(R.id.typeRadioGroup);
        imageRadioButton = findViewById(R.id.imageRadioButton);
        mjpegRadioButton = findViewById(R.id.mjpegRadioButton);


        // The form starts in the still-image layout, with the stream field hidden until MJPEG is
        // chosen.
        mjpegEditText.setVisibility(View.GONE);

        intervalTextView.setText(getResources().getString(R.string.edit_webcam_interval) + ": " + webcam.interval + " " + getResources().getString(R.string.edit_webcam_interval_seconds));
        // Position 0 stands for 5 seconds.
        intervalSeekBar.setProgress(0);
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // each step of the seek bar is 5 seconds
                webcam.interval = (progress + 1) * 5;

                intervalTextView.setText(getResources().getString(R.string.edit_webcam_interval) + ": " + webcam.interval + " " + getResources().getString(R.string.edit_webcam_interval_seconds));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Each mode shows only its own inputs. Hidden fields keep their text, but saving writes
        // url_mjpeg only in MJPEG mode, while the image URL is saved in both modes.
        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButtonId) {
                switch (checkedRadioButtonId) {
                    case R.id.imageRadioButton:
                        mjpegEditText.setVisibility(View.GONE);
                        intervalSeekBar.setVisibility(View.VISIBLE);
                        intervalTextView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.mjpegRadioButton:
                        mjpegEditText.setVisibility(View.VISIBLE);
                        intervalSeekBar.setVisibility(View.GONE);
                        intervalTextView.setVisibility(View.GONE);
                        break;
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // With no "id" extra, or an id of 0 or less, the form stays empty for a new webcam.
            if (bundle.containsKey("id")) {
                webcam.id = bundle.getLong("id", -1);
                if (webcam.id > 0) {
                    progressBar.setVisibility(View.VISIBLE);

                    // Every input is disabled while the row loads, so nothing typed is overwritten
                    // when the values arrive.
                    nameEditText.setEnabled(false);
                    jpegEditText.setEnabled(false);
                    mjpegEditText.setEnabled(false);
                    intervalSeekBar.setEnabled(false);
                    intervalTextView.setEnabled(false);
                    typeRadioGroup.setEnabled(false);
                    imageRadioButton.setEnabled(false);
                    mjpegRadioButton.setEnabled(false);
                    usernameEditText.setEnabled(false);
                    passwordEditText.setEnabled(false);
                    // Saving before the row is in the form would store the empty fields.
                    fab.setEnabled(false);

                    new Thread() {
                        @Override
                        public void run() {
                            SQLiteOpenHelper dbHelper = new WebcamDatabaseHelper(getApplicationContext());
                            SQLiteDatabase db = dbHelper.getReadableDatabase();
                            String query = "rowid = ?";
                            String[] projection = new String[]{
                                    "rowid",
                                    "name",
                                    "url_jpeg",
                                    "interval",
                                    "url_mjpeg",
                                    "username",
                                    "password"};

                            String[] queryParams = {Long.valueOf(webcam.id).toString()};
                            // The rowid clause limits the result to at most one row.
                            Cursor cursor = db.query(
                                    "tbl_my_webcams",     // The table to query
                                    projection,               // The array of columns to return (pass null to get all)
                                    query,                // The columns for the WHERE clause
                                    queryParams,                    // The values for the WHERE clause
                                    null,                   // don't group the rows
                                    null,                   // don't filter by row groups
                                    "rowid"                   // The sort order
                            );

                            // If no row matches, webcam keeps its starting values, and those are
                            // shown in the form.
                            if (cursor.moveToNext()) {
                                webcam.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                                webcam.jpegUrl = cursor.getString(cursor.getColumnIndexOrThrow("url_jpeg"));
                                webcam.mjpegUrl = cursor.getString(cursor.getColumnIndexOrThrow("url_mjpeg"));
                                webcam.interval = cursor.getInt(cursor.getColumnIndexOrThrow("interval"));
                                webcam.username = cursor.getString(cursor.getColumnIndexOrThrow("username"));
                                webcam.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
                            }

                            cursor.close();

                            db.close();
                            dbHelper.close();

                            EditWebcamActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nameEditText.setText(webcam.name);
                                    nameEditText.setEnabled(true);
                                    jpegEditText.setText(webcam.jpegUrl);
                                    jpegEditText.setEnabled(true);
                                    mjpegEditText.setText(webcam.mjpegUrl);
                                    mjpegEditText.setEnabled(true);

                                    // A stored stream URL selects MJPEG mode. Checking a button
                                    // fires the group listener, which shows or hides the matching
                                    // inputs.
                                    if(webcam.mjpegUrl != null && webcam.mjpegUrl.length() > 0) {
                                        mjpegRadioButton.setChecked(true);
                                    } else {
                                        imageRadioButton.setChecked(true);
                                    }
                                    typeRadioGroup.setEnabled(true);
                                    imageRadioButton.setEnabled(true);
                                    mjpegRadioButton.setEnabled(true);

                                    if (webcam.interval > 0) {
                                        // Turns seconds back into a position and keeps it in
                                        // 0..11, so 30 gives 5, 7 gives 0 (5 s) and 90 gives 11
                                        // (60 s). An interval of 0 or less puts the bar at 1,
                                        // which is 10 seconds.
                                        int progress = webcam.interval / 5 - 1;
                                        if (progress < 0) {
                                            progress = 0;
                                        }
                                        if (progress > 11) {
                                            progress = 11;
                                        }
                                        intervalSeekBar.setProgress(progress);
                                    } else {
                                        intervalSeekBar.setProgress(1);
                                    }
                                    intervalSeekBar.setEnabled(true);
                                    // If setProgress moved the bar, its listener has already reset
                                    // webcam.interval to that step's seconds. If the bar stayed at
                                    // 0, the stored value, such as 7, is shown unrounded.
                                    intervalTextView.setText(getResources().getString(R.string.edit_webcam_interval) + ": " + webcam.interval + " " + getResources().getString(R.string.edit_webcam_interval_seconds));
                                    intervalTextView.setEnabled(true);

                                    usernameEditText.setText(webcam.username);
                                    usernameEditText.setEnabled(true);
                                    passwordEditText.setText(webcam.password);
                                    passwordEditText.setEnabled(true);
                                    // The save button is enabled again only here, after every
                                    // field is filled.
                                    fab.setEnabled(true);

                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }.start();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes the form without saving.
                onBackPressed();

                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
