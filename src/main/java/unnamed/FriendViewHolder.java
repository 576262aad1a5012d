/*
 * Caches a friend row's circular avatar image and name text view for reuse when the row is
 * recycled.
 */
package unnamed;

import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

public final class FriendViewHolder {
    public CircularImageView image;
    public TextView name;
}
