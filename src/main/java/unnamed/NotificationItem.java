/*
 * Holds one pushed message: its id, and the title and message that NotificationAdapter puts on a
 * row's two lines.
 */
package unnamed;

/**
 * A pushed message as the lock screen lists it.
 */
public class NotificationItem {
    public final int id;
    public final String title;
    public final String message;

    public NotificationItem(final int id, final String title, final String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }
}
