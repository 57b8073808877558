/*
 * Runs the app by hand under Robolectric. It starts the stub backend, on the "port" property or
 * 8080, unless the server property already names one. It builds the launcher activity, then each
 * activity that screen starts, for up to 10 screens. It then prints every visible non-empty text
 * in the last screen's view tree. It stops only a server it started itself.
 */
package com.bravilia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=StartApp).
 * Starts the stub backend (unless -Dbravilia.server points at a running one), launches the app from its
 * launcher intent under Robolectric, follows the screens it starts, and prints the one it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = null;
        // A server given by property is reused and left running at the end.
        if (System.getProperty("bravilia.server") == null) {
            server = StubServer.start(Integer.getInteger("port", 8080));
            System.setProperty("bravilia.server", server.url());
        }
        System.out.println("backend: " + System.getProperty("bravilia.server"));
        Context context = RuntimeEnvironment.getApplication();
        // The package must have a launcher activity, because screen is only set inside the loop
        // and is dereferenced after it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = null;
        // The loop ends when a screen starts nothing or after 10 screens, so screens that keep
        // starting each other cannot loop forever; for example, a launcher that starts one other
        // screen takes two passes.
        for (int i = 0; intent != null && i < 10; i++) {
            // Each started intent must name its component explicitly; asSubclass throws if the
            // class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("starting " + type.getName());
            // setup() takes the activity through create, start and resume; idling then runs
            // main-thread work queued so far, so starts posted from there are recorded.
            screen = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("screen reached: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView(), "  ");
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Prints depth-first; an invisible or gone view hides its whole subtree. The indent is passed
     * on unchanged, so the output stays flat.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
