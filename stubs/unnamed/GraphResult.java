package unnamed;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph response: the answer's JSON body, null when there is none.
 */
public final class GraphResult {
    public final JSONObject jsonObject;

    public GraphResult(final JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
