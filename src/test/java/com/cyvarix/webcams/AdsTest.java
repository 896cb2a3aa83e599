/*
 * Drives the list screen's two ad options through its menu and checks the dialogs, the menu's
 * visibility and which ads the app builds. Hide ads rests on the AppRewardedAds preferences: tests
 * record views and rewrite the saved Time and Date to step through the 15 minute hide and the
 * four-a-day limit. Remove ads lists subscriptions from the billing client, whose owned purchases
 * a test fills before launch. adsMade opens the camera page and My webcams to count banners and
 * see whether an interstitial is made.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hide ads (rewarded video) and Remove ads (subscriptions) from the list screen's menu. */
public class AdsTest extends AppTest {

    /**
     * Tests edit the Time and Date keys here directly, which ages a recorded view without waiting.
     */
    private final SharedPreferences rewarded = RuntimeEnvironment.getApplication().getSharedPreferences("AppRewardedAds", 0);

    @After
    public void unpaid() {
        // ownedPurchases is static, so without this a purchase added in one test would make the
        // next test's app look paid.
        BillingClient.ownedPurchases.clear();
    }

    private static MenuItem item(Activity activity, int id) {
        // Runs pending main-thread work first, so the menu rebuilt after invalidateOptionsMenu is
        // the one searched.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static AlertDialog openSubscriptions(Activity cams) {
        MenuItem remove = item(cams, R.id.action_remove_ads);
        assertTrue(remove.isVisible()); // billing is ready
        cams.onOptionsItemSelected(remove);
        // Idles so the dialog built by the menu action exists before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ViewGroup rows(AlertDialog subs) {
        return subs.findViewById(R.id.tableLayout);
    }

    /** A subscription row as shown: name, state (when shown), price / period, and ">" for its arrow. */
    private static String row(AlertDialog subs, int i) {
        // Builds strings such as "Remove ads for 6 months Active subscription $8.99 / 6 months".
        // The state appears only when visible, price and period join with no space, and " >" marks
        // a visible arrow.
        View row = rows(subs).getChildAt(i);
        TextView state = row.findViewById(R.id.descrTextView);
        return ((TextView) row.findViewById(R.id.nameTextView)).getText()
                + (state.getVisibility() == View.VISIBLE ? " " + state.getText() : "") + " "
                + ((TextView) row.findViewById(R.id.priceTextView)).getText()
                + ((TextView) row.findViewById(R.id.periodTextView)).getText()
                + (row.findViewById(R.id.arrowImageView).getVisibility() == View.VISIBLE ? " >" : "");
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        // Builds a purchase from JSON with productId, purchaseState and a token made from the sku.
        // The signature is empty.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"t-" + sku + "\"}", "");
    }

