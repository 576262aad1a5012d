/*
 * Provides the connection and body-reading steps every request here uses, and as a task runs them
 * for one GET on a background thread. The body text, or null, goes to the callback on the main
 * thread. open redirects to the server in the system property when it is set and sets the
 * timeouts; read drains and decodes the body and always disconnects.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the url given to execute and hands the body text, or null on failure, to the callback.
 */
public class TextRequest<T> extends AsyncTask<String, Void, String> {
    /**
     * The system property that points every request at one server, e.g. http://127.0.0.1:8080:
     * each request then goes there with its url's path and query. Unset, urls are used as they are.
     */
    public static final String SERVER_PROPERTY = "facebookinsights.server";

    private final JsonCallback<T> callback;

    public TextRequest(final JsonCallback<T> callback) {
        this.callback = callback;
    }

    public static HttpURLConnection open(final String url) throws IOException {
        final String server = System.getProperty(SERVER_PROPERTY);
        // getFile keeps path and query and drops scheme, host and fragment, so a url with path /me
        // and query a=1 goes to the server followed by /me?a=1. The property is read on each call,
        // so tests can set and clear it between requests.
        final URL target = null == server ? new URL(url) : new URL(server + new URL(url).getFile());
        final HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        // Both limits are 10 seconds; running past either throws an IOException subclass, which
        // callers turn into null.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    public static String read(final HttpURLConnection connection) throws IOException {
        // An error status makes getInputStream throw, so such answers fail rather than return an
        // error body.
        try (InputStream in = connection.getInputStream()) {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected String doInBackground(final String... params) {
        try {
            return read(open(params[0]));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(final String text) {
        // T must accept a String, since the cast is unchecked.
        callback.onResult((T) text);
    }
}
