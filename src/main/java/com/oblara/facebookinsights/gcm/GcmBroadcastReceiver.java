/*
 * Forwards each received broadcast to RegistrationIntentService under a wake lock, also to
 * LockerScreenService when the screen is locked, and then reports the broadcast as handled.
 */
package com.oblara.facebookinsights.gcm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                RegistrationIntentService.class.getName());
        // setComponent changes this intent in place and returns it, so the object started here is
        // the same one retargeted for the locker service below.
        startWakefulService(context, intent.setComponent(comp));

        // If device is in locked screen, also start LockerScreenService
        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // This is true while the keyguard is showing, so the overlay service is started only on a
        // locked screen.
        if (km.inKeyguardRestrictedInputMode()) {
            ComponentName lockerComponent = new ComponentName(context.getPackageName(),
                    LockerScreenService.class.getName());

            startWakefulService(context, intent.setComponent(lockerComponent));

        }


        setResultCode(Activity.RESULT_OK);
    }
}