    /** The banners the camera page makes, and whether My webcams makes an interstitial. */
    private static String adsMade(Activity cams) {
        // Position 0 opens the first camera. The page is torn down before My webcams is opened
        // from the drawer.
        ActivityController<CameraActivity> page = Robolectric.buildActivity(CameraActivity.class,
                new Intent(cams, CameraActivity.class).putExtra("position", 0)).setup();
        int banners = 0;
        ViewGroup container = page.get().findViewById(R.id.adsLinearLayout);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only AdView children count as banners. Other views in the container are ignored.
            banners += container.getChildAt(i) instanceof AdView ? 1 : 0;
        }
        page.pause().stop().destroy();
        ((NavigationView) cams.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mywebcams, 0);
        // getNextStartedActivity gives the intent the drawer item fired, so My webcams starts with
        // the same intent the app sent.
        MyWebcamsActivity mine = Robolectric.buildActivity(MyWebcamsActivity.class, shadowOf(cams).getNextStartedActivity()).setup().get();
        return banners + " banner, interstitial " + (mine.interstitialAd != null);
    }

    @Test
    public void hideAdsOffersAVideoAndSaysWhenNoneIsReady() throws Exception {
        Activity cams = Host.launch().get();
        MenuItem hide = item(cams, R.id.action_hide_ads);
        assertTrue(hide.isVisible());

        cams.onOptionsItemSelected(hide);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Watch a short video to hide ads for 15 minutes.", shadowOf(offer).getMessage().toString());
        assertTrue(offer.isShowing());

        shadowOf(Looper.getMainLooper()).idle(); // the stand-in fills no ad
        assertFalse(offer.isShowing());
        String notReady = cams.getString(R.string.hide_ads_not_ready);
        // With no video ready, the offer closes and the not-ready text appears twice: as a new
        // dialog's message and as a toast.
        assertEquals(notReady, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(notReady, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterARewardedViewNoAdIsMadeAndHideAdsIsGoneFor15Minutes() throws Exception {
        // adCounter is static, so it is zeroed to give every run the same starting count.
        MyWebcamsActivity.adCounter = 0;
        Activity cams = Host.launch().get();
        // Waits for the list to hold items, since adsMade opens the camera at position 0.
        Host.waitFor(() -> AppSettings.itemsList.size() > 0);

        RewardedAdsHelper.recordView(cams); // as onUserEarnedReward does, then it refreshes the menu
        cams.invalidateOptionsMenu();
        assertFalse(item(cams, R.id.action_hide_ads).isVisible());
        assertEquals("0 banner, interstitial false", adsMade(cams));

        // Moving Time back 15 minutes and 1 second ends the hide period. Hide ads, the banner and
        // the interstitial all return.
        rewarded.edit().putLong("Time", System.currentTimeMillis() - 15 * 60 * 1000 - 1000).commit();
        cams.invalidateOptionsMenu();
        assertTrue(item(cams, R.id.action_hide_ads).isVisible());
        assertEquals("1 banner, interstitial true", adsMade(cams));
    }

    @Test
    public void hideAdsIsOfferedFourTimesADayAndAgainTheNextDay() throws Exception {
        Activity cams = Host.launch().get();
        for (int view = 1; view <= 4; view++) {
            RewardedAdsHelper.recordView(cams);
            // Each Time is moved 16 minutes back, so only the daily count decides visibility.
            // After views 1 to 3 the item shows; after view 4 it is gone.
            rewarded.edit().putLong("Time", System.currentTimeMillis() - 16 * 60 * 1000).commit();
            cams.invalidateOptionsMenu();
            assertEquals("after view " + view, view < 4, item(cams, R.id.action_hide_ads).isVisible());
        }

        // Yesterday's Date, in the yyyy-MM-dd form, starts a new day's count, so the item shows
        // again.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000));
        rewarded.edit().putString("Date", yesterday).commit();
        cams.invalidateOptionsMenu();
        assertTrue(item(cams, R.id.action_hide_ads).isVisible());
    }

    @Test
    public void removeAdsListsTheSubscriptionsAPurchaseLeftUnpaidKeepsAdsAndRestoreAsksAgain() throws Exception {
        Activity cams = Host.launch().get();
        AlertDialog subs = openSubscriptions(cams);
        assertEquals("Remove ads", shadowOf(subs).getTitle().toString());
        assertEquals(3, rows(subs).getChildCount());
        // Rows run 1 month, 6 months, 1 year, and each row carries an arrow while nothing is
        // owned.
        assertEquals("Remove ads for 1 month $1.99 / month >", row(subs, 0));
        assertEquals("Remove ads for 6 months $8.99 / 6 months >", row(subs, 1));
        assertEquals("Remove ads for 1 year $14.99 / year >", row(subs, 2));
        assertEquals("Restore purchases", subs.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Tapping a row closes the dialog. With nothing owned the purchase stays unpaid, so ads
        // stay on and Hide ads remains.
        rows(subs).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(subs.isShowing());
        assertFalse(AppSettings.adsDisabled);
        assertTrue(item(cams, R.id.action_hide_ads).isVisible());

        // Bought elsewhere: Restore purchases asks the store again.
        BillingClient.ownedPurchases.add(purchase("1year", Purchase.PurchaseState.PURCHASED));
        // The negative button, Restore purchases, asks for owned purchases again, so the 1year
        // purchase now turns ads off.
        subs = openSubscriptions(cams);
        subs.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.adsDisabled);
    }

    @Test
    public void aPaidSubscriptionShowsAsActiveWithoutArrowsAndDisablesAds() throws Exception {
        BillingClient.ownedPurchases.add(purchase("6month", Purchase.PurchaseState.PURCHASED));
        Activity cams = Host.launch().get();
        AlertDialog subs = openSubscriptions(cams);
        assertEquals("Remove ads for 1 month $1.99 / month", row(subs, 0));
        // With the 6month purchase PURCHASED, that row shows its Active state and every row loses
        // its arrow.
        assertEquals("Remove ads for 6 months Active subscription $8.99 / 6 months", row(subs, 1));
        assertEquals("Remove ads for 1 year $14.99 / year", row(subs, 2));
        assertTrue(AppSettings.adsDisabled);
        assertFalse(item(cams, R.id.action_hide_ads).isVisible());
    }

    @Test
    public void aPurchaseThatIsNotPurchasedDisablesNothing() throws Exception {
        // A PENDING purchase counts as unpaid: arrows remain and ads stay on.
        BillingClient.ownedPurchases.add(purchase("1month", Purchase.PurchaseState.PENDING));
        Activity cams = Host.launch().get();
        AlertDialog subs = openSubscriptions(cams);
        assertEquals("Remove ads for 1 month $1.99 / month >", row(subs, 0));
        assertFalse(AppSettings.adsDisabled);
        assertTrue(item(cams, R.id.action_hide_ads).isVisible());
    }
}
