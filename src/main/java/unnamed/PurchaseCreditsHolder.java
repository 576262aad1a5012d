/*
 * Caches a purchase row's container, count and charge texts, image and extra area, which the
 * adapter fills for either the ad row or a credit package row.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class PurchaseCreditsHolder {
    public LinearLayout container;
    public TextView countText;
    public ImageView image;
    public TextView chargeText;
    public RelativeLayout extraLayout;
}
