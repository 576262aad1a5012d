/*
 * Shows the given list on two-line rows, filling each line from its item. A tap stops the assigned
 * service and starts the app's launch activity in a new task.
 */
package unnamed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the lock-screen list, each with a pushed title and message. A tap stops the overlay's
 * service and opens the app.
 */
public class NotificationAdapter extends ArrayAdapter<NotificationItem> {
    /**
     * The same list as the ArrayAdapter's, so items added to it show after notifyDataSetChanged.
     */
    public final List<NotificationItem> notifications;
    /**
     * Must be set before any row is tapped, since the tap calls stopSelf on it.
     */
    public Service service;

    public NotificationAdapter(final Context context, final List<NotificationItem> notifications) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, notifications);
        this.notifications = notifications;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The ArrayAdapter fills text1 from toString; both lines are then overwritten from the
        // item.
        final View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text1)).setText(notifications.get(position).title);
        ((TextView) view.findViewById(android.R.id.text2)).setText(notifications.get(position).message);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                service.stopSelf();
                final Intent open = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                // FLAG_ACTIVITY_NEW_TASK is needed when the context isn't an activity, and
                // setFlags replaces the launch intent's own flags.
                getContext().startActivity(open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        return view;
    }
}
