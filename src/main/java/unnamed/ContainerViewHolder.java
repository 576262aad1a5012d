/*
 * Caches the row's container layout and its value and label text views, so a list adapter can
 * rebind a recycled row without looking its views up again.
 */
package unnamed;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContainerViewHolder {
    public LinearLayout container;
    public TextView value;
    public TextView label;
}
