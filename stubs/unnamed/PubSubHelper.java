/*
 * The context is ignored, and every instance shares the one InstanceIdHelper.
 */
package unnamed;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Stand-in for the push client's topic helper: subscriptions go through instanceId.
 */
public final class PubSubHelper {
    public static final Pattern TOPIC_PATTERN = Pattern.compile("/topics/[a-zA-Z0-9-_.~%]{1,900}");

    public final InstanceIdHelper instanceId;

    private PubSubHelper(final InstanceIdHelper instanceId) {
        this.instanceId = instanceId;
    }

    public static PubSubHelper getInstance(final Context context) {
        return new PubSubHelper(InstanceIdHelper.getInstance(context));
    }
}
