/*
 * Collects a month of the user's posts and photos through Graph requests and stores posts, likes,
 * comments and users through delayed SQL statements. An UPDATE_RECENT_POSTS_AND_PHOTOS broadcast
 * starts an update unless the journal shows one in the last five minutes. requestPosts fetches
 * each first page, and storePosts turns every page into batched INSERT statements and starts
 * PostPageTask for the next page. A page with no next URL writes the journal and broadcasts
 * FACEBOOK_UPDATE_FINISHED. The counts and user maps are not reset between updates and last for
 * the life of the service instance.
 */
package com.oblara.facebookinsights.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import unnamed.AnalyticsHelper;
import unnamed.FacebookPost;
import unnamed.FacebookPostResponse;
import unnamed.FacebookUser;
import unnamed.FeedParser;
import unnamed.GraphResult;
import unnamed.HttpVerb;
import unnamed.PostCommenter;
import unnamed.PostLiker;
import unnamed.PostPageTask;
import unnamed.LoginManager;

import org.apache.commons.lang3.StringUtils;

/**
 * FacebookService gathers data from recent posts and photos
 * and writes it to the database in batches.
 */
public class FacebookService extends Service {
    private final String tag = getClass().getSimpleName();

    /**
     * requestPosts stops scheduling pages once postList holds 1000 entries; this class never adds
     * to postList itself and only hands it to PostPageTask.
     */
    private final int maxPosts = 1000;
    private List<FacebookPost> postList = new ArrayList<>();
    /**
     * Rows per statement: batchSize for likes, comments and users, smallBatchSize for posts.
     */
    private final int batchSize = 50;
    private final int smallBatchSize = 10;
    /**
     * Multiplied by insertCounter to give each statement's delay value and the rank timer's delay
     * in ms; at counter 103 that is 10,300.
     */
    private final long updateDelay = 100;
    private int pageCount = 0;
    /**
     * Next-page URLs already handed to PostPageTask by storePosts; cleared when an update starts
     * so the same pages can be loaded again.
     */
    private List<String> pendingUrls = new LinkedList<>();
    /**
     * Set in onStartCommand and passed to PostPageTask by requestPosts.
     */
    private FacebookService service;

    /**
     * Static, reset when an update starts and incremented per statement, so every batch of an
     * update waits 100 ms longer than the previous one.
     */
    static int insertCounter = 100;
    /**
     * Read by CHECK_FACEBOOK_UPDATE_FINISH; set false when an update starts and true when one ends
     * or is skipped as recent.
     */
    boolean updateFinished = false;
    /**
     * userMap gains likers and commenters not yet in storedUsers and is never cleared, so each
     * storePosts call writes every user it holds. storedUsers collects every user already written.
     */
    HashMap<String, FacebookUser> userMap = new HashMap<String, FacebookUser>();
    HashMap<String, FacebookUser> storedUsers = new HashMap<String, FacebookUser>();

    /**
     * Per user id, the likes or comments counted over every page stored by this service instance.
     */
    HashMap<String, Integer> likeCounts = new HashMap<String, Integer>();
    HashMap<String, Integer> commentCounts = new HashMap<String, Integer>();
    CountComparator countComparator = new CountComparator();
    /**
     * These TreeMaps use natural key order, so they are sorted by user id, not by count.
     */
    TreeMap<String, Integer> likeRanking = new TreeMap<>();
    TreeMap<String, Integer> commentRanking = new TreeMap<>();


    public FacebookService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service is reached only through starts and broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AnalyticsHelper.init(getApplicationContext());
        service = this;

