/*
 * Loads the camera categories on a worker thread and lists them as rows showing name and count.
 * The request goes first to the catalog host. When that gives null or empty text, it is sent once
 * more with the host part swapped for a fixed fallback host. The answer then reaches
 * showCategories on the UI thread. A tap stores the chosen id and name in CamsActivity's static
 * fields and closes this screen, so the choice travels through shared static state, not through a
 * result intent.
 */
package com.cyvarix.webcams;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HttpUtil;

/**
 * The category list. A tap sets the list screen's category filter and returns to it.
 */
public class CategoryActivity extends AppCompatActivity {

    TableLayout categoryTable;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The country screen's layout is reused here. It supplies the tableLayout, progressBar and
        // contentLinearLayout ids used below.
        setContentView(R.layout.activity_country);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        categoryTable = findViewById(R.id.tableLayout);
        progressBar = findViewById(R.id.progressBar);

        // Push the content below the action bar
        LinearLayout contentLayout = findViewById(R.id.contentLinearLayout);
        TypedValue tv = new TypedValue();
        // resolveAttribute fails when the theme defines no action bar size, and the margin is then
        // left as the layout set it. The cast requires contentLayout's parent to be a
        // ConstraintLayout.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            // The dimension is converted for the screen density; for example, 56dp at density 2.0
            // gives a top margin of 112 px.
            params.setMargins(0, TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics()), 0, 0);
            contentLayout.setLayoutParams(params);
        }

        new Thread() {
            @Override
            public void run() {
                String url = "https://api.cams.example/cameras/categories.php?" + HttpUtil.buildStatsParams(CategoryActivity.this);
                // The comma-separated list is sent encoded as mjpeg%2Cmpeg%2Crtsp.
                url += "&protocol=" + HttpUtil.urlEncode("mjpeg,mpeg,rtsp");
                String result = HttpUtil.fetch(CategoryActivity.this, url, HttpUtil.DecodeMode.AES);
                // Empty text counts as a failure and triggers the single retry. If the retry also
                // fails, result is null.
                if (result == null || result.length() == 0) {
                    result = HttpUtil.fetch(CategoryActivity.this, url.replace("https://api.cams.example", "https://203.0.113.10"), HttpUtil.DecodeMode.AES);
                }
                // This final copy exists because the anonymous Runnable can only capture
                // effectively final locals.
                final String answer = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCategories(answer);
                    }
                });
            }
        }.start();
    }

    void showCategories(String answer) {
        // The spinner is hidden before the null check, so a failed load does not leave it running;
        // the table just stays empty.
        progressBar.setVisibility(View.GONE);
        if (answer == null) {
            return;
        }
        try {
            // Expects {"items":[{"id":..,"name":..,"count":..}]}. A missing key throws partway
            // through, rows already added stay, and the failure is logged and reported as
            // "error_json".
            JSONArray items = new JSONObject(answer).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                final int id = item.getInt("id");
                final String name = item.getString("name");

                // The row is inflated with a null parent, so row_country's root layout params are
                // not applied; the table gives it its own defaults.
                LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.row_country, null);
                ((TextView) row.findViewById(R.id.nameTextView)).setText(name);
                ((TextView) row.findViewById(R.id.countTextView)).setText("" + item.getInt("count"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // id and name are per-row final copies, so each listener hands over its
                        // own category.
                        CamsActivity.categoryId = id;
                        CamsActivity.categoryName = name;
                        finish();
                    }
                });
                categoryTable.addView(row);
            }
        } catch (Exception e) {
            Log.e("___CategoryActivity", "Exception", e);
            HttpUtil.sendStats(this, "error_json");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
