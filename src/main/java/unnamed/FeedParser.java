/*
 * Turns a feed response into a FacebookPostResponse. Each entry of the top-level data array that
 * is not a video becomes a FacebookPost, carrying the likers and commenters parsed from its nested
 * arrays, and is appended to postList in array order. The paging next link becomes nextUrl. A JSON
 * or parse error stops the loop, but the page built so far is still returned.
 */
package unnamed;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedParser {
    private static final String tag = FeedParser.class.getSimpleName();

    /**
     * Builds a page of posts from the response's data array. On a JSON or parse error it returns
     * the posts parsed before the error.
     */
    public static FacebookPostResponse parseFeed(final JSONObject response) {

        final FacebookPostResponse feed = new FacebookPostResponse();

        try {
            // optJSONArray yields null instead of throwing when "data" is absent, so a response
            // with no data array returns an empty page with a null nextUrl.
            final JSONArray dataArray = response.optJSONArray("data");

            if (null != dataArray) {

                for (int i = 0; i < dataArray.length(); i++) {

                    // Video entries are dropped entirely, so postList can be shorter than the data
                    // array. A missing type defaults to the empty string and is kept.
                    if (dataArray.getJSONObject(i).optString("type", "").equalsIgnoreCase("video")) {
                        continue;
                    }

                    // Posts without a likes object still get an empty list rather than null, so
                    // consumers can iterate it directly.
                    List<PostLiker> likes = new LinkedList<PostLiker>();
                    if (null != dataArray.getJSONObject(i).optJSONObject("likes")) {
                        likes = PostLiker.parseList(
                            dataArray.getJSONObject(i).optJSONObject("likes").optJSONArray("data")
                        );

                        if (null != dataArray.getJSONObject(i).optJSONObject("likes").optJSONObject("paging")) {
                            if (StringUtils.isNotEmpty(dataArray.getJSONObject(i).optJSONObject("likes").optJSONObject("paging").optString("next"))) {
                                dataArray.getJSONObject(i).optJSONObject("likes").optJSONObject("paging").optString("next");
                            }
                        }

                    }

                    // Same defaulting as likes: a post with no comments object carries an empty
                    // commenter list.
                    List<PostCommenter> comments = new LinkedList<PostCommenter>();

                    if (null != dataArray.getJSONObject(i).optJSONObject("comments")) {
                        comments = PostCommenter.parseList(
                            dataArray.getJSONObject(i)
                                .optJSONObject("comments").optJSONArray("data")
                        );
                    }

                    // getString on "id" throws when the id is missing, which ends the whole loop.
                    // A missing created_time instead falls back to a fixed early timestamp string,
                    // so posts without one still parse.
                    feed.postList.add(
                        new FacebookPost(
                            dataArray.getJSONObject(i).getString("id"),
                            dataArray.getJSONObject(i).optString("created_time", "1950-01-01T00:00:00+0000"),
                            dataArray.getJSONObject(i).optString("picture"),
                            dataArray.getJSONObject(i).optString("full_picture"),
                            dataArray.getJSONObject(i).optString("message"),
                            likes,
                            comments
                        )
                    );
                }

                // nextUrl is set only when the data array exists and the response carries a
                // paging object.
                if (null != response.optJSONObject("paging"))
                    feed.nextUrl = response.optJSONObject("paging").optString("next");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return feed;
    }
}
