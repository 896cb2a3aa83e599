/*
 * Shows a paged grid of webcam thumbnails fetched in batches from a catalog server, with filters
 * (category, country, search, bookmarks, random, popular, video) kept in static fields that
 * buildCamsUrl turns into query parameters. refreshIfChanged compares a key built from those
 * filters with the last one and, when it differs or the list is empty, clears the shared
 * AppSettings list and map and calls loadCams, which fetches on a background thread, parses with
 * parseCamsPage under AppSettings.itemsLock and then updates page counts on the UI thread. The
 * pager adapter builds each page from gridItemsCount consecutive ids, stores the cell views on the
 * Webcam objects and posts one message per cell to imageHandler, which downloads that thumbnail on
 * its own thread; it also asks for the next batch as the user nears the end of the loaded items.
 * Alongside this the activity runs banner and rewarded ads and a subscription billing client whose
 * purchases set AppSettings.adsDisabled.
 */
package com.cyvarix.webcams;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.util.AppVersion;
import com.cyvarix.utils.Device;
import app.util.HttpUtil;
import app.util.NumberFormatter;
import app.util.WindowHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own navigation drawer listener and as the billing client's purchase, connection and
 * purchase-history listener, so all billing results come back into the methods below.
 */
public class CamsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener, BillingClientStateListener, PurchaseHistoryResponseListener {

    /**
     * Hosts one page view per grid page; the adapter is attached here in onCreate and reattached
     * by clearCams and onConfigurationChanged to force every page to be rebuilt.
     */
    private StoppableViewPager pager;
    /**
     * A single adapter instance is kept for the activity's life; setAdapter is called again with
     * this same object whenever the page set must be discarded.
     */
    private CamsPagerAdapter pagerAdapter;
    ProgressBar progressBar;
    LinearLayout noResultsLayout;
    LinearLayout noInternetLayout;
    /**
     * Index of the page last reported by finishUpdate; -1 means no page has been shown since the
     * last clearCams, which makes updateTitle print page 0 and updateMenu disable the next item.
     */
    int currentPage = -1;
    /**
     * Number of pages the server says exist, derived in loadCams as ceil(totalItems /
     * gridItemsCount); it drives the title and the enabled state of the next item, not the pager's
     * own count.
     */
    public static int pageCount;
    /**
     * Number of pages covered by items actually downloaded; getCount returns this, so the pager
     * can never be swiped past data that has not arrived yet.
     */
    public static int loadedPageCount;
    /**
     * Starts true and is cleared only in onResume; while it is true loadCams discards fetched data
     * and skips all page updates.
     */
    boolean paused = true;
    /**
     * Set when the user asks to watch a rewarded ad before it has loaded; the load callback shows
     * the ad only if this is still true, and every dialog close or cancel clears it.
     */
    boolean adWaiting = false;
    Toast toast = null;
    /**
     * Captured in onCreateOptionsMenu; updateMenu does nothing until it is set, so calls made
     * before the menu exists are harmless.
     */
    Menu menu = null;

    /**
     * Each of these dialogs is dismissed and set back to null by the rewarded ad load callbacks,
     * so at most one stale reference survives between loads.
     */
    AlertDialog hideAdsDialog = null;
    AlertDialog hideAdsLoadingDialog = null;
    AlertDialog hideAdsNotReadyDialog = null;

    /**
     * Last pager size seen by the layout listener; a layout pass with the same width and height is
     * ignored, so cells are resized only once per real size change.
     */
    int lastWidth = 0;
    int lastHeight = 0;

    /**
     * Filter state shared by buildCamsUrl, updateTitle and refreshIfChanged; it is static, so it
     * outlives this activity instance and is read again on every onResume.
     */
    public static int categoryId = 0;
    public static String categoryName = "";
    public static int countryId = 0;
    public static String countryName = "";
    public static boolean randomOnly = false;
    public static boolean popularOnly = false;
    public static boolean videoOnly = false;
    public static boolean bookmarksOnly = false;

    /**
     * Part of the refresh key; setting it true makes the next refreshIfChanged see a different key
     * and reload, after which refreshIfChanged sets it back to false.
     */
    public static boolean pendingReset = false;
    private FirebaseAnalytics analytics;

    private com.google.android.gms.ads.AdView adView;
    private SearchView searchView;
    SearchView.SearchAutoComplete searchAutoComplete;
    /**
     * Trimmed search text; onQueryTextChange updates it on every keystroke, but it only reaches
     * the server when refreshIfChanged runs after a submit, reset or resume.
     */
    public static String searchQuery = "";

    LinearLayout adsContainer;

    private RewardedAd rewardedAd;

    /**
     * True only between a successful onBillingSetupFinished and a disconnect; it decides whether
     * the remove-ads item is visible and whether onResume starts a new connection.
     */
    boolean billingReady = false;
    boolean subscriptionsSupported = false;
    /**
     * Once the refresh button in the subscriptions dialog has been pressed, later dialogs from
     * this activity instance no longer offer it.
     */
    boolean subsRefreshed = false;
    private BillingClient billingClient;
    /**
     * Reports a completed acknowledgement with a short toast.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            Toast.makeText(CamsActivity.this, "Purchase acknowledged", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Held so that a row click or the refresh button can cancel the dialog from inside their own
     * listeners, which are created before the dialog itself.
     */
    AlertDialog subsDialog = null;

    /**
     * Stored so the keyboard's editor action can call the same submit logic directly with the
     * current searchQuery.
     */
    SearchView.OnQueryTextListener queryListener;

    Button resetButton;

    /**
     * Runs on the main looper; each message names one cell by its index in AppSettings.itemsList,
     * and handleMessage only starts a worker thread, so the network fetch never blocks the UI
     * thread.
     */
    public final Handler imageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Integer index posted by instantiateItem; it is an absolute position in
            // itemsList, not a slot number within the page.
            final Integer position = (Integer) msg.obj;

            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Carries the id and decoded image from the worker thread to the UI runnable;
                    // any failure leaves thumbnail null so the cell ends up with an empty image.
                    final ImageResult result = new ImageResult();

