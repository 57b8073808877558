/*
 * Clicks every row of SettingsList for a signed-in reader, pairing each row id with the activity
 * class it should start, then clicks the exit row, which logs out. The second test opens the list
 * with no session and expects the account rows hidden while language choice stays visible.
 */
package com.bravilia.android.profile.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.profile.good.CardsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void opensEachScreenAndLogsOut() {
        SignedIn.as(backend, "reader");
        SettingsList list = Robolectric.buildActivity(SettingsList.class).setup().get();
        // rows[i] must start screens[i], so the two arrays have to keep the same order and length.
        int[] rows = {R.id.settingsListBtnEditProfile, R.id.settingsListRlEditPasswordAndEmail, R.id.settingsListRlNotification,
                R.id.settingsListRlLanguageContent, R.id.settingsListRlBlackList, R.id.settingsListRlHelp,
                R.id.settingsListRlAbout, R.id.settingsListRlDeleteProfile, R.id.settingsListBtnPayment};
        Class<?>[] screens = {UserInfo.class, PasswordAndEmail.class, NotificationSettings.class, LanguageContent.class,
                BlackList.class, HelpMessage.class, AboutApp.class, DeleteProfile.class, CardsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            list.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each check sees
            // only the click just made.
            assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }

        // Exit starts Authorization, finishes the list and clears the session preferences.
        list.findViewById(R.id.settingsListRlExit).performClick();
        assertEquals(Authorization.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(true, list.isFinishing());
        SharedPreferences prefs = list.getSharedPreferences("settings", 0);
        assertEquals(false, prefs.getBoolean("is_login", false));
        // The three values are concatenated, so all three keys must be empty or absent.
        assertEquals("", prefs.getString("id", "") + prefs.getString("id2", "") + prefs.getString("login_username", ""));
    }

    @Test
    public void hidesTheAccountRowsWhenLoggedOut() {
        // SignedIn is not called here, so there is no session.
        SettingsList list = Robolectric.buildActivity(SettingsList.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.settingsListRlExit).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.settingsListBtnEditProfile).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.settingsListRlLanguageContent).getVisibility());
    }
}
