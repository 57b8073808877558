/*
 * Edits an existing comment, which arrives as a serialized Transaction in the "comment" extra and
 * fills the text field. Save sends the comment id, the new text and two stored ids as a multipart
 * POST through the shared OkHttp client on a background task. A non-empty reply closes the screen;
 * an empty reply, which stands for any failure, shows a snackbar and leaves the screen open.
 * Starting a new submission, or destroying the activity, cancels the previous task.
 */
package com.bravilia.android.poem;

import android.content.Context;
import android.content.SharedPreferences;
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
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommentEditPoem extends AppCompatActivity {
    Toolbar toolbar;
    TextView toolbarTitle;
    EditText commentInput;
    Button saveButton;
    Button cancelButton;
    SubmitEditTask submitTask;
    /**
     * Set only when the intent carries extras; the task reads its comment id when building the
     * form.
     */
    Transaction comment;

    /**
     * cancel(false) does not stop a request already running; it only makes AsyncTask skip
     * onPostExecute for that task, so only the newest task updates the screen.
     */
    private void submitComment() {
        saveButton.setClickable(false);
        if (submitTask != null)
            submitTask.cancel(false);

        submitTask = new SubmitEditTask();
        submitTask.execute();
    }

    private void initViews() {
        toolbar = findViewById(R.id.commentEditToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbarTitle = findViewById(R.id.commentEditToolBarTitle);
        commentInput = findViewById(R.id.commentEditEtEditComment);
        saveButton = findViewById(R.id.commentEditBtnEditComment);
        cancelButton = findViewById(R.id.commentEditBtnCancel);

        if (getIntent().getExtras() != null) {
            comment = (Transaction) getIntent().getSerializableExtra("comment");
            commentInput.setText(comment.getText());
            // Places the cursor after the last character so the user can append straight away.
            commentInput.setSelection(comment.getText().length());
        }
    }

    public void showSnackbar(String message, int colorID) {
        Snackbar mySnackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View snackbarView = mySnackbar.getView();
        TextView snackbarTV = snackbarView.findViewById(R.id.snackbar_text);
        snackbarView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        snackbarTV.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        snackbarTV.setTextColor(getResources().getColor(colorID));
        mySnackbar.show();
    }

    public void onClickCommentEdit(View view) {
        switch (view.getId()) {
            case R.id.commentEditBtnEditComment:
                // Only a zero-length field is rejected; text made only of spaces is sent.
                if (!commentInput.getText().toString().isEmpty())
                    submitComment();
                else
                    showSnackbar(getString(R.string.commentEditNoEmpty), R.color.watermelon);

                break;

            case R.id.commentEditBtnCancel:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.comment_edit);
        WeakReference<Context> ref = new WeakReference<>(CommentEditPoem.this);
        ImageLoaderSetup.initImageLoader(ref.get());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops onPostExecute from running, so it cannot show a snackbar or call
        // finish() on a destroyed activity.
        if (submitTask != null)
            submitTask.cancel(false);

        CacheCleaner.clean();
    }

    private class SubmitEditTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The "id" and "id2" values come from the "settings" preferences and are sent as empty
            // strings if they were never stored.
            MultipartBody.Builder formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("comment_id", String.valueOf(comment.getCommentId()))
                    .addFormDataPart("text", commentInput.getText().toString())
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""));


            // The later post() call replaces the method and empty body set just before it, so the
            // multipart form is what is sent.
            Request request = new Request.Builder()
                    .url("https://www.bookservice.example/api/comment_edit_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // The empty string is the failure signal: a non-200 code, an IOException, and a
                // 200 reply with no body or an empty body all return "".
                if (response.code() == 200) {
                    String result = "";
                    if (response.body() != null) {
                        result = response.body().string();
                        response.body().close();
                    }
                    return result;
                }

                else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                }
            }

            catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            saveButton.setClickable(true);

            // The content of a non-empty reply is not checked; any non-empty text counts as
            // success and closes the screen.
            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.watermelon);

                return;
            }

            finish();
        }
    }
}
