package com.bravilia.android.book.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.zentato.ChipsInput;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravilia.android.R;
import com.bravilia.android.book.edit.EditChapters;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.Hashtag;
import com.bravilia.android.objects.Language;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.ImageRounder;
import com.bravilia.android.support.SessionManager;
import com.bravilia.android.support.StackBlur;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookGenreResolver;
import unnamed.ChipItem;
import unnamed.SpinnerAdapter;
import unnamed.TitleValidator;

/**
 * In edit mode settingsSaveButton works as an unsaved-changes marker. Every form listener shows it
 * only when isEditMode is true, because the button is looked up only in populateEditFields and
 * stays null while creating.
 */
public class CreateBook extends AppCompatActivity {

    /**
     * Sends a new book to the server and, on success, opens EditChapters for the book the server
     * returns. It is started only by startCreateTask, which disables the save button and shows the
     * progress bar. onPostExecute undoes both on the empty and "01" replies.
     */
    private class CreateBookTask extends AsyncTask<Void, Void, String> {

        CreateBookTask() {
        }

        @Override
        protected String doInBackground(Void[] params) {
            // The session pair id and id2 comes from the "settings" preferences; a missing key is
            // sent as an empty field rather than failing locally.
            MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id2", ""));
            // The cover is attached only after a successful crop has set coverChanged; otherwise
            // the server gets no cover fields at all.
            if (coverChanged) {
                // Re-decodes the cropped image from coverUri here on the worker thread instead of
                // reusing coverBitmap, which has rounded corners for display. The result is scaled
                // to at most maxImageSize and JPEG-encoded into the cache file. If decoding or
                // writing fails, the null result drops the cover parts.
                File sendImage = saveCoverToFile(loadBitmapFromUri(coverUri));
                if (sendImage != null) {
                    multipartBody.addFormDataPart("is_set_cover_file", "1");
                    // is_set_cover_file flags the upload; the file part is always named file.jpeg,
                    // whatever the picked image was called.
                    multipartBody.addFormDataPart("cover_file", "file.jpeg", RequestBody.create(MediaType.parse("multipart/form-data"), sendImage));
                }
            }
            // An empty description is left out of the create request entirely; UpdateBookTask
            // always sends it, even when empty.
            if (!bookDescription.isEmpty()) multipartBody.addFormDataPart("description", bookDescription);
            // These values were captured by validateAndSave on the UI thread before the task
            // started; genres uses the ";key;key;" form built there.
            multipartBody.addFormDataPart("title", bookTitle);
            multipartBody.addFormDataPart("genres", genresParam);
            multipartBody.addFormDataPart("lang", languageCode);
            multipartBody.addFormDataPart("status_book", bookStatusValue);
            multipartBody.addFormDataPart("age_status", ageStatus);
            multipartBody.addFormDataPart("copyright", copyrightCode);
            // Tags go as a JSON array string built from the selected chips; tagsToJson reads the
            // chip list from this worker thread.
            multipartBody.addFormDataPart("tags", tagsToJson());
            // The empty-body method call is replaced by the post that follows, so the request
            // carries the multipart form.
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/create_new_book.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBody.build())
                    .build();
            try {
                // A blocking call, allowed because doInBackground runs off the main thread. Any
                // non-200 status or IOException is flattened to an empty string, which
                // onPostExecute treats as a connection problem.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    // The body is closed on the error path too, so the connection is released.
                    if (response.body() != null) response.body().close();
                    return "";
                }
                String resp = "";
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }
                return resp;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String response) {
            // Replies are matched in order: empty means a transport failure, "0" means the session
            // was rejected, "01" is shown as the same connection error, and anything else must be
            // a JSON array of book rows.
            if (response.isEmpty()) {
                saveButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else if (response.equals("0")) {
                // session rejected by the server: log out and return to authorization
                SessionManager.getInstance(getApplicationContext()).clearSession();
                // CLEAR_TASK with NEW_TASK empties the back stack so Authorization becomes the
                // only screen. NEW_TASK is also required because the intent is started from the
                // application context.
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (response.equals("01")) {
                saveButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {
                Log.e("новая книга", response);
                try {
                    // Each array element describes one book. The loop rebuilds a Book for each and
                    // keeps only the last, which is the one handed on below; an empty array leaves
                    // book null.
                    JSONArray responseParent = new JSONArray(response);
                    Book book = null;
                    for (int i = 0; i < responseParent.length(); i++) {
                        // Absent server fields arrive as the text "null", not JSON null, so each
                        // is compared with that string. Example: first_name "Ann" and last_name
                        // "Lee" give "Ann Lee"; when both are "null", author stays empty and the
                        // username is used instead.
                        String author = "";
                        if (!responseParent.getJSONObject(i).getString("first_name").equals("null"))
                            author = author + responseParent.getJSONObject(i).getString("first_name").trim() + " ";
                        if (!responseParent.getJSONObject(i).getString("last_name").equals("null"))
                            author = author + responseParent.getJSONObject(i).getString("last_name").trim();
                        // The " " test catches a first name that trims to empty while last_name is
                        // "null", which leaves only the joining space.
                        if (author.equals(" ") || author.isEmpty())
                            author = responseParent.getJSONObject(i).getString("username");
                        // user_id and id arrive as strings and are parsed to int here; authorId is
                        // needed for the upload folder paths below.
                        int authorId = Integer.parseInt(responseParent.getJSONObject(i).getString("user_id"));
                        int bookId = Integer.parseInt(responseParent.getJSONObject(i).getString("id"));
                        String cover = null;
                        String workStatus = "", label = "", title = responseParent.getJSONObject(i).getString("title");
                        // cover_thumb is preferred and cover is the fallback. Either is turned
                        // into a path under the author's folder; for example, authorId 42 and file
                        // c.jpg give serverName + "uploads/user_42/covers/c.jpg". If neither holds
                        // a name, cover stays null.
                        String coverFile = responseParent.getJSONObject(i).getString("cover_thumb");
                        if (!coverFile.equals("null") && !coverFile.isEmpty() && !coverFile.equals(" "))
                            cover = serverName + "uploads/user_" + authorId + "/covers/" + coverFile;
                        else {
                            coverFile = responseParent.getJSONObject(i).getString("cover");
                            if (!coverFile.equals("null") && !coverFile.isEmpty() && !coverFile.equals(" "))
                                cover = serverName + "uploads/user_" + authorId + "/covers/" + coverFile;
                        }
                        // The avatar follows the same rule under the avatar folder and becomes
                        // null when it is empty, blank or "null".
                        String avatar = responseParent.getJSONObject(i).getString("avatar");
                        if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" "))
                            avatar = serverName + "uploads/user_" + authorId + "/avatar/" + avatar;
                        else
                            avatar = null;
                        String authorUserName = responseParent.getJSONObject(i).getString("username");
                        book = new Book(bookId, authorId, title, author, authorUserName, avatar, cover);
                        // downloadUrl carries the publish date text, not a download address;
                        // UpdateBookTask reads it back.
                        book.setPublishStatus(responseParent.getJSONObject(i).getString("status"));
                        book.setDownloadUrl(responseParent.getJSONObject(i).getString("date_publish"));
                        // Only "complete" maps to the completed label; every other status_book
                        // value is shown as in work.
                        if (responseParent.getJSONObject(i).getString("status_book").equals("complete")) {
                            workStatus = getResources().getString(R.string.bookViewContentTextStatusComplete);
                            book.setWorkStatus(workStatus);
                        } else {
                            workStatus = getResources().getString(R.string.bookViewContentTextStatusInWork);
                            book.setWorkStatus(workStatus);
                        }
                        // age_status "1" selects the age-limited label and any other value the
                        // unrestricted one; populateEditFields later tests this label against the
                        // "no" string to restore the checkbox.
                        if (responseParent.getJSONObject(i).getString("age_status").equals("1")) {
                            label = getResources().getString(R.string.bookViewContentTextAgeStatusYes);
                            book.setAgeStatus(label);
                        } else {
                            label = getResources().getString(R.string.bookViewContentTextAgeStatusNo);
                            book.setAgeStatus(label);
                        }
                        book.setGenres(responseParent.getJSONObject(i).getString("genres"));
                        // The genre string has the ";a;b;" form, so split yields ["", "a", "b"],
                        // because String.split drops the trailing empty piece. The loop starts at
                        // 1 to skip the leading empty entry. Each key becomes its localized name,
                        // joined with ", ", e.g. "A, B".
                        String[] bookGenreKeys = book.getGenres().split(";");
                        for (int j = 1; j < bookGenreKeys.length; j++) {
                            if (j == 1) {
                                label = getResources().getString(BookGenreResolver.getGenreResId(bookGenreKeys[j]));
                                book.setGenreNames(label);
                            } else {
                                label = getResources().getString(BookGenreResolver.getGenreResId(bookGenreKeys[j]));
                                book.setGenreNames(book.getGenreNames() + ", " + label);
                            }
                        }
                        // The description is trimmed before it is stored as the summary.
                        book.setSummary(responseParent.getJSONObject(i).getString("description").trim());
                    }
                    // Sets user_books_need_reload in the shared settings before leaving; apply()
                    // writes asynchronously.
                    getSharedPreferences("settings", MODE_PRIVATE)
                            .edit().putBoolean("user_books_need_reload", true)
                            .apply();

                    // EditChapters receives the parsed Book as the "book" extra, and finish()
                    // removes this form from the back stack so Back does not return to it.
                    startActivity(new Intent(new SoftReference<>(getApplicationContext()).get(),
                            EditChapters.class)
                            .putExtra("book", book));
                    finish();

                } catch (JSONException e) {
                    // A malformed reply is logged and shown as a connection error, and the save
                    // button is enabled again.
                    e.printStackTrace();
                    saveButton.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                }
            }
        }
    }

    private class LoadDetailsTask extends AsyncTask<Void, Void, String> {

        LoadDetailsTask() {
        }

        @Override
        protected String doInBackground(Void[] params) {
            String resp = "";
            MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(editedBook.getBookId()));
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/get_lang_and_copyright.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBody.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Non-200 statuses and IO failures both become an empty string, which
                // onPostExecute shows as a connection error.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }
                return resp;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String response) {
            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                tagsInput.addChipsListener(tagsListener);
            } else {
                Log.e("Ответ Язык и Копи", response);
                try {
                    JSONArray responseParent = new JSONArray(response);
                    // languageCode takes the server's id even when no local language matches it.
                    // The field text changes only on a match against the list loaded by
                    // fillLanguageButtons.
                    languageCode = responseParent.getJSONObject(0).getString("lang");
                    for (int i = 0; i < languages.size(); i++) {
                        if (languages.get(i).getId().equals(languageCode)) {
                            languageEditText.setText(languages.get(i).getName());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray responseParent = new JSONArray(response);
                    copyrightCode = responseParent.getJSONObject(0).getString("copyright");
                    switch (copyrightCode) {
                        case "all_rights_reserved":
                            copyrightSpinner.setSelection(0);
                            break;
                        case "creative_commons":
                            copyrightSpinner.setSelection(1);
                            break;
                        case "public":
                            copyrightSpinner.setSelection(2);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray responseParent = new JSONArray(response);
                    // tags is itself a JSON array encoded as a string inside the row, so it is
                    // parsed a second time.
                    JSONArray tagsArray = new JSONArray(responseParent.getJSONObject(0).getString("tags"));
                    for (int i = 0; i < tagsArray.length(); i++) {
                        // Each server tag is wrapped as a Hashtag and passed to c, with
                        // setFocusAfterAddChip turned off first, as onTagCountChanged does at the
                        // limit.
                        tagsInput.setFocusAfterAddChip(false);
                        tagsInput.addChip(new Hashtag(tagsArray.get(i).toString()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // In edit mode tagsListener is handed to g here, after the loaded tags have been
                // passed to c.
                tagsInput.addChipsListener(tagsListener);

                settingsSaveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the edited form for editedBook's id. On success it returns the reparsed Book to the
     * caller via setResult instead of opening a new screen, and it sends a new-book notification
     * when the book is first published.
     */
    private class UpdateBookTask extends AsyncTask<Void, Void, String> {

        UpdateBookTask() {
        }

        @Override
        protected String doInBackground(Void[] params) {
            MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id2", ""));
            // book_id identifies which book to update; the remaining fields mirror CreateBookTask.
            multipartBody.addFormDataPart("book_id", String.valueOf(editedBook.getBookId()));
            if (coverChanged) {
                File sendImage = saveCoverToFile(loadBitmapFromUri(coverUri));
                if (sendImage != null) {
                    multipartBody.addFormDataPart("is_set_cover_file", "1");
                    multipartBody.addFormDataPart("cover_file", "file.jpeg", RequestBody.create(MediaType.parse("multipart/form-data"), sendImage));
                }
            }
            // Unlike the create request, the description is always sent, even when empty.
            multipartBody.addFormDataPart("description", bookDescription);
            // publish_status is sent only when the spinner differs from the state the book was
            // opened with.
            if (!originalPublishStatus.equals(publishStatus)) {
                multipartBody.addFormDataPart("publish_status", publishStatus);
            }
            multipartBody.addFormDataPart("title", bookTitle);
            multipartBody.addFormDataPart("genres", genresParam);
            multipartBody.addFormDataPart("lang", languageCode);
            multipartBody.addFormDataPart("status_book", bookStatusValue);
            multipartBody.addFormDataPart("age_status", ageStatus);
            multipartBody.addFormDataPart("copyright", copyrightCode);
            multipartBody.addFormDataPart("tags", tagsToJson());
            // to_notification is added when the book's downloadUrl slot is the text "null"; in
            // books built by this file, that slot holds the publish date.
            if (editedBook.getDownloadUrl() != null && editedBook.getDownloadUrl().equals("null"))
                multipartBody.addFormDataPart("to_notification", "1");
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/update_book.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBody.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                String resp = "";
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }
                return resp;
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(final String response) {
            // Uses the same reply codes as CreateBookTask. The failure branches also show the
            // settings save button again, because startUpdateTask hid it, which leaves the edits
            // marked as unsaved.
            if (response.isEmpty()) {
                saveButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                settingsSaveButton.setVisibility(View.VISIBLE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else if (response.equals("0")) {
                // session rejected by the server: log out and return to authorization
                SessionManager.getInstance(getApplicationContext()).clearSession();
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (response.equals("01")) {
                saveButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                settingsSaveButton.setVisibility(View.VISIBLE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {
                // The notification goes out only when this save switches the book to publish and
                // its publish date is still the text "null". It is started before the reply is
                // parsed, and its outcome is ignored.
                if (!originalPublishStatus.equals(publishStatus) && publishStatus.equals("publish") && editedBook.getDownloadUrl().equals("null")) {
                    sendBookNotification();
                }
                Log.e("обновленная книга", response);
                try {
                    JSONArray responseParent = new JSONArray(response);
                    Book book = null;
                    // Parsed exactly as in CreateBookTask, with the same field-to-slot mapping and
                    // the last row winning.
                    for (int i = 0; i < responseParent.length(); i++) {
                        String author = "";
                        if (!responseParent.getJSONObject(i).getString("first_name").equals("null"))
                            author = author + responseParent.getJSONObject(i).getString("first_name").trim() + " ";
                        if (!responseParent.getJSONObject(i).getString("last_name").equals("null"))
                            author = author + responseParent.getJSONObject(i).getString("last_name").trim();

                        if (author.equals(" ") || author.isEmpty())
                            author = responseParent.getJSONObject(i).getString("username");
                        int authorId = Integer.parseInt(responseParent.getJSONObject(i).getString("user_id"));
                        int bookId = Integer.parseInt(responseParent.getJSONObject(i).getString("id"));
                        String cover = null;
                        String workStatus = "", label = "", title = responseParent.getJSONObject(i).getString("title");
                        String coverFile = responseParent.getJSONObject(i).getString("cover_thumb");
                        if (!coverFile.equals("null") && !coverFile.isEmpty() && !coverFile.equals(" "))
                            cover = serverName + "uploads/user_" + authorId + "/covers/" + coverFile;
                        else {
                            coverFile = responseParent.getJSONObject(i).getString("cover");
                            if (!coverFile.equals("null") && !coverFile.isEmpty() && !coverFile.equals(" "))
                                cover = serverName + "uploads/user_" + authorId + "/covers/" + coverFile;
                        }
                        String avatar = responseParent.getJSONObject(i).getString("avatar");
                        if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" "))
                            avatar = serverName + "uploads/user_" + authorId + "/avatar/" + avatar;
                        else
                            avatar = null;
                        String authorUserName = responseParent.getJSONObject(i).getString("username");
                        book = new Book(bookId, authorId, title, author, authorUserName, avatar, cover);
                        book.setPublishStatus(responseParent.getJSONObject(i).getString("status"));
                        book.setDownloadUrl(responseParent.getJSONObject(i).getString("date_publish"));
                        if (responseParent.getJSONObject(i).getString("status_book").equals("complete")) {
                            workStatus = getResources().getString(R.string.bookViewContentTextStatusComplete);
                            book.setWorkStatus(workStatus);
                        } else {
                            workStatus = getResources().getString(R.string.bookViewContentTextStatusInWork);
                            book.setWorkStatus(workStatus);
                        }
                        if (responseParent.getJSONObject(i).getString("age_status").equals("1")) {
                            label = getResources().getString(R.string.bookViewContentTextAgeStatusYes);
                            book.setAgeStatus(label);
                        } else {
                            label = getResources().getString(R.string.bookViewContentTextAgeStatusNo);
                            book.setAgeStatus(label);
                        }
                        book.setGenres(responseParent.getJSONObject(i).getString("genres"));
                        String[] bookGenreKeys = book.getGenres().split(";");
                        for (int j = 1; j < bookGenreKeys.length; j++) {
                            if (j == 1) {
                                label = getResources().getString(BookGenreResolver.getGenreResId(bookGenreKeys[j]));
                                book.setGenreNames(label);
                            } else {
                                label = getResources().getString(BookGenreResolver.getGenreResId(bookGenreKeys[j]));
                                book.setGenreNames(book.getGenreNames() + ", " + label);
                            }
                        }
                        book.setSummary(responseParent.getJSONObject(i).getString("description").trim());
                    }
                    getSharedPreferences("settings", MODE_PRIVATE)
                            .edit().putBoolean("user_books_need_reload", true)
                            .apply();

                    // resultCode is 100; the caller receives the rebuilt Book under "book", and
                    // finish() returns to it.
                    setResult(resultCode, new Intent().putExtra("book", book));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    saveButton.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                    settingsSaveButton.setVisibility(View.VISIBLE);
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                }
            }
        }
    }

    /**
     * A fire-and-forget POST asking the server to push a new_book notification for editedBook.
     * to_user_id is the current user's own id from settings, sent with their stored username and
     * avatar URL; the reply is discarded and errors are only logged.
     */
    private class NotificationTask extends AsyncTask<Void, Void, Void> {

        NotificationTask() {
        }

        @Override
        protected Void doInBackground(Void[] params) {
            MultipartBody multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "new_book")
                    .addFormDataPart("to_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(editedBook.getBookId()))
                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("login_username", ""))
                    .addFormDataPart("book_title", editedBook.getTitle())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("login_avatar_url", ""))
                    .build();
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(multipartBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Only closes the body; the status code is not checked.
                if (response.body() != null) response.body().close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Shows one checkbox per genre and writes changes straight into genreChecked. A position
     * indexes genreNames, genreChecked and genreKeys alike.
     */
    private class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {


        @Override
        public GenreViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.create_book_genre_list, viewGroup, false);
            return new GenreViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(GenreViewHolder viewHolder, final int position) {
            // The listener is replaced before setChecked, so a recycled holder's old listener,
            // bound to a previous position, is not called for this row. The new listener just
            // stores the same value again.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    genreChecked[position] = isChecked;
                }
            });
            viewHolder.checkBox.setText(genreNames[position]);
            viewHolder.checkBox.setChecked(genreChecked[position]);
        }

        @Override
        public int getItemCount() {
            // genreNames is sized when the activity object is built, so the count is the
            // resolver's genre count.
            return genreNames == null ? 0 : genreNames.length;
        }

        public class GenreViewHolder extends RecyclerView.ViewHolder {

            AppCompatCheckBox checkBox;

            public GenreViewHolder(View itemView) {
                super(itemView);
                this.checkBox = itemView.findViewById(R.id.checkBox);
            }
        }
    }

    Context appContext;
    ProgressBar progressBar;
    Bitmap coverBitmap;
    TextView blurImageView;
    Toolbar toolbar;
    ImageButton backButton;
    Button saveButton;
    Uri coverUri;
    TextView titleView;
    TextView titleLabel;
    EditText titleEditText;
    AppCompatCheckBox ageLimitCheckBox;
    RelativeLayout genreContainer;
    Button confirmGenreButton;
    Button cancelGenreButton;
    RecyclerView genreRecyclerView;
    GenreAdapter genreAdapter;
    /**
     * genreNames and genreChecked are sized from BookGenreResolver.getGenres() in field
     * initializers, before onCreate. initViews fills the names in the iteration order of
     * getGenreMap, so index i pairs with genreKeys.get(i).
     */
    String[] genreNames = new String[BookGenreResolver.getGenres().size()];
    int[] genreIds = new int[BookGenreResolver.getGenres().size()];
    /**
     * Holds the selected genres: the adapter writes it, populateEditFields seeds it from the book,
     * and validateAndSave builds the genres parameter from it.
     */
    boolean[] genreChecked = new boolean[BookGenreResolver.getGenres().size()];
    ArrayList<String> genreKeys = new ArrayList<>();
    EditText genreEditText;
    LinearLayout languageButtonsLayout;
    Button unusedButton;
    EditText descriptionEditText;
    EditText languageEditText;
    RelativeLayout languageContainerLayout;
    RelativeLayout genreContainerLayout;
    ImageButton settingsSaveButton;
    AppCompatImageView coverImageView;
    Spinner statusSpinner;
    Spinner copyrightSpinner;
    Spinner publishSpinner;
    TextView tagsMessage;
    TextView publishStatusView;
    TextView descriptionCounter;
    RelativeLayout publishStatusContainer;
    /**
     * These option arrays are filled in initViews, and their index order is the one the spinner
     * listeners and LoadDetailsTask rely on.
     */
    String[] statusOptions = new String[2];
    String[] copyrightOptions = new String[3];
    String[] publishOptions = new String[2];
    String languageTitle;
    String genreTitle;
    String descriptionCountText;
    String createTitle;
    String editTitle;
    /**
     * The publish state the book had when opened. It is set only in populateEditFields, so it is
     * null in create mode.
     */
    String originalPublishStatus;
    String serverName;
    /**
     * Set true in initViews when the intent has extras; every listener checks it before touching
     * settingsSaveButton.
     */
    boolean isEditMode = false;
    /**
     * Written by the publish spinner as "publish" or "unpublish".
     */
    String publishStatus = "unpublish";
    Book editedBook;
    /**
     * Request code for pickCoverImage; the crop flow uses CropImage's own request code instead.
     */
    private int pickImageRequestCode = 1;
    /**
     * The result code UpdateBookTask returns to the caller along with the updated book.
     */
    int resultCode = 100;
    /**
     * The longest side in pixels a cover may have before loadBitmapFromUri scales it down.
     */
    int maxImageSize = 1280;
    /**
     * JPEG quality from 0 to 100, used by saveCoverToFile and encodeBitmapBase64.
     */
    int jpegQuality = 80;
    /**
     * Set only after a successful crop; it tells both save tasks to upload coverUri.
     */
    boolean coverChanged = false;
    String languageCode = "94";
    String bookStatusValue = "1";
    String copyrightCode = "all_rights_reserved";
    String ageStatus = "0";

    ChipsInput tagsInput;
    /**
     * Callbacks for the chips input, built in initTagsInput.
     */
    ChipsInput.ChipsListener tagsListener;

    /**
     * A snapshot of the title, description and genre string, taken by validateAndSave on the UI
     * thread and read by the save tasks' background work.
     */
    String bookTitle;
    String bookDescription;
    String genresParam;

    TitleValidator titleValidator = new TitleValidator();

    /**
     * Each task field keeps the latest instance so that a new start and onDestroy can cancel it.
     */
    CreateBookTask createTask;//создание книги
    UpdateBookTask updateTask;//обновление инфы о книге
    LoadDetailsTask loadDetailsTask;//загрузка языка, авторских прав и тегов книги

    /**
     * Cleared when the device locale matched a language in initViews; otherwise the stored
     * preference decides the language.
     */
    boolean useDefaultLanguage = true;
    /**
     * Replaced by fillLanguageButtons with the cached list. Button ids are indexes into it, so its
     * order must stay fixed once the buttons exist.
     */
    ArrayList<Language> languages = new ArrayList<>();

    /**
     * Crops the bitmap to a centered square, draws it at one seventh size, blurs that with
     * StackBlur and sets the result as the view's background. Example: a 600×900 image takes the
     * else branch and is cropped from y 150 to 750 into 600×600; the overlay is 85×85 because
     * 600/7 truncates.
     */
    private void blurIntoView(Bitmap bitmap, View view) {
        Bitmap src;
        if (bitmap.getWidth() >= bitmap.getHeight()) {

            src = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight());
        } else {

            src = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
        }

        // RGB_565 uses 2 bytes per pixel and no alpha, and the small overlay keeps the blur cheap.
        Bitmap overlay = Bitmap.createBitmap(src.getWidth() / 7, src.getHeight() / 7, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(overlay);
        // Scaling the canvas maps the full square onto the small overlay; FILTER_BITMAP_FLAG
        // smooths the downscale.
        canvas.scale(1 / 7f, 1 / 7f);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, 0, 0, paint);

        Bitmap blurred = StackBlur.blur(overlay, 3, true);
        Drawable drawable = new BitmapDrawable(getResources(), blurred);
        view.setBackground(drawable);
    }

    /**
     * Redraws the bitmap into a new bitmap of the given config; loadBitmapFromUri uses it to get
     * an RGB_565 copy.
     */
    private Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config config) {
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        Canvas canvas = new Canvas(resultBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return resultBitmap;
    }

    /**
     * Reloads languages from the local cache database and adds one button per entry to list. Each
     * button's id is its list index. The shared click listener uses that index to look the
     * language up, store its id as languageCode, show its name and close the panel.
     */
    private void fillLanguageButtons(LinearLayout list) {
        BookCacheDatabase bookCacheDatabase = new BookCacheDatabase(getApplicationContext());
        languages = bookCacheDatabase.getLanguages();
        // The database is closed right after the read; the list itself is kept in the languages
        // field.
        bookCacheDatabase.close();

        int height = getResources().getDimensionPixelSize(R.dimen.height_button_language);
        int padding = getResources().getDimensionPixelSize(R.dimen.left_padding_button_language);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);

        int textColor = getResources().getColor(R.color.settings_text);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageCode = languages.get(v.getId()).getId();
                languageEditText.setText(languages.get(v.getId()).getName());
                toggleLanguagePanel();
            }
        };

        for (int i = 0; i < languages.size(); i++) {
            Button button = new Button(getApplicationContext());
            button.setLayoutParams(params);
            // The id doubles as the index into languages that clickListener reads.
            button.setId(i);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setOnClickListener(clickListener);
            button.setBackgroundResource(R.drawable.genres_list_adapter_click);
            button.setTextColor(textColor);
            button.setPadding(padding, 0, 0, 0);
            button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            button.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
            button.setAllCaps(false);
            button.setText(languages.get(i).getName());
            list.addView(button);
        }
    }

    /**
     * Writes the bitmap as a JPEG at jpegQuality into a cache file always named "file",
     * overwriting the previous upload, and returns that file. Returns null for a null bitmap or on
     * IOException, so the caller sends no cover.
     */
    private File saveCoverToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        File file = new File(appContext.getCacheDir(), "file");
        try {
            file.createNewFile();
            // Compresses fully in memory first, then writes the bytes in a single call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
            byte[] bitmapData = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapData);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Shows progress and disables the save button before starting, so taps during the request do
     * nothing. A previous create task is cancelled without interruption, which keeps its
     * onPostExecute from running.
     */
    private void startCreateTask() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setClickable(false);
        if (createTask != null) createTask.cancel(false);
        createTask = new CreateBookTask();
        createTask.execute();
    }

    /**
     * Decodes the image at uri, scales it so its longer side is at most maxImageSize while keeping
     * the aspect ratio, and returns an RGB_565 copy. Example: 3000×2000 is wider, so height =
     * round(1280 / 1.5) = 853 and the result is 1280×853. Returns null on IOException or
     * OutOfMemoryError.
     */
    private Bitmap loadBitmapFromUri(Uri uri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();

            // An image within maxImageSize on both sides keeps its size and is only copied.
            if (height > maxImageSize || width > maxImageSize) {
                // scale the longer side down to maxImageSize, keeping the aspect ratio
                if (height > width) {
                    width = Math.round(maxImageSize / ((float) height / width));
                    height = maxImageSize;
                } else {
                    height = Math.round(maxImageSize / ((float) width / height));
                    width = maxImageSize;
                }
                // Passing false skips bilinear filtering during the scale.
                bitmap = Bitmap.createScaledBitmap(
                        bitmap, width, height, false
                );
            }
            return copyBitmap(bitmap, Bitmap.Config.RGB_565);
        } catch (IOException e) {
            Log.e("", "-- Error in setting image");
        } catch (OutOfMemoryError oom) {
            Log.e("", "-- OOM Error in setting image");
        }
        return null;
    }

    /**
     * Builds a JSON array string of each selected chip's tag, e.g. two chips give ["a","b"], and
     * "[]" when none are selected. Every selected chip must be a Hashtag, or the cast fails.
     */
    private String tagsToJson() {
        JSONArray tags = new JSONArray();
        for (int i = 0; i < tagsInput.getSelectedChipList().size(); i++) {
            tags.put(((Hashtag) tagsInput.getSelectedChipList().get(i)).getTag());
        }
        String result = tags.toString();
        return result;
    }

    /**
     * Cancels any earlier load before starting a new one; it is called from populateEditFields.
     */
    private void startLoadDetailsTask() {
        if (loadDetailsTask != null) loadDetailsTask.cancel(false);
        loadDetailsTask = new LoadDetailsTask();
        loadDetailsTask.execute();
    }

    /**
     * Looks up and wires every form view and fills the genre and language choices. When the intent
     * carries extras, it switches to edit mode and loads the book's values. It must run after
     * setContentView and before applyTypefaces, which uses the views found here.
     */
    private void initViews() {
        // The WeakReference is read back at once, so appContext holds a plain strong reference to
        // this activity.
        appContext = this;
        serverName = getResources().getString(R.string.server_name);
        createTitle = getResources().getString(R.string.createBookTitle);
        backButton = findViewById(R.id.createBookBtnBack);

        toolbar = findViewById(R.id.createBookToolBar);
        toolbar.setTitle("");
        // The toolbar's own title is blanked; titleView shows the screen title and the panel
        // toggles switch it.
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.createBookTitle);
        progressBar = findViewById(R.id.createBookProgressBar);
        coverImageView = findViewById(R.id.createBookCoverBook);
        blurImageView = findViewById(R.id.createBookBlurImage);
        saveButton = findViewById(R.id.createBookBtnSave);

        titleLabel = findViewById(R.id.createBookTvTitleBook);
        titleEditText = findViewById(R.id.createBookEtTitleBook);
        // Any title edit marks the form as unsaved in edit mode.
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ageLimitCheckBox = findViewById(R.id.createBookCbLimitAge);

        ageLimitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    ageStatus = "1";
                else
                    ageStatus = "0";
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
            }
        });

        genreTitle = getResources().getString(R.string.createBookTvGenreChoicerTitle);
        genreContainer = findViewById(R.id.createBookRlGenreChoicer);
        confirmGenreButton = findViewById(R.id.createBookBtnConfirmGenre);
        cancelGenreButton = findViewById(R.id.createBookBtnCancelGenre);
        genreRecyclerView = findViewById(R.id.createBookRvGenreList);
        genreRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        genreAdapter = new GenreAdapter();
        genreRecyclerView.setAdapter(genreAdapter);
        genreContainerLayout = findViewById(R.id.createBookBottom);
        genreContainerLayout.bringToFront();
        genreEditText = findViewById(R.id.createBookEtGenre);


        // genreKeys follows the map's iteration order, and genreNames is filled in that same order
        // just below, which ties each checkbox row to its key.
        for (Map.Entry<String, Integer> entry : BookGenreResolver.getGenreMap().entrySet()) {
            genreKeys.add(entry.getKey());
        }

        for (int i = 0; i < BookGenreResolver.getGenres().size(); i++) {
            genreNames[i] = getResources().getString(BookGenreResolver.getGenreResId(genreKeys.get(i)));
            genreChecked[i] = false;
        }

        // Both click and focus gain open the genre panel. The keyboard is hidden first because the
        // value is chosen from the list.
        genreEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                toggleGenrePanel();
            }
        });
        genreEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();
                    toggleGenrePanel();
                }
            }
        });

        cancelGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the checked flags to the genres shown in the field.
                List<String> shown = Arrays.asList(genreEditText.getText().toString().split(", "));
                for (int i = 0; i < genreNames.length; i++) {
                    genreChecked[i] = shown.contains(genreNames[i]);
                }
                genreAdapter.notifyDataSetChanged();
                toggleGenrePanel();
            }
        });
        // Rebuilds the field text from the checked genres in list order; for example, with A and B
        // checked it becomes "A" and then "A, B". With more than three checked, the panel stays
        // open, the text is cleared and an error shows, while the checked flags are kept.
        confirmGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genreEditText.setText("");
                int counter = 0;
                for (int i = 0; i < genreNames.length; i++) {
                    if (genreChecked[i]) {
                        counter++;
                        if (counter == 1)
                            genreEditText.setText((genreEditText.getText() + " " + genreNames[i]).trim());
                        else
                            genreEditText.setText((genreEditText.getText() + ", " + genreNames[i]).trim());
                    }
                }

                if (counter <= 3) {
                    toggleGenrePanel();
                    if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
                } else {
                    genreEditText.setText("");
                    showSnackbar(getResources().getString(R.string.createBookErrorThree), R.color.registration_tv_status_error);
                }

            }
        });

        descriptionEditText = findViewById(R.id.createBookEtDescription);
        descriptionCounter = findViewById(R.id.createBookEtDescriptionCounter);
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter text is the current length over 2000, e.g. "57/2000"; this watcher
                // does not enforce the limit.
                descriptionCountText = s.length() + "/2000";
                descriptionCounter.setText(descriptionCountText);
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        languageTitle = getResources().getString(R.string.createBookLanguageTitle);
        languageContainerLayout = findViewById(R.id.createBookRlLanguageChoicer);
        languageEditText = findViewById(R.id.createBookEtLanguage);

        languageButtonsLayout = findViewById(R.id.createBookLlLanguageButtons);
        // Fills languages, which the locale match below reads, so this call must come first.
        fillLanguageButtons(languageButtonsLayout);

        // Matches the device locale's language code against each cached language's ISO code; the
        // first match sets both the field and languageCode.
        String checkLang = Locale.getDefault().getLanguage();
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getIsoCode().equals(checkLang)) {
                languageEditText.setText(languages.get(i).getName());
                languageCode = languages.get(i).getId();
                useDefaultLanguage = false;
                break;
            }
        }
        if (useDefaultLanguage) {
            // The fallback is the settings value languages_content, separated by ";" and
            // defaulting to "1". Its first id is used if the list contains it, e.g. "3;7" becomes
            // "3". With no match, the field stays empty and languageCode keeps the whole stored
            // string.
            languageCode = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "1");
            String[] lang = languageCode.split(";");
            for (int i = 0; i < languages.size(); i++) {
                if (languages.get(i).getId().equals(lang[0])) {
                    languageEditText.setText(languages.get(i).getName());
                    languageCode = lang[0];
                    break;
                }
            }
        }

        languageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                toggleLanguagePanel();
            }
        });
        languageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideKeyboard();

                    toggleLanguagePanel();
                }
            }
        });
        // Status position 0 is in work and 1 is complete, matching the listener below and
        // populateEditFields.
        statusOptions[0] = getResources().getString(R.string.bookViewContentTextStatusInWork);
        statusOptions[1] = getResources().getString(R.string.bookViewContentTextStatusComplete);

        copyrightOptions[0] = getResources().getString(R.string.createBookCopyrightAllRightsReserved);
        copyrightOptions[1] = getResources().getString(R.string.createBookCopyrightCreativeCommons);
        copyrightOptions[2] = getResources().getString(R.string.createBookCopyrightPublic);


        statusSpinner = findViewById(R.id.createBookSpinnerStatus);
        ArrayAdapter adapter = new SpinnerAdapter(appContext, R.layout.spinner_text, statusOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(adapter);
        // Position 1 stores "complete"; any other position stores "in_work".
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                if (selectedItemPosition == 1) {
                    bookStatusValue = "complete";
                } else {
                    bookStatusValue = "in_work";
                }
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        copyrightSpinner = findViewById(R.id.createBookSpinnerCopyright);
        ArrayAdapter adapter1 = new SpinnerAdapter(appContext, R.layout.spinner_text, copyrightOptions);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        copyrightSpinner.setAdapter(adapter1);
        copyrightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                switch (selectedItemPosition) {
                    case 0:
                        copyrightCode = "all_rights_reserved";
                        break;
                    case 1:
                        copyrightCode = "creative_commons";
                        break;
                    case 2:
                        copyrightCode = "public";
                        break;
                }
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The tags input is set up before edit mode, so populateEditFields and LoadDetailsTask
        // find tagsInput and tagsListener ready.
        initTagsInput();

        // Any extras at all switch the screen to edit mode, and the "book" extra is then expected
        // to be present.
        if (getIntent().getExtras() != null) {
            editedBook = getIntent().getParcelableExtra("book");
            // isEditMode is set before populateEditFields, so the listeners fired by its setText
            // calls see edit mode.
            isEditMode = true;
            populateEditFields();
        } else {
            tagsInput.addChipsListener(tagsListener);
        }
    }

    /**
     * Finds the chips input and builds tagsListener. Its onChipAdded and onChipRemoved callbacks
     * both pass the new chip count to onTagCountChanged, and onTextChanged handles typed text.
     */
    private void initTagsInput() {
        tagsInput = findViewById(R.id.tagsChipsInput);
        tagsMessage = findViewById(R.id.tagsMsg);
        tagsListener = new ChipsInput.ChipsListener() {
            @Override
            public void onChipAdded(ChipItem chip, int newSize) {
                onTagCountChanged(newSize);
            }

            @Override
            public void onChipRemoved(ChipItem chip, int newSize) {
                onTagCountChanged(newSize);
            }

            @Override
            public void onTextChanged(CharSequence text) {
                // Text ending in a space is passed to addChip as a Hashtag while fewer than five chips
                // are selected; at five, a toast shows instead. The text keeps its trailing space.
                if (!text.toString().isEmpty() && text.length() > 0 && text.toString().endsWith(" ")) {
                    if (tagsInput.getSelectedChipList().size() < 5) {
                        tagsInput.addChip(new Hashtag(text.toString()));
                    } else {
                        Toast
                                .makeText(appContext, getString(R.string.maxTagsMsg), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        };
    }

    private void populateEditFields() {
        // Looked up first because the listeners triggered further down in this method use it.
        settingsSaveButton = findViewById(R.id.settingBookBtnSave);
        publishStatusView = findViewById(R.id.editBookTvStatusPublish);
        publishStatusView.setVisibility(View.VISIBLE);
        publishStatusContainer = findViewById(R.id.editBookRlStatusSpinnerPublish);
        publishStatusContainer.setVisibility(View.VISIBLE);

        editTitle = getString(R.string.editChaptersMenuPublish);
        titleView.setText(editTitle);


        // Loads the cover with disk caching only and RGB_565 decoding. On success it fills both
        // the blurred background and the rounded cover; a failed load leaves both views unchanged.
        ImageLoader.getInstance().loadImage(this.editedBook.getCover(), new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.book_cover_empty)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    blurIntoView(loadedImage, blurImageView);
                    coverImageView.setImageBitmap(ImageRounder.roundBitmapCorners(loadedImage));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        publishOptions[0] = getResources().getString(R.string.editBlockSpinnerNoPublish);
        publishOptions[1] = getResources().getString(R.string.editBlockSpinnerPublish);

        publishSpinner = findViewById(R.id.editBookSpinnerStatusPublish);
        ArrayAdapter adapter = new SpinnerAdapter(appContext, R.layout.spinner_text, publishOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        publishSpinner.setAdapter(adapter);
        publishSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {

                // Position 1 stores "publish"; any other position stores "unpublish".
                if (selectedItemPosition == 1) {
                    publishStatus = "publish";
                } else {
                    publishStatus = "unpublish";
                }
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        titleEditText.setText(editedBook.getTitle());
        genreEditText.setText(editedBook.getGenreNames());
        descriptionEditText.setText(editedBook.getSummary());

        // Any publish status other than "publish" counts as unpublished.
        if (editedBook.getPublishStatus().equals("publish")) {
            publishSpinner.setSelection(1);
            originalPublishStatus = "publish";
        } else {
            publishSpinner.setSelection(0);
            originalPublishStatus = "unpublish";
        }

        // The work status and age status hold localized labels, so they are compared with the current
        // locale's strings; any age label other than the "no" text checks the box.
        if (editedBook.getWorkStatus().equals(getString(R.string.bookViewContentTextStatusComplete)))
            statusSpinner.setSelection(1);
        else
            statusSpinner.setSelection(0);
        if (editedBook.getAgeStatus().equals(getString(R.string.bookViewContentTextAgeStatusNo)))
            ageLimitCheckBox.setChecked(false);
        else
            ageLimitCheckBox.setChecked(true);

        // getGenres gives the raw genre string such as ";a;b;", and index 0 of the split is empty
        // and skipped. Matching keys are marked in genreChecked, which the genre panel then shows.
        String[] genres = editedBook.getGenres().split(";");

        for (int i = 0; i < genreKeys.size(); i++) {
            for (int j = 1; j < genres.length; j++) {
                if (genreKeys.get(i).equals(genres[j])) {
                    genreChecked[i] = true;
                }
            }
        }
        settingsSaveButton.setVisibility(View.GONE);
        startLoadDetailsTask();
    }

    /**
     * Captures the form into bookTitle, bookDescription and genresParam, then checks in order: a
     * non-empty title, at least one genre, titleValidator, and, when editing into publish state,
     * at least one chapter whose content equals "publish". The first failed check shows its
     * snackbar and nothing is sent.
     */
    private void validateAndSave() {
        bookTitle = titleEditText.getText().toString().trim();
        bookDescription = descriptionEditText.getText().toString().trim();

        // genresParam starts and ends with ";"; for example, checked keys a and b give ";a;b;". A
        // value of just ";" means no genre is checked.
        genresParam = ";";
        for (int i = 0; i < genreChecked.length; i++) {
            if (genreChecked[i]) {
                genresParam = genresParam + genreKeys.get(i) + ";";
            }
        }

        if (!bookTitle.isEmpty()) {
            if (!genresParam.equals(";")) {
                if (titleValidator.validate(bookTitle)) {
                    if (isEditMode) {
                        if (publishStatus.equals("publish")) {
                            // Each chapter's getContent value is read as a publish status; null
                            // chapters or no published chapter block the save.
                            if (editedBook.getChapters() != null) {
                                for (int i = 0; i < editedBook.getChapters().size(); i++) {
                                    if (editedBook.getChapters().get(i).getContent().equals("publish")) {
                                        startUpdateTask();
                                        return;
                                    }
                                }
                            }
                            showSnackbar(getResources().getString(R.string.noPublishChapters), R.color.registration_tv_status_error);
                        } else {
                            // An unpublished edit needs no chapter check.
                            startUpdateTask();
                        }
                    } else {
                        startCreateTask();
                    }
                } else {
                    showSnackbar(getString(R.string.createBookInvalidBookTitle), R.color.registration_tv_status_error);
                }
            } else {
                showSnackbar(getResources().getString(R.string.createBookErrorNoGenres), R.color.registration_tv_status_error);
            }
        } else {
            showSnackbar(getResources().getString(R.string.createBookErrorEmptyTittleBook), R.color.registration_tv_status_error);
        }
    }

    /**
     * Uses appContext, so it must run after initViews has set it.
     */
    private void applyTypefaces() {
        titleView.setTypeface(FontManager.getRegularTypeface(appContext));
        titleLabel.setTypeface(FontManager.getMediumTypeface(appContext));
        titleEditText.setTypeface(FontManager.getMediumTypeface(appContext));
        confirmGenreButton.setTypeface(FontManager.getBoldTypeface(appContext));
        cancelGenreButton.setTypeface(FontManager.getBoldTypeface(appContext));
    }

    /**
     * Opens a picker for images, with the public Pictures directory as the data URI; the result
     * arrives under pickImageRequestCode.
     */
    private void pickCoverImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        String pictureDirectoryPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath();
        Uri data = Uri.parse(pictureDirectoryPath);
        photoPickerIntent.setDataAndType(data, "image/*");
        startActivityForResult(photoPickerIntent, pickImageRequestCode);
    }

    /**
     * Shows or hides the genre panel according to its current visibility. The back button is
     * hidden while the panel is open, and closing it restores the create or edit title.
     */
    private void toggleGenrePanel() {
        if (genreContainer.isShown()) {
            genreContainer.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            if (isEditMode)
                titleView.setText(editTitle);
            else
                titleView.setText(createTitle);
        } else {
            genreContainer.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            titleView.setText(genreTitle);
        }
    }

    /**
     * Uses the same pattern as toggleGenrePanel for the language list.
     */
    private void toggleLanguagePanel() {
        if (languageContainerLayout.isShown()) {
            languageContainerLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            if (isEditMode)
                titleView.setText(editTitle);
            else
                titleView.setText(createTitle);
        } else {
            languageContainerLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            titleView.setText(languageTitle);
        }
    }

    /**
     * At five or more selected chips, setFocusAfterAddChip is turned off and the limit message is
     * shown; below five, both are reversed. Any count change marks an edit-mode form as unsaved.
     */
    private void onTagCountChanged(int size) {
        if (size < 5) {
            tagsInput.setFocusAfterAddChip(true);
            tagsMessage.setVisibility(View.GONE);
        } else {
            tagsInput.setFocusAfterAddChip(false);
            tagsMessage.setVisibility(View.VISIBLE);
        }
        if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Works like startCreateTask but also hides the settings save button for the duration;
     * UpdateBookTask shows it again on failure.
     */
    private void startUpdateTask() {
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setClickable(false);
        settingsSaveButton.setVisibility(View.GONE);
        if (updateTask != null) updateTask.cancel(false);
        updateTask = new UpdateBookTask();
        updateTask.execute();
    }

    /**
     * color is a color resource id resolved here, not a color value; the background color is
     * fixed.
     */
    public void showSnackbar(String message, int color) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);

        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));

        textView.setTypeface(FontManager.getMediumTypeface(appContext));
        textView.setTextColor(getResources().getColor(color));
        snackbar.show();
    }

    /**
     * Returns the bitmap as a JPEG at jpegQuality, encoded with Base64.DEFAULT, which inserts line
     * breaks into the output.
     */
    public String encodeBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Does nothing when no view has focus.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Starts a new NotificationTask each time; nothing keeps or cancels it.
     */
    public void sendBookNotification() {
        new NotificationTask().execute();

    }

    /**
     * Handles only the crop result. On RESULT_OK it remembers the cropped URI for upload, shows a
     * rounded-corner copy, blurs the background and marks the cover changed; a cancelled crop
     * keeps the previous cover.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                Bitmap loaded = loadBitmapFromUri(result.getUri());
                if (loaded == null) return;
                coverUri = result.getUri();
                coverBitmap = ImageRounder.roundBitmapCorners(loaded);
                coverImageView.setImageBitmap(null);
                coverImageView.setImageBitmap(coverBitmap);
                // coverChanged makes the save tasks re-read coverUri; coverBitmap itself is used
                // only for display.
                coverChanged = true;
                blurIntoView(coverBitmap, blurImageView);
                if (isEditMode) settingsSaveButton.setVisibility(View.VISIBLE);
                Log.e("getUrl", result.getUri() + " bitmap " + coverBitmap.getByteCount());
            }
        }
    }

    /**
     * Back closes an open genre or language panel first; only when both are closed does it leave
     * the screen.
     */
    @Override
    public void onBackPressed() {
        if (genreContainer.isShown()) {
            cancelGenreButton.performClick();
        } else if (languageContainerLayout.isShown()) {
            toggleLanguagePanel();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Dispatches view clicks by id, and both save buttons run validateAndSave. The cover button
     * starts CropImage with a fixed 7:10 rectangle, no guidelines, no flipping and zero padding
     * around the initial crop window.
     */
    public void onClickCreateBook(View v) {
        switch (v.getId()) {
            case R.id.createBookBtnBack:
                onBackPressed();
                break;
            case R.id.createBookBtnAddAvatar:
                CropImage.activity()
                        .setGuidelines(CropImageView.Guidelines.OFF)
                        .setFixAspectRatio(true)
                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                        .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                        .setAllowFlipping(false)
                        .setInitialCropWindowPaddingRatio(0f)
                        .setAspectRatio(7, 10)
                        .start(this);
                break;
            case R.id.settingBookBtnSave:
                validateAndSave();
                break;
            case R.id.createBookBtnSave:
                validateAndSave();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. The layout must be set before initViews looks up views, the image loader
     * must be set up before populateEditFields (called from initViews) uses
     * ImageLoader.getInstance(), and applyTypefaces needs the views from initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_book);
        ImageLoaderSetup.initImageLoader(this);
        initViews();
        applyTypefaces();
    }

    /**
     * cancel(false) lets a running request finish but keeps onPostExecute from touching the
     * destroyed activity; NotificationTask is not tracked and is not cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDetailsTask != null) loadDetailsTask.cancel(false);
        if (createTask != null) createTask.cancel(false);
        if (updateTask != null) updateTask.cancel(false);
        CacheCleaner.clean();
    }
}
