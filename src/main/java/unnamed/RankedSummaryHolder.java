/*
 * Extends the shared image holder with the rank, name and count texts and the rank-type icon of a
 * ranked summary row.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

public final class RankedSummaryHolder extends ImageHolder {
    public TextView rankText;
    public TextView nameText;
    public TextView countText;
    public ImageView typeImage;
}
