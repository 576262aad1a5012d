/*
 * Tokens are random strings held only in memory. getToken makes no network call and, unlike
 * InstanceID, does not refuse to run on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the push client's InstanceID and the push server behind it: issues and keeps a
 * token for each sender and scope, and subscribes tokens to topics.
 */
public final class InstanceIdHelper {
    private static InstanceIdHelper instance;

    /** Tokens issued, by "sender/scope". */
    public final Map<String, String> tokens = new HashMap<>();
    /** Tokens subscribed, by topic. */
    public final Map<String, Set<String>> topics = new HashMap<>();

    public static synchronized InstanceIdHelper getInstance(final Context context) {
        if (null == instance) {
            instance = new InstanceIdHelper();
        }
        return instance;
    }

    /**
     * With a "gcm.topic" extra, authorizedEntity is a token issued here and is subscribed to that
     * topic.
     */
    public synchronized String getToken(final String authorizedEntity, final String scope, final Bundle extras)
            throws IOException {
        final String topic = null == extras ? null : extras.getString("gcm.topic");
        if (null != topic) {
            if (!tokens.containsValue(authorizedEntity)) {
                throw new IOException("INVALID_PARAMETERS");
            }
            if (!topics.containsKey(topic)) {
                topics.put(topic, new HashSet<String>());
            }
            topics.get(topic).add(authorizedEntity);
            return authorizedEntity;
        }
        final String key = authorizedEntity + "/" + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, RandomStringGenerator.generate());
        }
        return tokens.get(key);
    }
}
