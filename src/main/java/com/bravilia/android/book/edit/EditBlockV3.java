/*
 * Runs a screen for editing one chapter of a book in a rich-text editor, and also lets the user
 * publish, unpublish or delete that chapter. At start the chapter's blocks are loaded either from
 * the local cache database or by a POST to the server. Their contents are joined into a single
 * editor text, and the loaded block list is kept in blocks. Saving sends that whole text back as
 * the content of the first block. Publishing, deleting and new-chapter notices are separate
 * AsyncTasks that share book, chapterIndex and chapterStatus. The isSaved flag, cleared by any
 * edit, decides whether leaving the screen first asks to save. setupViews must run before the
 * options menu is built, because the menu code reads book and chapterIndex.
 */
package com.bravilia.android.book.edit;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.Option;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.profile.settings.RulesActivity;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.knife.KnifeText;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.TitleValidator;

/**
 * Each network task except the notification one is kept in a field, so starting a new one cancels
 * the one before it. Cancelling with false does not stop a request that is already running, but
 * AsyncTask then skips onPostExecute, so a stale reply cannot update the screen.
 */
public class EditBlockV3 extends AppCompatActivity {

    Toolbar toolbar;
    TextView saveButton;

    /**
     * Read from the "book" Intent extra in setupViews. The chapter being edited is
     * book.getChapters().get(chapterIndex).
     */
    Book book;
    /**
     * Taken from the "isFullLoadBook" extra. True reads the blocks from the local cache database,
     * and false fetches them from the server.
     */
    boolean fullLoad = false;
    KnifeText editor;
    EditText titleEdit;
    TextView publishStatusView;
    TextView draftOrPublishView;
    ScrollView scrollView;
    RelativeLayout progressLayout;
    ProgressBar progressBar;

    /**
     * Captured from the editor on the UI thread by trySaveChanges, so the background save task
     * reads a fixed value and never touches the view.
     */
    String content;
    /**
     * The trimmed title text, set only when the title field is non-empty. The save task sends it
     * only if it differs from the chapter's stored getUrl value.
     */
    String title;

    /**
     * Filled by whichever load task runs. Saving uses only the getCode value of element 0 as
     * block_id, and sends nothing while the list is empty.
     */
    ArrayList<Option> blocks = new ArrayList<>();
    /**
     * One private preferences file holds both positions. Keys are a prefix followed by an id, so
     * chapter id "57" gives the key "edit_chapter_id_57", which stores that chapter's scroll
     * offset.
     */
    private final String positionPrefsName = "position_in_books";
    private final String chapterPositionKeyPrefix = "edit_chapter_id_";
    private final String bookPositionKeyPrefix = "edit_book_id_";
    String blocksTag = "tag_get_all_blocks";


    /**
     * Cache path for loading. It replaces blocks with the database rows for the current chapter's
     * id and joins their descriptions in the order returned.
     */
    private class LoadLocalBlocksTask extends AsyncTask<Void, Void, StringBuilder> {

        @Override
        protected StringBuilder doInBackground(Void... voids) {
            BookCacheDatabase bookCacheDatabase = new BookCacheDatabase(getApplicationContext());
            // Assigns a new list instead of appending, so the blocks from an earlier load are not
            // kept.
            blocks = bookCacheDatabase.getChapterBlocks(book.getChapters().get(chapterIndex).getChapterId());
            bookCacheDatabase.close();
            StringBuilder text = new StringBuilder();

            // The parts are joined with no separator. For example, descriptions "<p>a</p>" and
            // "<p>b</p>" give "<p>a</p><p>b</p>".
            for (int i = 0; i < blocks.size(); i++) {
                text.append(blocks.get(i).getDescription());
            }

            return text;
        }

        @Override
        protected void onPostExecute(StringBuilder data) {

            // The editor update is handed to a helper thread, which posts it back to the UI thread
            // through runOnUiThread.
            UiUpdateThread uiUpdateThread = new UiUpdateThread(data);
            uiUpdateThread.start();

        }


