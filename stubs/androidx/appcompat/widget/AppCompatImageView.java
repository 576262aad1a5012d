package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for androidx appcompat's AppCompatImageView, which CircularImageView extends:
 * appcompat's resources cannot be linked against the framework here.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(final Context context) {
        super(context);
    }

    /**
     * Reads attrs as ImageView does; appcompat's class also applies srcCompat and tint.
     */
    public AppCompatImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
