/*
 * Every show call succeeds here, and no ad ever fails to load.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad network's video ads (not rebuilt): shows no video, and reports the ad as
 * watched on the main thread.
 */
public final class AdService {
    public interface Listener {
        void onAdWatched();
    }

    public static void show(final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdWatched();
            }
        });
    }
}
