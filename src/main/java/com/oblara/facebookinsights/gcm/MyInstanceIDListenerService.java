/*
 * When the instance ID token is refreshed, starts RegistrationIntentService with no extras, so it
 * fetches and resubscribes the new token without sending it to the server.
 */
package com.oblara.facebookinsights.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String tag = MyInstanceIDListenerService.class.getSimpleName();


    @Override
    public final void onTokenRefresh() {

        // fetch the new token again in RegistrationIntentService
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

}
