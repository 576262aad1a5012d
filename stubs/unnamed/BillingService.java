/*
 * No product id is checked here, so an unknown one still answers with the current paid flag.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the app store's billing service (not rebuilt): every purchase answers unpaid unless
 * a test's own call to setPaid says otherwise.
 */
public final class BillingService {
    public interface Listener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static boolean paid;

    public static void setPaid(final boolean paid) {
        BillingService.paid = paid;
    }

    public static void purchase(final String productId, final Listener listener) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, answer);
            }
        });
    }
}
