package com.cyvarix.webcams;

import android.app.Activity;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import catalogstub.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    /** Picks an item of the list screen's drawer as the user does: open the drawer, tap the item. */
    static void drawer(Activity list, int item) {
        DrawerLayout drawer = list.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        drawer.closeDrawer(GravityCompat.START, false); // the app's animated close, at its end
    }

    /** Follows the screen the activity started; the activity pauses under it. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> cls) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        from.pause();
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** The app keeps its state in static fields, which outlive one test in this JVM. */
    static void resetAppState() {
        synchronized (AppSettings.itemsLock) {
            AppSettings.itemsList.clear();
            AppSettings.itemsMap.clear();
        }
        AppSettings.totalItems = 0;
        AppSettings.device_uid = null;
        AppSettings.packageName = null;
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