        /**
         * Holds the joined text and posts a single Runnable to the UI thread that fills the editor
         * and ends the loading state.
         */
        private class UiUpdateThread extends Thread {

            private final StringBuilder builder;


            UiUpdateThread(StringBuilder data) {
                builder = data;
            }


            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The order matters: the content is set, the progress overlay is
                            // hidden, scrolling is queued, history is cleared and only then is
                            // isSaved set. Setting the flag last means a text-change callback
                            // caused by setContent cannot leave the fresh chapter marked unsaved.
                            editor.setContent(builder.toString());
                            progressLayout.setVisibility(View.GONE);
                            restoreScrollPosition();
                            editor.clearHistory();
                            isSaved = true;
                        }
                    });
                } catch (Exception e) {
                    // Any exception thrown while posting is only logged, and the progress overlay
                    // then stays visible.
                    Log.i("---", "Exception in thread");
                }
            }
        }
    }


    /**
     * The current server load, kept so loadOneBlock and onDestroy can cancel it.
     */
    private FetchChapterBlocksTask fetchBlocksTask;

    /**
     * Fetches the chapter's blocks from the server. It returns an empty string on a non-200
     * status, on a missing body or on an IOException, and onPostExecute then shows an error.
     */
    private class FetchChapterBlocksTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Stays empty on every failure path, and onPostExecute treats an empty reply as a
            // connection error.
            String resp = "";

            // The only field sent is the chapter id, as a multipart form part named "chapter_id".
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                    .build();

            // The empty-body method("POST") call is replaced by the later post(formBody), so the
            // form body is what OkHttp sends.
            Request request = new Request.Builder()
                    .url("https://www.books-app.example/api/get_chapter_blocks.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(formBody)
                    .build();
            try {
                // A blocking call, which is fine on the AsyncTask worker thread. On a 200 reply
                // the body is read fully into a String and then closed.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return resp;
                }
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String resp) {
            // On failure the progress overlay is hidden, an error is shown and isSaved stays false.
            if (resp.isEmpty()) {
                progressLayout.setVisibility(View.GONE);
                showConnectionError();
                return;
            }

            // Reaching this point means the reply was non-empty. It is logged before parsing.
            Log.e("one block", resp);

            try {
                // The reply must be a JSON array of block objects. Anything else throws
                // JSONException and goes to the catch below.
                JSONArray jsonArray = new JSONArray(resp);

                StringBuilder text = new StringBuilder();
                // Each array element must carry the fields "id", "chapter_id", "content" and
                // "sort". If any one is missing, a JSONException aborts the whole load, and the
                // elements already added to blocks are removed again.
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element's "content" is appended to the editor text, and an Option built
                    // from id, chapter_id, content and sort is added to blocks, both in array
                    // order.
                    text.append(jsonArray.getJSONObject(i).getString("content"));
                    blocks.add(new Option(jsonArray.getJSONObject(i).getString("id"), jsonArray.getJSONObject(i).getString("chapter_id"), jsonArray.getJSONObject(i).getString("content"), jsonArray.getJSONObject(i).getString("sort")));
                }

                // Same final steps as the cache path: fill the editor, hide the overlay, restore
                // the scroll position, clear history, then mark the text saved.
                editor.setContent(text.toString());

                progressLayout.setVisibility(View.GONE);
                restoreScrollPosition();
                editor.clearHistory();
                isSaved = true;

            } catch (JSONException e) {
                e.printStackTrace();
                blocks.clear();
                progressLayout.setVisibility(View.GONE);
                showConnectionError();
            }
        }
    }

    /**
     * Read from the "numberChapter" extra, default 0. setupViews finishes the activity unless it
     * is below the chapter count.
     */
    int chapterIndex;
    /**
     * False until a load completes. Any text change sets it false again, and onBackPressed asks to
     * save while it is false.
     */
    boolean isSaved = false;
    /**
     * Set to true only by the Yes choice in the leave dialog. After a successful save it makes the
     * save task call onBackPressed, which then exits because isSaved is true.
     */
    boolean saveAndExit = false;
    /**
     * Assigned in onCreateOptionsMenu. setPublishStatus toggles them, so it can only run once the
     * menu exists.
     */
    MenuItem unpublishMenuItem;
    MenuItem publishMenuItem;

    ImageButton leftCharButton;
    ImageButton rightCharButton;
    ImageButton hideKeyboardButton;
    ImageButton boldButton;
    ImageButton italicButton;
    ImageButton addLinkButton;
    ImageButton bulletButton;
    ImageButton underlineButton;
    ImageButton strikeThroughButton;
    ImageButton attachImageButton;
    ImageButton undoButton;
    ImageButton redoButton;


    /**
     * Reads the extras and checks the chapter index before any view lookup that uses the chapter.
     * It then binds the views, starts one of the two load paths and finally attaches the edit
     * watcher.
     */
    private void setupViews() {
        toolbar = findViewById(R.id.editBlockToolBar);
        toolbar.setTitle("");

        // Raises the app bar above sibling views, so views that overlap it in the layout cannot
        // cover it.
        findViewById(R.id.editBlockAppBarLayout).bringToFront();

        setSupportActionBar(toolbar);

        if (getIntent().getExtras() != null) {
            book = (Book) getIntent().getParcelableExtra("book");
            fullLoad = getIntent().getBooleanExtra("isFullLoadBook", false);
            chapterIndex = getIntent().getIntExtra("numberChapter", 0);
            // The activity finishes when there are no chapters or the index is past the end.
            if (book.getChapters().size() < 1 ||
                    book.getChapters().size() <= chapterIndex) {
                finish();
                // Returning here skips all view binding and loading for an invalid index.
                return;
            }
            // The chapter's getContent value serves as its publish status, the same value
            // onCreateOptionsMenu passes to setPublishStatus.
            chapterStatus = book.getChapters().get(chapterIndex).getContent();
        }


        saveButton = findViewById(R.id.editBlockBtnSave);
        saveButton.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));

        progressBar = findViewById(R.id.editBlockPb);
        editor = findViewById(R.id.editBlockEtText);

        scrollView = findViewById(R.id.editBlockSv);

        titleEdit = findViewById(R.id.editBlockEtTitle);
        // The title field starts with the chapter's getUrl value, which is the value the save task
        // compares the edited title against.
        titleEdit.setText(book.getChapters().get(chapterIndex).getUrl());


        progressLayout = findViewById(R.id.editBlockRlProgressBar);
        publishStatusView = findViewById(R.id.editBlockStatusChapterPublish);
        draftOrPublishView = findViewById(R.id.editBlockTvDraftOrPublish);

        editor.setTypeface(FontManager.getNotoSerifTypeface(getApplicationContext()));

        setupFormatButtons();


        // The load runs asynchronously, so the watcher added below is already attached by the time
        // the editor content is set.
        if (fullLoad) {
            Log.e("get full block", "1 " + fullLoad);
            new LoadLocalBlocksTask().execute();
        } else {
            Log.e("getOne block", "1 " + fullLoad);
            loadOneBlock();
        }

        hideKeyboardButton = findViewById(R.id.editBlockBtnHideKeyboard);



        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any insert, delete or replace marks the chapter unsaved, including undo, redo,
                // formatting that changes text and image insertion.
                isSaved = false;
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });


    }


    /**
     * A single listener serves every toolbar button and picks the action by view id. Each format
     * button toggles its style: if the format id is already present, passing false removes it, and
     * otherwise the style is applied.
     */
    private void setupFormatButtons(){
        // Format ids: 1 bold, 2 italic, 3 underline, 4 strikethrough, 5 bullet
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is read before the switch, so the caret moves below work from the
                // range as it was when the button was tapped.
                final int selectionStart = editor.getSelectionStart();
                final int selectionEnd = editor.getSelectionEnd();
                switch (view.getId()) {
                    case R.id.editBlockBtnLeftChar:
                        // Collapses the selection and moves the caret one place left of its start.
                        // A selection of 5..9 leaves the caret at 4, and a caret at 0 stays at 0.
                        if(selectionStart!=0){
                            editor.setSelection(selectionStart-1, selectionStart-1);
                        } else {
                            editor.setSelection(selectionStart, selectionStart);
                        }
                        break;
                    case R.id.editBlockBtnBold:
                        editor.bold(!editor.contains(1));
                        break;
                    case R.id.editBlockBtnItalic:
                        editor.italic(!editor.contains(2));
                        break;
                    case R.id.editBlockBtnAddLink:
                        showLinkDialog();
                        break;
                    case R.id.editBlockBtnBullet:
                        editor.bullet(!editor.contains(5));
                        break;
                    case R.id.editBlockBtnUnderline:
                        editor.underline(!editor.contains(3));
                        break;
                    case R.id.editBlockBtnStrikeThrough:
                        editor.strikethrough(!editor.contains(4));
                        break;
                    case R.id.editBlockBtnAttachImage:
                        // Image insertion needs a logged-in user whose "login_profit" setting is
                        // "1". Other logged-in users are sent to DescriptionPlay, and logged-out
                        // users get the not-logged-in snackbar.
                        if(getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                            if ("1".equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_profit", "0"))) {
                               startImageAttach();
                            } else {
                                startActivity(new Intent(getApplicationContext(), DescriptionPlay.class));
                            }
                        } else {
                            SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                        }
                        break;
                    case R.id.editBlockBtnRightChar:
                        // Collapses the selection and moves the caret one place right of its end.
                        // With text length 10, a selection of 3..6 puts the caret at 7, and a
                        // caret at 10 stays at 10.
                        if(editor.getText().length()!=selectionEnd){
                            editor.setSelection(selectionEnd+1, selectionEnd+1);
                        } else {
                            editor.setSelection(selectionEnd, selectionEnd);
                        }

                        break;
                    case R.id.editBlockBtnUndo:
                        editor.undo();
                        break;
                    case R.id.editBlockBtnRedo:
                        editor.redo();
                        break;
                }
            }
        };
        leftCharButton = findViewById(R.id.editBlockBtnLeftChar);
        boldButton = findViewById(R.id.editBlockBtnBold);
        italicButton = findViewById(R.id.editBlockBtnItalic);
        addLinkButton = findViewById(R.id.editBlockBtnAddLink);
        bulletButton = findViewById(R.id.editBlockBtnBullet);
        underlineButton = findViewById(R.id.editBlockBtnUnderline);
        strikeThroughButton = findViewById(R.id.editBlockBtnStrikeThrough);
        attachImageButton = findViewById(R.id.editBlockBtnAttachImage);
        rightCharButton = findViewById(R.id.editBlockBtnRightChar);
        undoButton = findViewById(R.id.editBlockBtnUndo);
        redoButton = findViewById(R.id.editBlockBtnRedo);


        leftCharButton.setOnClickListener(listener);
        boldButton.setOnClickListener(listener);
        italicButton.setOnClickListener(listener);
        addLinkButton.setOnClickListener(listener);
        bulletButton.setOnClickListener(listener);
        underlineButton.setOnClickListener(listener);
        strikeThroughButton.setOnClickListener(listener);
        attachImageButton.setOnClickListener(listener);
        rightCharButton.setOnClickListener(listener);
        undoButton.setOnClickListener(listener);
        redoButton.setOnClickListener(listener);

    }


    private SaveBlockContentTask saveTask;

    /**
     * Sends the whole editor text as the content of the first loaded block, together with the book
     * id and the stored "id" and "id2" settings.
     */
    private class SaveBlockContentTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String resp = "";

            // Returns an empty reply when book is null or no blocks were loaded, so onPostExecute
            // shows the connection error even though no request was made.
            if (book != null) {
                if (blocks.size() == 0) {
                    return resp;
                }
            } else {
                return resp;
            }
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("block_id", blocks.get(0).getCode())
                    .addFormDataPart("content", content)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))
                    .build();

            // Adds "title" and "book_chapter_id" only for a non-empty title that differs from the
            // stored one. For example, stored "Chapter 1" and typed "Chapter 2" rebuild the form
            // with both extra parts, while an unchanged title sends the content form alone.
            if(title!=null) {
                if (!title.isEmpty()) {
                    if (!book.getChapters().get(chapterIndex).getUrl().equals(title)) {
                        formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                                .addFormDataPart("block_id", blocks.get(0).getCode())
                                .addFormDataPart("content", content)
                                .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                                .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))
                                .addFormDataPart("title", title)
                                .addFormDataPart("book_chapter_id", book.getChapters().get(chapterIndex).getChapterId())


                                .build();
                    }
                }
            }

            Request request = new Request.Builder()
                    .url("https://www.books-app.example/api/set_block_content_new.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return resp;
                }
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String resp) {
            // The save button and progress bar are reset before the reply is checked, so they
            // recover on every outcome, including failure.
            if (saveButton != null) {
                saveButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
            }

            if (resp.isEmpty()) {
                showConnectionError();
                return;
            }

            // Only the reply "1" counts as saved. Any other non-empty reply shows no message and
            // leaves isSaved unchanged.
            if (resp.equals("1")) {
                fullLoad = false;
                isSaved = true;
                Toast.makeText(EditBlockV3.this, R.string.editChapterTextSave, Toast.LENGTH_SHORT).show();
                // When the save came from the leave dialog, isSaved is now true, so this
                // onBackPressed call passes straight through to the default back handling.
                if (saveAndExit) {
                    onBackPressed();
                }
            }
        }
    }


    private PublishChapterTask publishTask;
    /**
     * Sends the chapter id, book id and the current chapterStatus. Callers always set
     * chapterStatus through setPublishStatus before starting this task, so the request carries the
     * state the UI already shows.
     */
    private class PublishChapterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String resp = "";
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("status", chapterStatus)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))
                    .build();

            // The book's publish status is compared with "publish". Only a published book asks
            // the server to notify readers.
            if(book.getPublishStatus().equals("publish")){
                formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                        .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                        .addFormDataPart("status", chapterStatus)
                        .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                        .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))
                        .addFormDataPart("do_notify", "1")
                        .build();
            }

            Request request = new Request.Builder()
                    .url("https://www.books-app.example/api/set_chapter_publish.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return resp;
                }
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String resp) {
            if (resp.isEmpty()) {
                showConnectionError();
                return;
            }

            // On success the toast depends on chapterStatus. Publishing a chapter of a published
            // book also starts the separate new-chapter notification request.
            if (resp.equals("1")) {
                if(chapterStatus.equals("publish")){
                    Toast.makeText(EditBlockV3.this, R.string.editBlockChapterPublished, Toast.LENGTH_SHORT).show();
                    if(book.getPublishStatus().equals("publish")) {
                        sendNewChapterNotification();
                    }
                } else {
                    Toast.makeText(EditBlockV3.this, R.string.editBlockChpaterUnpublish, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private DeleteChapterTask deleteTask;
    /**
     * Deletes the current chapter on the server, identified by book id and chapter id.
     */
    private class DeleteChapterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String resp = "";
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("book_chapter_id", book.getChapters().get(chapterIndex).getChapterId())

                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))

                    .build();

            Request request = new Request.Builder()
                    .url("https://www.books-app.example/api/delete_chapter.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return resp;
                }
                if (response.body() != null) {
                    resp = response.body().string();
                    response.body().close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return resp;
        }

        @Override
        protected void onPostExecute(String resp) {
            if (resp.isEmpty()) {
                showConnectionError();
                return;
            }

            // finish closes the screen directly and does not pass through onBackPressed, so a
            // delete never triggers the unsaved-changes dialog.
            if (resp.equals("1")) {
                finish();
            }


        }
    }


    /**
     * Shows the check-connection message as a snackbar in the watermelon colour. Every task uses
     * it for empty replies.
     */
    private void showConnectionError() {
        showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.watermelon);
    }

    /**
     * Checks the title before any network work. A title field holding only spaces is non-empty,
     * but it trims to "", fails the isEmpty check and shows the title error instead of saving.
     */
    private void trySaveChanges() {

        if (editor != null) {
            // When the field is empty, title is not reassigned and keeps the value set by any
            // earlier call.
            if(!titleEdit.getText().toString().isEmpty()) {
                title = titleEdit.getText().toString().trim();
            }

            if (new TitleValidator().isValid(this.title) && !title.isEmpty()) {

                // Copies the editor's content into the field the background save task reads, then
                // disables the save button so it cannot be tapped twice while the request is
                // running.
                content = editor.getContent();
                if (saveButton != null) {
                    saveButton.setClickable(false);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                saveBlockContent();
            } else {
                saveButton.setClickable(true);
                progressBar.setVisibility(View.GONE);
                showSnackbar(getString(R.string.writePoemErrorTitleValidation), R.color.registration_tv_status_error);
            }
        }
    }


    /**
     * Only one server load runs at a time. Any earlier load is cancelled before a new one starts.
     */
    private void loadOneBlock(){
        if(fetchBlocksTask!=null){
            fetchBlocksTask.cancel(false);
        }
        fetchBlocksTask=new FetchChapterBlocksTask();
        fetchBlocksTask.execute();
    }



    /**
     * Same replace-and-cancel pattern as loadOneBlock. A new save makes the reply of the one
     * before it ignored.
     */
    private void saveBlockContent() {
        if(saveTask!=null){
            saveTask.cancel(false);
        }
        saveTask=new SaveBlockContentTask();
        saveTask.execute();
    }


    /**
     * The scroll is posted to the ScrollView's queue, so it runs after the new content has been
     * laid out. Scrolling straight after setContent could be clamped to the old, shorter height.
     * The offset defaults to 0 for a chapter never saved.
     */
    final void restoreScrollPosition() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Log.e("LOAD", chapterPositionKeyPrefix+book.getChapters().get(chapterIndex).getChapterId()+" "+getSharedPreferences(positionPrefsName, MODE_PRIVATE).getInt(chapterPositionKeyPrefix+book.getChapters().get(chapterIndex).getChapterId(), 0));
                scrollView.scrollTo(0, getSharedPreferences(positionPrefsName, MODE_PRIVATE).
                        getInt(chapterPositionKeyPrefix+book.getChapters().get(chapterIndex).getChapterId(), 0));
            }
        });
    }

    /**
     * Stores two values: the chapter index under the book key, and the current vertical scroll
     * offset under the chapter key. apply writes asynchronously without blocking onPause.
     */
    private void saveScrollPosition(){
        SharedPreferences.Editor editor = getSharedPreferences(positionPrefsName, MODE_PRIVATE).edit();
        editor.putInt(bookPositionKeyPrefix+book.getBookId(), chapterIndex);
        editor.putInt(chapterPositionKeyPrefix+book.getChapters().get(chapterIndex).getChapterId(), scrollView.getScrollY());
        editor.apply();
        Log.e("SAVE", chapterPositionKeyPrefix+book.getChapters().get(chapterIndex).getChapterId()+" "+getSharedPreferences(positionPrefsName, MODE_PRIVATE).getInt(chapterPositionKeyPrefix+book.getChapters().get(chapterIndex).getChapterId(), 0));

    }



    /**
     * Checks login_profit again, then requires the "book_image_rules" flag, and opens
     * RulesActivity with abbreviation "book_img" until that flag is set. The cropper starts only
     * when both storage-write and camera permissions are already granted. Otherwise the three
     * permissions are requested and the user must tap the button again.
     */
    private void startImageAttach(){
        if ("1".equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_profit", "0"))) {
            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("book_image_rules", false)) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Opens a free-aspect rectangular crop with no guidelines and no flipping. The
                    // result comes back in onActivityResult under
                    // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity()
                            .setGuidelines(CropImageView.Guidelines.OFF)
                            .setFixAspectRatio(false)
                            .setInitialCropWindowPaddingRatio(0f)
                            .setCropShape(CropImageView.CropShape.RECTANGLE)
                            .setAllowFlipping(false)
                            .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                            .start(EditBlockV3.this);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, 320);
                }
            } else {
                startActivity(new Intent(getApplicationContext(), RulesActivity.class)
                        .putExtra("abbreviation", "book_img"));
            }
        }
    }

    /**
     * Records the status and updates the menu and labels to match. Only the exact string "publish"
     * counts as published, and any other value shows the draft state and the Publish item.
     */
    private void setPublishStatus(String status){
        chapterStatus = status;
        if(status.equals("publish")){
            unpublishMenuItem.setVisible(true);
            publishMenuItem.setVisible(false);
            publishStatusView.setVisibility(View.VISIBLE);
            draftOrPublishView.setText(getString(R.string.bookViewContentTextPublish));
        } else {
            publishMenuItem.setVisible(true);
            unpublishMenuItem.setVisible(false);
            publishStatusView.setVisibility(View.GONE);
            draftOrPublishView.setText(getString(R.string.editChaptersItemTvDraft));
        }

    }

    /**
     * Replaces any earlier delete request, so only the latest reply can close the screen.
     */
    private void deleteChapter(){
        if(deleteTask!=null){
            deleteTask.cancel(false);
        }
        deleteTask=new DeleteChapterTask();
        deleteTask.execute();
    }

    /**
     * Replaces any earlier publish request, so only the reply for the most recent status change is
     * shown.
     */
    private void publishChapter(){
        if(publishTask!=null){
            publishTask.cancel(false);
        }
        publishTask=new PublishChapterTask();
        publishTask.execute();
    }


    /**
     * Holds "publish" or "unpublish" once a menu choice is made. At start it is the chapter's
     * getContent value from setupViews.
     */
    String chapterStatus;
    /**
     * The selection is captured when the dialog opens, so the link is applied to the range the
     * user had selected when tapping the button. The dialog cannot be dismissed by tapping outside
     * it, and an empty or blank link changes nothing.
     */
    private void showLinkDialog() {
        final int selectionStart = editor.getSelectionStart();
        final int selectionEnd = editor.getSelectionEnd();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        View dialog = getLayoutInflater().inflate(R.layout.book_edit_block_dialog_link, null, false);
        final EditText editLink = dialog.findViewById(R.id.editLink);

        alert.setView(dialog);
        alert.setPositiveButton(R.string.editChapterTextSave1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String link = editLink.getText().toString().trim();
                if (TextUtils.isEmpty(link)) {
                    return;
                }
                editor.link(link, selectionStart, selectionEnd);
            }
        });

        alert.setNegativeButton(R.string.commentEditNo, null);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // AlertDialog creates its buttons only when the dialog is shown, so the negative button
        // can only be recoloured after show().
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.silver_two));
    }


    /**
     * color is a colour resource id, not a colour value, and it is resolved here for the message
     * text. The background always uses the fixed snackbar background colour.
     */
    public void showSnackbar(String message, int color) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);

        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));

        tv.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        tv.setTextColor(getResources().getColor(color));
        snackbar.show();
    }

    public void hideKeyboard() {
        editor.hideSoftInput();
    }


    /**
     * Fire-and-forget: the task is not stored, so onDestroy does not cancel it, and its reply is
     * never read.
     */
    public void sendNewChapterNotification(){
        new SendNewChapterNotificationTask().execute();
    }

    private class SendNewChapterNotificationTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the user's own stored id as "to_user_id", together with the book, username and
            // avatar URL, with notification type "new_chapter".
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "new_chapter")

                    .addFormDataPart("to_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))

                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("book_title", book.getTitle())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""))

                    .build();

            Request request = new Request.Builder()
                    .url("https://www.books-app.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Only closes the body, so the connection is released. The outcome is not reported
                // to the user.
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 equals RESULT_CANCELED, which is also what the cropper returns when
        // cancelled. Only an Intent carrying a "status" extra, such as the one from
        // EditChapterName, is used here as a status change, with the chapter's new title.
        if (resultCode == 0 && data != null) {
            if (data.hasExtra("title")) titleEdit.setText(data.getStringExtra("title"));
            // Any such result both updates the status UI and sends a publish request, even when
            // the status returned is the same as before.
            setPublishStatus(data.getExtras().getString("status"));
            publishChapter();
        }
        // A successful crop inserts the image Uri into the editor, which also marks the chapter
        // unsaved through the text watcher. A crop error shows its message in a long toast.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                editor.insertImage(result.getUri());
                Log.e("getUrl", "" + result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(EditBlockV3.this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Three-way dialog when there are unsaved changes. Yes saves and exits only after the server
     * confirms. No sets isSaved and calls this method again, which then exits. The neutral button
     * only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (isSaved) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.editBlockDoSaveChange)
                    .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveAndExit = true;
                            trySaveChanges();
                        }
                    })
                    .setNegativeButton(R.string.bookViewContentTextAgeStatusNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            isSaved = true;
                            onBackPressed();
                        }
                    })
                    .setNeutralButton(R.string.commentEditNo, null)
                    .create()
                    .show();
        }
    }

    /**
     * The back button goes through the same unsaved-changes check as the system back key. The save
     * button clears saveAndExit, so a plain save keeps the screen open.
     */
    public void onClickEditBlockContent(View view) {
        switch (view.getId()) {
            case R.id.editBlockBtnBack:
                onBackPressed();
                break;
            case R.id.editBlockBtnHideKeyboard:
                hideKeyboard();
                break;
            case R.id.editBlockBtnSave:
                saveAndExit = false;
                trySaveChanges();
                break;
        }
    }

    /**
     * Publish and unpublish update the UI at once and then send the request. A server failure
     * shows the error, but the new state stays on screen.
     */
    public void onClickEditBlockMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.editBlockMenuDelete:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.editBlockMenuDelete)
                        .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteChapter();
                            }
                        })
                        .setNegativeButton(R.string.commentEditNo, null)
                        .create()
                        .show();
                break;

            case R.id.editBlockMenuPublish:
                setPublishStatus("publish");
                publishChapter();
                break;

            case R.id.editBlockMenuNoPublish:
                setPublishStatus("unpublish");
                publishChapter();
                break;

            case R.id.editBlockMenuSettingsChapter:
                // Request code 0 is used here, but onActivityResult checks only resultCode and
                // data, not the request code.
                startActivityForResult(new Intent(this, EditChapterName.class)
                        .putExtra("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                        .putExtra("chapter_title", book.getChapters().get(chapterIndex).getUrl())
                        .putExtra("book_id", String.valueOf(book.getBookId()))
                        .putExtra("chapter_status", chapterStatus)
                        .putExtra("is_book_publish", book.getPublishStatus().equals("publish"))
                        .putExtra("book_title", book.getTitle()),
                        0);
                break;
        }
    }


    /**
     * The image loader is set up before setupViews, which may start loading chapter content at
     * once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_edit_block_v3);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        setupViews();
    }

    /**
     * Called after onCreate, so book and chapterIndex are already set. A non-null toolbar also
     * means setupViews did not return early.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_blocks_view_menu, menu);

        unpublishMenuItem = menu.findItem(R.id.editBlockMenuNoPublish);
        publishMenuItem = menu.findItem(R.id.editBlockMenuPublish);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
        }


        // The status shown comes from the chapter's getContent value again, which also makes sure
        // the two menu items are set correctly.
        if(book.getChapters().size()>chapterIndex) {
            setPublishStatus(book.getChapters().get(chapterIndex).getContent());
        }
        return true;
    }

    /**
     * Cancels the four tracked network tasks, so none of their onPostExecute methods touch views
     * after destruction. The cache load and notification tasks are not tracked.
     */
    @Override
    public void onDestroy() {
        if(fetchBlocksTask!=null){
            fetchBlocksTask.cancel(false);
        }
        if(publishTask!=null){
            publishTask.cancel(false);
        }
        if(saveTask!=null){
            saveTask.cancel(false);
        }
        if(deleteTask!=null){
            deleteTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * The scroll position is saved every time the screen leaves the foreground, so
     * restoreScrollPosition can return to it on the next open of this chapter.
     */
    @Override
    protected void onPause() {
        saveScrollPosition();
        super.onPause();
    }
}
