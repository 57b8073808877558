/*
 * Checks that NotificationSettings keeps its switches in the "settings" preferences and that the
 * push handler obeys them. Both switches start on. Turning off likes writes "like" = false, and a
 * fresh screen reads that back. MyFirebaseMessagingService then gets a like message and a
 * subscribe message, and only the subscribe one may produce a system notification.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void keepsTheSwitchesWhichThePushHandlerObeys() {
        SignedIn.as(backend, "reader");
        NotificationSettings screen = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        SwitchCompat likes = screen.findViewById(R.id.settingsNotificationScLikeBook);
        SwitchCompat follows = screen.findViewById(R.id.settingsNotificationScNewFollow);
        // A freshly signed-in user has both switches on.
        assertEquals(true, likes.isChecked() && follows.isChecked());
        likes.performClick();
        assertEquals(false, screen.getSharedPreferences("settings", 0).getBoolean("like", true));
        // A second activity instance shows that the state comes from the preferences and not from
        // the first screen's views.
        NotificationSettings again = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        assertEquals(false, ((SwitchCompat) again.findViewById(R.id.settingsNotificationScLikeBook)).isChecked());

        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Each RemoteMessage is built from a data map whose "type" picks the kind; likes were
        // switched off above.
        push.onMessageReceived(new RemoteMessage(Map.of("type", "like", "title", "bob", "body", "My book", "book_id", "5"), null));
        push.onMessageReceived(new RemoteMessage(Map.of("type", "subscribe", "title", "bob", "user_id", "2"), null));
        List<Notification> shown = shadowOf((NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the subscribe message passes. It yields exactly one notification, titled with the
        // sender "bob" and carrying the subscriber body string.
        assertEquals(1, shown.size());
        assertEquals("bob " + push.getString(R.string.notification_body_subscriber), shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)
                + " " + shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
