/*
 * Launches the app as the launcher does and checks where it lands: a CamsActivity with a toolbar,
 * a StoppableViewPager and a start-side drawer whose menu runs from Webcams to Exit.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LauncherTest extends AppTest {

    @Test
    public void launcherStartsTheCatalogScreenWithToolbarDrawerAndPager() throws Exception {
        Activity activity = Host.launch().get();

        assertTrue(activity instanceof CamsActivity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertTrue(activity.findViewById(R.id.viewPager) instanceof StoppableViewPager);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // With animation off (false) the drawer is open at once, so no looper idling is needed
        // before the check.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        Menu items = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Fourteen items, with the first and last titles compared against string resources rather
        // than literals.
        assertEquals(14, items.size());
        assertEquals(activity.getString(R.string.nav_webcams), items.getItem(0).getTitle().toString());
        assertEquals(activity.getString(R.string.title_action_exit), items.getItem(13).getTitle().toString());
    }
}
