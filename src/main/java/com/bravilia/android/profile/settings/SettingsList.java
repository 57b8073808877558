/*
 * Shows the settings menu and sends each tapped row to the activity for that setting. On creation
 * it inflates the layout, calls ImageLoaderSetup with the application context, then runs
 * setupViews. setupViews installs the toolbar and reads the is_login flag from the private
 * "settings" preferences; when that flag is false, six account rows are hidden.
 * onClickSettingsList switches on the clicked view's id. Back delegates to onBackPressed, exit
 * runs SessionCleaner and restarts at Authorization, and every other matched id just starts its
 * own activity.
 */
package com.bravilia.android.profile.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.profile.good.CardsActivity;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.ImageLoaderSetup;

import java.lang.ref.WeakReference;

public class SettingsList extends AppCompatActivity {

    TextView titleView;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_list);
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // Must run after setContentView, because the findViewById lookups inside setupViews need
        // the inflated layout.
        setupViews();
    }

    private void setupViews() {
        toolbar = findViewById(R.id.settingsListToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.settingsListTitle);
        // A missing preferences file or a missing is_login key both yield the default false, so a
        // fresh install is treated as logged out.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // Hide account-related entries for users who are not logged in
        if (!settings.getBoolean("is_login", false)){
            RelativeLayout btnEditProfile = findViewById(R.id.settingsListBtnEditProfile);
            // GONE rather than INVISIBLE, so the remaining rows close up and leave no blank gaps
            // where the account entries were.
            btnEditProfile.setVisibility(View.GONE);

            RelativeLayout rlBlackList = findViewById(R.id.settingsListRlBlackList);
            rlBlackList.setVisibility(View.GONE);

            RelativeLayout rlEditPasswordAndEmail = findViewById(R.id.settingsListRlEditPasswordAndEmail);
            rlEditPasswordAndEmail.setVisibility(View.GONE);

            RelativeLayout rlNotification = findViewById(R.id.settingsListRlNotification);
            rlNotification.setVisibility(View.GONE);

            RelativeLayout rlExit = findViewById(R.id.settingsListRlExit);
            rlExit.setVisibility(View.GONE);

            RelativeLayout rlDeleteProfile = findViewById(R.id.settingsListRlDeleteProfile);
            rlDeleteProfile.setVisibility(View.GONE);
        }
    }

    /**
     * One shared handler serves every row, with the view's id choosing the branch. It is public
     * and takes a single View, which is the form Android requires for a click handler named from
     * layout XML.
     */
    public void onClickSettingsList(View view) {
        switch (view.getId()){
            case R.id.settingsListBtnBack:
                // Back goes through onBackPressed, so it behaves the same as the system back
                // button.
                onBackPressed();
                break;
            case R.id.settingsListBtnEditProfile:
                Intent intent = new Intent(getApplicationContext(), UserInfo.class);
                startActivity(intent);
                break;
            case R.id.settingsListRlNotification:
                Intent intentPushNotification = new Intent(
                        getApplicationContext(), NotificationSettings.class);
                startActivity(intentPushNotification);
                break;        case R.id.settingsListRlLanguageContent:
                Intent intentLanguageContent = new Intent(
                        getApplicationContext(), LanguageContent.class);
                startActivity(intentLanguageContent);
                break;

            case R.id.settingsListRlEditPasswordAndEmail:
                Intent intentPasswordAndEmail = new Intent(
                        getApplicationContext(), PasswordAndEmail.class);
                startActivity(intentPasswordAndEmail);
                break;
            case R.id.settingsListRlDeleteProfile:
                Intent intentDeleteProfile = new Intent(getApplicationContext(), DeleteProfile.class);
                startActivity(intentDeleteProfile);
                break;
            case R.id.settingsListRlBlackList:
                Intent intentBlackList = new Intent(getApplicationContext(), BlackList.class);
                startActivity(intentBlackList);
                break;
            case R.id.settingsListRlAbout:
                Intent intentAboutApp = new Intent(getApplicationContext(), AboutApp.class);
                startActivity(intentAboutApp);
                break;
            case R.id.settingsListRlHelp:
                Intent intentHelp = new Intent(getApplicationContext(), HelpMessage.class);
                startActivity(intentHelp);
                break;
            case R.id.settingsListBtnPayment:
                Intent intentPyments = new Intent(getApplicationContext(), CardsActivity.class);
                startActivity(intentPyments);
                break;
            // Exit passes SessionCleaner only a weak reference to the application context.
            // Authorization is started before finishAffinity closes this activity and those
            // beneath it in the task, so pressing back from the login screen cannot return to
            // settings.
            case R.id.settingsListRlExit:
                new SessionCleaner(new WeakReference<Context>(getApplicationContext()));
                Intent intentExit = new Intent(
                        getApplicationContext(), Authorization.class);
                startActivity(intentExit);
                finishAffinity();
                break;
            // Ids not matched above, such as the title view, fall through and do nothing.
            default:
                break;
        }
    }
}
