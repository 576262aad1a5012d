/*
 * Checks push handling end to end. A broadcast with the receive action, a title and a message
 * posts a notification when the device is unlocked, or shows a lock-screen overlay when input is
 * restricted. Registration uploads the push token to the Host server and subscribes it to a topic.
 * countCompletions counts REGISTRATION_COMPLETE local broadcasts into completed, tokenSent reads
 * the send_token_to_server preference, and overlays lists the views added to the window manager;
 * the tests wait on these through host.until.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.oblara.facebookinsights.Host;
import com.oblara.facebookinsights.MainActivity;
import com.oblara.facebookinsights.R;
import com.oblara.facebookinsights.gcm.LockerScreenService;
import com.oblara.facebookinsights.gcm.MyInstanceIDListenerService;
import com.oblara.facebookinsights.gcm.RegistrationIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Zero at the start of each test, since JUnit builds a new instance for every test method.
     */
    private int completed;

    private static Intent push() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hello")
                .putExtra("message", "Ana liked your post");
    }

    private void countCompletions(final Context context) {
        // Registered with LocalBroadcastManager, so it counts only broadcasts sent through that
        // manager, not those sent with context.sendBroadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                completed++;
            }
        }, new IntentFilter("REGISTRATION_COMPLETE"));
    }

    private static boolean tokenSent(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("send_token_to_server", false);
    }

    private static List<View> overlays(final Context context) {
        // Robolectric's window manager shadow keeps the views added to it, so an overlay appears
        // here until it is removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void pushToUnlockedDeviceNotifiesAndRegistersUploadsAndSubscribesToken() throws Exception {
        try (Host host = new Host()) {
            countCompletions(host.context);
            // An array, because the lambda cannot assign a local variable.
            final boolean[] loggedIn = {false};
            LoginManager.login(host.context, "100001", result -> loggedIn[0] = true);
            host.until(() -> loggedIn[0], 30);
            // as MainActivity does after the login
            host.context.startService(new Intent(host.context, RegistrationIntentService.class).putExtra("startup", true));
            host.context.sendBroadcast(push());
            // The second push below raises the count from 2 to 3, so the startup registration and
            // each push complete once; the server must also hold a gcm_token for user 1.
            host.until(() -> completed == 2 && host.server.data.optJSONObject("users").optJSONObject("1").has("gcm_token"), 30);
            host.context.sendBroadcast(push());
            host.until(() -> completed == 3, 30);

            final List<Notification> notifications =
                    shadowOf((NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            // Two identical pushes gave two notifications, so each push posts its own.
            assertEquals(2, notifications.size());
            assertEquals("Hello", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Ana liked your post", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
            // each notification opens the app, the second one after the first was tapped
            for (final Notification notification : notifications) {
                notification.contentIntent.send();
                // getNextStartedActivity removes the intent it returns, so each pass sees the
                // activity started by its own notification.
                assertEquals(MainActivity.class.getName(), shadowOf(host.context).getNextStartedActivity().getComponent().getClassName());
            }
            // Tokens are stored under the GCM sender id followed by /GCM.
            final String token = InstanceIdHelper.getInstance(host.context).tokens
                    .get(host.context.getString(R.string.gcm_default_sender_id) + "/GCM");
            assertEquals(token, host.server.data.getJSONObject("users").getJSONObject("1").getString("gcm_token"));
            // The topic is /topics/ followed by the logged-in user id 1, and it now lists this
            // token.
            assertTrue(InstanceIdHelper.getInstance(host.context).topics.get("/topics/1").contains(token));
            assertTrue(tokenSent(host.context));
            // The device is unlocked, so no lock-screen overlay was added.
            assertTrue(overlays(host.context).isEmpty());
        }
    }

    @Test
    public void pushToLockedDeviceListsItOverTheLockScreenUntilTapped() throws Exception {
        try (Host host = new Host()) {
            // Restricted input mode is what the keyguard reports while locked, so the push takes
            // the overlay path.
            shadowOf((KeyguardManager) host.context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
            host.context.sendBroadcast(push());
            host.until(() -> !overlays(host.context).isEmpty(), 30);

            final View overlay = overlays(host.context).get(0);
            final ListView list = (ListView) overlay.findViewById(R.id.notification_list_view);
            // The row is read through the adapter, with the title and message in the two standard
            // text ids.
            final View row = list.getAdapter().getView(0, null, list);
            assertEquals("Hello", ((TextView) row.findViewById(android.R.id.text1)).getText());
            assertEquals("Ana liked your post", ((TextView) row.findViewById(android.R.id.text2)).getText());
            // Tapping the overlay itself, not a row, opens MainActivity.
            overlay.performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(host.context).getNextStartedActivity().getComponent().getClassName());

            // the system restarts the sticky service with no intent after its process was killed
            assertEquals(Service.START_STICKY,
                    Robolectric.buildService(LockerScreenService.class).create().get().onStartCommand(null, 0, 1));
        }
    }

    @Test
    public void tokenRefreshWithAnInvalidTopicNameStoresTokenNotSent() throws Exception {
        try (Host host = new Host()) {
            countCompletions(host.context);
            // Set to true first, so the test sees the flag being cleared, not merely never set.
            PreferenceManager.getDefaultSharedPreferences(host.context).edit().putBoolean("send_token_to_server", true).commit();
            // The topic is built from the user id, and a name with a space is not a valid topic
            // name, so subscribing fails.
            LoginManager.userInfo = new UserInfo("no topic", "secret", null, 0);
            // Started with the InstanceID action, which InstanceIDListenerService turns into a
            // call to onTokenRefresh.
            host.context.startService(new Intent(InstanceIDListenerService.ACTION)
                    .setClass(host.context, MyInstanceIDListenerService.class));
            // Registration still reports completion once, even though the token was not sent.
            host.until(() -> completed == 1, 30);

            assertFalse(tokenSent(host.context));
            // A token refresh posts no notification.
            assertTrue(shadowOf((NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().isEmpty());
        }
    }
}
