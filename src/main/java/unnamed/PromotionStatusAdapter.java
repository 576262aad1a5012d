/*
 * Binds promotion items to list rows that show a delivery status, a progress bar, a "delivered /
 * target" count, a local-time timestamp and a thumbnail. Row views are inflated once and then
 * recycled through a PromotionStatusHolder kept in the view's tag. Count and item ids come from
 * the list passed to the constructor.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblara.facebookinsights.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class PromotionStatusAdapter extends ArrayAdapter<PromotionItem> {
    private final String tag = PromotionStatusAdapter.class.getSimpleName();

    private Context context;

    private List<PromotionItem> items;

    public PromotionStatusAdapter(final Context context, final List<PromotionItem> items) {
        super(context, R.layout.listitem_promotions_status, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        PromotionStatusHolder holder = null;
        final View view;
        // A new row is inflated and its child views are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (null == convertView) {
            final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_promotions_status, parent, false);
            holder = new PromotionStatusHolder();
            holder.image = (ImageView) view.findViewById(R.id.list_item_promotion_status_image);
            holder.statusText = (TextView) view.findViewById(R.id.list_item_promotion_status_status_text_view);
            holder.progressText = (TextView) view.findViewById(R.id.list_item_promotion_status_progress_text_view);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.list_item_promotion_status_progress_bar);
            holder.timeText = (TextView) view.findViewById(R.id.list_item_promotion_status_time_text_view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PromotionStatusHolder) view.getTag();
        }

        // Integer percentage of target, truncated. Example: 3 delivered of 500 gives 300 / 500 =
        // 0, which the next check raises to 1 so any delivery shows some progress. 600 of 500
        // gives 120.
        int progress = (items.get(position).delivered * 100) / items.get(position).target;
        if (progress == 0 && items.get(position).delivered > 0) {
            progress = 1;
        }

        // Exactly 100 reads as delivered. Below that the row is in progress; above that, which
        // only happens when delivered exceeds target, it is over-delivered.
        if (progress == 100) {
            holder.statusText.setText("Delivered!");
        }
        else if (progress < 100) {
            holder.statusText.setText("In Progress");
        }
        else {
            holder.statusText.setText("Over Delivered!");
        }
        holder.progressBar.setProgress(progress);
        // The secondary progress is cleared explicitly so a recycled row cannot show a leftover
        // value.
        holder.progressBar.setSecondaryProgress(0);

        holder.progressText.setText(items.get(position).delivered + " / " + items.get(position).target);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is formatted in the device's current zone each time the row is bound.
        dateFormat.setTimeZone(TimeZone.getDefault());
        holder.timeText.setText(dateFormat.format(items.get(position).time));

        // Prefers the thumbnail and falls back to the full url. Empty values and the literal text
        // "null" both count as missing. With neither, the placeholder is shown directly.
        if (StringUtils.isNotEmpty(items.get(position).thumbs) && !"null".equalsIgnoreCase(items.get(position).thumbs)) {
            Picasso.with(getContext())
                    .load(items.get(position).thumbs)
                    .placeholder(R.drawable.empty_background)
                    .into(holder.image, null);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        else if (StringUtils.isNotEmpty(items.get(position).url) && !"null".equalsIgnoreCase(items.get(position).url)) {
            Picasso.with(getContext())
                    .load(items.get(position).url)
                    .placeholder(R.drawable.empty_background)
                    .into(holder.image, null);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        else {
            holder.image.setImageResource(R.drawable.empty_background);
        }

        return view;
    }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public long getItemId(int position) { return position; }



}
