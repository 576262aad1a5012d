/*
 * Starts MainActivity under Robolectric with a current access token, waits until the screen text
 * shows the expected rankings and a promotion status, then checks each list's rows and the credits
 * text. rows reads one ListView through its adapter. screen and text call each other to walk a
 * whole view tree: a TextView becomes its text plus a space, and a ListView becomes one indented
 * line per adapter row, so lists nested inside rows are flattened too.
 */
package com.oblara.facebookinsights;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start as Android runs it: the user has signed in to Facebook, the host launches
 * MainActivity, the services gather the first update, and the screen shows it. The README's start
 * command runs this test, which prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsRankingsPromotionsAndStore() throws Exception {
        // The Host is closed when the block ends, even when an assertion fails.
        try (Host host = new Host()) {
            // Set before the activity is built, so MainActivity already finds a signed-in account
            // when it is created.
            AccessToken.setCurrentAccessToken(new AccessToken("token-100001", "100001"));
            final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            final View screen = controller.get().findViewById(android.R.id.content);
            // screen re-reads the whole view tree on every call, so the condition sees rows as
            // they arrive; it waits on the top liker, the top commenter and one promotion status.
            host.until(() -> screen(screen).contains("1 Ana Lima 3") && screen(screen).contains("1 Ben Cole 3")
                    && screen(screen).contains("Over Delivered!"), 90);
            System.out.println(screen(screen));

            // Each row is its TextViews' texts, each followed by a space, then trimmed, so a row
            // showing 1, Ana Lima and 3 reads "1 Ana Lima 3".
            assertEquals("[1 Ana Lima 3, 2 Cleo Park 2, 3 Ben Cole 1]", rows(controller.get(), R.id.main_likes_list_view));
            assertEquals("[1 Ben Cole 3, 2 Ana Lima 1]", rows(controller.get(), R.id.main_comments_list_view));
            assertEquals("[Delivered! 500 / 500 2026-12-01 09:30:00, In Progress 3 / 500 2026-12-10 18:00:00,"
                    + " Over Delivered! 260 / 200 2026-12-12 12:00:00]", rows(controller.get(), R.id.main_promotions_list_view));
            // text adds a space after every TextView, even one with no text, and only each row's
            // ends are trimmed, so gaps inside a row stay as they are.
            assertEquals("[Watch ads and get   for free! 5 / 5, Get 100   for $0.99, Get 500   for $3.99,"
                    + " Get 1200   for $7.99]", rows(controller.get(), R.id.main_store_list_view));
            assertEquals("Credits: 25", ((TextView) controller.get().findViewById(R.id.main_credits_text_view)).getText());
            // Takes the activity through pause, stop and destroy before the Host closes.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Builds each row afresh with getView and no recycled view, so it reads what the adapter gives
     * now rather than what is laid out; the result is in List toString form, e.g. "[1 Ben Cole 3,
     * 2 Ana Lima 1]".
     */
    static String rows(final MainActivity activity, final int listId) {
        final ListView list = (ListView) activity.findViewById(listId);
        final Adapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(text(adapter.getView(i, null, list)).trim());
        }
        return rows.toString();
    }

    /** The texts a view shows, lists row by row. */
    static String screen(final View view) {
        // A ListView's children are only the rows it has laid out, so lists are read through the
        // adapter instead.
        if (view instanceof ListView) {
            final ListView list = (ListView) view;
            final StringBuilder text = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                text.append("\n  ").append(text(list.getAdapter().getView(i, null, list)).trim());
            }
            return text.append('\n').toString();
        }
        return text(view);
    }

    private static String text(final View view) {
        // A TextView ends the recursion; a View that is neither a TextView nor a ViewGroup skips
        // the loop and gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        final StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
