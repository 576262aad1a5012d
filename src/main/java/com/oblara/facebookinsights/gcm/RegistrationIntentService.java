/*
 * Handles intents one at a time on IntentService's worker thread. A forwarded GCM broadcast with
 * extras becomes a system notification built from its title and message, which opens MainActivity.
 * Every intent, including plain starts from token refresh or startup, then fetches an instance ID
 * token and sends it to the backend when the startup extra is true. It then subscribes to the
 * user's topic, stores success or failure in a shared preference and broadcasts
 * REGISTRATION_COMPLETE locally. A push message therefore also triggers a token fetch and a
 * resubscribe.
 */
package com.oblara.facebookinsights.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.oblara.facebookinsights.MainActivity;
import com.oblara.facebookinsights.R;

import java.io.IOException;
import java.util.Date;

import unnamed.AsyncRequest;
import unnamed.GcmUtils;
import unnamed.InstanceIdHelper;
import unnamed.JsonCallback;
import unnamed.PubSubHelper;
import unnamed.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    static final String TAG = RegistrationIntentService.class.getSimpleName();
    /**
     * Only its length matters: subscribeToTopics runs once per entry but builds the topic from the
     * user id, so the single entry yields one subscription.
     */
    private static final String[] DEFAULT_TOPICS = {"global"};

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle data = intent.getExtras();
        GcmUtils.init(this);
        String messageType = GcmUtils.getMessageType(intent);

        if (data != null && !data.isEmpty() && "gcm".equals(messageType)) {

            // Raise application
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes activities above an existing MainActivity in its task instead of
            // stacking another on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent be sent only once. The time as request code
            // gives each message its own pending intent, so each notification opens the app.
            PendingIntent pIntent = PendingIntent.getActivity(this, (int) (new Date().getTime() % Integer.MAX_VALUE),
                    i, PendingIntent.FLAG_ONE_SHOT);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(data.getString("title"))
                    .setContentText(data.getString("message"))
                    .setAutoCancel(true)
                    .setSound(alarmSound, AudioManager.STREAM_NOTIFICATION)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(pIntent);

            // The public version is a built copy of the same content, which the platform can show
            // in place of the full notification.
            mBuilder.setPublicVersion(mBuilder.build());
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // A second message in the same millisecond gets the same id, and notify then replaces
            // the earlier notification.
            final int PUSH_NOTIFICATION_ID = (int) (new Date().getTime() % Integer.MAX_VALUE);
            notificationManager.notify(PUSH_NOTIFICATION_ID, mBuilder.build());
        }
        // The wake lock is released before the network work below; for starts not made through
        // startWakefulService, such as a token refresh, there is no wake lock to release.
        GcmBroadcastReceiver.completeWakefulIntent(intent);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Any exception from fetching the token, sending it or subscribing is caught below and
            // recorded as false.
            String token = InstanceIdHelper.getInstance(this).getToken(getString(R.string.gcm_default_sender_id),
                    "GCM", null);

            // Intents without startup=true skip the server call and only resubscribe. After the
            // URL, the request arguments are name and value pairs for user_id, login_secret and
            // gcm_token.
            if(intent.getBooleanExtra("startup", false)) {
                // Give token to server
                new AsyncRequest<>(new JsonCallback() {
                    @Override
                    public final void onResult(Object output) {
                        JSONObject object = (JSONObject) output;
                        try {
                            // getString returns a numeric code as its text too, so 200 sent as a
                            // number also matches; a missing code throws JSONException, which is
                            // caught below.
                            if (!"200".equals(object.getString("code"))) {
                                // the server did not accept the token; nothing else is done here
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).execute("https://api.backend-host.example/updateGCMToken.php",
                        "user_id", LoginManager.getUserId(),
                        "login_secret", LoginManager.getUserSecret(),
                        "gcm_token", token);
            }

            // An empty token or an invalid topic throws IllegalArgumentException here, so the
            // preference is set to false instead of true.
            subscribeToTopics(token);
            sharedPreferences.edit().putBoolean(getString(R.string.send_token_to_server), true).apply();

        } catch (Exception e) {
            // Remember that the token was not sent
            sharedPreferences.edit().putBoolean(getString(R.string.send_token_to_server), false).apply();
        }
        // Notify that registration has completed
        // Sent on success and on failure alike. Receivers must read the send_token_to_server
        // preference to tell which happened.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("REGISTRATION_COMPLETE"));
    }

    /**
     * For each default topic, checks the token and the per-user topic name, then calls getToken on
     * pubSub.instanceId with the gcm.topic extra set to that name. A user id of 12345 gives the
     * topic /topics/12345.
     */
    private void subscribeToTopics(String token) throws IOException {
        PubSubHelper pubSub = PubSubHelper.getInstance(this);
        for (String topic : DEFAULT_TOPICS) {
            String topicName = "/topics/" + LoginManager.getUserId();
            if (token == null || token.isEmpty()) {
                throw new IllegalArgumentException("Invalid appInstanceToken: " + token);
            }
            // The topic must match PubSubHelper.TOPIC_PATTERN; a mismatch ends the loop, and
            // onHandleIntent records the token as not sent.
            if (topicName == null || !PubSubHelper.TOPIC_PATTERN.matcher(topicName).matches()) {
                throw new IllegalArgumentException("Invalid topic name: " + topicName);
            }
            Bundle extras = new Bundle();
            extras.putString("gcm.topic", topicName);
            pubSub.instanceId.getToken(token, topicName, extras);
        }
    }
}
