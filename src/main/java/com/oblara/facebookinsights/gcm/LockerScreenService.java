/*
 * Shows incoming push messages as a list in a window drawn over the lock screen. onCreate inflates
 * the list layout and adds it to the WindowManager once per service instance. Each onStartCommand
 * that carries a GCM message with extras appends an item and refreshes the adapter, then releases
 * the wake lock that GcmBroadcastReceiver took. Tapping the window stops the service, whose
 * onDestroy removes the window, and opens the app's launch activity.
 */
package com.oblara.facebookinsights.gcm;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.oblara.facebookinsights.R;

import java.util.ArrayList;
import java.util.Date;

import unnamed.GcmUtils;
import unnamed.NotificationAdapter;
import unnamed.NotificationItem;

public class LockerScreenService extends Service {
    private static final String TAG = LockerScreenService.class.getSimpleName();

    private View lockerView;
    private ListView notificationList;
    private NotificationAdapter adapter;

    public LockerScreenService() {
    }

    /**
     * The name argument is not stored; both constructors leave all setup to onCreate.
     */
    public LockerScreenService(String name) {
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root view's size and position come from the WindowManager params
        // passed to addView.
        lockerView =  inflater.inflate(R.layout.notification_list, null);

        // set onClick for locker screen...
        lockerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // stopSelf ends the service, and its onDestroy then removes the overlay window.
                stopSelf();
                // open the app's launch activity
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // NEW_TASK is required because the activity is started from a service context,
                // which has no task of its own.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        notificationList = (ListView) lockerView.findViewById(R.id.notification_list_view);
        adapter = new NotificationAdapter(getApplicationContext(), new ArrayList<NotificationItem>());
        // The adapter is handed this service through its service field.
        adapter.service = this;

        notificationList.setAdapter(adapter);

        // Width fills the screen and height wraps the list, and the two zeros are the x and y
        // offsets. The system-error window type places the view above the keyguard, which needs
        // the system alert window permission. The flags keep the screen on, turn it on when the
        // view is added, show it over a locked screen and dismiss a non-secure keyguard.
        WindowManager.LayoutParams locker = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.RGBA_8888);

        wm.addView(lockerView, locker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service after its process was killed brings no intent.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle data = intent.getExtras();
        GcmUtils.init(this);
        String messageType = GcmUtils.getMessageType(intent);

        if (data != null && !data.isEmpty() && "gcm".equals(messageType)) {

            // Epoch milliseconds mod Integer.MAX_VALUE always fit a non-negative int; for example,
            // 2,147,483,650 ms gives 3.
            final int PUSH_NOTIFICATION_ID = (int) (new Date().getTime() % Integer.MAX_VALUE);
            NotificationItem notificationItem = new NotificationItem(PUSH_NOTIFICATION_ID,
                    data.getString("title"), data.getString("message"));
            // onStartCommand runs on the main thread, so the adapter's list and its refresh are
            // touched there.
            adapter.notifications.add(notificationItem);
            adapter.notifyDataSetChanged();
        }
        // Releases the wake lock taken for this intent whether or not a message was added; it is
        // not reached for the null restart intent above.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

        // Service's default return lets the system restart the service after a kill, which
        // delivers the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (lockerView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(lockerView);
        }
    }
}
