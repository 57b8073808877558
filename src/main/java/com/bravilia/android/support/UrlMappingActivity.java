/*
 * Turns an incoming view link into an Intent for the matching screen, starts that screen and
 * finishes itself. handleIntent picks targetIntent from the number and content of the URI path
 * segments and falls back to the error screen; both onCreate and onNewIntent run it. For a
 * logged-in user the stored banned flag is checked first, and if it is clear, LoginCheckTask posts
 * the stored ids to the server. The task's reply can send the user to the login page or the banned
 * screen instead. targetIntent is the state shared between handleIntent and the task's
 * onPostExecute.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.book.BookView;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.registration.VerificationEmail;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlMappingActivity extends AppCompatActivity {


    /**
     * The screen to open. It is reset to the error screen on each handleIntent call and may be
     * replaced by LoginCheckTask before startTargetAndFinish uses it.
     */
    Intent targetIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_mapping);

        handleIntent(getIntent());
    }

    /**
     * A new link delivered to a running instance goes through the same routing and replaces any
     * earlier target.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        // Default target for a link that matches no rule below, including a non-VIEW action or a
        // missing URI.
        targetIntent = new Intent(new Intent(getApplicationContext(), ErrorActivity.class));

        final String action = intent.getAction();
        final Uri uri = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && uri != null) {

            // A path /alice/book/my-story gives the segments [alice, book, my-story]. Values
            // passed on are trimmed and lower-cased, but the type segment is matched exactly as it
            // stands.
            final List<String> segments = uri.getPathSegments();

            // One segment, as in /alice, opens that user's profile.
            if (segments.size() == 1) {
                //go to profile
                targetIntent = new Intent(getApplicationContext(), ProfileViewV2.class).putExtra("userName", segments.get(0).trim().toLowerCase());
            }

            // Three segments are author, type and slug, so /alice/poem/spring opens the poem
            // spring by alice. An unknown type keeps the error target.
            if (segments.size() == 3) {
                switch (segments.get(1)) {
                    case "book":
                        targetIntent = new Intent(getApplicationContext(), BookView.class).putExtra("bookAuthorUserName", segments.get(0).trim().toLowerCase()).putExtra("bookSlug", segments.get(2).trim().toLowerCase()).putExtra("isFromLink", true);
                        break;
                    case "poem":
                        targetIntent = new Intent(getApplicationContext(), PoemView.class).putExtra("poemAuthorUserName", segments.get(0).trim().toLowerCase()).putExtra("poemSlug", segments.get(2).trim().toLowerCase());
                        break;
                    case "blog":
                        targetIntent = new Intent(getApplicationContext(), BlogView.class).putExtra("blogAuthorUserName", segments.get(0).trim().toLowerCase()).putExtra("blogSlug", segments.get(2).trim().toLowerCase());
                        break;
                    case "verify":

                        // /email/verify/<token> opens email verification with the whole URI only
                        // while the stored login_need_verification_email flag is true, and the
                        // home page otherwise. Any other first segment keeps the error target.
                        if(segments.get(0).equals("email")) {

                            boolean isVerified = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_need_verification_email", false);
                            if (isVerified) {
                                targetIntent = new Intent(getApplicationContext(), VerificationEmail.class).putExtra("verificationUri", uri.toString());
                            } else {
                                targetIntent = new Intent(getApplicationContext(), HomePage.class);
                            }
                        }
                        break;
                }
            }

            // Four segments, as in /alice/book/my-story/chapter-2, open the book and ask it to go
            // straight to that chapter; other types keep the error target.
            if (segments.size() == 4) {
                switch (segments.get(1)) {
                    case "book":
                        targetIntent = new Intent(getApplicationContext(), BookView.class).putExtra("bookAuthorUserName", segments.get(0).trim().toLowerCase()).putExtra("bookSlug", segments.get(2).trim().toLowerCase()).putExtra("goReadChapter", true).putExtra("goReadChapterSlug", segments.get(3).trim().toLowerCase()).putExtra("isFromLink", true);
                        break;
                }
            }

        }

        // a logged-in user is checked before the target opens
        if(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)){

            // A stored banned flag sends the user to the banned screen without a network call.
            boolean banned = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_banned", false);
            if(banned){
                targetIntent = new Intent(getApplicationContext(), Banned.class);
                startTargetAndFinish();

            }else {
                // The check runs on the shared thread pool, and this activity stays open until
                // onPostExecute starts a screen.
                new LoginCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else {
            startTargetAndFinish();
        }
    }

    /**
     * Finishing removes this routing screen, so going back from the target does not return to it.
     */
    private void startTargetAndFinish(){
        startActivity(targetIntent);
        finish();
    }

    /**
     * Posts the stored id and id2 as multipart form fields and returns the raw body. It returns an
     * empty string on a non-200 status, an IO failure or a missing body.
     */
    private class LoginCheckTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {

            MultipartBody.Builder buildernew = new MultipartBody.Builder().setType(MultipartBody.FORM);
            buildernew.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            buildernew.addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            String url1 = "https://www.storyhub.example/api/get_login_user.php";
            // The later post() call replaces the empty body given to method(), so the multipart
            // form is what is sent.
            Request request = new Request.Builder().url(url1).method("POST", RequestBody.create(null, new byte[0])).post(buildernew.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                ResponseBody rb = response.body();

                // The body is closed on this path too, so the connection is released.
                if (response.code() != 200) {
                    Log.e("resp", " \n" + "code " + response.code());
                    if (rb != null) {
                rb.close();
            }
                    return "";
                }

                String result = "";
                if (rb != null) {
                    result = rb.string();
                    rb.close();
                }

                return result;

            } catch (IOException e) {

                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {

            // An empty result ends the task without starting any screen.
            if (s.isEmpty())
                return;

            // On a reply of exactly "0", a SessionCleaner is created with a weak reference to the
            // application context. The login page then starts in a fresh task, which clears this
            // activity along with the rest of the task.
            if (s.equals("0")) {

                WeakReference<Context> weakReference = new WeakReference<Context>(getApplicationContext());
                new SessionCleaner(weakReference);

                // go to Login page
                Intent loginIntent = new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginIntent);
            } else {
                try {

                    // Any other reply is read as a JSON array whose first object describes the
                    // account; only its banned state can change the target.
                    JSONArray jsonArray = new JSONArray(s);
                    JSONObject o = jsonArray.getJSONObject(0);

                    UserAccount userAccount = new UserAccount(o);

                    if (userAccount.isBanned())
                        targetIntent = new Intent(getApplicationContext(), Banned.class);

                    startTargetAndFinish();

                } catch (JSONException jsonException) {
                    // On malformed JSON, the link target opens as it would without a login check.
                    jsonException.printStackTrace();
                    startTargetAndFinish();
                }
            }
        }
    }
}
