/*
 * Binds the credit purchase list. Row 0 is an ad-watching row that shows the remaining ads or a
 * refill countdown and asks for ads by broadcast when clicked. Each later row n shows credit
 * package n - 1 and broadcasts its product id when clicked. Rows are recycled through a
 * PurchaseCreditsHolder in the view tag, so every bind resets the layout and the click listener it
 * changes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblara.facebookinsights.R;

import java.util.List;

public class PurchaseCreditsAdapter extends ArrayAdapter<CreditPackage> {
    private final String tag = PurchaseCreditsAdapter.class.getSimpleName();

    private Context context;
    private List<CreditPackage> items;

    public PurchaseCreditsAdapter(final Context context, final List<CreditPackage> items) {
        super(context, R.layout.listitem_purchase_credits, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        PurchaseCreditsHolder holder = null;
        View view = convertView;
        if (null == convertView) {
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_purchase_credits, parent, false);
            holder = new PurchaseCreditsHolder();
            holder.container = (LinearLayout) view.findViewById(R.id.list_item_purchase_credits_container_layout);
            holder.countText = (TextView) view.findViewById(R.id.list_item_purchase_credits_count_text_view);
            holder.image = (ImageView) view.findViewById(R.id.list_item_purchase_credits_image_view);
            holder.chargeText = (TextView) view.findViewById(R.id.list_item_purchase_credits_charge_text_view);
            holder.extraLayout = (RelativeLayout) view.findViewById(R.id.list_item_purchase_credits_extra_relative_layout);
            view.setTag(holder);
        } else {
            holder = (PurchaseCreditsHolder) convertView.getTag();
        }

        // Position is mapped to list index here: row 0 is the ad row, row 1 uses item 0, and row n
        // uses item n - 1. Both branches of each isEnabled check bind the same item.
        switch (position) {
            case 0: // Watch ads for free

                holder.countText.setText("Watch ads and get ");
                holder.chargeText.setText(" for free!");

                // The extra area is given a fixed 100 by 30 size with a 10 pixel left margin. The
                // bar and the text share one match-parent params object inside it, so the count
                // text sits over the bar.
                final LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(100, 30);
                progressBarLayoutParams.setMargins(10, 0, 0, 0);
                final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                );
                final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setLayoutParams(layoutParams);
                progressBar.setMinimumHeight(30);

                final TextView progressText = new TextView(context);
                // With no ads left the bar counts down in seconds. Example: a recover speed of 60
                // minutes gives a maximum of 3600, and 900000 ms until refresh gives a progress of
                // 900.
                if (AdManager.getRemainingAds() <= 0) {
                    progressText.setText(AdManager.getCountdownText());

                    progressBar.setMax(AdManager.recoverSpeedInMinutes * 60);
                    progressBar.setProgress((int) (AdManager.getMillisUntilRefresh() / 1000));
                    progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.yellow_progress_bar));
                }
                else {
                    // While ads remain, the bar and text show the remaining count out of the
                    // hourly maximum, for example 4 / 10.
                    progressText.setText(AdManager.getRemainingAds() + " / " + AdManager.maxAdHourly);

                    progressBar.setMax(AdManager.maxAdHourly);
                    progressBar.setProgress(AdManager.getRemainingAds());
                    progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.blue_progress_bar));
                }
                progressText.setLayoutParams(layoutParams);
                progressText.setGravity(Gravity.CENTER);

                // The ad widgets are rebuilt on every bind, so a recycled row never holds two sets
                // of them.
                holder.extraLayout.removeAllViews();
                holder.extraLayout.addView(progressBar);
                holder.extraLayout.addView(progressText);
                holder.extraLayout.setLayoutParams(progressBarLayoutParams);

                holder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Remaining ads are checked when the row is clicked, not when it is bound,
                        // so a click after the last ad is used does nothing.
                        if (AdManager.getRemainingAds() > 0) {
                            context.sendBroadcast(new Intent("SHOW_ADS").setPackage(context.getPackageName()));
                        }
                    }
                });

                break;

            case 1:
                if (LoginManager.isEnabled()) {
                    bindProductRow(holder, 0);
                }
                else {
                    bindProductRow(holder, 0);
                }
                break;

            default:
                if (LoginManager.isEnabled()) {
                    bindProductRow(holder, position - 1 + 0);
                }
                else {
                    bindProductRow(holder, position - 1 + 0);
                }
                break;
        }

        return view;
    }

    /**
     * A row may have been the ad row before it was recycled. Clearing the extra views, collapsing
     * that area to 0 by 0, re-enabling the container and replacing the listener remove everything
     * that row set.
     */
    private void bindProductRow(final PurchaseCreditsHolder holder, final int position) {
        holder.countText.setText("Get " + items.get(position).credits + " ");
        holder.chargeText.setText(" for " + items.get(position).price);
        holder.extraLayout.removeAllViews();
        holder.extraLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        holder.container.setEnabled(true);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver gets the package's product id in the "productId" extra; the
                // purchase itself happens wherever that broadcast is handled.
                context.sendBroadcast(
                        new Intent("PURCHASE_CREDITS")
                                .setPackage(context.getPackageName())
                                .putExtra("productId", items.get(position).productId));

            }
        });
    }

    @Override
    public int getCount() {
        // One more than the package count, to make room for the ad row at position 0.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
