/*
 * Signs in through the Google button on Authorization and answers the sign-in chooser with a built
 * account. It then checks that the fake backend gets a new user and that the app moves to
 * HomePage. The login must also be saved in the "settings" preferences.
 */
package com.bravilia.android.enter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import backend.Store;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void googleSignInCreatesTheUserAndOpensHome() throws Exception {
        Authorization auth = Robolectric.buildActivity(Authorization.class).setup().get();
        auth.findViewById(R.id.sign_in_button).performClick();
        // The button starts the Google sign-in screen, whose result the test supplies below
        // instead of running it.
        Intent chooser = shadowOf(auth).getNextStartedActivity();
        assertEquals(SignInHubActivity.class.getName(), chooser.getComponent().getClassName());

        // the chooser's answer, in the extra GoogleSignIn.getSignedInAccountFromIntent reads
        String claims = "{\"email\":\"ann.lee@example.org\",\"given_name\":\"Ann\",\"family_name\":\"Lee\",\"email_verified\":true}";
        // A token of three dot-separated parts whose middle part carries the claims as URL-safe
        // Base64 without padding or line breaks.
        String idToken = "e30." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".c2ln";
        // The account expires an hour after now, so it is still valid when the app reads it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"" + idToken + "\",\"email\":\"ann.lee@example.org\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"x\"}");
        // Hands the account back as the chooser's successful result.
        shadowOf(auth).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertEquals(HomePage.class.getName(), Backend.nextScreen(auth).getComponent().getClassName());
        // The first user in a fresh store, created from the account.
        Store.User user = backend.server.store().user(1);
        assertEquals("ann_lee", user.username);
        assertEquals("Ann", user.firstName);
        // The app keeps the user's id2 from the backend in its preferences.
        assertEquals(user.id2, auth.getSharedPreferences("settings", 0).getString("id2", ""));
        assertEquals(true, auth.getSharedPreferences("settings", 0).getBoolean("is_login", false));
    }
}
