/*
 * Turns Graph comment entries into PostCommenter users, reading each author from the entry's from
 * object.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The author of a comment, read from Graph's comments data: {from: {id, name, picture: {data:
 * {url}}}}.
 */
public class PostCommenter extends FacebookUser {

    public PostCommenter(final String id, final String name, final String pictureUrl) {
        super(id, name, pictureUrl);
    }

    public static List<PostCommenter> parseList(final JSONArray data) throws JSONException {
        final List<PostCommenter> commenters = new LinkedList<PostCommenter>();
        // A null array yields an empty list, while an entry without from or its id throws and
        // loses the whole list.
        for (int i = 0; null != data && i < data.length(); i++) {
            final JSONObject from = data.getJSONObject(i).getJSONObject("from");
            final JSONObject picture = from.optJSONObject("picture");
            commenters.add(new PostCommenter(from.getString("id"), from.optString("name", null),
                    null == picture ? null : picture.getJSONObject("data").optString("url", null)));
        }
        return commenters;
    }
}
