/*
 * Sets up a test host. The constructor starts a StandInServer and points TextRequest at it through
 * the system property, runServices drains the services started on the application, and until
 * alternates idling the main looper with running services until a condition holds. close tears
 * everything down, so tests create Host in try-with-resources to make sure it runs.
 */
package com.oblara.facebookinsights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.StandInServer;
import unnamed.TextRequest;

/**
 * Plays the host's part that Robolectric leaves to a test: runs the services the app starts, one
 * instance of each, and idles the main looper; the stand-in server serves the app meanwhile.
 */
public final class Host implements AutoCloseable {
    public final android.app.Application context = RuntimeEnvironment.getApplication();
    public final StandInServer server;
    /**
     * Keyed by class name, so each plain Service is created once and gets every later start on the
     * same instance until close destroys it.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Shared across services and increased before each start, so the first start id is 1.
     */
    private int startId;

    public Host() throws Exception {
        server = StandInServer.start(0);
        // Set after the server starts so url() is known; from here every TextRequest.open in the
        // test goes to that server.
        System.setProperty(TextRequest.SERVER_PROPERTY, server.url());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void runServices() throws Exception {
        // Each getNextStartedService call removes one started intent, so the loop ends when the
        // queue is empty, including starts made by services run in this same loop.
        for (Intent intent; null != (intent = shadowOf(context).getNextStartedService()); ) {
            final Class type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService is built, handles its intent and is destroyed each time, one
                // instance per intent.
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } else {
                if (!services.containsKey(type.getName())) {
                    services.put(type.getName(), Robolectric.buildService((Class<? extends Service>) type, intent).create());
                }
                services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs the host until done holds; fails after the seconds given. */
    public void until(final BooleanSupplier done, final int seconds) throws Exception {
        // E.g. seconds 5 gives a deadline 5000 ms from now. done is checked before the deadline,
        // so a round that meets the condition just after 5 s still returns.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("not done within " + seconds + " s");
            }
            // The pause lets work on other threads progress between rounds.
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception {
        for (final ServiceController<?> service : services.values()) {
            service.destroy();
        }
        server.stop();
        // Cleared last so later tests use urls as given.
        System.clearProperty(TextRequest.SERVER_PROPERTY);
    }
}
