/*
 * Starts TimerService and counts the actions it broadcasts over real time. After 2.5 seconds there
 * must be two or three UPDATE_SECOND and exactly one each of UPDATE_MINUTE and
 * UPDATE_RECENT_POSTS_AND_PHOTOS. Then the service is restarted and destroyed, and the seconds
 * count must stop growing. The timers need real time, hence the sleeps, and their broadcasts are
 * only delivered when the main looper is idled.
 */
package com.oblara.facebookinsights.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    @Test
    public void broadcastsEverySecondAndOnceForMinuteAndPosts() throws Exception {
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        final IntentFilter filter = new IntentFilter("UPDATE_SECOND");
        filter.addAction("UPDATE_MINUTE");
        filter.addAction("UPDATE_RECENT_POSTS_AND_PHOTOS");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);

        final ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();

        final int seconds = Collections.frequency(received, "UPDATE_SECOND");
        // A range rather than an exact count, because the ticks and the 2.5 second sleep are not
        // aligned: ticks at 1 and 2 seconds give 2, while ticks at 0, 1 and 2 give 3.
        assertTrue(received.toString(), seconds >= 2 && seconds <= 3);
        // Once in 2.5 seconds, so neither of these actions repeats every second.
        assertEquals(1, Collections.frequency(received, "UPDATE_MINUTE"));
        assertEquals(1, Collections.frequency(received, "UPDATE_RECENT_POSTS_AND_PHOTOS"));

        // a second start replaces the timers, and destroy stops them all
        timer.startCommand(0, 2).destroy();
        // The short wait lets ticks already queued before destroy be delivered before stopped is
        // taken; the further 1.2 seconds cover more than one tick period, which must add nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        final int stopped = Collections.frequency(received, "UPDATE_SECOND");
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("destroy stops the timers", stopped, Collections.frequency(received, "UPDATE_SECOND"));
    }
}