        // START_STICKY has the system recreate the service after its process is killed and call
        // this again with a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Both actions are delivered to the same updateReceiver, once per service instance.
        registerReceiver(updateReceiver, new IntentFilter("UPDATE_RECENT_POSTS_AND_PHOTOS"));
        registerReceiver(updateReceiver, new IntentFilter("CHECK_FACEBOOK_UPDATE_FINISH"));
    }

    @Override
    public void onDestroy() {
        // One call removes the receiver from both filters registered in onCreate.
        unregisterReceiver(updateReceiver);
    }

    private static String sqlValue(Object value) {
        // String.valueOf turns null into the text null, which is then quoted; inner quotes are
        // doubled, so it's becomes 'it''s'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Orders keys by their value in counts, higher first. Equal counts return -1, so it never
     * reports two keys as equal, and a key missing from counts makes the unboxing throw
     * NullPointerException.
     */
    final class CountComparator implements Comparator {

        HashMap<String, Integer> counts = new HashMap<String, Integer>();

        public final int compare(Object a, Object b) {

            if (counts.get(a) >= counts.get(b)) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Issues a Graph GET for path, with fields joined by commas and a since filter. Each response
     * is stored. While a next page exists, has not been requested by storePosts and postList holds
     * fewer than maxPosts, the next page is loaded 2 s later.
     */
    final void requestPosts(final String path, final String since, String... fields) {

        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), path,
                null,
                HttpVerb.GET, new GraphRequest.Callback() {
            @Override
            public final void onCompleted(GraphResult response) {

                if (response != null && response.jsonObject != null) {

                    final FacebookPostResponse facebookPostResponse = FeedParser.parseFeed(response.jsonObject);
                    storePosts(facebookPostResponse);

                    if (StringUtils.isNotEmpty(facebookPostResponse.nextUrl) && postList.size() < maxPosts
                            && !pendingUrls.contains(facebookPostResponse.nextUrl)) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                PostPageTask postPageTask = new PostPageTask();
                                postPageTask.service = service;
                                postPageTask.execute(facebookPostResponse.nextUrl, postList);
                            }
                        }, 2000);
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        // Both callers pass a single string that already contains the commas, so the join leaves
        // it unchanged.
        parameters.putString("fields", StringUtils.join(fields, ","));
        // since is the yyyy-MM-dd text for one month before now, built by the receiver.
        parameters.putString("since", since);
        request.parameters = parameters;
        request.executeAsync();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String would throw, but both registered filters match on an
            // action, so one is always present.
            switch(intent.getAction()) {
                case "UPDATE_RECENT_POSTS_AND_PHOTOS":
                    // Check journal to see if this facebook update was done within the last 5 minutes.
                    // If it was, report the update as finished; otherwise fetch recent posts and photos.

                    boolean needsUpdate = true;
                    // SQLite evaluates datetime('now', '-5 minutes') in UTC, the same clock as the
                    // DATETIME('NOW') written to the journal, so any matching row means an update
                    // finished within five minutes.
                    Cursor updateJournalCursor = AnalyticsHelper.query("SELECT last_updated FROM facebook_journal" +
                            " WHERE owner_id = " + LoginManager.getTokenId() +
                            "     AND last_updated > datetime('now', '-5 minutes')");

                    // Any row is enough; its value is not read, and the cursor is closed in both
                    // branches.
                    if (updateJournalCursor.moveToNext()) {
                        needsUpdate = false; // updated within the last 5 minutes
                        updateJournalCursor.close();
                    } else {
                        needsUpdate = true; // not updated within the last 5 minutes
                        updateJournalCursor.close();
                    }

                    if (needsUpdate) {

                        updateFinished = false;
                        // The first statement of a new update gets 100 × 100 = 10,000 as its delay
                        // value.
                        insertCounter = 100;
                        // Lets pages that were requested in an earlier update be requested again.
                        pendingUrls.clear();

                        Calendar cal = Calendar.getInstance(); // creates calendar
                        // Adding -1 month keeps the day of the month where it exists and otherwise
                        // clamps it to the last day of the earlier month.
                        cal.add(Calendar.MONTH, -1); // one month back
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The two streams run on their own, and the final page of either one ends
                        // the update, even while the other is still loading.
                        requestPosts("/me/posts", dateFormat.format(cal.getTime()),
                                "id,full_picture,picture,message,type,created_time,name,likes.limit(250){id,name,pic_large},comments.limit(100){from{id,name,picture.type(large)}}");
                        requestPosts("/me/photos", dateFormat.format(cal.getTime()),
                                "id,full_picture,picture,message,type,created_time,name,likes.limit(250){id,name,pic_large},comments.limit(100){from{id,name,picture.type(large)}}");

                    } else {
                        // A recent journal row skips fetching and reports the update finished at
                        // once.
                        updateFinished = true;
                        sendBroadcast(new Intent("FACEBOOK_UPDATE_FINISHED"));
                    }

                    break;

                case "CHECK_FACEBOOK_UPDATE_FINISH":

                    // Nothing is sent while an update is still running, so the sender has to ask
                    // again later.
                    if (updateFinished) {
                        sendBroadcast(new Intent("FACEBOOK_UPDATE_FINISHED"));
                    }

                    break;
            }

        }
    };

    /**
     * synchronized, so concurrent callers do not interleave their use of the shared maps,
     * pendingUrls and insertCounter.
     */
    public synchronized void storePosts(final FacebookPostResponse facebookPostResponse) {
        if (facebookPostResponse != null) {

            // if nextUrl is available, load the next page; requestPosts then leaves it to this load
            if (facebookPostResponse.nextUrl != null && StringUtils.isNotEmpty(facebookPostResponse.nextUrl)) {
                // Recording the URL before starting the task is what makes requestPosts skip its
                // own delayed load of this page.
                pendingUrls.add(facebookPostResponse.nextUrl);
                PostPageTask postPageTask = new PostPageTask();
                postPageTask.service = this;
                // Unlike the delayed load in requestPosts, this passes only the URL and starts at
                // once.
                postPageTask.execute(facebookPostResponse.nextUrl);
            }

            List<String> likeValuesList = new LinkedList<>();
            List<String> commentValuesList = new LinkedList<>();
            List<String> postValuesList = new LinkedList<>();
            for (int i = 0; i < facebookPostResponse.postList.size(); i++) {
                FacebookPost post = facebookPostResponse.postList.get(i);

                // URLEncoder.encode without a charset uses the platform default and turns spaces
                // into +, so messages are stored URL-encoded.
                String values = "(" +
                        sqlValue(post.id) + "," +
                        sqlValue(LoginManager.getTokenId()) + "," +
                        sqlValue(URLEncoder.encode(post.message)) + "," +
                        sqlValue(post.pictureUrl) + "," +
                        sqlValue(post.dateFormat.format(post.createdTime.getTime())) +
                        ")";

                postValuesList.add(values);

                if (post != null) {
                    if (post.likes != null) {
                        for (int j = 0; j < post.likes.size(); j++) {
                            PostLiker user = post.likes.get(j);
                            // Insert into table: users_like_posts
                            String likeValues = "(" + sqlValue(LoginManager.getTokenId()) + ", " + sqlValue(user.getId()) + ", " + sqlValue(post.id) + ", DATETIME('NOW'))";
                            // DATETIME('NOW') stays inside the row text, so SQLite fills in the
                            // time when the statement runs, not when the text is built.
                            likeValuesList.add(likeValues);

                            // Count likes for this user
                            if (likeCounts.containsKey(user.getId())) {
                                // The counts add up across pages and updates because likeCounts is
                                // never reset.
                                likeCounts.put(user.getId(), likeCounts.get(user.getId()) + 1);
                            } else {
                                likeCounts.put(user.getId(), 1);
                            }

                            if (!storedUsers.containsKey(user.getId())) {
                                userMap.put(user.getId(), user);
                            }

                        }
                    }

                    if (post.comments != null) {
                        for (int j = 0; j < post.comments.size(); j++) {
                            PostCommenter user = post.comments.get(j);

                            // Insert into table: users_comment_posts

                            String commentValues = "(" + sqlValue(LoginManager.getTokenId()) + ", " + sqlValue(user.getId()) + ", " + sqlValue(post.id) + ", DATETIME('NOW'))";
                            commentValuesList.add(commentValues);

                            if (commentCounts.containsKey(user.getId())) {
                                commentCounts.put(user.getId(), commentCounts.get(user.getId()) + 1);
                            } else {
                                commentCounts.put(user.getId(), 1);
                            }

                            if (!storedUsers.containsKey(user.getId())) {
                                userMap.put(user.getId(), user);
                            }
                        }
                    }
                }
            }

            // The number of statements is rows divided by batch size, rounded up: 23 posts give
            // ceil(2.3) = 3 statements of 10, 10 and 3 rows, and 0 posts give none.
            for (int i = 0; i < Math.ceil(postValuesList.size() / (smallBatchSize * 1.0f)); i++) {
                String sql = "INSERT OR IGNORE INTO posts(post_id, owner_id, message, picture_url, last_updated) VALUES ";
                // min caps the subList end, so the last batch takes only the remaining rows.
                sql += StringUtils.join(postValuesList.subList(i * smallBatchSize, Math.min((i + 1) * smallBatchSize, postValuesList.size())), ", ");

                // each statement is given a growing delay
                AnalyticsHelper.execute(sql, insertCounter * updateDelay);
                // Every statement raises insertCounter, so later statements across tables and
                // pages get ever larger delay values.
                insertCounter++;
            }

            // Likes use batchSize 50, so 120 likes make ceil(2.4) = 3 statements.
            for (int i = 0; i < Math.ceil(likeValuesList.size() / (batchSize * 1.0f)); i++) {

                String sql = "INSERT OR IGNORE INTO users_like_posts(owner_id, user_id, post_id, last_updated) VALUES ";
                sql += StringUtils.join(likeValuesList.subList(i * batchSize, Math.min((i + 1) * batchSize, likeValuesList.size())), ", ");

                AnalyticsHelper.execute(sql, insertCounter * updateDelay);
                insertCounter++;
            }

            for (int i = 0; i < Math.ceil(commentValuesList.size() / (batchSize * 1.0f)); i++) {
                String sql = "INSERT OR IGNORE INTO users_comment_posts " +
                        "(owner_id, user_id, post_id, last_updated) VALUES ";
                sql += StringUtils.join(commentValuesList.subList(i * batchSize, Math.min((i + 1) * batchSize, commentValuesList.size())), ", ");
                AnalyticsHelper.execute(sql, insertCounter * updateDelay);
                insertCounter++;
            }

            // Users are batched by counting: a statement is sent at every 50th user, and the
            // remainder is sent after the loop.
            int batchCount = 0;
            List<String> userValuesList = new LinkedList<>();
            for (String userId : userMap.keySet()) {
                FacebookUser user = userMap.get(userId);
                userValuesList.add(user.toSqlValues());
                batchCount++;

                if (batchCount % batchSize == 0) {
                    String values = StringUtils.join(userValuesList, ",");

                    // OR REPLACE overwrites a stored user with the latest name and picture, while
                    // posts, likes and comments keep the row that was inserted first.
                    String sql = " INSERT OR REPLACE INTO users" +
                            "(user_id, name, profile_url, last_updated) " +
                            "VALUES " + values;
                    AnalyticsHelper.execute(sql, insertCounter * updateDelay);
                    userValuesList.clear();

                    insertCounter++;
                }
            }

            if (userValuesList.size() > 0) {


                String values = StringUtils.join(userValuesList, ",");

                String sql = " INSERT OR REPLACE INTO users" +
                        "(user_id, name, profile_url, last_updated) " +
                        "VALUES " + values;
                AnalyticsHelper.execute(sql, insertCounter * updateDelay);
                insertCounter++;
            }

            // Later pages leave these ids out of userMap, although userMap keeps the entries it
            // already has.
            storedUsers.putAll(userMap);
            // putAll replaces the values for existing ids, so the rankings hold the current totals
            // in id order.
            likeRanking.putAll(likeCounts);
            commentRanking.putAll(commentCounts);

            // Fires after insertCounter × updateDelay ms, using the counter value left after this
            // page's last statement.
            final Timer rankTimer = new Timer();
            rankTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task has run, so the timer's thread can end.
                    rankTimer.cancel();
                    // UPDATE_RANKED_ITEMS goes out after every stored page, not only the last.
                    sendBroadcast(new Intent("UPDATE_RANKED_ITEMS"));

                    // Only a page without a next page ends the update. The journal write uses no
                    // delay, and the 5-minute check reads that journal.
                    if (StringUtils.isEmpty(facebookPostResponse.nextUrl)) {

                        AnalyticsHelper.execute(
                                "INSERT OR REPLACE INTO facebook_journal(" +
                                        "owner_id, last_updated) " +
                                        "VALUES (" + sqlValue(LoginManager.getTokenId()) + ", DATETIME('NOW'))", 0L);

                        sendBroadcast(new Intent("FACEBOOK_UPDATE_FINISHED"));
                        updateFinished = true;
                    }
                }
            }, insertCounter * updateDelay);

        }
    }
}
