/*
 * Entry screen for users who are not logged in: it opens Login or Registration from its buttons
 * and also runs a Google sign-in flow. Sign-in starts with a silent attempt in setupGoogleSignIn
 * and, on tap, with the interactive intent from launchSignIn, whose result comes back through
 * onActivityResult; both paths end in handleSignInResult. A non-null ID token goes to the server
 * in signInWithToken. On success the user record is saved, id2 and is_login are written to the
 * "settings" preferences, and HomePage replaces the task. The progress bar appears when sign-in
 * starts and is hidden on each failure branch.
 */
package com.bravilia.android.enter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.login.Login;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.registration.Registration;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.ImageLoaderSetup;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ResponseCallback;

public class Authorization extends BaseActivity {

	Button registrationButton, enterButton;
	TextView wrsText;

	ProgressBar progressBar;

	/**
	 * Value passed to startActivityForResult in launchSignIn; onActivityResult treats a result as
	 * a sign-in result only when it carries this same code.
	 */
	int signInRequestCode = 35;
	GoogleSignInOptions signInOptions;
	GoogleSignInClient signInClient;
	ApiRequest authRequest;

	private void setupGoogleSignIn() {

		// The ID token requested here is what handleSignInResult passes to signInWithToken;
		// without requestIdToken, getIdToken returns null and the flow stops at the progress bar
		// being hidden.
		signInOptions = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();
		signInClient = GoogleSignIn.getClient(this, signInOptions);

		progressBar = findViewById(R.id.sign_in_button_progress);

		View signInButton = findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchSignIn();
			}
		});

		// Runs on every creation, so a user with a cached Google account reaches signInWithToken
		// without tapping; a failed silent attempt also ends in handleSignInResult.
		signInClient.silentSignIn().addOnCompleteListener(
				this,
				new OnCompleteListener<GoogleSignInAccount>() {
					@Override
					public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
						handleSignInResult(task);
					}
				});
	}

	/**
	 * getResult throws ApiException when the sign-in task failed. Every outcome that does not
	 * reach signInWithToken hides the progress bar so the screen does not stay busy.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> task) {
		try {
			GoogleSignInAccount account = task.getResult(ApiException.class);
			if (account != null) {
				String idToken = account.getIdToken();
				if (idToken != null) {
					signInWithToken(idToken);
				}
				else {
					progressBar.setVisibility(View.GONE);
				}
			}
			else {
				progressBar.setVisibility(View.GONE);
			}
		}
		catch (ApiException e) {
			Log.w("handleSignInResult", "signInResult:failed code=" + e.getStatusCode());
			progressBar.setVisibility(View.GONE);
		}
	}

	private void setupViews() {
		Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
		Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");

		wrsText = findViewById(R.id.authorizationTvWrs);
		registrationButton = findViewById(R.id.authorizationBtnRegistration);
		enterButton = findViewById(R.id.authorizationBtnEnter);

		wrsText.setTypeface(medium);
		registrationButton.setTypeface(bold);
		enterButton.setTypeface(bold);

		TextView textView1 = findViewById(R.id.registrationTvFooter4);
		TextView textView2 = findViewById(R.id.registrationTvFooter2);
		textView1.setPaintFlags(textView1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textView2.setPaintFlags(textView2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	private void launchSignIn() {
		progressBar.setVisibility(View.VISIBLE);
		Intent signInIntent = signInClient.getSignInIntent();
		startActivityForResult(signInIntent, signInRequestCode);
	}

	public void signInWithToken(String token) {
		authRequest = new ApiRequest(new ResponseCallback() {
			@Override
			public void onFailure(ApiResponse apiResponse, Call call, String s) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String s) {
				try {
					new UserAccount(jsonObject.getJSONObject("user")).save();
					// commit writes synchronously and returns whether the write succeeded, so
					// HomePage opens only after is_login is stored; the splash screen later reads
					// that flag.
					SharedPreferences rec = getSharedPreferences("settings", Context.MODE_PRIVATE);
					boolean commit = rec.edit()
							.putString("id2", jsonObject.getJSONObject("user").getString("id2"))
							.putBoolean("is_login", true)
							.commit();
					if (commit) {
						Intent registrationBeforePhotoToReg = new Intent(getApplicationContext(), HomePage.class);
						startActivity(registrationBeforePhotoToReg);
						// finishAffinity also closes the activities below this one in the task, so
						// pressing back in HomePage does not return to the entry screens.
						finishAffinity();
					}
				}
				catch (Exception e) {
					progressBar.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		});
		authRequest.addParam("id_token", token);
		authRequest.send("https://www.bravilia.com/api/auth_gsign", wrsText, Authorization.this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code hides the progress bar, because only signInRequestCode results
		// are handled as sign-in.
		if (requestCode == signInRequestCode) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
		else
			progressBar.setVisibility(View.GONE);
	}

	public void onClickAuth(View v) {
		// Dispatches on the clicked view's id; ids other than the two buttons fall through and do
		// nothing.
		switch (v.getId()) {
			case R.id.authorizationBtnEnter:
				startActivity(new Intent(this, Login.class));
				break;
			case R.id.authorizationBtnRegistration:
				startActivity(new Intent(this, Registration.class));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageLoaderSetup.initImageLoader(getApplicationContext());
		setContentView(R.layout.authorization);
		setupViews();
		setupGoogleSignIn();
	}

}
