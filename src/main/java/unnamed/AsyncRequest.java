/*
 * On a background thread, builds a UTF-8 form from the pairs after the url, sends it through a
 * connection from TextRequest.open, reads the body with TextRequest.read and parses it as a JSON
 * object. onPostExecute then hands that object, or null, to the callback on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs name and value pairs as a form to a url: execute(url, name1, value1, ...). The JSON
 * answer, or null on failure, goes to the callback.
 */
public class AsyncRequest<T> extends AsyncTask<Object, Void, JSONObject> {
    private final JsonCallback<T> callback;

    public AsyncRequest(final JsonCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(final Object... params) {
        final StringBuilder form = new StringBuilder();
        try {
            // Pairs start at index 1: with url, a, 1, b, 2 the loop takes i 1 and 3 and builds
            // a=1&b=2. A trailing name without a value is dropped, and a null value gives a=.
            // Names and values must be Strings for the casts.
            for (int i = 1; i + 1 < params.length; i += 2) {
                form.append(i > 1 ? "&" : "").append(URLEncoder.encode((String) params[i], "UTF-8")).append('=')
                        .append(null == params[i + 1] ? "" : URLEncoder.encode((String) params[i + 1], "UTF-8"));
            }
            final HttpURLConnection connection = TextRequest.open((String) params[0]);
            // Turning on output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            return new JSONObject(TextRequest.read(connection));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(final JSONObject json) {
        // The cast is unchecked, so T must be JSONObject or a supertype, or the callback fails.
        callback.onResult((T) json);
    }
}
