/*
 * Drives the app's main screen. onCreate binds four lists to their adapters, registers one
 * receiver for the actions in ACTIONS, opens LoginManager and the AnalyticsHelper database, and
 * starts the background services. When a Facebook token exists, it then logs in to the backend and
 * loads promotions. After that, broadcasts drive the screen: each action reloads a list from the
 * database or the backend, redraws the store, shows the credits or runs an ad or a purchase. Lists
 * are refilled in place and their adapter notified, so each list and its adapter must stay paired.
 */
package com.oblara.facebookinsights;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.oblara.facebookinsights.gcm.RegistrationIntentService;
import com.oblara.facebookinsights.services.FacebookService;
import com.oblara.facebookinsights.services.TimerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AdManager;
import unnamed.AdService;
import unnamed.AnalyticsHelper;
import unnamed.AsyncRequest;
import unnamed.BillingService;
import unnamed.CreditPackage;
import unnamed.FacebookUser;
import unnamed.JsonCallback;
import unnamed.LoginManager;
import unnamed.PromotionItem;
import unnamed.PromotionStatusAdapter;
import unnamed.PurchaseCreditsAdapter;
import unnamed.RankType;
import unnamed.RankedFriend;
import unnamed.RankedSummaryAdapter;
import unnamed.TokenProvider;

/**
 * The launch activity: starts the services, logs in with the signed-in Facebook account and shows
 * the credits, the friends who like and comment most, the promotions and the credits store.
 */
public class MainActivity extends Activity {
    /**
     * Every action here is both added to the receiver's filter and handled in its switch. An
     * action present in only one of the two is either never delivered or delivered and ignored.
     */
    private static final String[] ACTIONS = {"UPDATE_RANKED_ITEMS", "FACEBOOK_UPDATE_FINISHED", "UPDATE_MINUTE",
            "UPDATE_SECOND", "UPDATE_CREDITS", "UPDATE_SOFTWARE", "SHOW_ADS", "PURCHASE_CREDITS"};

    /**
     * Backing lists handed once to the adapters in onCreate. They are final because the adapters
     * keep these exact objects, so updates clear and refill them and then call
     * notifyDataSetChanged.
     */
    private final List<RankedFriend> likes = new ArrayList<>();
    private final List<RankedFriend> comments = new ArrayList<>();
    private final List<PromotionItem> promotions = new ArrayList<>();
    private final List<CreditPackage> packages = new ArrayList<>();
    private RankedSummaryAdapter likesAdapter;
    private RankedSummaryAdapter commentsAdapter;
    private PromotionStatusAdapter promotionsAdapter;
    private PurchaseCreditsAdapter storeAdapter;
    private TextView creditsText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        creditsText = (TextView) findViewById(R.id.main_credits_text_view);
        likesAdapter = new RankedSummaryAdapter(this, likes, RankType.LIKES);
        commentsAdapter = new RankedSummaryAdapter(this, comments, RankType.COMMENTS);
        promotionsAdapter = new PromotionStatusAdapter(this, promotions);
        // Each credit_packages row is productId|credits|price, e.g. a|500|b gives package a, worth
        // 500 credits, priced b. The bar is escaped since split takes a regex. A row with fewer
        // than three fields or a non-numeric count throws and stops onCreate.
        for (final String row : getResources().getStringArray(R.array.credit_packages)) {
            final String[] fields = row.split("\\|");
            packages.add(new CreditPackage(fields[0], Integer.parseInt(fields[1]), fields[2]));
        }
        storeAdapter = new PurchaseCreditsAdapter(this, packages);
        ((ListView) findViewById(R.id.main_likes_list_view)).setAdapter(likesAdapter);
        ((ListView) findViewById(R.id.main_comments_list_view)).setAdapter(commentsAdapter);
        ((ListView) findViewById(R.id.main_promotions_list_view)).setAdapter(promotionsAdapter);
        ((ListView) findViewById(R.id.main_store_list_view)).setAdapter(storeAdapter);
        // The receiver is registered before the services start, so broadcasts they send from their
        // first run are received.
        final IntentFilter filter = new IntentFilter();
        for (final String action : ACTIONS) {
            filter.addAction(action);
        }
        registerReceiver(receiver, filter);

        // Both inits come before showCredits and loadRankings, which read LoginManager's credits
        // and query the database that AnalyticsHelper.init opens.
        LoginManager.init(this);
        AnalyticsHelper.init(this);
        // FacebookService must listen before TimerService's first broadcast.
        startService(new Intent(this, FacebookService.class));
        startService(new Intent(this, TimerService.class));
        showCredits();
        loadRankings();

