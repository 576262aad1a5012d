/*
 * Binds ranked friends to rows showing rank, avatar, name, a like or comment icon chosen by the
 * adapter's rank type, and a count. Rows are recycled through a RankedSummaryHolder in the view
 * tag. The item list can be swapped with setItems, and getCount and getView read from whichever
 * list is current.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblara.facebookinsights.R;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RankedSummaryAdapter extends ArrayAdapter<RankedFriend> {
    private final String tag = RankedSummaryAdapter.class.getSimpleName();

    private Context context;
    private List<RankedFriend> items;
    /**
     * Fixed at construction: RankType.LIKES shows a thumbs-up icon, and any other value shows the
     * comment icon.
     */
    private final int rankType;

    public RankedSummaryAdapter(final Context context, final List<RankedFriend> items, final int rankType) {
        super(context, R.layout.listitem_ranked_summary, items);
        this.context = context;
        this.items = items;
        this.rankType = rankType;
    }

    /**
     * Only replaces the adapter's own reference; the list handed to the ArrayAdapter superclass is
     * not changed, and no change notification is sent here.
     */
    public final synchronized void setItems(final List<RankedFriend> items) {
        this.items = items;
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        RankedSummaryHolder holder = null;
        final View view;
        if (null == convertView) {
            final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_ranked_summary, parent, false);
            holder = new RankedSummaryHolder();
            holder.rankText = (TextView) view.findViewById(R.id.listitem_friends_summary_rank_text_view);
            holder.image = (CircularImageView) view.findViewById(R.id.listitem_friends_summary_contact_circle_image_view);
            holder.nameText = (TextView) view.findViewById(R.id.listitem_friends_summary_contact_name);
            holder.typeImage = (ImageView) view.findViewById(R.id.listitem_friends_summary_rank_type_image_view);
            holder.countText = (TextView) view.findViewById(R.id.listitem_friends_summary_rank_count_text_view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (RankedSummaryHolder) view.getTag();
        }

        holder.rankText.setText(String.valueOf(items.get(position).rank));

        // A friend that is not yet loaded shows the blank profile picture and the text "loading".
        // A loaded friend shows its name, or its username when the name is null.
        if (items.get(position).friend != null) {
            Picasso.with(context)
                .load(items.get(position).friend.getPictureUrl())
                .placeholder(R.drawable.com_facebook_profile_picture_blank_square)
                .into(holder.image, null);
            holder.nameText.setText(
                null == items.get(position).friend.getName()
                        ? items.get(position).friend.getUsername()
                        : items.get(position).friend.getName()
            );
        }
        else {
            Picasso.with(context)
                .load(R.drawable.com_facebook_profile_picture_blank_square)
                .into(holder.image, null);
            holder.nameText.setText("loading");
        }

        if (rankType == RankType.LIKES) {
            holder.typeImage.setImageResource(R.drawable.ic_thumb_up);
        }
        else {
            holder.typeImage.setImageResource(R.drawable.ic_comment);
        }

        holder.countText.setText(String.valueOf(items.get(position).count));

        return view;
    }

    // Returns items size. Used to show how many list item counts we have
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


}
