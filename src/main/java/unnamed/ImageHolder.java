/*
 * Keeps a row's ImageView so a reused row view can reach it without another lookup.
 */
package unnamed;

import android.widget.ImageView;

/**
 * The image view of a list row, kept for reuse.
 */
public class ImageHolder {
    public ImageView image;
}
