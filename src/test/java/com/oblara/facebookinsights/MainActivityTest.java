/*
 * Builds the main screen with no Facebook token, so no login runs. It drives the store list by
 * building a row, clicking it and idling the main looper, then checks LoginManager's credits and
 * the shown text. Host here only routes requests to its server and is never asked to run services.
 * Credits and ad counts are static, so each test measures from the value at its start and resets
 * in finally what it changed.
 */
package com.oblara.facebookinsights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AdManager;
import unnamed.BillingService;
import unnamed.LoginManager;

/**
 * The credits store on the started screen; the services it starts are left unrun.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static View tap(final MainActivity activity, final int row) {
        final ListView store = (ListView) activity.findViewById(R.id.main_store_list_view);
        // A null convertView builds a fresh row. After the click and idle, a second fresh row is
        // returned so it shows the state the click produced.
        final View view = store.getAdapter().getView(row, null, store);
        view.performClick();
        // Idling runs the broadcasts the click leads to, such as UPDATE_CREDITS, before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return store.getAdapter().getView(row, null, store);
    }

    private static String credits(final MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.main_credits_text_view)).getText().toString();
    }

    @Test
    public void packageTapAddsCreditsOnlyWhenPaid() throws Exception {
        try (Host host = new Host()) {
            // A null token keeps onCreate from logging in, so only the store is exercised.
            AccessToken.setCurrentAccessToken(null);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final int before = LoginManager.getCredits();

            // Row 2 tapped unpaid adds nothing. Once BillingService reports paid, the same row
            // adds 500, the credits of that package, and UPDATE_CREDITS puts the sum into the
            // credits text.
            tap(activity, 2);
            assertEquals(before, LoginManager.getCredits());
            BillingService.setPaid(true);
            tap(activity, 2);
            assertEquals(before + 500, LoginManager.getCredits());
            assertEquals("Credits: " + (before + 500), credits(activity));
        } finally {
            // Reset so later tests start with unpaid purchases.
            BillingService.setPaid(false);
        }
    }

    @Test
    public void adsRunOutAfterMaxAndTheRowCountsDown() throws Exception {
        try (Host host = new Host()) {
            AccessToken.setCurrentAccessToken(null);
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final int before = LoginManager.getCredits();
            View row = null;
            // Each tap on row 0 watches one ad and adds one credit, so maxAdHourly taps use them
            // all.
            for (int i = 0; i < AdManager.maxAdHourly; i++) {
                row = tap(activity, 0);
            }
            assertEquals(0, AdManager.getRemainingAds());
            assertEquals(before + AdManager.maxAdHourly, LoginManager.getCredits());
            final String shown = StartTest.screen(row);
            // With 60 minutes and a few seconds gone, about 3,595,000 ms remain, which is 3595 s,
            // shown as 59:55. The pattern allows 59:50 to 59:59.
            assertTrue(shown, shown.matches("Watch ads and get   for free! 59:5\\d "));

            // A further tap while none remain adds no credit.
            tap(activity, 0);
            assertEquals(before + AdManager.maxAdHourly, LoginManager.getCredits());
        } finally {
            // ads are back for the tests after this one
            AdManager.recoverSpeedInMinutes = 0;
            // With a zero wait, getMillisUntilRefresh is 0 for the full count, so this call resets
            // watched to 0 before the wait goes back to 60.
            AdManager.getRemainingAds();
            AdManager.recoverSpeedInMinutes = 60;
        }
    }
}
