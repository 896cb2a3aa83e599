package com.cyvarix.webcams;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import catalogstub.CatalogServer;

/**
 * Each test runs the app on the Host, against one catalog stand-in for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static CatalogServer server;

    @Before
    public void startCatalog() throws IOException {
        if (server == null) {
            server = CatalogServer.start(0);
        }
        Host.prepare(server.base);
        server.events.clear();
        server.requests.clear();
        resetAppState();
    }

    /** The app keeps its state in static fields, which outlive one test in this JVM. */
    static void resetAppState() {
        synchronized (AppSettings.lock) {
            AppSettings.timestamps.clear();
            AppSettings.cache.clear();
        }
        AppSettings.mode = 0;
        AppSettings.pendingMessage = null;
        AppSettings.prefsName = null;
        AppSettings.adsDisabled = false;
        AppSettings.counters.clear();
        CamsActivity.categoryId = 0;
        CamsActivity.categoryName = "";
        CamsActivity.countryId = 0;
        CamsActivity.countryName = "";
        CamsActivity.randomOnly = false;
        CamsActivity.popularOnly = false;
        CamsActivity.videoOnly = false;
        CamsActivity.bookmarksOnly = false;
        CamsActivity.pendingReset = false;
        CamsActivity.searchQuery = "";
        CamsActivity.lastQueryKey = "";
        CamsActivity.loading = false;
        CountryActivity.searchQuery = "";
    }
}
