/*
 * Shows a searchable list of countries with their camera counts, lets the user pick one and hands
 * the choice back through static fields of CamsActivity before closing. Each onStart fetches the
 * list on a background thread and fills the countries map. It then rebuilds the table rows on the
 * UI thread, giving each row the country id as its view id. filterCountries and highlightSelected
 * find entries through those ids, so the map and the table must stay in step. The search text
 * lives in the static searchQuery and is driven by the SearchView set up in onCreateOptionsMenu,
 * while a banner ad follows the activity lifecycle.
 */
package com.cyvarix.webcams;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HttpUtil;
import app.util.LocaleHelper;
import app.util.WindowHelper;

public class CountryActivity extends AppCompatActivity {

    /**
     * Static, so the last query outlives this activity and is put back into the SearchView when
     * the search icon is opened again.
     */
    public static String searchQuery = "";
    /**
     * Keyed by country id, in the order the server listed them; a repeated id replaces the value
     * but keeps its first position. Entries from earlier loads are never removed, only
     * overwritten.
     */
    public Map<Integer, CountryEntry> countries = new LinkedHashMap<>();

    AdView adView;
    LinearLayout contentLayout;
    LinearLayout adsLayout;
    TableLayout countryTable;
    ProgressBar progressBar;
    SearchView.SearchAutoComplete searchEditText;
    private SearchView searchView;
    SearchView.OnQueryTextListener queryListener;

    /**
     * isResume false tears down any existing banner and builds a new one; true resumes the current
     * banner, or builds one if none exists yet. adsLayout must already be set because the new view
     * is added to it.
     */
    private void updateAds(boolean isResume) {
        if (!isResume) {
            if (adView != null) {
                adsLayout.removeView(adView);
                adView.destroy();
                adView = null;
            }
        }

        if (adView == null) {

            // When the helper returns true no banner is created and adView stays null, so the
            // pause, resume and destroy steps skip it.
            if (RewardedAdsHelper.shouldShowAd(this)) {
                return;
            }

            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdClicked() {
                }
            });

            adsLayout.addView(adView);

