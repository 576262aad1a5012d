/*
 * Sends three repeating broadcasts while running: UPDATE_SECOND every second, UPDATE_MINUTE every
 * 20 seconds and UPDATE_RECENT_POSTS_AND_PHOTOS every five minutes, each sent once right away at
 * start. The last one triggers FacebookService's update check.
 */
package com.oblara.facebookinsights.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

    private Timer secondTimer;
    /**
     * Its period is 20,000 ms, so it fires three times a minute.
     */
    private Timer minuteTimer;
    private Timer recentPostsTimer;

    public TimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A second start replaces the timers, so the running ones are stopped first.
        if (secondTimer != null) {
            // The three timers are always created together, so checking one is enough.
            secondTimer.cancel();
            minuteTimer.cancel();
            recentPostsTimer.cancel();
        }

        secondTimer = new Timer();
        // Each Timer runs its task on its own background thread, and sendBroadcast is called from
        // there.
        secondTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(new Intent("UPDATE_SECOND"));
            }
        }, 0, 1000);

        minuteTimer = new Timer();
        minuteTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(new Intent("UPDATE_MINUTE"));
            }
        }, 0, 20000);


        // A 300,000 ms period is five minutes, the same window as FacebookService's journal check.
        recentPostsTimer = new Timer();
        recentPostsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendBroadcast(new Intent("UPDATE_RECENT_POSTS_AND_PHOTOS"));
            }
        }, 0, 300000);

        // After a kill the system restarts the service with a null intent, which is not read, so
        // all three timers start again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        // Stop the cycles
        secondTimer.cancel();
        minuteTimer.cancel();
        recentPostsTimer.cancel();
    }

}
