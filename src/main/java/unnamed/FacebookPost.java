/*
 * Holds one post with its parsed creation time, its chosen picture url, its message and the liker
 * and commenter lists, which are kept as given rather than copied.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * One of the owner's posts or photos with the users who liked and commented on it.
 */
public class FacebookPost {
    /** The form in which posts are stored, as SQLite's DATETIME gives it. */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public final String id;
    public final Calendar createdTime = Calendar.getInstance();
    public final String pictureUrl;
    public final String message;
    public final List<PostLiker> likes;
    public final List<PostCommenter> comments;

    /**
     * createdTime is Graph's form, e.g. 2016-03-01T10:15:00+0000. The full picture is preferred to
     * the small one.
     */
    public FacebookPost(final String id, final String createdTime, final String picture, final String fullPicture,
                        final String message, final List<PostLiker> likes, final List<PostCommenter> comments)
            throws ParseException {
        this.id = id;
        // A time that doesn't match this pattern, such as one without seconds or a zone, throws
        // ParseException and no post is made. The Calendar then holds that instant in the device's
        // zone.
        this.createdTime.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(createdTime));
        // fullPicture must not be null; an empty one falls back to picture.
        this.pictureUrl = fullPicture.isEmpty() ? picture : fullPicture;
        this.message = message;
        this.likes = likes;
        this.comments = comments;
    }
}
