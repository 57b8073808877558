/*
 * Confirmation screen shown after a help message is accepted. Its main button routes onward based
 * on the "is_login" flag in "settings", and its back control simply goes back.
 */
package com.bravilia.android.help;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.support.ImageLoaderSetup;


public class HelpMessageSend extends AppCompatActivity {

    Typeface mediumFont, boldFont;

    TextView mainText;
    TextView subText;

    Button sendButton;

    /**
     * Called after setContentView in onCreate and before setupFonts, which would otherwise get
     * null fields.
     */
    private void bindViews() {

        mainText = findViewById(R.id.helpMessageSendTvMain);
        subText = findViewById(R.id.helpMessageSendTvMain2);
        sendButton = findViewById(R.id.helpMessageSendBtn);
    }

    private void setupFonts() {

        mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");

        mainText.setTypeface(boldFont);
        subText.setTypeface(mediumFont);

        sendButton.setTypeface(boldFont);
    }

    public void onClickHelpMessageSend(View v) {
        switch (v.getId()) {
            case R.id.helpMessageSendBtnBack:
                onBackPressed();
                break;
            case R.id.helpMessageSendBtn:
                // Logged-in users get HomePage with CLEAR_TASK and NEW_TASK, which removes every
                // activity in the task, including the help screens, so HomePage becomes the root.
                // Other users get Authorization started normally, and only this screen is
                // finished.
                if (getSharedPreferences( "settings", Context.MODE_PRIVATE ).getBoolean( "is_login", false )) {
                    startActivity(new Intent( getApplicationContext(), HomePage.class )
                            .addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                       Intent.FLAG_ACTIVITY_NEW_TASK ));
                    finish();
                } else {
                    startActivity(new Intent(this, Authorization.class));
                    finish();
                }
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_message_send);

        ImageLoaderSetup.initImageLoader(this);

        bindViews();
        setupFonts();
    }

}
