/*
 * Starts the coming soon screen, Notification1, and checks its first text, its font and that the
 * image loader is set up, then that tapping the toolbar title closes the screen.
 */
package com.bravilia.android.comingSoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravilia.android.R;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.GlobalApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Notification1Test {

    @Test
    public void showsTheComingSoonTextAndGoesBackOnTap() {
        // The checks below need the app's own Application class to be running.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        // Try-with-resources closes the controller when the block ends.
        try (ActivityController<Notification1> controller = Robolectric.buildActivity(Notification1.class).setup()) {
            Notification1 activity = controller.get();
            TextView first = activity.findViewById(R.id.text1N);
            assertEquals(activity.getString(R.string.coming_soon_text1), first.getText().toString());
            assertEquals(FontManager.getMediumTypeface(activity), first.getTypeface());
            // The image loader must already be set up once the screen is shown.
            assertTrue(ImageLoader.getInstance().isInited());

            activity.findViewById(R.id.comingSoonNotificationToolBarTitle).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
