/*
 * Lets the author rewrite one comment, received as a serialized "comment" extra, and pre-fills the
 * text box with that comment's text. On submit, an EditCommentTask posts the comment id, the new
 * text and the stored ids to the server. The activity closes when the server returns any non-empty
 * body, and shows a connection snackbar when the body is empty. Only one task is held at a time,
 * and it is cancelled on resubmit and again on destroy.
 */
package com.bravilia.android.blog;

import android.content.Context;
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

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CommentEditBlog extends AppCompatActivity {


  Toolbar toolbar;
  TextView titleView;
  EditText commentEdit;
  Button submitButton;
  Button cancelButton;
  Transaction comment;
  /**
   * The latest edit request, kept so it can be cancelled before a new one starts or when the
   * activity ends.
   */
  EditCommentTask editTask;

  private void submitComment() {

    // Stays disabled until onPostExecute re-enables it, so repeated taps cannot start overlapping
    // requests.
    submitButton.setClickable(false);

    if (editTask != null) {
      // cancel(false) lets a running request finish, but the AsyncTask contract then skips
      // onPostExecute for that task.
      editTask.cancel(false);
    }

    editTask = new CommentEditBlog.EditCommentTask();
    editTask.execute();

  }

  private void initViews() {
    toolbar = findViewById(R.id.commentEditToolBar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);

    titleView = findViewById(R.id.commentEditToolBarTitle);
    commentEdit = findViewById(R.id.commentEditEtEditComment);
    submitButton = findViewById(R.id.commentEditBtnEditComment);
    cancelButton = findViewById(R.id.commentEditBtnCancel);

    // comment stays null when the activity is started without extras.
    if (getIntent().getExtras() != null) {
      comment = (Transaction) getIntent().getSerializableExtra("comment");
      commentEdit.setText(comment.getText());
      // Places the cursor after the last character of the existing text.
      commentEdit.setSelection(comment.getText().length());
    }

  }

  /**
   * color is a color resource id, not a color value, and the background always uses the fixed
   * snack bar color.
   */
  public void showSnackbar(String message, int color) {
    Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
    View sbView = snackbar.getView();
    TextView textView = sbView.findViewById(R.id.snackbar_text);
    sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
    textView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
    textView.setTextColor(getResources().getColor(color));
    snackbar.show();
  }


  public void onClickCommentEdit(View view) {

    switch (view.getId()) {

      case R.id.commentEditBtnCancel:

        onBackPressed();

        break;

      case R.id.commentEditBtnEditComment:

        // An empty box shows an error snackbar instead of sending, while whitespace-only text
        // still counts as non-empty.
        if (!commentEdit.getText().toString().isEmpty()) {
          submitComment();
        } else {
          showSnackbar(getString(R.string.commentEditNoEmpty), R.color.watermelon);
        }

        break;

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.comment_edit);
    ImageLoaderSetup.initImageLoader(this);
    initViews();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (editTask != null) {
      // Cancelling here keeps onPostExecute from touching views or calling finish after the
      // activity is destroyed.
      editTask.cancel(false);
    }

    CacheCleaner.clean();
  }

  private class EditCommentTask extends AsyncTask<Void, Void, String> {

    protected String doInBackground(Void... voids) {

      MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
      formBuilder.addFormDataPart("comment_id", String.valueOf(comment.getCommentId()));
      // The text is read on the background thread at send time, so the value submitted is whatever
      // the box holds at that moment.
      formBuilder.addFormDataPart("text", commentEdit.getText().toString());
      formBuilder.addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
      formBuilder.addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""));

      Request request = new Request.Builder().url("https://www.blogservice.example/api/comment_edit_blog.php")
              .method("POST", RequestBody.create(null, new byte[0])).post(formBuilder.build()).build();

      String res = "";

      try {
        Response response = HttpClientHolder.getClient().newCall(request).execute();

        if (response.code() != 200) {

          Log.e("resp", " \n" + "code " + response.code());

          if (response.body() != null) {
            response.body().close();
          }

          return res;
        } else {

          if (response.body() != null) {
            res = response.body().string();
            response.body().close();
          }

          return res;
        }
      } catch (IOException e) {
        e.printStackTrace();

        return res;
      }
    }

    protected void onPostExecute(String res) {


      submitButton.setClickable(true);

      // Any non-empty body is treated as a completed edit, not only one specific reply.
      if (res.isEmpty()) {

        showSnackbar(getResources().getString(R.string.registrationCheckConnect),R.color.watermelon);
        return;
      } else {

        finish();
      }

    }
  }
}
