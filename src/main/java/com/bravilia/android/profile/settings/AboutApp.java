/*
 * Shows an about screen whose buttons each open DocumentationWithListActivity for one document,
 * chosen by a short abbreviation.
 */
package com.bravilia.android.profile.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;

/**
 * About the app: opens its terms of use, privacy policy and public offer.
 */
public class AboutApp extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app);
    }

    public void onClickAboutApp(View v) {
        switch (v.getId()) {
            case R.id.aboutAppBtnBack:
                onBackPressed();
                break;
            case R.id.aboutAppBtnTermsOfUse:
                // The keys "tou", "pp" and "public_offer" pick the document; each is paired with
                // its own title string.
                openDocument("tou", R.string.aboutAppTermsOfUse);
                break;
            case R.id.aboutAppBtnPrivacyPolicy:
                openDocument("pp", R.string.aboutAppPrivacyPolicy);
                break;
            case R.id.aboutAppBtnPublicOffer:
                openDocument("public_offer", R.string.aboutAppPublicOffer);
                break;
        }
    }

    /**
     * Passes the abbreviation and the title resolved from its string resource, so the opened
     * screen receives text rather than an id.
     */
    private void openDocument(String abbreviation, int title) {
        startActivity(new Intent(getApplicationContext(), DocumentationWithListActivity.class)
                .putExtra("abbreviation", abbreviation)
                .putExtra("title", getString(title)));
    }
}
