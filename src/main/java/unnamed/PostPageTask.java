/*
 * Fetches and parses a page on a background thread, appending its posts there to the caller's list
 * when one is given. It then passes the page to the service's storePosts on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import com.oblara.facebookinsights.services.FacebookService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one further page of posts: execute(url) or execute(url, list). The page's posts are added
 * to the list when one is given, and the page goes to service.storePosts.
 */
public class PostPageTask extends AsyncTask<Object, Void, FacebookPostResponse> {
    /**
     * Must be set before execute, since onPostExecute calls it.
     */
    public FacebookService service;

    @Override
    @SuppressWarnings("unchecked")
    protected FacebookPostResponse doInBackground(final Object... params) {
        try {
            final FacebookPostResponse page =
                    FeedParser.parseFeed(new JSONObject(TextRequest.read(TextRequest.open((String) params[0]))));
            // The list is extended on the background thread, so it is only complete once
            // storePosts runs.
            if (params.length > 1) {
                ((List<FacebookPost>) params[1]).addAll(page.postList);
            }
            return page;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final FacebookPostResponse page) {
        // A failed fetch or parse passes null here, so storePosts also receives null pages.
        service.storePosts(page);
    }
}