                    try {
                        result.imagePosition = position;

                        boolean listEmpty = false;

                        Webcam webcam = null;
                        // The lock is held only to read the id and Webcam; the download happens
                        // after it is released so other threads using itemsLock are not held up by
                        // the network.
                        synchronized (AppSettings.itemsLock) {
                            // An empty list means clearCams ran after the message was posted;
                            // camId stays 0 and nothing is downloaded.
                            if (AppSettings.itemsList.size() == 0) {
                                result.camId = 0;
                                result.thumbnail = null;
                                listEmpty = true;
                            }
                            if (!listEmpty) {
                                result.camId = AppSettings.itemsList.get(result.imagePosition);
                                webcam = AppSettings.itemsMap.get(result.camId);
                            }
                        }

                        // A null Webcam (id missing from the map) is skipped the same way as an
                        // empty list.
                        if (!listEmpty && webcam != null) {
                            // A fresh client is built for each thumbnail: 5 s to connect, 10 s to
                            // read or write, and no proxy even if the system defines one.
                            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                            clientBuilder.connectTimeout(5, TimeUnit.SECONDS);
                            clientBuilder.readTimeout(10, TimeUnit.SECONDS);
                            clientBuilder.writeTimeout(10, TimeUnit.SECONDS);
                            clientBuilder.proxy(Proxy.NO_PROXY);
                            OkHttpClient httpClient = clientBuilder.build();

                            Request.Builder requestBuilder = new Request.Builder();
                            // Both the headers and OkHttp's noCache control are set so a repeat
                            // visit fetches the camera's current snapshot instead of a stored
                            // copy.
                            requestBuilder.header("Cache-Control", "no-cache");
                            requestBuilder.header("Pragma", "no-cache");

                            CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                            cacheBuilder.noCache();
                            requestBuilder.cacheControl(cacheBuilder.build());

                            requestBuilder.url(webcam.thumbnail);

                            Request request = requestBuilder.build();
                            // The response is closed by try-with-resources; the whole body is read
                            // into memory and decoded into a Drawable, which is null if the bytes
                            // are not a decodable image.
                            try (Response response = httpClient.newCall(request).execute()) {
                                result.thumbnail = Drawable.createFromStream(new ByteArrayInputStream(response.body().bytes()), null);
                            } catch (IOException e) {
                                result.thumbnail = null;
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure, including an index that is out of range after the
                        // list changed, ends here and leaves the result with a null image.
                        result.thumbnail = null;
                    }

                    // The view update has to run on the UI thread; it looks the Webcam up again by
                    // id because destroyItem may have detached its views while the download was
                    // running.
                    CamsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            synchronized (AppSettings.itemsLock) {
                                // If the list was cleared during the download the result is
                                // dropped, since the views it belonged to no longer exist.
                                if (AppSettings.itemsList.size() == 0)
                                    return;

                                // The Webcam can be null here (for example camId 0); the resulting
                                // exception is caught and logged instead of crashing, and null
                                // view fields from destroyItem are skipped by the checks.
                                Webcam webcam = AppSettings.itemsMap.get(result.camId);
                                try {
                                    if (webcam.progressBar != null)
                                        webcam.progressBar.setVisibility(View.GONE);
                                    if (webcam.imageView != null)
                                        webcam.imageView.setImageDrawable(result.thumbnail);
                                } catch (Exception e) {
                                    Log.e("___CamsActivity", "onPostExecute", e);
                                }
                            }
                        }
                    });
                }
            };
            thread.start();
        }
    };

    /**
     * Plain holder passed from a thumbnail worker thread to its UI runnable.
     */
    public class ImageResult {
        public Drawable thumbnail = null;
        public long camId = 0;
        public int imagePosition = 0;
    }

    /**
     * Attached as the tag of each cell layout: position is the webcam's absolute index in
     * itemsList, and touchX/touchY hold the raw coordinates of the last press, used to tell a tap
     * from a swipe.
     */
    class TouchTag {
        public int position;
        public int touchX;
        public int touchY;

        public TouchTag(int position, int touchX, int touchY) {
            this.position = position;
            this.touchX = touchX;
            this.touchY = touchY;
        }
    }

    /**
     * Builds the catalog query for one batch. Example: pos 0, len 64, categoryId 5, every flag off
     * gives "...?pos=0&len=64&<stats>&protocol=<encoded mjpeg,mpeg,rtsp>&category_id=5". Bookmark
     * mode replaces category, country and search with the device id; random and popular are added
     * as bare flags with no value.
     */
    public static String buildCamsUrl(int pos, int len, Context context) {
        String url = "https://api.catalog.example/cameras/cameras.php?pos=" + pos + "&len=" + len + "&" + HttpUtil.buildStatsParams(context);
        // Video mode narrows the protocols to rtsp and mpeg, leaving out mjpeg.
        if (videoOnly) {
            url += "&protocol=" + HttpUtil.urlEncode("rtsp,mpeg");
        } else {
            url += "&protocol=" + HttpUtil.urlEncode("mjpeg,mpeg,rtsp");
        }
        // In bookmark mode the server is given only the device id, so any category, country or
        // search filter still set is ignored.
        if (bookmarksOnly) {
            url += "&device_uid=" + HttpUtil.urlEncode(AppSettings.device_uid);
        } else {
            if (categoryId > 0) {
                url += "&category_id=" + categoryId;
            }
            if (countryId > 0) {
                url += "&country_id=" + countryId;
            }
            if (searchQuery != null && searchQuery.length() > 0) {
                url += "&search=" + HttpUtil.urlEncode(searchQuery);
            }
        }
        // These two are appended independently of the other filters, so a category or search can
        // be combined with them if both are set.
        if (randomOnly) {
            url += "&random";
        }
        if (popularOnly) {
            url += "&popular";
        }
        return url;
    }

    /**
     * Builds the screen, chooses the grid size for the current orientation, sets up identity and
     * remote config, and attaches the pager; the first batch is not loaded here but by
     * refreshIfChanged in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cams);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        WindowHelper.hideStatusBar(this);

        analytics = FirebaseAnalytics.getInstance(this);

        // Portrait pages hold 8 cells and landscape pages 6; onConfigurationChanged switches
        // between the same two values.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppSettings.gridItemsCount = 8;
        } else {
            AppSettings.gridItemsCount = 6;
        }

        // The flag is static, so a value left true by an earlier instance would block every
        // loadCams call; clearing it here lets the first load run.
        loading = false;

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        progressBar = findViewById(R.id.progressBar);

        noResultsLayout = findViewById(R.id.noResultsLinearLayout);
        noInternetLayout = findViewById(R.id.noInternetLinearLayout);

        resetButton = findViewById(R.id.resetButton);
        // The background is mutated before tinting so the green SRC filter changes only this
        // button and not other views sharing the same drawable.
        int btnColor = Color.parseColor("#ff00ad5f");
        resetButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(btnColor, PorterDuff.Mode.SRC));

        // Stores the installed version name and code; versionCode is later compared with
        // latestVersionCode from the remote config to decide on the update prompt.
        try {
            PackageManager pm = this.getPackageManager();
            pm.getPackageInfo(getPackageName(), 0);
            AppSettings.versionName = AppVersion.getVersionName(this);
            AppSettings.versionCode = AppVersion.getVersionCode(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("___CamsActivity", "onCreate e " + e);
        }

        // Cached once per process; it is used to build the store link in the update dialog.
        if (AppSettings.packageName == null) {
            Context context = getApplicationContext();
            AppSettings.packageName = context.getPackageName();
        }

        // The Android ID is tried first and Device.getDeviceUID only if that returns null; the
        // value is shared through AppSettings and sent as device_uid.
        if (AppSettings.device_uid == null) {
            AppSettings.device_uid = Device.getAndroidID(this);
            if (AppSettings.device_uid == null)
                AppSettings.device_uid = Device.getDeviceUID(this);
        }

        // Without a device id the remote config is never requested, so no update prompt can
        // appear.
        if (AppSettings.device_uid != null) {
            loadAppConfig(AppSettings.device_uid);
        }

        adsContainer = findViewById(R.id.adsLinearLayout);

        // The pager's page count comes from loadedPageCount, which stays 0 until a batch has been
        // parsed.
        pagerAdapter = new CamsPagerAdapter(this);
        pager = findViewById(R.id.viewPager);
        pager.setAdapter(pagerAdapter);
        // Re-sizes the grid cells of every attached page when the pager's size changes; the first
        // branch stores the new size and returns early when it is unchanged.
        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (lastWidth != (right - left) || lastHeight != (bottom - top)) {
                    lastWidth = (right - left);
                    lastHeight = (bottom - top);
                } else {
                    return;
                }

                // cells are sized by hand only on API 22 and below
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    return;
                }
                // Each attached page's cells are set to the pager size divided by the grid's
                // columns and rows; with a 1080 x 1600 pager and a 2 x 4 grid each cell becomes
                // 540 x 400.
                int childCount = pager.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View rootView = pager.getChildAt(j);
                    GridLayout gridLayout = rootView.findViewById(R.id.gridLayout);
                    if (gridLayout == null) {
                        continue;
                    }
                    // Slots are numbered 1 to gridItemsCount, matching the linearLayout1..8 ids;
                    // if a page lacks a slot the resulting exception is logged and the loop moves
                    // on to the next slot.
                    for (int i = 1; i <= AppSettings.gridItemsCount; i++) {
                        LinearLayout layout = null;
                        try {
                            switch (i) {
                                case 1:
                                    layout = rootView.findViewById(R.id.linearLayout1);
                                    break;
                                case 2:
                                    layout = rootView.findViewById(R.id.linearLayout2);
                                    break;
                                case 3:
                                    layout = rootView.findViewById(R.id.linearLayout3);
                                    break;
                                case 4:
                                    layout = rootView.findViewById(R.id.linearLayout4);
                                    break;
                                case 5:
                                    layout = rootView.findViewById(R.id.linearLayout5);
                                    break;
                                case 6:
                                    layout = rootView.findViewById(R.id.linearLayout6);
                                    break;
                                case 7:
                                    layout = rootView.findViewById(R.id.linearLayout7);
                                    break;
                                case 8:
                                    layout = rootView.findViewById(R.id.linearLayout8);
                                    break;
                            }
                            GridLayout.LayoutParams params = (GridLayout.LayoutParams)layout.getLayoutParams();
                            params.width = pager.getWidth() / gridLayout.getColumnCount();
                            params.height = pager.getHeight() / gridLayout.getRowCount();
                            layout.setLayoutParams(params);
                        }
                        catch (Exception e) {
                            Log.e("___CamsActivity", "instantiateItem Exception", e);
                        }
                    }
                }
            }
        });

        // Copies the saved temperature and wind unit preferences into WeatherActivity's static
        // fields.
        WeatherActivity.tempUnit = SettingsActivity.getTempUnit(this);
        WeatherActivity.windUnit = SettingsActivity.getWindUnit(this);

        // Hands the activity to RateAppHelper, which decides on its own whether to prompt.
        RateAppHelper.checkAndPrompt(this);
    }

    /**
     * Inflates the menu, wires the search view, processes a search intent that launched the
     * activity, and sets which items are visible; everything is inside a try so a missing item
     * only logs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.cams, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView)searchItem.getActionView();
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the search field shows the query currently in effect rather than an
                    // empty box.
                    searchView.setQuery(searchQuery, false);
                }
            });
            queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Only records the text; nothing is reloaded until the query is submitted.
                    searchQuery = query.trim();

                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (!searchView.isIconified()) {
                        searchView.clearFocus();
                        searchView.setIconified(true);
                        searchView.onActionViewCollapsed();
                    }
                    // A submitted search drops every other filter, so results are never narrowed
                    // by an earlier category, country or mode; refreshIfChanged then reloads only
                    // if the key differs.
                    categoryId = 0;
                    categoryName = "";
                    countryId = 0;
                    countryName = "";
                    bookmarksOnly = false;
                    randomOnly = false;
                    popularOnly = false;
                    videoOnly = false;
                    searchQuery = query.trim();
                    refreshIfChanged();

                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryListener);
            searchAutoComplete = searchView.findViewById(R.id.search_src_text);
            // The keyboard action submits through the same listener with the already-trimmed
            // searchQuery; returning true marks the action as handled.
            searchAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (queryListener != null) {
                        queryListener.onQueryTextSubmit(searchQuery);
                    }
                    return true;
                }
            });

            // handleSearchIntent uses searchView without a null check, so it can only run after
            // searchView is assigned above; later intents arrive through onNewIntent.
            handleSearchIntent(getIntent());

            // onBillingSetupFinished and onBillingServiceDisconnected call invalidateOptionsMenu,
            // which reruns this method, so the item follows billingReady.
            MenuItem itemRemoveAds =  menu.findItem(R.id.action_remove_ads);
            if (billingReady) {
                itemRemoveAds.setVisible(true);
            } else {
                itemRemoveAds.setVisible(false);
            }

            this.menu = menu;
            updateMenu();
        } catch (Exception e) {
            Log.e("___CamsActivity", "onCreateOptionsMenu", e);
        }

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    /**
     * Handles the search action delivered by Google services: the query is submitted (which resets
     * filters and refreshes through onQueryTextSubmit), then the field is expanded and focused.
     * Requires searchView to be set already.
     */
    private void handleSearchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!"com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
            return;
        }
        String query = intent.getStringExtra("query");
        // Passing true submits immediately, which collapses the view; the next two calls open it
        // again with focus.
        searchView.setQuery(query, true);
        searchView.setIconified(false);
        searchView.requestFocus();
    }

    /**
     * Fetches remote app configuration on a background thread, retrying once on a fallback host,
     * stores the configuration days and the latest version, then on the UI thread schedules an
     * update prompt when the installed build is far enough behind.
     */
    private void loadAppConfig(String uid) {
        String urlString = "https://api.catalog.example/apps-configs.php?device_uid=" + HttpUtil.urlEncode(uid) + "&" + HttpUtil.buildStatsParams(this);

        Thread thread = new Thread() {
            @Override
            public void run() {
                String result = HttpUtil.fetch(CamsActivity.this, urlString, HttpUtil.DecodeMode.AES);
                // A null or empty reply triggers exactly one retry of the same path on the
                // fallback host; a second failure leaves the AppSettings values as they were.
                if (result == null || result.length() == 0) {
                    String fallbackUrl = urlString.replace("https://api.catalog.example", "https://203.0.113.10");
                    result = HttpUtil.fetch(CamsActivity.this, fallbackUrl, HttpUtil.DecodeMode.AES);
                }

                if (result != null && result.length() > 0) {
                    try {
                        JSONObject root = new JSONObject(result);

                        // "days" is required: if it is missing the exception skips the version
                        // fields too; the two version fields are optional.
                        AppSettings.configDays = root.getInt("days");
                        if (root.has("version_name")) {
                            AppSettings.latestVersionName = root.getString("version_name");
                        }
                        if (root.has("version_code")) {
                            AppSettings.latestVersionCode = root.getInt("version_code");
                        }
                    } catch (Exception e) {
                        // Parse failures are only reported through sendStats; the update check
                        // below still runs with whatever values AppSettings already held.
                        HttpUtil.sendStats(CamsActivity.this, "error_json");
                    }
                }

                CamsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The prompt appears 5 s later only when a positive latest code is at
                        // least 3 ahead. Example: installed 116, latest 120 gives 4 behind, so the
                        // dialog shows; latest 118 gives 2, so it does not; latest 0 means no
                        // config arrived.
                        long versionsBehind = AppSettings.latestVersionCode - AppSettings.versionCode;
                        if (AppSettings.latestVersionCode <= 0 || versionsBehind < 3)
                            return;

                        (new Handler(Looper.getMainLooper())).postDelayed(
                                new Runnable() {
                                    public void run() {
                                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(CamsActivity.this, R.style.NewVersionAlertDialogStyle);
                                        builder.setTitle(R.string.new_version_title);
                                        builder.setMessage(R.string.new_version_message);
                                        builder.setPositiveButton(R.string.new_version_update, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // Opens the store page for this package; when no app
                                                    // handles the market link the exception is logged
                                                    // and nothing else happens.
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppSettings.packageName)));
                                                } catch (ActivityNotFoundException e) {
                                                    Log.e("___CamsActivity", "No app opens the store link", e);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(R.string.new_version_later, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // User cancelled the dialog
                                            }
                                        });
                                        androidx.appcompat.app.AlertDialog newVersionDialog = builder.create();
                                        newVersionDialog.show();

                                        // Buttons exist only after show(), so the colours are set
                                        // afterwards, and the null checks guard a dialog that did
                                        // not create a button.
                                        Button negButton = newVersionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                        if (negButton != null) {
                                            negButton.setTextColor(ContextCompat.getColor(CamsActivity.this, R.color.colorNewVersionNegative));
                                        }
                                        Button posButton = newVersionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                        if (posButton != null) {
                                            posButton.setTextColor(ContextCompat.getColor(CamsActivity.this, R.color.colorNewVersionPositive));
                                        }
                                    }
                                }
                                , 5000);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Drops the rewarded ad reference and detaches and destroys the banner before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (rewardedAd != null) {
            rewardedAd = null;
        }
        if (adView != null) {
            adsContainer.removeView(adView);
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    /**
     * Resets the shared list, map and all counters together under the lock, so the image threads
     * and the adapter see an empty list at once; reattaching the adapter afterwards makes the
     * pager throw away every page it holds.
     */
    void clearCams() {
        synchronized (AppSettings.itemsLock) {
            AppSettings.itemsList.clear();
            AppSettings.itemsMap.clear();
            pageCount = 0;
            loadedPageCount = 0;
            currentPage = -1;
            // Zero total also stops instantiateItem from asking for more batches until loadCams
            // sets a new total.
            AppSettings.totalItems = 0;
        }
        updateMenu();
        // Calling setAdapter with the same adapter forces the pager to destroy its pages and
        // re-read getCount, which is now 0.
        pager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * With resume true an existing banner is only resumed; with false it is destroyed and rebuilt,
     * which re-checks RewardedAdsHelper.shouldShowAd after a reward or a purchase change. A new
     * banner is created only when shouldShowAd returns false.
     */
    private void updateBannerAd(boolean resume) {
        // When banner ads are turned off nothing is created, destroyed or resumed.
        if (!AppSettings.bannerAdsEnabled) {
            return;
        }
        if (!resume && adView != null) {
            adsContainer.removeView(adView);
            adView.destroy();
            adView = null;
        }
        if (adView == null) {
            // If shouldShowAd returns true no banner is built, so adView stays null and the next
            // call checks again.
            if (!RewardedAdsHelper.shouldShowAd(this)) {
                adView = new com.google.android.gms.ads.AdView(this);
                adView.setAdUnitId("<BANNER_AD_UNIT_ID>");
                adView.setAdSize(AdSize.BANNER);
                adView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }

                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
                adsContainer.addView(adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } else {
            adView.resume();
        }
    }

    /**
     * Starts loading the rewarded ad; rewardedAd must already exist, as it is created in
     * onOptionsItemSelected before the first call. When the user is not waiting, a loaded ad
     * simply stays ready for the next tap.
     */
    private void loadRewardedAd() {
        RewardedAdLoadCallback adLoadCallback =
                new RewardedAdLoadCallback() {
                    @Override
                    public void onRewardedAdLoaded() {
                        // A load that finishes while nobody is waiting does not open the ad.
                        if (!adWaiting)
                            return;

                        adWaiting = false;
                        if (hideAdsDialog != null) {
                            hideAdsDialog.dismiss();
                            hideAdsDialog = null;
                        }
                        if (hideAdsLoadingDialog != null) {
                            hideAdsLoadingDialog.dismiss();
                            hideAdsLoadingDialog = null;
                        }
                        if (hideAdsNotReadyDialog != null) {
                            hideAdsNotReadyDialog.dismiss();
                            hideAdsNotReadyDialog = null;
                        }

                        // Only shows when the ad reports itself loaded; any pending toast is
                        // cancelled first so it does not cover the ad.
                        if (rewardedAd.isLoaded()) {
                            if (toast != null) {
                                toast.cancel();
                            }
                            showRewardedAd();
                        }
                    }

                    // On failure every hide-ads dialog is closed and replaced by a not-ready
                    // dialog and toast; unlike the success path this does not depend on adWaiting.
                    @Override
                    public void onRewardedAdFailedToLoad(LoadAdError adError) {
                        adWaiting = false;

                        if (hideAdsDialog != null) {
                            hideAdsDialog.dismiss();
                            hideAdsDialog = null;
                        }
                        if (hideAdsLoadingDialog != null) {
                            hideAdsLoadingDialog.dismiss();
                            hideAdsLoadingDialog = null;
                        }
                        if (hideAdsNotReadyDialog != null) {
                            hideAdsNotReadyDialog.dismiss();
                            hideAdsNotReadyDialog = null;
                        }

                        // Both the close button and cancelling the dialog clear adWaiting, so a
                        // later successful load will not open the ad unasked.
                        AlertDialog.Builder builder = new AlertDialog.Builder(CamsActivity.this);
                        builder.setTitle(R.string.hide_ads);
                        Resources res = getResources();
                        String resString = res.getString(R.string.hide_ads_not_ready);
                        builder.setMessage(resString);
                        builder.setPositiveButton(R.string.hide_ads_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked
                                    adWaiting = false;
                                }
                            });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancel the dialog
                                adWaiting = false;
                            }
                        });
                        hideAdsNotReadyDialog = builder.create();
                        hideAdsNotReadyDialog.show();

                        toast = Toast.makeText(CamsActivity.this, R.string.hide_ads_not_ready, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                };

        rewardedAd.load(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Shows the loaded rewarded ad; earning the reward records a view, rebuilds the menu and
     * rebuilds the banner, and closing the ad starts loading the next one so it is ready for the
     * next request.
     */
    private void showRewardedAd() {
        RewardedAdCallback adCallback =
                new RewardedAdCallback() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        RewardedAdsHelper.recordView(CamsActivity.this);
                        invalidateOptionsMenu();

                        updateBannerAd(false);
                    }

                    @Override
                    public void onRewardedAdFailedToShow(AdError adError) {
                    }

                    @Override
                    public void onRewardedAdOpened() {
                    }

                    // Reloading on close keeps one ad in flight; it is shown automatically only if
                    // adWaiting is set again before it loads.
                    @Override
                    public void onRewardedAdClosed() {
                        loadRewardedAd();
                    }
                };
        rewardedAd.show(this, adCallback);
    }

    /**
     * A purchase counts only when its state is PURCHASED; it sets adsDisabled and rebuilds the
     * banner so the banner check runs again with the new state. Pending or other states change
     * nothing.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            purchase.isAcknowledged();
            // never taken: acknowledgement is switched off
            if (1 == 0) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePruchaseParams = acknowledgePurchaseParamsBuilder.build();
                billingClient.acknowledgePurchase(acknowledgePruchaseParams, acknowledgeListener);
            }

            AppSettings.adsDisabled = true;

            updateBannerAd(false);
        }
    }

    /**
     * On a successful history reply the current subscriptions are queried again through
     * restorePurchases; any other result is ignored.
     */
    @Override
    public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (PurchaseHistoryRecord purchase : list) {
            }

            restorePurchases();
        }
    }

    /**
     * New purchases are each passed to handlePurchase; a user cancel clears adsDisabled and
     * rebuilds the banner; every other response code is ignored.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            AppSettings.adsDisabled = false;

            updateBannerAd(false);
        }
    }

    /**
     * On success marks billing ready and rebuilds the menu to show the remove-ads item, then
     * restores subscriptions only if the device supports them; a failed setup leaves billingReady
     * false.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            billingReady = true;

            invalidateOptionsMenu();

            // subscriptionsSupported gates the remove-ads dialog in onOptionsItemSelected, so
            // unsupported devices get no dialog even when billing is ready.
            BillingResult br = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                subscriptionsSupported = true;
                restorePurchases();
            } else {
                subscriptionsSupported = false;
            }
        }
    }

    /**
     * Clearing billingReady hides the remove-ads item and makes the next onResume start a new
     * connection.
     */
    @Override
    public void onBillingServiceDisconnected() {
        billingReady = false;

        invalidateOptionsMenu();
    }

    /**
     * Synchronously queries owned subscriptions, records each SKU's purchase state in
     * AppSettings.counters for the subscriptions dialog, and sets adsDisabled when any is
     * PURCHASED. It only ever sets adsDisabled to true.
     */
    void restorePurchases() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchases = result.getPurchasesList();

        // An error or missing list leaves counters and adsDisabled unchanged.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            AppSettings.counters.put(purchase.getSku(), purchase.getPurchaseState());

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AppSettings.adsDisabled = true;

                updateBannerAd(false);
            }
        }
    }

    /**
     * Parses one catalog reply of the form {total, items[]}, appends each new webcam to the shared
     * map and list under the lock, and returns the server's total. Any error returns 0, but items
     * added before the error stay in the list.
     */
    public static Long parseCamsPage(Context context, String response) {
        try {
            JSONObject root = new JSONObject(response);

            Long total = root.getLong("total");

            JSONArray items = root.getJSONArray("items");
            synchronized (AppSettings.itemsLock) {
                // Fields read with get* are required and throw when missing; latitude and
                // longitude use optDouble and become NaN when absent.
                for (Integer i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    Webcam webcam = new Webcam();
                    webcam.id = item.getLong("id");
                    webcam.likes = item.getInt("likes");
                    webcam.country = item.getString("country");
                    webcam.city = item.getString("city");
                    webcam.latitude = item.optDouble("latitude");
                    webcam.longitude = item.optDouble("longitude");
                    webcam.thumbnail = item.getString("thumbnail");
                    webcam.lastSnapshot = item.getString("last_snapshot");

                    // Each stream URL ends up null when the key is missing or holds JSON null,
                    // which org.json's getString returns as the text "null".
                    webcam.mjpegUrl = null;
                    if (item.has("url_mjpeg")) {
                        webcam.mjpegUrl = item.getString("url_mjpeg");
                    }
                    if (webcam.mjpegUrl != null && webcam.mjpegUrl.equals("null")) {
                        webcam.mjpegUrl = null;
                    }

                    webcam.mpegUrl = null;
                    if (item.has("url_mpeg")) {
                        webcam.mpegUrl = item.getString("url_mpeg");
                    }
                    if (webcam.mpegUrl != null && webcam.mpegUrl.equals("null")) {
                        webcam.mpegUrl = null;
                    }

                    webcam.rtspUrl = null;
                    if (item.has("url_rtsp")) {
                        webcam.rtspUrl = item.getString("url_rtsp");
                    }
                    if (webcam.rtspUrl != null && webcam.rtspUrl.equals("null")) {
                        webcam.rtspUrl = null;
                    }

                    // Ids already in the map are skipped, so each id appears at most once in
                    // itemsList even if two batches overlap.
                    if (!AppSettings.itemsMap.containsKey(webcam.id)) {
                        AppSettings.itemsMap.put(webcam.id, webcam);
                        AppSettings.itemsList.add(webcam.id);
                    }
                }
            }

            // total counts every matching camera on the server, not the size of this batch;
            // loadCams turns it into pageCount.
            return total;
        } catch (Exception e) {
            Log.e("___CamsActivity", "parseLoadItems", e);
            HttpUtil.sendStats(context, "error_json");
        }
        return Long.valueOf(0);
    }

    /**
     * Static guard that allows one batch request at a time; further calls while it is true return
     * at once and are not queued.
     */
    public static boolean loading = false;
    /**
     * Requests one batch and updates paging when it arrives. pos is the first index to fetch and
     * len the count; instantiateItem passes the current list size as pos so batches append.
     */
    public void loadCams(int pos, int len) {
        if (loading) {
            return;
        }
        loading = true;

        // The progress bar and both empty-state layouts are reset before the request, so a stale
        // message is hidden during loading.
        progressBar.setVisibility(View.VISIBLE);

        noResultsLayout.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);

        final String url = buildCamsUrl(pos, len, this);
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Same two-host pattern as loadAppConfig: one retry on the fallback host when the
                // first reply is null or empty.
                String result = HttpUtil.fetch(CamsActivity.this, url, HttpUtil.DecodeMode.AES);
                if (result == null || result.length() == 0) {
                    String fallbackUrl = url.replace("https://api.catalog.example", "https://203.0.113.10");
                    result = HttpUtil.fetch(CamsActivity.this, fallbackUrl, HttpUtil.DecodeMode.AES);
                }

                int total = 0;
                // A failed fetch or a paused activity keeps the previous totalItems, so page
                // counts stay as they were.
                if (result != null && result.length() > 0 && !paused) {
                    total = parseCamsPage(CamsActivity.this, result).intValue();
                } else {
                    total = AppSettings.totalItems;
                }

                final int finalTotal = total;
                CamsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // totalItems and the loading flag are updated even when paused; the flag
                        // must be cleared before the early return or every later loadCams would be
                        // ignored.
                        AppSettings.totalItems = finalTotal;

                        progressBar.setVisibility(View.GONE);

                        loading = false;

                        if (paused)
                            return;

                        // Example: total 100 with 8 cells per page gives ceil(12.5) = 13 pages; 64
                        // loaded items give 8 loaded pages.
                        pageCount = (int)Math.ceil((float)finalTotal / (float)AppSettings.gridItemsCount);

                        synchronized (AppSettings.itemsLock) {
                            loadedPageCount = (int)Math.ceil((float)AppSettings.itemsList.size() / (float)AppSettings.gridItemsCount);

                            // An empty list shows the no-results layout during a search and the
                            // no-internet layout otherwise; an empty bookmark list shows neither.
                            if (AppSettings.itemsList.size() == 0) {
                                if (searchQuery != null && searchQuery.length() > 0) {
                                    noResultsLayout.setVisibility(View.VISIBLE);
                                } else if (!bookmarksOnly) {
                                    noInternetLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Makes the pager re-read getCount so newly loaded pages become reachable.
                        pagerAdapter.notifyDataSetChanged();

                        updateMenu();
                        updateTitle();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Each page is a view; page p shows itemsList indices p * gridItemsCount up to one less than
     * (p + 1) * gridItemsCount. The constructor argument is not used, as the inner class already
     * reaches the activity.
     */
    private class CamsPagerAdapter extends PagerAdapter {
        public CamsPagerAdapter(CamsActivity activity) {
        }

        /**
         * Any UI updates that happen immediately after the user swipes between pages
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after every pager update; when the visible page changed it stores the new index
            // and refreshes title and menu. It does nothing while the list is empty, so
            // currentPage keeps -1 after clearCams.
            ViewPager pager = (ViewPager) container;
            synchronized (AppSettings.itemsLock) {
                if (AppSettings.itemsList.isEmpty()) {
                    return;
                }
            }
            if (currentPage != pager.getCurrentItem()) {
                currentPage = pager.getCurrentItem();
                updateTitle();
                updateMenu();
            }
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // No implementation is needed.
        }

        /**
         * Returns loadedPageCount, or 0 for an empty list, so only pages whose items have arrived
         * can be shown.
         */
        @Override
        public int getCount() {
            synchronized (AppSettings.itemsLock) {
                if (AppSettings.itemsList.size() == 0) {
                    return 0;
                } else {
                    return loadedPageCount;
                }
            }
        }

        /**
         * Builds one page: inflates the layout for the current orientation, binds each webcam of
         * this page to slots 1..8 by storing the slot's views on the Webcam, posts a thumbnail
         * load per cell, blanks the unused slots, and asks for the next batch when near the end.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = (LayoutInflater) CamsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is chosen from the current orientation and must offer gridItemsCount
            // slots, 8 in portrait and 6 in landscape.
            LinearLayout itemView = (LinearLayout)inflater.inflate(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.cams_page_view_portrait : R.layout.cams_page_view_landscape, null);

            synchronized (AppSettings.itemsLock) {
                final GridLayout gridLayout = itemView.findViewById(R.id.gridLayout);

                int slotPos = 1;
                // Example: position 2 with 8 cells covers indices 16 to 23, stopping early when
                // the list is shorter.
                for (Integer i = AppSettings.gridItemsCount * position; i < AppSettings.gridItemsCount * position + AppSettings.gridItemsCount && i < AppSettings.itemsList.size(); i++) {
                    Long camId = AppSettings.itemsList.get(i);
                    Webcam webcam = AppSettings.itemsMap.get(camId);
                    try {
                        LinearLayout layout = null;
                        switch (slotPos) {
                            case 1:
                                // The views are stored on the shared Webcam so the thumbnail
                                // runnable can find them by id later; destroyItem clears them
                                // again.
                                webcam.progressBar = itemView.findViewById(R.id.progressBar1);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView1);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView1);
                                webcam.imageView = itemView.findViewById(R.id.imageView1);
                                layout = itemView.findViewById(R.id.linearLayout1);
                                break;
                            case 2:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar2);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView2);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView2);
                                webcam.imageView = itemView.findViewById(R.id.imageView2);
                                layout = itemView.findViewById(R.id.linearLayout2);
                                break;
                            case 3:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar3);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView3);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView3);
                                webcam.imageView = itemView.findViewById(R.id.imageView3);
                                layout = itemView.findViewById(R.id.linearLayout3);
                                break;
                            case 4:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar4);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView4);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView4);
                                webcam.imageView = itemView.findViewById(R.id.imageView4);
                                layout = itemView.findViewById(R.id.linearLayout4);
                                break;
                            case 5:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar5);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView5);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView5);
                                webcam.imageView = itemView.findViewById(R.id.imageView5);
                                layout = itemView.findViewById(R.id.linearLayout5);
                                break;
                            case 6:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar6);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView6);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView6);
                                webcam.imageView = itemView.findViewById(R.id.imageView6);
                                layout = itemView.findViewById(R.id.linearLayout6);
                                break;
                            case 7:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar7);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView7);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView7);
                                webcam.imageView = itemView.findViewById(R.id.imageView7);
                                layout = itemView.findViewById(R.id.linearLayout7);
                                break;
                            case 8:
                                webcam.progressBar = itemView.findViewById(R.id.progressBar8);
                                webcam.infoTextView = itemView.findViewById(R.id.infoTextView8);
                                webcam.likeTextView = itemView.findViewById(R.id.likeTextView8);
                                webcam.imageView = itemView.findViewById(R.id.imageView8);
                                layout = itemView.findViewById(R.id.linearLayout8);
                                break;
                        }

                        // The spinner stays until the thumbnail runnable hides it.
                        webcam.progressBar.setVisibility(View.VISIBLE);

                        // Builds "country, city" (for example "France, Lyon"), uses whichever part
                        // is present alone, and hides the text view when both are empty.
                        String info = "";

                        if (webcam.country != null && webcam.country.length() > 0) {
                            info = webcam.country;
                        }

                        if (webcam.city != null && webcam.city.length() > 0) {
                            info = info + (info.length() > 0 ? ", " : "") + webcam.city;
                        }

                        if (info.length() > 0) {
                            webcam.infoTextView.setText(info);
                        } else {
                            webcam.infoTextView.setText("");
                            webcam.infoTextView.setVisibility(View.GONE);
                        }

                        // The like count is shown through NumberFormatter.formatCount.
                        webcam.likeTextView.setText(NumberFormatter.formatCount(webcam.likes));

                        // Same manual cell sizing as the layout listener, applied only on API 22
                        // and below when the page is first built.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            if (gridLayout != null) {
                                try {
                                    GridLayout.LayoutParams params = (GridLayout.LayoutParams) layout.getLayoutParams();
                                    params.width  = pager.getWidth() / gridLayout.getColumnCount();
                                    params.height = pager.getHeight() / gridLayout.getRowCount();
                                    layout.setLayoutParams(params);
                                }
                                catch (Exception e) {
                                    Log.e("___CamsActivity", "instantiateItem Exception", e);
                                }
                            }
                        }

                        // The tag holds the absolute list index, which is what CameraActivity
                        // receives as "position".
                        layout.setTag(new TouchTag(i, 0, 0));
                        // Treats a press and release as a tap only when the pointer moved less
                        // than 15% of the cell's width and height. Example: in a 540 px cell, 80
                        // px is 14% and opens the camera, 81 px is 15% and does not. Returning
                        // true consumes every event.
                        layout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                    case MotionEvent.ACTION_POINTER_DOWN: {
                                        TouchTag tag = (TouchTag)v.getTag();
                                        if (tag != null) {
                                            tag.touchX = (int)event.getRawX();
                                            tag.touchY = (int)event.getRawY();
                                        }
                                        break;
                                    }

                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_POINTER_UP: {
                                        TouchTag tag = (TouchTag)v.getTag();
                                        if (tag != null) {
                                            int diffX = (int)Math.abs(tag.touchX - event.getRawX());
                                            int diffY = (int)Math.abs(tag.touchY - event.getRawY());
                                            // Integer percentages of the cell size, so the limit
                                            // scales with the grid and the orientation.
                                            int diffPercentX = diffX * 100 / v.getWidth();
                                            int diffPercentY = diffY * 100 / v.getHeight();
                                            if (diffPercentX < 15 && diffPercentY < 15) {
                                                Intent myIntent = new Intent(CamsActivity.this, CameraActivity.class);
                                                myIntent.putExtra("position", tag.position);
                                                CamsActivity.this.startActivity(myIntent);
                                            }
                                        }
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                    } catch (Exception e) {
                        Log.e("___CamsActivity", "instantiateItem Exception", e);
                    }

                    // One message per cell carrying the absolute index; imageHandler receives it
                    // on the main looper and starts that cell's download thread.
                    Message msg = Message.obtain();
                    msg.obj = new Integer(i);
                    msg.setTarget(imageHandler);
                    msg.sendToTarget();

                    slotPos++;
                }

                // Fills the slots after the last loaded item with empty placeholders. Example:
                // with 20 items, page 2 binds indices 16 to 19 in slots 1 to 4, then this loop
                // blanks slots 5 to 8; on a full page it does not run.
                for (Integer i = AppSettings.itemsList.size(); i < AppSettings.gridItemsCount * position + AppSettings.gridItemsCount; i++) {
                    try {
                        ProgressBar progressBar = null;
                        TextView infoTextView = null;
                        LinearLayout likeLayout = null;
                        FrameLayout frameLayout = null;
                        switch (slotPos) {
                            case 1:
                                progressBar = itemView.findViewById(R.id.progressBar1);
                                infoTextView = itemView.findViewById(R.id.infoTextView1);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout1);
                                frameLayout = itemView.findViewById(R.id.frameLayout1);
                                break;
                            case 2:
                                progressBar = itemView.findViewById(R.id.progressBar2);
                                infoTextView = itemView.findViewById(R.id.infoTextView2);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout2);
                                frameLayout = itemView.findViewById(R.id.frameLayout2);
                                break;
                            case 3:
                                progressBar = itemView.findViewById(R.id.progressBar3);
                                infoTextView = itemView.findViewById(R.id.infoTextView3);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout3);
                                frameLayout = itemView.findViewById(R.id.frameLayout3);
                                break;
                            case 4:
                                progressBar = itemView.findViewById(R.id.progressBar4);
                                infoTextView = itemView.findViewById(R.id.infoTextView4);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout4);
                                frameLayout = itemView.findViewById(R.id.frameLayout4);
                                break;
                            case 5:
                                progressBar = itemView.findViewById(R.id.progressBar5);
                                infoTextView = itemView.findViewById(R.id.infoTextView5);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout5);
                                frameLayout = itemView.findViewById(R.id.frameLayout5);
                                break;
                            case 6:
                                progressBar = itemView.findViewById(R.id.progressBar6);
                                infoTextView = itemView.findViewById(R.id.infoTextView6);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout6);
                                frameLayout = itemView.findViewById(R.id.frameLayout6);
                                break;
                            case 7:
                                progressBar = itemView.findViewById(R.id.progressBar7);
                                infoTextView = itemView.findViewById(R.id.infoTextView7);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout7);
                                frameLayout = itemView.findViewById(R.id.frameLayout7);
                                break;
                            case 8:
                                progressBar = itemView.findViewById(R.id.progressBar8);
                                infoTextView = itemView.findViewById(R.id.infoTextView8);
                                likeLayout = itemView.findViewById(R.id.likeLinearLayout8);
                                frameLayout = itemView.findViewById(R.id.frameLayout8);
                                break;
                        }

                        // A blank slot hides its spinner, text and likes and shows its frame
                        // layout instead; a missing likes layout is allowed.
                        progressBar.setVisibility(View.GONE);
                        infoTextView.setText("");
                        infoTextView.setVisibility(View.GONE);
                        if (likeLayout != null) {
                            likeLayout.setVisibility(View.GONE);
                        }
                        frameLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e("___CamsActivity", "instantiateItem Exception", e);
                    }

                    slotPos++;
                }

                // The page index is stored as the view's tag before the view is added to the
                // container.
                itemView.setTag(new Integer(position));
                container.addView(itemView, 0);

                // load the next batch when this page gets close to the end of the loaded items
                if (AppSettings.itemsList.size() < AppSettings.totalItems) {
                    // Example with 8 cells: on page 6 with 64 items loaded, 48 + 8 + 8 = 64
                    // reaches the end, so 64 more are requested from index 64; with 60 items the
                    // length is 64 - 4 = 60, ending the list on a page boundary. loadCams ignores
                    // the call while a load is running.
                    if (position * AppSettings.gridItemsCount + AppSettings.gridItemsCount + 8 >= AppSettings.itemsList.size()) {
                        loadCams(AppSettings.itemsList.size(), AppSettings.gridItemsCount * 8 - AppSettings.itemsList.size() % AppSettings.gridItemsCount);
                    }
                }

                return itemView;
            }
        }

        /**
         * Clears the view references on the page's webcams before removing the page, so thumbnail
         * results that arrive later skip those views instead of writing into a detached page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LinearLayout layout = ((LinearLayout)object);

            synchronized (AppSettings.itemsLock) {
                if (AppSettings.itemsList.size() > 0) {
                    for (Integer i = AppSettings.gridItemsCount * position; i < AppSettings.gridItemsCount * position + AppSettings.gridItemsCount && i < AppSettings.itemsList.size(); i++) {
                        Long camId = AppSettings.itemsList.get(i);
                        Webcam webcam = AppSettings.itemsMap.get(camId);
                        // Only runs when the list is non-empty; after clearCams there are no
                        // webcams left to detach.
                        webcam.loaded = false;
                        webcam.imageView = null;
                        webcam.progressBar = null;
                        webcam.infoTextView = null;
                    }
                }
            }

            container.removeView(layout);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No state is saved, so the pager rebuilds pages from the shared list instead of restoring
         * them.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

    /**
     * Sets the next and previous items' enabled state from the current page but keeps both hidden;
     * the hide-ads item is shown only when RewardedAdsHelper.shouldShowAd is false and the daily
     * number is at most 4.
     */
    void updateMenu() {
        try {
            if (menu == null)
                return;

            MenuItem itemNext = menu.findItem(R.id.action_next);
            // With currentPage -1 and pageCount 0 after a reset, 0 >= 0 disables the next item.
            if ((currentPage + 1) >= pageCount) {
                itemNext.setEnabled(false);
            } else {
                itemNext.setEnabled(true);
            }
            itemNext.setVisible(false);

            MenuItem itemPrev = menu.findItem(R.id.action_prev);
            if (currentPage == 0) {
                itemPrev.setEnabled(false);
            } else {
                itemPrev.setEnabled(true);
            }
            itemPrev.setVisible(false);

            // The daily number is read fresh each time, so a reward that changes it is reflected
            // on the next menu rebuild.
            int dailyNumber = RewardedAdsHelper.getDailyNumber(this);

            MenuItem itemHideAds = menu.findItem(R.id.action_hide_ads);
            if (RewardedAdsHelper.shouldShowAd(this) || dailyNumber > 4) {
                itemHideAds.setVisible(false);
            } else {
                itemHideAds.setVisible(true);
            }
        } catch (Exception e) {
            Log.e("___CamsActivity", "updateMenu", e);
        }
    }

    /**
     * Builds a title such as "<page label> 3/13 - Beaches" for page index 2 of 13 with a category
     * named Beaches; the label depends on orientation.
     */
    void updateTitle() {
        Resources res = getResources();

        String title = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? res.getString(R.string.page_number) : res.getString(R.string.page_number_portrait);
        title += " " + (currentPage + 1) + "/" + pageCount;
        // Only one suffix is added, chosen in the order category, country, search.
        if (categoryName.length() > 0) {
            title += " - " + categoryName;
        } else if (countryName.length() > 0) {
            title += " - " + countryName;
        } else if (searchQuery.length() > 0) {
            title += " - " + searchQuery;
        }
        setTitle(title);
    }

    /**
     * Converts the current page to the first item index under the old grid size and then to a page
     * under the new size, recomputes both page counts and rebuilds the pages. Example: portrait
     * page 3 starts at item 24, which is landscape page 24 / 6 = 4.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The landscape branch assumes the previous layout had 8 cells per page, and the
            // portrait branch assumes 6.
            int pos = currentPage * 8;
            AppSettings.gridItemsCount = 6;
            int page = (int)Math.floor((float)pos / (float)AppSettings.gridItemsCount);
            pageCount = (int)Math.ceil((float)AppSettings.totalItems / (float)AppSettings.gridItemsCount);

            synchronized (AppSettings.itemsLock) {
                loadedPageCount = (int)Math.ceil((float)AppSettings.itemsList.size() / (float)AppSettings.gridItemsCount);
            }

            // Reattaching the adapter drops pages built for the old grid; the jump to the new page
            // is made without animation.
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(page, false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Example: landscape page 5 starts at item 30, which is portrait page floor(30 / 8) =
            // 3.
            int pos = currentPage * 6;
            AppSettings.gridItemsCount = 8;
            int page = (int)Math.floor((float)pos / (float)AppSettings.gridItemsCount);
            pageCount = (int)Math.ceil((float)AppSettings.totalItems / (float)AppSettings.gridItemsCount);

            synchronized (AppSettings.itemsLock) {
                loadedPageCount = (int)Math.ceil((float)AppSettings.itemsList.size() / (float)AppSettings.gridItemsCount);
            }

            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(page, false);
        }
        updateTitle();
        updateMenu();
    }

    /**
     * Dispatches toolbar actions: page stepping, the rewarded hide-ads flow and the subscriptions
     * dialog; unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_prev) {
            if (currentPage > 0) {
                pager.setCurrentItem(currentPage - 1);
            }
            return true;
        } else if (itemId == R.id.action_next) {
            if ((currentPage + 1) < pageCount) {
                pager.setCurrentItem(currentPage + 1);
            }
            return true;
        } else if (itemId == R.id.action_hide_ads) {
            // The hide-ads dialog is offered only when the daily number is 1 to 4; for other
            // values the tap is consumed and nothing opens.
            int dailyNumber = RewardedAdsHelper.getDailyNumber(this);

            if (dailyNumber >= 1 && dailyNumber <= 4) {
                if (rewardedAd == null) {
                    // The rewarded ad is created and starts loading on the first tap, so the
                    // dialog may appear before it is ready.
                    rewardedAd = new RewardedAd(this, "<REWARDED_AD_UNIT_ID>");
                    loadRewardedAd();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.hide_ads);
                Resources res = getResources();
                // The message's "[n]" placeholder is filled with 15.
                String resString = res.getString(R.string.hide_ads_message).replace("[n]", "15");
                builder.setMessage(resString);
                builder.setPositiveButton(R.string.hide_ads_watch,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A ready ad is shown at once; otherwise adWaiting is set and a
                            // loading dialog appears, which the load callback dismisses before
                            // showing the ad.
                            if (rewardedAd.isLoaded()) {
                                // User clicked
                                adWaiting = false;
                                showRewardedAd();
                            } else {
                                // User clicked
                                adWaiting = true;

                                // The loading dialog's close button and cancel both clear
                                // adWaiting, so the ad will not open on its own after the user
                                // gives up.
                                AlertDialog.Builder builder = new AlertDialog.Builder(CamsActivity.this);
                                builder.setTitle(R.string.hide_ads);
                                Resources res = getResources();
                                String resString = res.getString(R.string.hide_ads_loading);
                                builder.setMessage(resString);
                                builder.setPositiveButton(R.string.hide_ads_close,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            adWaiting = false;
                                        }
                                    });
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // User cancel the dialog
                                        adWaiting = false;
                                    }
                                });
                                hideAdsLoadingDialog = builder.create();
                                hideAdsLoadingDialog.show();
                            }
                        }
                    });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        adWaiting = false;
                    }
                });
                hideAdsDialog = builder.create();
                hideAdsDialog.show();
            }
            return true;
        } else if (itemId == R.id.action_remove_ads) {
            // The subscriptions dialog needs a ready billing client with subscription support;
            // otherwise the tap is consumed silently.
            if (!billingReady || !subscriptionsSupported) {
                return true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(CamsActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setTitle(R.string.subscriptions_title);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_subscriptions, null);

            TableLayout tableLayout = dialogView.findViewById(R.id.tableLayout);

            // The three SKU ids are queried as subscriptions; the dialog is shown right away and
            // rows are added only when the query answers.
            List<String> skus = new ArrayList<>();
            skus.add("1month");
            skus.add("6month");
            skus.add("1year");
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(skus);
            skuDetailsParams.setType(BillingClient.SkuType.SUBS);
            // A failed query or a null list leaves the dialog with no rows.
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        // Rows are sorted by price in micros, cheapest first.
                        Collections.sort(skuDetailsList, new Comparator<SkuDetails>() {
                            @Override
                            public int compare(SkuDetails i1, SkuDetails i2) {
                                return Long.valueOf(i1.getPriceAmountMicros()).compareTo(Long.valueOf(i2.getPriceAmountMicros()));
                            }
                        });
                        for (SkuDetails skuDetails : skuDetailsList) {
                            String sku = skuDetails.getSku();
                            String price = skuDetails.getPrice();
                            String oldPrice = skuDetails.getOriginalPrice();
                            View rowView = inflater.inflate(R.layout.dialog_subscriptions_item, null);
                            TextView nameTextView = rowView.findViewById(R.id.nameTextView);
                            String title = skuDetails.getTitle();
                            // The name shown is the SKU title up to its last " (".
                            nameTextView.setText(title.substring(0, title.lastIndexOf(" (")));
                            TextView descrTextView = rowView.findViewById(R.id.descrTextView);
                            descrTextView.setText(skuDetails.getDescription());
                            descrTextView.setVisibility(View.GONE);

                            // States come from AppSettings.counters, which restorePurchases fills;
                            // a PURCHASED SKU shows the subscribed text under its name.
                            if (AppSettings.counters.containsKey(skuDetails.getSku())) {
                                int purchaseState = AppSettings.counters.get(skuDetails.getSku());
                                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    descrTextView.setText(getResources().getString(R.string.subscriptions_state));
                                    descrTextView.setVisibility(View.VISIBLE);
                                }
                            }
                            // With ads already disabled the arrow is hidden and, below, no click
                            // listener is set, so rows are only informational.
                            if (AppSettings.adsDisabled) {
                                ImageView iconImageView = rowView.findViewById(R.id.arrowImageView);
                                iconImageView.setVisibility(View.GONE);
                            }
                            TextView priceTextView = rowView.findViewById(R.id.priceTextView);
                            priceTextView.setText(price);
                            TextView periodTextView = rowView.findViewById(R.id.periodTextView);
                            String subscriptionText = "";
                            // The ISO 8601 periods P1M, P6M and P1Y map to suffixes; any other
                            // period gets none.
                            if (skuDetails.getSubscriptionPeriod().equals("P1M")) {
                                subscriptionText = " / " + getResources().getString(R.string.subscriptions_1month);
                            } else if (skuDetails.getSubscriptionPeriod().equals("P6M")) {
                                subscriptionText = " / " + getResources().getString(R.string.subscriptions_6months);
                            } else if (skuDetails.getSubscriptionPeriod().equals("P1Y")) {
                                subscriptionText = " / " + getResources().getString(R.string.subscriptions_1year);
                            }
                            periodTextView.setText(subscriptionText);
                            // Clicking a row closes the dialog and opens the purchase flow for
                            // that SKU; the outcome arrives in onPurchasesUpdated.
                            if (!AppSettings.adsDisabled) {
                                rowView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        subsDialog.cancel();
                                        subsDialog = null;
                                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                        flowParams.setSkuDetails(skuDetails);
                                        BillingResult responseCode = billingClient.launchBillingFlow(CamsActivity.this, flowParams.build());
                                        responseCode.getResponseCode();
                                    }
                                });
                            }
                            tableLayout.addView(rowView);
                        }
                    }
                }
            });

            builder.setView(dialogView);

            builder.setPositiveButton(R.string.subscriptions_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

            // The refresh button appears at most once per activity instance and only while ads are
            // not disabled.
            if (!subsRefreshed && !AppSettings.adsDisabled) {
                builder.setNegativeButton(R.string.subscriptions_refresh,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                subsRefreshed = true;
                                // The history reply comes to onPurchaseHistoryResponse, which
                                // calls restorePurchases to update counters and adsDisabled.
                                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, CamsActivity.this);
                                subsDialog.cancel();
                                subsDialog = null;
                            }
                        });
            }

            subsDialog = builder.create();
            subsDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Filter items reset every other filter, set their own and call refreshIfChanged; category and
     * country items keep only their own filter and open a chooser, and the list reloads through
     * onResume. Other items open screens, share or exit; the drawer is closed in every case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The main camera list clears every filter and the search.
        if (id == R.id.nav_camera) {
            categoryId = 0;
            categoryName = "";
            countryId = 0;
            countryName = "";
            bookmarksOnly = false;
            randomOnly = false;
            popularOnly = false;
            videoOnly = false;
            searchQuery = "";
            refreshIfChanged();
        } else if (id == R.id.nav_mywebcams) {
            Intent intent = new Intent(this, MyWebcamsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_stream) {
            Intent intent = new Intent(this, StreamActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_snapshots) {
            Intent intent = new Intent(this, SnapshotsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_map) {
            categoryId = 0;
            categoryName = "";
            countryId = 0;
            countryName = "";
            bookmarksOnly = false;
            randomOnly = false;
            popularOnly = false;
            videoOnly = false;
            searchQuery = "";
            // The list is emptied before the map opens, so refreshIfChanged on return sees an
            // empty list and reloads even though the key did not change.
            clearCams();
            Intent intent = new Intent(this, MapActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_bookmarks) {
            categoryId = 0;
            categoryName = "";
            countryId = 0;
            countryName = "";
            bookmarksOnly = true;
            randomOnly = false;
            popularOnly = false;
            videoOnly = false;
            searchQuery = "";
            refreshIfChanged();
        } else if (id == R.id.nav_categories) {
            // Categories keep categoryId and categoryName and clear the rest; the new category is
            // picked up by refreshIfChanged on the next onResume.
            countryId = 0;
            countryName = "";
            bookmarksOnly = false;
            randomOnly = false;
            popularOnly = false;
            videoOnly = false;
            searchQuery = "";
            Intent intent = new Intent(this, CategoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_countries) {
            // Countries keep countryId and countryName and clear the rest, mirroring the
            // categories branch.
            categoryId = 0;
            categoryName = "";
            bookmarksOnly = false;
            randomOnly = false;
            popularOnly = false;
            videoOnly = false;
            searchQuery = "";
            Intent intent = new Intent(this, CountryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_random) {
            categoryId = 0;
            categoryName = "";
            countryId = 0;
            countryName = "";
            bookmarksOnly = false;
            randomOnly = true;
            popularOnly = false;
            videoOnly = false;
            searchQuery = "";
            refreshIfChanged();
        } else if (id == R.id.nav_popular) {
            categoryId = 0;
            categoryName = "";
            countryId = 0;
            countryName = "";
            bookmarksOnly = false;
            randomOnly = false;
            popularOnly = true;
            videoOnly = false;
            searchQuery = "";
            refreshIfChanged();
        } else if (id == R.id.nav_video) {
            categoryId = 0;
            categoryName = "";
            countryId = 0;
            countryName = "";
            bookmarksOnly = false;
            randomOnly = false;
            popularOnly = false;
            videoOnly = true;
            searchQuery = "";
            refreshIfChanged();
        } else if (id == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            // Sharing reports a stats event and a select-content analytics event, then offers the
            // store link through a chooser.
            HttpUtil.sendStats(this, "share");

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "link");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.cyvarix.webcams");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.menu_share)));

        } else if (id == R.id.nav_exit) {
            // Exit asks for confirmation; confirming finishes the activity and ends the process,
            // which also discards all static filter and paging state.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.title_action_exit);
            builder.setMessage(R.string.message_exit);
            builder.setPositiveButton(R.string.title_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CamsActivity.this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
            builder.setNegativeButton(R.string.title_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Back first collapses an open search field, then closes an open drawer, and only otherwise
     * asks whether to exit.
     */
    @Override
    public void onBackPressed() {
        if (searchView != null && !searchView.isIconified()) {
            if (!searchView.isIconified()) {
                searchView.clearFocus();
                searchView.setIconified(true);
                searchView.onActionViewCollapsed();
            }
        } else {
            // Same exit confirmation as the drawer's exit item.
            DrawerLayout drawer = findViewById(R.id.drawer_layout);

            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.title_action_exit);
                builder.setMessage(R.string.message_exit);
                builder.setPositiveButton(R.string.title_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CamsActivity.this.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                });
                builder.setNegativeButton(R.string.title_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Reloads only when the filter key changed or the list is empty; after a failed load the list
     * is empty, so this retries.
     */
    public void onClickRefresh(View view) {
        refreshIfChanged();
    }

    /**
     * Clears every filter and the search text, collapses the search field and reloads through
     * refreshIfChanged; searchView must already exist, as it is used without a null check.
     */
    public void onClickReset(View view) {
        categoryId = 0;
        categoryName = "";
        countryId = 0;
        countryName = "";
        bookmarksOnly = false;
        randomOnly = false;
        popularOnly = false;
        videoOnly = false;
        searchQuery = "";
        searchView.setQuery("", false);
        if (!searchView.isIconified()) {
            searchView.clearFocus();
            searchView.setIconified(true);
            searchView.onActionViewCollapsed();
        }
        refreshIfChanged();
    }

    /**
     * Setting paused makes any load still in flight drop its data and skip the page update.
     */
    @Override
    protected void onPause() {
        paused = true;

        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Reloads from index 0 when the filter key differs from the last one or the list is empty.
     * Example key for category 5 alone: "false|5|0|false|false||false|false". A request covers 8
     * pages of the current grid.
     */
    void refreshIfChanged() {
        String stringToCheck = bookmarksOnly + "|" + categoryId + "|" + countryId + "|" + pendingReset + "|" + randomOnly + "|" + searchQuery + "|" + popularOnly + "|" + videoOnly;
        synchronized (AppSettings.itemsLock) {
            // The lock keeps the emptiness check and the clear together; clearCams takes the same
            // lock again, which Java's reentrant monitors allow.
            if (!lastQueryKey.equals(stringToCheck) || AppSettings.itemsList.size() == 0) {
                // pendingReset is cleared before the new key is stored, so the stored key always
                // records false and a later true forces one reload.
                pendingReset = false;

                lastQueryKey = bookmarksOnly + "|" + categoryId + "|" + countryId + "|" + pendingReset + "|" + randomOnly + "|" + searchQuery + "|" + popularOnly + "|" + videoOnly;

                // Clearing first means the pager shows no stale pages while the first batch of the
                // new query loads.
                clearCams();
                loadCams(0, AppSettings.gridItemsCount * 8);
            }
        }
    }

    /**
     * Static and initially empty, so the first refreshIfChanged in a process always loads.
     */
    public static String lastQueryKey = "";

    /**
     * Resumes the screen: collapses an open search field, clears paused, updates the menu, reloads
     * if the filters changed, resumes or builds the banner, and makes sure the billing client is
     * connected.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Collapsing here means returning from another screen shows the grid rather than an open
        // search box.
        if (searchQuery != null && searchView != null && !searchView.isIconified()) {
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        paused = false;
        updateMenu();

        refreshIfChanged();
        updateBannerAd(true);

        // The billing client is built on the first resume with this activity as the purchase
        // listener and pending purchases enabled.
        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingClient = builder.build();
        } else if (billingReady) {
            // An already-connected client needs no new connection.
            return;
        }
        // The connection result arrives in onBillingSetupFinished, or in
        // onBillingServiceDisconnected if it drops.
        billingClient.startConnection(this);
    }

}
