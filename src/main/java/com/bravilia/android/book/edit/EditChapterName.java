/*
 * Edits a chapter's title in a form prefilled from the launching intent. Save trims and checks the
 * title, disables itself and runs SaveTitleTask, which posts the stored id and id2 from "settings"
 * with the book id, chapter id and title to set_chapter_title. The reply "1" returns the switch
 * state and the saved title to the caller and closes the screen. "0" clears the session and
 * restarts at Authorization, and any other reply shows a connection toast and leaves the form for
 * another try.
 */
package com.bravilia.android.book.edit;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SessionManager;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Renames a chapter and picks its publish status. Extras: chapter_id, chapter_title, book_id and
 * chapter_status. After the title is saved the chosen status ("publish" or "unpublish") goes back
 * in the result extra "status", with result code 0, and the caller applies it.
 */
public class EditChapterName extends AppCompatActivity {

    EditText titleInput;
    SwitchCompat publishSwitch;
    ProgressBar progressBar;
    Button saveButton;
    String chapterId;
    String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_chapter_name);
        titleInput = findViewById(R.id.editChapterNameEtTitle);
        publishSwitch = findViewById(R.id.editChapterNameScPublish);
        progressBar = findViewById(R.id.editChapterNameProgressBar);
        saveButton = findViewById(R.id.editChapterNameBtnSave);

        chapterId = getIntent().getStringExtra("chapter_id");
        bookId = getIntent().getStringExtra("book_id");
        titleInput.setText(getIntent().getStringExtra("chapter_title"));
        // Comparing from the literal leaves the switch off when the extra is missing or holds any
        // other value.
        publishSwitch.setChecked("publish".equals(getIntent().getStringExtra("chapter_status")));
    }

    public void onClickEditChapterName(View v) {
        switch (v.getId()) {
            case R.id.editChapterNameBtnBack:
                onBackPressed();
                break;
            case R.id.editChapterNameBtnSave:
                // A blank or spaces-only title is refused before any request, with the title label
                // as the error text.
                if (titleInput.getText().toString().trim().isEmpty()) {
                    titleInput.setError(getString(R.string.label_title));
                } else {
                    // Stays disabled until onPostExecute, so a second tap cannot send another
                    // request while one is running.
                    saveButton.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    // The trimmed text is both posted and returned to the caller, so the two
                    // match.
                    new SaveTitleTask(titleInput.getText().toString().trim()).execute();
                }
                break;
        }
    }

    private class SaveTitleTask extends AsyncTask<Void, Void, String> {
        final String title;

        SaveTitleTask(String title) {
            this.title = title;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The publish status is not part of this request; only the title is saved here.
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/set_chapter_title.php")
                    .post(new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                            .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                            .addFormDataPart("book_id", bookId)
                            .addFormDataPart("chapter_id", chapterId)
                            .addFormDataPart("title", title)
                            .build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A network failure and any status other than 200 both come back as "", which
                // lands in the toast branch.
                String result = response.code() == 200 && response.body() != null ? response.body().string() : "";
                if (response.body() != null) response.body().close();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("set_chapter_title", result);
            // Re-enabled on every reply so a failed save can be retried.
            saveButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (result.equals("0")) {
                SessionManager.getInstance(getApplicationContext()).clearSession();
                // The flags clear the existing task, so back cannot return to this screen after
                // the session is dropped.
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else if (result.equals("1")) {
                // The status is read from the switch when the reply arrives, not when Save was
                // tapped.
                setResult(0, new Intent().putExtra("status", publishSwitch.isChecked() ? "publish" : "unpublish").putExtra("title", title));
                finish();
            } else {
                Toast.makeText(EditChapterName.this, R.string.registrationCheckConnect, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
