/*
 * Signs in a verified reader and opens HomePage, which starts LanguageContent straight away.
 * Confirming with nothing ticked must show the empty-choice snackbar. Ticking two rows and
 * confirming again must return to HomePage and store the choice in the "settings" preferences.
 * Once the request completes, the same string must be on the server's user.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageContentTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void homeAsksForTheLanguagesWhichAreStoredHereAndOnTheServer() {
        Store.User u = SignedIn.as(backend, "reader");
        u.emailVerifiedAt = backend.server.store().now();
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        Intent toLanguages = shadowOf(home).getNextStartedActivity();
        assertEquals(LanguageContent.class.getName(), toLanguages.getComponent().getClassName());
        LanguageContent screen = Robolectric.buildActivity(LanguageContent.class, toLanguages).setup().get();
        // Opened from home, the screen hides its back button.
        assertEquals(View.GONE, screen.findViewById(R.id.languageContentBtnBack).getVisibility());

        View done = screen.findViewById(R.id.languageContentBtnConfirmGenre);
        done.performClick();
        // The snackbar view exists only after the click has been handled, so the test polls for
        // it.
        Backend.waitUntil("the snackbar", () -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(screen.getString(R.string.emptyLanguageContent), ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());

        RecyclerView list = screen.findViewById(R.id.languageContentRvGenreList);
        CheckBox english = (CheckBox) list.getChildAt(0).findViewById(R.id.checkBox);
        // Row 0 is English and row 5 is German, as the next assertion checks by their labels.
        CheckBox german = (CheckBox) list.getChildAt(5).findViewById(R.id.checkBox);
        assertEquals("English Deutsch", english.getText() + " " + german.getText());
        english.setChecked(true);
        german.setChecked(true);
        done.performClick();
        assertEquals(HomePage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The two ticked languages are stored as one ';'-separated string.
        assertEquals("1;23", screen.getSharedPreferences("settings", 0).getString("languages_content", ""));
        // The server copy is written after the screen has moved on, so the test waits for the
        // user's languages field to match.
        Backend.waitUntil("the server's copy", () -> "1;23".equals(u.languages));
    }
}
