/*
 * Tests when the app's rate prompt appears at launch and when it stops appearing, using
 * Robolectric's shadow dialogs. Each test launches the app several times through start, which
 * asserts either no dialog or the rate message and then clicks the named button. Between those
 * launches the "RateApp" preferences carry over, and the tests write its keys directly to skip
 * ahead in launch count or elapsed time.
 */
package com.cyvarix.webcams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt at the app's starts. */
public class RateAppTest extends AppTest {

    /**
     * One day in milliseconds, 86,400,000; the trailing 1000L makes the product a long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** Starts the app and answers the rate dialog it shows, if any, with the given button. */
    private static Activity start(Integer answer) throws Exception {
        // Clears the last shown dialog so a dialog from an earlier launch cannot be taken for this
        // launch's.
        ShadowAlertDialog.reset();
        Activity cams = Host.launch().get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        if (answer == null) {
            assertNull(rate);
        } else {
            assertEquals(cams.getString(R.string.rate_message), shadowOf(rate).getMessage().toString());
            rate.getButton(answer).performClick();
            // The click dismisses the dialog through a message on the main looper, which must run
            // before isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(rate.isShowing());
        }
        return cams;
    }

    @Test
    public void rateShowsAtTheTenthStartAndRateOpensTheStoreOnce() throws Exception {
        // Starts one through nine, so nine launches are counted without a prompt.
        for (int i = 1; i < 10; i++) {
            start(null);
        }
        Activity cams = start(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(cams).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cyvarix.webcams", store.getDataString());
        // An eleventh start shows nothing: answering Rate ends the prompt.
        start(null);
    }

    @Test
    public void rateShowsAtAStartSevenDaysAfterTheFirstAndNoEndsIt() throws Exception {
        start(null);
        // The first start is set to seven days minus one minute ago, just short of the threshold.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateApp", 0).edit()
                .putLong("startTimestamp", System.currentTimeMillis() - 7 * DAY + 60000).commit();
        start(null);
        // Now seven days plus one minute ago, past the threshold, so this start prompts.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateApp", 0).edit()
                .putLong("startTimestamp", System.currentTimeMillis() - 7 * DAY - 60000).commit();
        Activity cams = start(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(cams).getNextStartedActivity());
        start(null);
    }

    @Test
    public void rateOnADeviceWithoutAStoreAppEndsThePromptToo() throws Exception {
        // With activity checking on, starting an intent that nothing resolves fails, as on a
        // device with no app for market links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing opens market:// links
        // Nine launches are recorded, so the next start is the tenth.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateApp", 0).edit().putLong("Launches", 9).commit();
        start(DialogInterface.BUTTON_POSITIVE);
        start(null);
    }
}
