/*
 * Edits the text of a comment received as a Transaction under the "comment" extra and sends it to
 * the server. A save tap with non-empty text starts SubmitCommentTask, which posts comment id, new
 * text and the stored "id" and "id2" values as a multipart form on a background thread. The save
 * button stays unclickable until the task's onPostExecute, where a non-empty reply closes the
 * screen and an empty one shows a connection-error snackbar. onDestroy cancels a pending task.
 */
package com.bravilia.android.book;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.objects.Transaction;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommentEdit extends AppCompatActivity {
    Toolbar toolbar;
    TextView titleView;
    EditText commentEditText;
    Button saveButton;
    Button cancelButton;
    /**
     * Holds the latest submit task; each submit replaces it.
     */
    SubmitCommentTask submitTask;
    Transaction comment;

    /**
     * cancel(false) does not interrupt a running request, but a cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so only the newest task finishes the screen.
     */
    private void submitEdit() {
        saveButton.setClickable(false);
        if (submitTask != null)
            submitTask.cancel(false);
        submitTask = new SubmitCommentTask();
        submitTask.execute();
    }

    private void initViews() {
        //Initializing toolbar
        toolbar = findViewById(R.id.commentEditToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //Initialize toolbar's title
        titleView = findViewById(R.id.commentEditToolBarTitle);
        commentEditText = findViewById(R.id.commentEditEtEditComment);
        saveButton = findViewById(R.id.commentEditBtnEditComment);
        cancelButton = findViewById(R.id.commentEditBtnCancel);

        // Any extras are taken to hold the comment; the cursor goes to the end of its text.
        if (getIntent().getExtras() != null) {
            comment = (Transaction) getIntent().getSerializableExtra("comment");
            commentEditText.setText(comment.getText());
            commentEditText.setSelection(comment.getText().length());
        }
    }

    /**
     * Returns the response body, or "" on a non-200 code, a missing body or an IOException; since
     * "" is the failure signal, an empty 200 body also counts as failure.
     */
    private class SubmitCommentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("comment_id", String.valueOf(comment.getCommentId()))
                    .addFormDataPart("text", commentEditText.getText().toString());
            // Missing "id" or "id2" preferences are sent as empty strings.
            multipartBody.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.booksite.example/api/comment_edit.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBody.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp;
                // The body is closed before returning so the connection is released.
                if (response.code() != 200) {
                    resp = " \ncode " + response.code();
                    Log.e("resp", resp);
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                    return resp;
                }
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Clicks are re-enabled on both outcomes before the result is checked.
            saveButton.setClickable(true);
            if (response.isEmpty())
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.watermelon);
            else
                finish();
        }
    }

    /**
     * Shows a long snackbar on the content view with a fixed background, the medium typeface and
     * the given text color resource.
     */
    public void showSnackbar(String label, int textColor) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), label, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView tv = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        tv.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        tv.setTextColor(getResources().getColor(textColor));
        snackbar.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a late onPostExecute from running after the screen is gone.
        if (submitTask != null)
            submitTask.cancel(false);
        /**
         * Clean image loader cache
         */
        CacheCleaner.clean();
    }

    public void onClickCommentEdit(View view){
        switch (view.getId()){
            case R.id.commentEditBtnCancel:
                onBackPressed();
                break;
            case R.id.commentEditBtnEditComment:
                // Only an empty string is rejected here; whitespace-only text is submitted.
                if(!commentEditText.getText().toString().isEmpty()){
                    submitEdit();
                }else{
                    showSnackbar(getString(R.string.commentEditNoEmpty), R.color.watermelon);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_edit);

        /**
         * Init image loader
         */
        ImageLoaderSetup.init(this);

        /**
         * Init views
         */
        initViews();
    }
}