        // Without a signed-in token no login happens, so the screen shows only stored rankings and
        // credits, and loadPromotions returns at once while LoginManager has no user id.
        final AccessToken account = AccessToken.getCurrentAccessToken();
        if (null != account) {
            LoginManager.setTokenProvider(new TokenProvider());
            LoginManager.setState(LoginManager.LoginState.LOGGED_INTO_FACEBOOK);
            // The callback ignores the answer object; it moves the state on, starts
            // RegistrationIntentService with the startup extra and loads promotions.
            LoginManager.login(this, account.getUserId(), new JsonCallback() {
                @Override
                public void onResult(final Object object) {
                    LoginManager.setState(LoginManager.LoginState.LOGGED_INTO_PROMOTE_ME);
                    startService(new Intent(MainActivity.this, RegistrationIntentService.class)
                            .putExtra("startup", true));
                    loadPromotions();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CHECK_FACEBOOK_UPDATE_FINISH is not in ACTIONS, so this activity's receiver never
        // handles it; it goes to other receivers on every resume, including the first after
        // onCreate.
        sendBroadcast(new Intent("CHECK_FACEBOOK_UPDATE_FINISH"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. The receiver refers to this activity, so it
        // must be removed before the activity goes.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Registered without a handler, so it runs on the main thread, where the list and view updates
     * in each case must happen.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "UPDATE_RANKED_ITEMS":
                case "FACEBOOK_UPDATE_FINISHED":
                    loadRankings();
                    break;
                case "UPDATE_MINUTE":
                    loadPromotions();
                    break;
                case "UPDATE_SECOND":
                    // Redraws the store rows every second so time-dependent row text, such as the
                    // ads countdown, stays current; no data changes here.
                    storeAdapter.notifyDataSetChanged();
                    break;
                case "UPDATE_CREDITS":
                    showCredits();
                    break;
                case "UPDATE_SOFTWARE":
                    Toast.makeText(MainActivity.this, R.string.update_available, Toast.LENGTH_LONG).show();
                    break;
                case "SHOW_ADS":
                    // Each watched ad is recorded in AdManager and earns one credit, e.g. five ads
                    // raise 10 credits to 15.
                    AdService.show(new AdService.Listener() {
                        @Override
                        public void onAdWatched() {
                            AdManager.adWatched();
                            addCredits(1);
                        }
                    });
                    break;
                case "PURCHASE_CREDITS":
                    // The purchase callback credits every package whose productId matches, and
                    // only when paid. An unmatched id or an unpaid result adds nothing, and two
                    // packages sharing an id would both be credited.
                    BillingService.purchase(intent.getStringExtra("productId"), new BillingService.Listener() {
                        @Override
                        public void onPurchaseFinished(final String productId, final boolean paid) {
                            for (final CreditPackage creditPackage : packages) {
                                if (paid && creditPackage.productId.equals(productId)) {
                                    addCredits(creditPackage.credits);
                                }
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Credits are written to LoginManager first. Then the UPDATE_CREDITS broadcast, limited to
     * this app, brings the receiver to showCredits. E.g. 10 plus 1 stores 11 and shows it through
     * R.string.credits.
     */
    private void addCredits(final int credits) {
        LoginManager.setCredits(LoginManager.getCredits() + credits);
        sendBroadcast(new Intent("UPDATE_CREDITS").setPackage(getPackageName()));
    }

    private void showCredits() {
        creditsText.setText(getString(R.string.credits, LoginManager.getCredits()));
    }

    /** Reads the owner's friends ranked by their likes or comments from the tables. */
    private void loadRankings() {
        rank("users_like_posts", likes, likesAdapter);
        rank("users_comment_posts", comments, commentsAdapter);
    }

    /**
     * Fills one ranking with the top ten user_ids by row count for the current owner, ties ordered
     * by name. Each like or comment table is keyed on owner, user and post, so a count is the
     * number of the owner's posts that user liked or commented on. E.g. rows for A on 7 posts and
     * B on 3 give A rank 1 with count 7 and B rank 2 with count 3.
     */
    private void rank(final String table, final List<RankedFriend> friends, final RankedSummaryAdapter adapter) {
        friends.clear();
        // The table name is joined into the SQL text because it can't be a bound parameter; only
        // the two fixed names from loadRankings reach it. The LEFT JOIN keeps users absent from
        // users, with a null id and so a null friend.
        final Cursor cursor = AnalyticsHelper.query("SELECT u.user_id, u.name, u.profile_url, COUNT(*) AS count FROM "
                + table + " t LEFT JOIN users u ON u.user_id = t.user_id WHERE t.owner_id = ?"
                + " GROUP BY t.user_id ORDER BY count DESC, u.name LIMIT 10", String.valueOf(LoginManager.getTokenId()));
        while (cursor.moveToNext()) {
            final FacebookUser friend = cursor.isNull(0) ? null
                    : new FacebookUser(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            // Cursor positions start at 0, so the rank is position plus one.
            friends.add(new RankedFriend(cursor.getPosition() + 1, friend, cursor.getInt(3)));
        }
        // The list was cleared first, so a query with no rows leaves an empty ranking once the
        // adapter is told.
        cursor.close();
        adapter.notifyDataSetChanged();
    }

    private void loadPromotions() {
        // Without a backend user id there is nothing to ask for, so the list keeps its old rows.
        if (null == LoginManager.getUserId()) {
            return;
        }
        new AsyncRequest<JSONObject>(new JsonCallback<JSONObject>() {
            @Override
            public void onResult(final JSONObject json) {
                // Only an answer whose code reads 200 replaces the list; optString also gives the
                // number 200 as "200". A null answer from a failed request, or any other code,
                // keeps the old promotions.
                if (null != json && "200".equals(json.optString("code"))) {
                    promotions.clear();
                    final JSONArray data = json.optJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        // Each entry is parsed on its own, so one with a missing field or a bad
                        // time is skipped and the rest still show.
                        try {
                            promotions.add(new PromotionItem(data.getJSONObject(i)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    promotionsAdapter.notifyDataSetChanged();
                }
            }
        }).execute("https://api.app.example/promotions.php",
                "user_id", LoginManager.getUserId(),
                "login_secret", LoginManager.getUserSecret());
    }
}
