/*
 * Network helpers that report through callbacks from background work. checkInternet first asks the
 * connectivity service for an active network, then confirms reachability with a short HTTP request
 * on a new thread; exactly one of onSuccess or onFailure runs. fetchExternalIp fetches the
 * device's public IP as text, stores it in a static field and forwards it to the caller.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    private static final String tag = NetworkUtils.class.getSimpleName();

    private static String cachedIp;

    public interface NetworkCallback {
        public void onSuccess();
        public void onFailure();
    }

    /**
     * Both callback methods run on the new background thread, so callers that touch views must
     * switch to the UI thread themselves.
     */
    public static void checkInternet(final Context context, final NetworkCallback callback) {
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    // With no active network there is no request at all, and the method falls
                    // through to onFailure.
                    if (null != ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()) {
                        try {
                            final HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                            urlc.setRequestProperty("User-Agent", "Test");
                            urlc.setRequestProperty("Connection", "close");
                            // Connecting and reading may each take up to ten seconds, so a dead
                            // connection reports failure after at most about twenty seconds.
                            urlc.setConnectTimeout(10000);
                            urlc.setReadTimeout(10000);
                            urlc.connect();

                            // Only an exact 200 counts as connected; redirects and any other
                            // status fall through to onFailure.
                            if (urlc.getResponseCode() == 200) {
                                urlc.disconnect();
                                callback.onSuccess();
                                return;
                            }
                            urlc.disconnect();
                        } catch (IOException e) {
                            // unreachable host counts as no internet
                        }
                    }
                    callback.onFailure();
                }
            }
        ).start();
    }

    /**
     * The callback receives whatever string the text request delivers. The same value is stored
     * first, so it overwrites any previous lookup.
     */
    public static void fetchExternalIp(final JsonCallback<String> callback) {
        JsonCallback cachingCallback = new JsonCallback() {

            @Override
            public void onResult(final Object object) {
                final String ip = (String) object;

                cachedIp = ip;
                callback.onResult(ip);
            }
        };
        new TextRequest<>(cachingCallback).execute(new String[]{"http://ifcfg.me/ip"});
    }
}
