/*
 * Drives FacebookService through one full update and then a throttled second one. The test records
 * the service's broadcasts, starts the service twice, triggers an update by broadcast, and waits
 * until the tables the update fills reach their expected row counts. count runs a COUNT(*) on
 * AnalyticsHelper's database for any table and condition. received is synchronized because
 * receivers add to it while the waiting conditions read it.
 */
package com.oblara.facebookinsights.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.facebook.AccessToken;
import com.oblara.facebookinsights.Host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import unnamed.AnalyticsHelper;
import unnamed.LoginManager;
import unnamed.TokenProvider;

@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void updateStoresBothPagesThenJournalsAndThrottles() throws Exception {
        try (Host host = new Host()) {
            AccessToken.setCurrentAccessToken(new AccessToken("token-100001", "100001"));
            LoginManager.setTokenProvider(new TokenProvider());
            final IntentFilter filter = new IntentFilter("UPDATE_RANKED_ITEMS");
            filter.addAction("FACEBOOK_UPDATE_FINISHED");
            host.context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    received.add(intent.getAction());
                }
            }, filter);
            // started twice, as MainActivity does when it is created again
            final ServiceController<FacebookService> service =
                    Robolectric.buildService(FacebookService.class).create().startCommand(0, 1).startCommand(0, 2);

            // Sent as a broadcast, not a method call: the service handles this action through a
            // receiver it registers, and the check after destroy shows that receiver is removed.
            host.context.sendBroadcast(new Intent("UPDATE_RECENT_POSTS_AND_PHOTOS"));
            // The first finish broadcast can come before every table is filled, so the row counts
            // are waited on as well; a single journal row stands for the one update.
            host.until(() -> received.contains("FACEBOOK_UPDATE_FINISHED") && count("facebook_journal") == 1
                    && count("posts") == 4 && count("users_like_posts") == 6, 90);
            // the last page of posts and the only page of photos each end the update
            host.until(() -> Collections.frequency(received, "FACEBOOK_UPDATE_FINISHED") == 2
                    && count("users_comment_posts") == 4 && count("users") == 3, 30);
            // likeCounts is keyed by user id: user 2001 liked three posts, matching the three
            // users_like_posts rows checked below.
            assertEquals(3, (int) service.get().likeCounts.get("2001"));
            assertEquals(3, (int) service.get().commentCounts.get("2002"));
            // The four stored posts are exactly these ids, all owned by 100001, the token's user
            // id.
            assertEquals(4, count("posts WHERE owner_id = 100001 AND post_id IN"
                    + " ('100001_1', '100001_2', '100001_3', '100001_6')"));
            assertEquals(3, count("users_like_posts WHERE user_id = '2001'"));
            assertEquals(3, count("users_comment_posts WHERE user_id = '2002'"));
            assertEquals(1, count("users WHERE name = 'Cleo Park'"));
            // The update also sends UPDATE_RANKED_ITEMS, not only the finish broadcast.
            assertEquals(true, received.contains("UPDATE_RANKED_ITEMS"));

            // Within five minutes of an update, the next one only reports that it is finished.
            received.clear();
            host.context.sendBroadcast(new Intent("UPDATE_RECENT_POSTS_AND_PHOTOS"));
            // Idling the main looper delivers the broadcast and whatever the service posts in
            // reply; no waiting is needed, since the throttled path only reports.
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one action and no UPDATE_RANKED_ITEMS, so the throttled update stores and
            // ranks nothing.
            assertEquals("[FACEBOOK_UPDATE_FINISHED]", received.toString());
            service.destroy();
            // After destroy, no receiver for the update action is left registered.
            assertEquals(0, shadowOf(host.context).getReceiversForIntent(new Intent("UPDATE_RECENT_POSTS_AND_PHOTOS")).size());
        }
    }

    /**
     * tableAndCondition is pasted after FROM, so it may carry a WHERE clause; the cursor is closed
     * before the count is returned.
     */
    private static int count(final String tableAndCondition) {
        final Cursor cursor = AnalyticsHelper.query("SELECT COUNT(*) FROM " + tableAndCondition);
        cursor.moveToFirst();
        final int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
