/*
 * Reads one promotion from a backend JSON entry: the delivered and target counts, a time, and the
 * message, thumbs and url texts.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion and how much of its target has been delivered, as the backend lists it.
 */
public class PromotionItem {
    public final int delivered;
    public final int target;
    public final Date time;
    public final String message;
    public final String thumbs;
    public final String url;

    public PromotionItem(final JSONObject json) throws JSONException, ParseException {
        // delivered, target and time are required and throw when missing. time must match
        // yyyy-MM-dd HH:mm:ss and is read in the device's zone, while the three texts default to
        // empty.
        delivered = json.getInt("delivered");
        target = json.getInt("target");
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.getString("time"));
        message = json.optString("message");
        thumbs = json.optString("thumbs");
        url = json.optString("url");
    }
}
