/*
 * Opens one app-wide SQLite database holding posts, likes, comments, users and a journal per
 * owner. The static query reads on the calling thread, while the static execute schedules SQL text
 * on a single writer thread after a delay. init must run before either, since both use the static
 * database it opens.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app's SQLite store of the owner's posts and of the users who like and comment on them.
 * Writes run one at a time on a background thread, each once its delay has passed.
 */
public final class AnalyticsHelper extends SQLiteOpenHelper {
    /**
     * Run once by onCreate when the file is new. Keying likes and comments on owner, user and post
     * makes a user count once per post, which the rankings' COUNT relies on.
     */
    private static final String[] SCHEMA = {
            // owner_id is INTEGER so that the quoted ids written and the bare ids queried compare
            // equal.
            "CREATE TABLE posts (post_id TEXT PRIMARY KEY, owner_id INTEGER, message TEXT,"
                    + " picture_url TEXT, last_updated TEXT)",
            "CREATE TABLE users_like_posts (owner_id INTEGER, user_id TEXT, post_id TEXT,"
                    + " last_updated TEXT, PRIMARY KEY (owner_id, user_id, post_id))",
            "CREATE TABLE users_comment_posts (owner_id INTEGER, user_id TEXT, post_id TEXT,"
                    + " last_updated TEXT, PRIMARY KEY (owner_id, user_id, post_id))",
            "CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, profile_url TEXT, last_updated TEXT)",
            "CREATE TABLE facebook_journal (owner_id INTEGER PRIMARY KEY, last_updated TEXT)"};

    /**
     * One thread runs writes one after another in order of their due times, so two writes never
     * overlap.
     */
    private static final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor();
    private static Context appContext;
    private static SQLiteDatabase database;

    private AnalyticsHelper(final Context context) {
        super(context, "analytics.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        for (final String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public static synchronized void init(final Context context) {
        // Reopens only when the application context differs, so calling init from every onCreate
        // is cheap, and holding the application context keeps no activity alive.
        if (context.getApplicationContext() != appContext) {
            appContext = context.getApplicationContext();
            database = new AnalyticsHelper(appContext).getWritableDatabase();
        }
    }

    public static Cursor query(final String sql, final String... args) {
        return database.rawQuery(sql, args);
    }

    public static void execute(final String sql, final long delayMillis) {
        // The database is captured now, so a write scheduled before a later init still goes to the
        // database current at scheduling. An SQL error ends up in the discarded future and doesn't
        // stop later writes.
        final SQLiteDatabase target = database;
        writer.schedule(new Runnable() {
            @Override
            public void run() {
                target.execSQL(sql);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
