/*
 * Turns Graph like entries into PostLiker users, one per array entry, in order.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A user who liked a post, read from Graph's likes data: {id, name, pic_large}.
 */
public class PostLiker extends FacebookUser {

    public PostLiker(final String id, final String name, final String pictureUrl) {
        super(id, name, pictureUrl);
    }

    public static List<PostLiker> parseList(final JSONArray data) throws JSONException {
        final List<PostLiker> likers = new LinkedList<PostLiker>();
        // A null array gives an empty list. An entry without id throws JSONException and no list
        // is returned, while a missing name or pic_large becomes null.
        for (int i = 0; null != data && i < data.length(); i++) {
            likers.add(new PostLiker(data.getJSONObject(i).getString("id"),
                    data.getJSONObject(i).optString("name", null),
                    data.getJSONObject(i).optString("pic_large", null)));
        }
        return likers;
    }
}
