/*
 * Holds a user's id, name and picture url and renders them as an SQL values tuple for the users
 * table; the id also serves as the username.
 */
package unnamed;

import android.database.DatabaseUtils;

/**
 * A Facebook user who liked or commented on one of the owner's posts.
 */
public class FacebookUser {
    private final String id;
    private final String name;
    private final String pictureUrl;

    public FacebookUser(final String id, final String name, final String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Graph no longer gives user names, so the id stands in for one.
     */
    public String getUsername() {
        return id;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    /**
     * The (user_id, name, profile_url, last_updated) tuple of the users insert; a missing picture
     * is stored as NULL.
     */
    public String toSqlValues() {
        // String.valueOf turns a null name into the text null, not SQL NULL, so id 12 with no name
        // or picture gives ('12', 'null', NULL, DATETIME('NOW')).
        return "(" + DatabaseUtils.sqlEscapeString(id) + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(name)) + ", "
                + (pictureUrl == null ? "NULL" : DatabaseUtils.sqlEscapeString(pictureUrl)) + ", DATETIME('NOW'))";
    }
}
