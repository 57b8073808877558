/*
 * Splash entry point that picks the next screen and finishes without showing a layout of its own.
 * A "my_url" extra short-circuits everything by opening that URL with ACTION_VIEW. Otherwise it
 * logs an APP_OPEN analytics event and uses the "settings" flags to choose a target: Banned first,
 * then VerificationEmail, then HomePage for logged-in users, and Authorization for everyone else.
 */
package com.bravilia.android.enter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.registration.VerificationEmail;
import com.bravilia.android.support.ImageLoaderSetup;

public class PreloadSplashScreen extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageLoaderSetup.initImageLoader(getApplicationContext());

		//открытие ссылки из extra my_url
		if(getIntent().getExtras() != null )	if(getIntent().getExtras().getString( "my_url" ) != null) {

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getExtras().getString( "my_url" ))));
			finish();
			return;
		}

		//создание Firebase прокладки для аналитики
		Bundle bundle = new Bundle();
		bundle.putString( FirebaseAnalytics.Param.ITEM_ID, "bravilia_android_app.version: 2.5.3" );


		FirebaseAnalytics.getInstance(this)
				.logEvent( FirebaseAnalytics.Event.APP_OPEN, bundle );


		// When the launcher icon is tapped while the app's task already exists, this activity
		// starts on top of it instead of as root; finishing here resumes the existing task instead
		// of starting a second navigation.
		if (!isTaskRoot()
				&& getIntent().hasCategory( Intent.CATEGORY_LAUNCHER )
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals( Intent.ACTION_MAIN ) ) {

			finish();
			return;
		}

		if (getSharedPreferences( "settings", Context.MODE_PRIVATE ).getBoolean( "is_login", false )) {


			// The flags are checked in order, so a banned account goes to Banned even when email
			// verification is also pending.
			if (getSharedPreferences( "settings", Context.MODE_PRIVATE ).getBoolean( "login_banned", false ))
			startActivity(new Intent(getApplicationContext(), Banned.class));

			else
			if (getSharedPreferences( "settings", Context.MODE_PRIVATE ).getBoolean( "login_need_verification_email", false ))
			startActivity(new Intent(getApplicationContext(), VerificationEmail.class));

			else
			startActivity(new Intent(getApplicationContext(), HomePage.class));
		} else {

			startActivity(new Intent(getApplicationContext(), Authorization.class));
		}

		// Passing zero for both animations means no transition plays when switching to the chosen
		// screen.
		overridePendingTransition( 0, 0 );
		finish();
	}

}
