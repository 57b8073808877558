/*
 * Shows a static screen with a toolbar title and two text lines styled through FontManager, and
 * its click handler just goes back.
 */
package com.bravilia.android.comingSoon;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.ImageLoaderSetup;


public class Notification1 extends AppCompatActivity {

    TextView toolbarTitle, firstText, secondText;

    /**
     * Must run after setContentView in onCreate, because findViewById searches the inflated
     * layout; run earlier, every field stays null and setupFonts throws a NullPointerException.
     */
    private void bindViews() {
        toolbarTitle = findViewById(R.id.comingSoonNotificationToolBarTitle);
        firstText = findViewById(R.id.text1N);
        secondText = findViewById(R.id.text2N);
    }

    private void setupFonts() {
        toolbarTitle.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
        firstText.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        secondText.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
    }

    public void onClickComingSoonNotification(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coming_soon_notification);

        ImageLoaderSetup.initImageLoader(getApplicationContext());
        bindViews();
        setupFonts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs the same image loader setup as onCreate each time the activity comes back from the
        // stopped state, so both entry paths reach it.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

}