            // Load ads into the adView.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } else {
            adView.resume();
        }
    }

    /**
     * Hides each row whose country name does not contain the query, ignoring case; a null or empty
     * query, or an empty name, leaves the row visible. For example, query "ger" keeps "Germany"
     * and hides "France". Rows are matched to entries by view id, so every row must have an entry
     * in the map.
     */
    void filterCountries() {
        for(int i=0; i<countryTable.getChildCount(); i++) {
            LinearLayout rowLayout = (LinearLayout) countryTable.getChildAt(i);
            int id = rowLayout.getId();

            CountryEntry country = countries.get(id);
            if(country.name != null && country.name.length() > 0 && searchQuery != null && searchQuery.length() > 0) {
                if(country.name.toLowerCase().indexOf(searchQuery.toLowerCase()) == -1) {
                    rowLayout.setVisibility(View.GONE);
                } else {
                    rowLayout.setVisibility(View.VISIBLE);
                }
            } else {
                rowLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The row whose view id equals id gets the first colour and every other row the second; if no
     * row has that id, all rows get the second colour.
     */
    void highlightSelected(int id) {
        for(int i=0; i<countryTable.getChildCount(); i++) {
            LinearLayout rowLayout = (LinearLayout) countryTable.getChildAt(i);
            if(id == rowLayout.getId()) {
                rowLayout.setBackgroundColor(Color.parseColor("#88e30613"));
            } else {
                rowLayout.setBackgroundColor(Color.parseColor("#ff000000"));
            }
        }
    }

    /**
     * Only the search action is handled, with its text taken from the "query" extra. setQuery with
     * submit true runs both listener callbacks, so the list is filtered and the field collapsed.
     * setIconified(false) then opens the field again with the query shown.
     */
    private void handleSearchIntent(Intent intent) {
        if(intent != null) {
            if ("com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
                String query = intent.getStringExtra("query");

                searchView.setQuery(query, true);
                searchView.setIconified(false);
                searchView.requestFocus();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search field; only when the field is closed or was never made
        // does back leave the activity.
        if(searchView == null || searchView.isIconified()) {
            super.onBackPressed();
        } else {
            if (!searchView.isIconified()) {
                searchView.clearFocus();
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WindowHelper.hideStatusBar(this);

        adsLayout = findViewById(R.id.adsLinearLayout);

        // The ads container is looked up first because updateAds adds the banner to it.
        updateAds(false);

        countryTable = findViewById(R.id.tableLayout);
        // Stays disabled until onStart has built the first set of rows.
        countryTable.setEnabled(false);

        progressBar = findViewById(R.id.progressBar);

        contentLayout = findViewById(R.id.contentLinearLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.country, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setQuery(searchQuery, false);
            }
        });

        queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke refilters the table at once; returning false leaves the default
                // handling to the SearchView.
                searchQuery = s;

                filterCountries();

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting collapses the field and keeps the text; no refilter is done here
                // because onQueryTextChange has already applied the same text.
                if (!searchView.isIconified()) {
                    searchView.clearFocus();
                    searchView.setIconified(true);
                    searchView.onActionViewCollapsed();
                }

                searchQuery = s;

                return true;
            }
        };

        searchView.setOnQueryTextListener(queryListener);

        searchEditText = searchView.findViewById(R.id.search_src_text);
        // The keyboard action key submits the stored query through the same listener, so it
        // collapses the field like a normal submit; the action is always consumed.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(queryListener != null) {
                    queryListener.onQueryTextSubmit(searchQuery);
                }
                return true;
            }
        });

        // A search intent that started the activity is handled here, once searchView exists.
        handleSearchIntent(getIntent());

        return true;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adsLayout.removeView(adView);
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // If the search field is open, onBackPressed only collapses it, so finish is
                // called as well to make Up always close the screen.
                onBackPressed();

                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An open search field is collapsed on return; its text and the current filter stay.
        if(searchQuery != null && searchView != null && !searchView.isIconified()) {
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        updateAds(true);

        // Push the content below the action bar
        final TypedValue tv = new TypedValue();
        // The theme's action bar height becomes the content's top margin, e.g. 56 dp at density 3
        // gives 168 px. The cast requires contentLayout to sit in a ConstraintLayout.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins(0, actionBarHeight, 0, 0);
            contentLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LocaleHelper.getLanguage();
        // The network and JSON work runs off the UI thread; only view changes go through
        // runOnUiThread.
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    // The query string carries HttpUtil's stats parameters plus the encoded list
                    // of accepted stream protocols.
                    String url = "https://api.cams.example/cameras/countries.php?" + HttpUtil.buildStatsParams(CountryActivity.this);
                    url += "&protocol=" + HttpUtil.urlEncode("mjpeg,mpeg,rtsp");
                    String result = HttpUtil.fetch(CountryActivity.this, url, HttpUtil.DecodeMode.AES);
                    // A null or empty reply leads to one retry with the same path and parameters,
                    // with a second host put in place of the base.
                    if(result == null || result.length() == 0) {
                        url = url.replace("https://api.cams.example", "https://203.0.113.10");
                        result = HttpUtil.fetch(CountryActivity.this, url, HttpUtil.DecodeMode.AES);
                    }

                    // Only null stops here. An empty reply goes on to the parser, fails there and
                    // is reported as error_json.
                    if (result == null) {
                        hideProgress();
                        return;
                    }

                    // A parse error is logged and reported, but the table below is still rebuilt
                    // from whatever the map holds. That includes entries parsed before the error
                    // and those from earlier loads.
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONArray jsonArray = json.getJSONArray("items");

                        for (Integer i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            countries.put(jsonObject.getInt("id"), new CountryEntry(jsonObject.getInt("id"), jsonObject.getString("name"), jsonObject.getInt("count")));
                        }
                    } catch (Exception e) {
                        Log.e("___CountryActivity", "Exception", e);
                        HttpUtil.sendStats(CountryActivity.this, "error_json");
                    }

                    CountryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // onStart loads again after every stop, so the rows are built anew.
                            countryTable.removeAllViews();
                            // Rows follow the map's order; a null value ends the loop, so later
                            // entries get no row.
                            for (Integer key : countries.keySet()) {
                                final CountryEntry entry = countries.get(key);
                                if(entry != null) {
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    LinearLayout rowLayout = (LinearLayout)inflater.inflate(R.layout.row_country, null);
                                    rowLayout.setClickable(true);
                                    rowLayout.setFocusable(true);
                                    // The view id is the country id, which is how filtering,
                                    // highlighting and selection reach the entry.
                                    rowLayout.setId(entry.id);

                                    rowLayout.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            final int action = event.getAction();

                                            // Lifting the finger, or a touch outside, stores the
                                            // chosen country in CamsActivity's static fields,
                                            // marks it and closes the screen. Returning false lets
                                            // the row's normal handling still see the event.
                                            switch (action & MotionEvent.ACTION_MASK) {
                                                case MotionEvent.ACTION_UP:
                                                case MotionEvent.ACTION_OUTSIDE:
                                                    CamsActivity.countryId = entry.id;
                                                    CamsActivity.countryName = entry.name;

                                                    highlightSelected(CamsActivity.countryId);

                                                    onBackPressed();
                                                    finish();

                                                    break;
                                            }

                                            return false;
                                        }
                                    });

                                    TextView tvName;
                                    TextView tvCount;

                                    tvName = rowLayout.findViewById(R.id.nameTextView);
                                    tvName.setText(entry.name);

                                    tvCount = rowLayout.findViewById(R.id.countTextView);
                                    // A count of 0 shows an empty cell rather than "0".
                                    if(entry.count == 0) {
                                        tvCount.setText("");
                                    } else {
                                        tvCount.setText("" + entry.count);
                                    }

                                    // New rows start visible; the current query is applied to them
                                    // only when the search text next changes.
                                    countryTable.addView(rowLayout);
                                } else {
                                    break;
                                }
                            }

                            progressBar.setVisibility(View.GONE);

                            countryTable.setEnabled(true);

                            // Marks the country chosen earlier; an id of 0 or less means nothing
                            // is selected.
                            if(CamsActivity.countryId > 0) {
                                highlightSelected(CamsActivity.countryId);
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any other failure, such as a network error, only hides the spinner and
                    // leaves the table as it was.
                    Log.e("___CountryActivity", "Exception", e);
                    hideProgress();
                }
            }
        };
        t.start();
    }

    /** Ends the spinner when no list came; the table stays as it was. */
    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * One country from the list: server id, display name and camera count. It is an inner class,
     * so each entry holds a reference to its activity, and toString gives just the name.
     */
    public class CountryEntry {
        int id;
        String name;
        int count;

        public CountryEntry(int id, String name, int count) {
            this.id = id;
            this.name = name;
            this.count = count;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
