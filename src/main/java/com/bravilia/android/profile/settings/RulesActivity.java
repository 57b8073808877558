/*
 * Shows a rules document fetched from the server for the device language and the abbreviation
 * passed in the intent, and records the user's acceptance. A background task posts both values and
 * parses the first object of the returned JSON array. That object's text field is displayed as
 * HTML, and the accept button is revealed only when this succeeds. Accepting stores a flag in the
 * 'settings' preferences for the abbreviation, opens the matching creation screen for the publish
 * cases, and closes this screen.
 */
package com.bravilia.android.profile.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.blog.create.CreateBlog;
import com.bravilia.android.book.create.CreateBook;
import com.bravilia.android.poem.create.WritePoem;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RulesActivity extends AppCompatActivity {
    /**
     * Reads the device language, with 'en' as the fallback for null, and the optional abbreviation
     * extra, then starts loading. The thread pool executor lets this task run alongside other
     * AsyncTasks instead of queuing behind them.
     */
    private void initAndLoadRules() {
        rulesText = findViewById(R.id.rulesActivityTv);
        progressBar = findViewById(R.id.rulesActivityPb);
        successButton = findViewById(R.id.rulesActivitySuccess);
        language = Locale.getDefault().getLanguage();
        if (language == null) language = "en";
        if (getIntent().getExtras() != null) {
            abbreviation = getIntent().getExtras().getString("abbreviation");
        }
        RulesLoadTask loadTask = new RulesLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onClickRulesActivity(View view) {
        switch (view.getId()) {
            case R.id.rulesActivityBtnBack:
                onBackPressed();
                break;
            case R.id.rulesActivitySuccess:
                // Without an abbreviation nothing is recorded and the screen just closes.
                if (abbreviation != null) {
                    SharedPreferences.Editor settingEditor = getSharedPreferences(
                            "settings", 0).edit();
                    // The image-rule cases only record their flag, while the publish cases also
                    // open the creation screen. An unknown abbreviation applies an empty edit.
                    switch (abbreviation) {
                        case "blog_img":
                            settingEditor.putBoolean("blog_image_rules", true);
                            break;
                        case "book_img":
                            settingEditor.putBoolean("book_image_rules", true);
                            break;
                        case "p_book":
                            settingEditor.putBoolean("book_publish_rules", true);
                            startActivity(new Intent(this, CreateBook.class));
                            break;
                        case "p_blog":
                            settingEditor.putBoolean("blog_publish_rules", true);
                            startActivity(new Intent(this, CreateBlog.class));
                            break;
                        case "p_poem":
                            settingEditor.putBoolean("poem_publish_rules", true);
                            startActivity(new Intent(this, WritePoem.class));
                            break;
                    }
                    // apply writes in the background, so finish below does not wait for the disk.
                    settingEditor.apply();
                }
                finish();
                break;
        }
    }

    TextView rulesText, titleView;
    ProgressBar progressBar;
    Button successButton;
    String abbreviation, language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);
        initAndLoadRules();
    }

    /**
     * Returns the response text, or an empty string on a non-200 code or an I/O error.
     */
    private class RulesLoadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String res = "";
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("lang", language)
                    .addFormDataPart("abbreviation", abbreviation);
            // post() supersedes the empty-body method call before it.
            Request restService = new Request.Builder()
                    .url("https://www.bravilia.com/api/check_documentation.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBuilder.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(restService)
                        .execute();
                ResponseBody body=response.body();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (body != null) {
                        body.close();
                    }
                    return res;
                }
                if (body != null) {
                    res = body.string();
                    body.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return "";
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("doc", s);
            progressBar.setVisibility(View.GONE);
            // An empty reply shows the connection message in place of the rules and does not
            // reveal the accept button.
            if (s.isEmpty()) {
                rulesText.setText(R.string.registrationCheckConnect);
                return;
            }
            try {
                // Only the first array element is used. A parse failure skips both the text and
                // the button.
                JSONArray resArray = new JSONArray(s);
                JSONObject object = resArray.getJSONObject(0);
                rulesText.setText(Html.fromHtml(object.getString("text")));
                successButton.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
