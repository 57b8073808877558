package com.bravilia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import backend.StubServer;

import com.bravilia.android.support.HttpClientHolder;

import org.junit.rules.ExternalResource;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test rule: the stub backend on a free port, with the app pointed at it through bravilia.server.
 * waitUntil idles the main looper while the app's background calls run.
 */
public class Backend extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(0);
        System.setProperty("bravilia.server", server.url());
    }

    @Override
    protected void after() {
        settle();
        System.clearProperty("bravilia.server");
        server.stop();
    }

    /** Waits for the next screen the activity starts, passing over permission requests. */
    public static Intent nextScreen(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil("a screen started by " + activity.getClass().getSimpleName(), () -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        });
        return next[0];
    }

    /** lets the app's background calls end while the server still answers, so that none lands in the next test */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                && HttpClientHolder.getClient().dispatcher().runningCallsCount() == 0, 5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        if (!idleUntil(condition, 15000)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** idles the main looper until the condition holds (true) or the time is up (false) */
    private static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
