package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the push client's message helper: tells what kind of push an intent carries.
 */
public final class GcmUtils {
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static void init(final Context context) {
        // the stand-in keeps no state
    }

    /**
     * "gcm" for a plain pushed message, the intent's message_type otherwise, null for an intent
     * that is no push.
     */
    public static String getMessageType(final Intent intent) {
        if (!RECEIVE.equals(intent.getAction())) {
            return null;
        }
        return null == intent.getStringExtra("message_type") ? "gcm" : intent.getStringExtra("message_type");
    }
}
