/*
 * Extends the shared image holder with the status, progress count and time text views and the
 * progress bar of a promotion status row.
 */
package unnamed;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class PromotionStatusHolder extends ImageHolder {
    public TextView statusText;
    public TextView progressText;
    public TextView timeText;
    public ProgressBar progressBar;
}
