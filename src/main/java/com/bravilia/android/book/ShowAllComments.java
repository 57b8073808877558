/*
 * Shows the comments for one book, lets a logged-in user post a new comment or a reply, and keeps
 * an unsent draft for each book. Each load runs the same way: startReload runs ReloadTask, which
 * refetches the book's author id and title and then starts LoadCommentsTask. LoadCommentsTask asks
 * for the page starting at comments.size() and appends the results to the shared comments list,
 * which the RecyclerView shows in reverse order. Scrolling to the end of the list sets the loading
 * flag and repeats this chain, and the flag stops further paging once a short page arrives. The
 * send button fills currentComment and runs SendCommentTask, which puts the saved comment at index
 * 0 and may start one or two push-notification requests.
 */
package com.bravilia.android.book;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.bravilia.android.R;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.CommentLongClickListener;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.refreshBottom.SwipeRefreshLayoutBottom;
import com.bravilia.android.support.ImageLoaderSetup;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.CommentAdapter;
import unnamed.ButtonAnimator;

/**
 * All state lives in fields shared by the UI callbacks and the AsyncTask inner classes, and the
 * background methods read bookId, comments, currentComment and bookAuthorId directly when they
 * run.
 */
public class ShowAllComments extends AppCompatActivity {

    Context context;
    String serverName;
    String getAllCommentsFileName;
    String getParentNameFileName;
    String sendCommentFileName;

    /**
     * Task references are kept so each new run can cancel the previous one and onDestroy can
     * cancel all three; cancel(false) does not stop a request already under way, but AsyncTask
     * then skips onPostExecute for that task.
     */
    LoadCommentsTask loadCommentsTask;
    SendCommentTask sendCommentTask;
    ReloadTask reloadTask;

    Typeface mediumTypeface;
    Typeface boldTypeface;
    Typeface regularTypeface;

    //Incoming
    String bookId;
    /**
     * Stays 0 when the extra is missing; 0 blocks sending in onClickShowAllComments until
     * ReloadTask overwrites it with the author id from the server.
     */
    int bookAuthorId;
    String bookTitle;

    //View fields
    TextView toolbarTitle;

    RecyclerView commentsView;
    CommentAdapter adapter;
    LinearLayoutManager layoutManager;

    EditText commentInput;
    ImageButton addCommentButton;
    ProgressBar progressBar;
    RelativeLayout addCommentLayout;

    //Other
    int pageSize = 15;
    /**
     * This same list object is handed to CommentAdapter and CommentLongClickListener, so any
     * change here must be followed by a matching adapter notification; its size is also the paging
     * offset sent as "from".
     */
    ArrayList<com.bravilia.android.objects.Transaction> comments = new ArrayList<>();
    /**
     * Set to true by the scroll listener before a page is fetched and reset only on failure, on a
     * full page, on a first load or in onRestart; while it is true no further scroll-triggered
     * load starts.
     */
    boolean loading = false;
    /**
     * The list size before the newest page is appended, which is used as the start position for
     * notifyItemRangeInserted.
     */
    int previousCommentCount;

    /**
     * The comment being sent: either a new object or the adapter's selected comment reused as the
     * reply target; SendCommentTask and both push tasks read it on their background threads after
     * the click.
     */
    com.bravilia.android.objects.Transaction currentComment;
    SwipeRefreshLayoutBottom swipeRefreshLayout;

    /**
     * Every load path (first open, scroll, swipe, restart) comes through here, so book data is
     * always refetched before a comment page is requested.
     */
    private void startReload(){
        if (reloadTask != null) {
            reloadTask.cancel(false);
        }
        reloadTask = new ReloadTask();
        reloadTask.execute();
    }

    /**
     * Must run after setContentView because it looks up views, and before loadFonts, which styles
     * toolbarTitle and commentInput set here.
     */
    private void initViews(){
        if (getIntent().getExtras() != null) {
            bookId = getIntent().getStringExtra("bookId");
            bookAuthorId = getIntent().getIntExtra("bookAuthorId", 0);
            bookTitle = getIntent().getStringExtra("bookTitle");
        }

        context = this;

        serverName = getResources().getString(R.string.server_name);
        getAllCommentsFileName = getResources().getString(R.string.book_view_get_all_comments_php_file);
        getParentNameFileName = getResources().getString(R.string.book_view_get_parent_name_php_file);
        sendCommentFileName = getResources().getString(R.string.book_view_send_new_comment_name_php_file);

        //toolbar
        Toolbar toolbar = findViewById(R.id.showAllCommentsToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbarTitle = findViewById(R.id.showAllCommentsToolBarTitle);
        commentInput = findViewById(R.id.showAllCommentsEtAddComment);
        // When the input is emptied, the selected reply target is dropped, so the next send is a
        // top-level comment.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    if (adapter != null) adapter.clearSelectedComment();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Restores the draft that onPause stored under a key built from the book id; with no draft
        // the default "" leaves the field blank. The adapter is still null here, so the watcher
        // above does nothing during this setText.
        if (commentInput != null){
            SharedPreferences settings = getSharedPreferences("saved_comments", MODE_PRIVATE);
            String savedComment = settings.getString("sc_book_id_" + bookId, "");
            commentInput.setText(savedComment);
        }

        addCommentButton = findViewById(R.id.showAllCommentsBtnAddComment);
        addCommentLayout = findViewById(R.id.showAllCommentsRLAddComment);
        // Keeps the input bar drawn above the comment list.
        addCommentLayout.bringToFront();

        commentsView = findViewById(R.id.showAllCommentsRvComments);
        // reverseLayout is true, so position 0 is drawn at the bottom next to the input, and items
        // appended at the end of the list appear further up.
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        commentsView.setLayoutManager(layoutManager);

        // init UIL
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024))
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .writeDebugLogs()
                .build());

        progressBar = findViewById(R.id.showAllCommentsProgressBar);

        //Listener
        commentsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Because of the reversed layout, this condition holds when the last adapter item
                // is on screen. Example: with 15 items, 6 visible children and a first visible
                // position of 9, 6 + 9 >= 15 triggers a load. With no children the first visible
                // position is -1, so an empty list does not trigger one.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // loading is set before the request starts so that further scroll events during
                // the fetch do not start duplicate requests.
                if (!loading && (visibleItemCount + firstVisibleItemPosition >= totalItemCount)){
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    startReload();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.showAllCommentsRefresh);
        // A bottom swipe empties the list and reloads from offset 0; loading is left as it is.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshComments();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                R.color.charcoal_grey,
                R.color.dark_sky_blue,
                R.color.charcoal_grey,
                R.color.dark_sky_blue
        );

    }

    /**
     * The removal is reported while comments.size() still holds the old count, and the clear comes
     * next so that LoadCommentsTask sends from=0.
     */
    private void refreshComments() {
        if (adapter != null) adapter.notifyItemRangeRemoved(0, comments.size());
        comments.clear();
        startReload();
    }

    /**
     * The button stays unclickable until SendCommentTask's onPostExecute turns it back on, which
     * prevents double sends while a request is in flight.
     */
    private void sendComment(){
        addCommentButton.setClickable(false);
        if (sendCommentTask != null) {
            sendCommentTask.cancel(false);
        }
        sendCommentTask = new SendCommentTask();
        sendCommentTask.execute();
    }

    /**
     * Loads three typefaces from assets; mediumTypeface is also used later by showSnackbar.
     */
    private void loadFonts(){
        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");

        toolbarTitle.setTypeface(regularTypeface);
        commentInput.setTypeface(mediumTypeface);
    }

    /**
     * textColor is a color resource id, not a color value; it is resolved through
     * getResources().getColor before it is applied.
     */
    public void showSnackbar(String text, int textColor){
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);

        sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        textView.setTypeface(mediumTypeface);
        textView.setTextColor(getResources().getColor(textColor)); // change color status
        snackbar.show();
    }

    /**
     * Asks the input method manager to show the soft keyboard for the given field, using an
     * implicit request.
     */
    public void showKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Handles the back and send buttons by view id; sending requires the "is_login" flag in the
     * "settings" preferences, and otherwise the not-logged-in snackbar is shown.
     */
    public void onClickShowAllComments(View v) {
        switch (v.getId()) {
            case R.id.showAllCommentsBtnBack:
                onBackPressed();
                break;
            case R.id.showAllCommentsBtnAddComment:

                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    new ButtonAnimator(addCommentButton);

                    // An author id of 0 means ReloadTask has not yet succeeded (and no extra
                    // supplied one), so a connection error is shown and nothing is sent.
                    if (bookAuthorId == 0) {
                        showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                        return;
                    }

                    // When a comment is selected, the adapter's own object is reused. The fields
                    // set below overwrite its user, author, date, avatar and text, while its
                    // parent fields are kept for the mention check and for SendCommentTask.
                    currentComment = new com.bravilia.android.objects.Transaction();

                    if (adapter != null && adapter.getSelectedComment() != null) {
                        //Если выбрал комментарий
                        currentComment = adapter.getSelectedComment();
                    }

                    // The stored user id is parsed as an int; an empty or non-numeric value throws
                    // NumberFormatException here.
                    currentComment.setUserId(Integer.parseInt(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));

                    // The display name is used unless it is empty or a single space; in that case
                    // the login username is used instead.
                    if (!getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").isEmpty()
                            && !getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").equals(" ")){
                        currentComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("name", ""));
                    } else currentComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("login_username",""));

                    // The date shown for the new comment is the localized "now" text, not a server
                    // time.
                    currentComment.setDate(getString(R.string.commentDateNow));
                    currentComment.setAvatarUrl(getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

                    // Trimmed input; realText starts equal to it and is shortened only when the
                    // text begins with a mention of the reply target.
                    String textWithUsername = commentInput.getText().toString().trim();
                    String realText = textWithUsername;

                    //Проверка, есть ли в тексте имя другого пользователя
                    if (currentComment.getParentAuthorName().length() < textWithUsername.length()
                            && currentComment.getParentAuthorName().length() != 0
                            && textWithUsername.startsWith("@" + currentComment.getParentAuthorName())) {

                        // Drops "@" plus the parent author name. Example: for name "ab" and input
                        // "@ab hi", the name length 2 is less than 6, the prefix matches, and
                        // substring(3) gives " hi" with its leading space kept. Input "@ab" alone
                        // gives "", which is not sent.
                        realText = textWithUsername.substring(currentComment.getParentAuthorName().length() + 1, textWithUsername.length());
                        currentComment.setText(realText);
                    } else {
                        currentComment.setText(textWithUsername);
                    }
                    // Nothing is sent and no message is shown when the text after any mention is
                    // empty.
                    if (realText.length() > 0) {
                        sendComment();
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                }
                break;
        }
    }

    /**
     * The order matters: the layout is set, the image loader is initialised, the views are bound,
     * the fonts are applied, and then the first reload starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_all_comments);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
        loadFonts();

        startReload();
    }

    /**
     * Cancels only the three tracked tasks so that their onPostExecute does not touch this
     * destroyed activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadCommentsTask != null) {
            loadCommentsTask.cancel(false);
        }
        if (sendCommentTask != null) {
            sendCommentTask.cancel(false);
        }
        if (reloadTask != null) {
            reloadTask.cancel(false);
        }

        CacheCleaner.clean();
    }

    /**
     * Saves the draft for this book. The mention is stripped only when a reply target is selected,
     * and unlike the send path the remainder is trimmed. An empty remainder removes the key, so no
     * blank draft is restored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (commentInput != null) {
            String textWithUsername = commentInput.getText().toString().trim();
            String realText = textWithUsername;
            if (adapter != null && adapter.getSelectedComment() != null) {
                currentComment = adapter.getSelectedComment();
                //Проверка, есть ли в тексте имя другого пользователя
                if (currentComment.getParentAuthorName().length() < textWithUsername.length()
                        && currentComment.getParentAuthorName().length() != 0
                        && textWithUsername.startsWith("@" + currentComment.getParentAuthorName())) {
                    // Example: for name "ab" and input "@ab hi", the result is "hi"; the saved
                    // draft therefore no longer contains the mention.
                    realText = textWithUsername.substring(currentComment.getParentAuthorName().length() + 1, textWithUsername.length()).trim();
                }
            }
            if (realText.isEmpty()) getSharedPreferences("saved_comments", MODE_PRIVATE).edit().remove("sc_book_id_" + bookId).apply();
            else getSharedPreferences("saved_comments", MODE_PRIVATE).edit().putString("sc_book_id_" + bookId, realText).apply();
        }
    }

    /**
     * Coming back to the screen reloads from scratch: paging is unblocked, every item is reported
     * removed and the list is emptied before startReload requests from offset 0.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        loading = false;
        // getItemCount is read before comments.clear() so that the removal covers the old items.
        if (adapter != null) adapter.notifyItemRangeRemoved(0, adapter.getItemCount());
        comments.clear();

        startReload();
    }

    /**
     * Reinitialises the image loader on every resume, as onCreate and onRestart also do.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    /**
     * Fetches book data with is_reload=1 (plus the user id when logged in) and expects a JSON
     * array whose first object has user_id and title; on success it starts LoadCommentsTask, so a
     * page load never runs without this step first.
     */
    private class ReloadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", bookId)
                    .addFormDataPart("is_reload", "1");

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }
            // The later post(postData) call replaces the empty body set by method(), so the
            // request is sent as a POST with the multipart form.
            RequestBody postData = formBuilder.build();
            Request request = new Request.Builder()
                    .url("https://www.reading-app.example/api/get_book_view_data_reload_new.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData)
                    .build();
            // An empty string is the failure signal: a non-200 status, a missing body or an
            // IOException all return "", which onPostExecute turns into a connection-error
            // snackbar.
            String resp = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // On a non-200 status the body is closed before returning, which releases the
                // connection.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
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
        protected void onPostExecute(String s) {
            // On failure, loading is cleared and both progress indicators are hidden so that the
            // user can scroll or swipe to retry.
            if (s.isEmpty()) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }
            Log.e("Reload", s);

            // finish() does not return from this method; the JSON parse below then fails on this
            // text and the catch branch runs as well.
            if (s.equals("error")){
                startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                finish();
            }

            try {
                JSONArray jsonArray = new JSONArray(s);
                // Overwrites the author id, which unblocks sending and is used by the send and
                // push tasks and by the long-click listener created on the first load.
                bookAuthorId = Integer.parseInt(jsonArray.getJSONObject(0).getString("user_id"));

                //Перед показом отзывов подгружаются автор книги и её название
                bookTitle = jsonArray.getJSONObject(0).getString("title");
                // Cancels any earlier page load so that only the newest one appends to the list.
                if (loadCommentsTask != null) {
                    loadCommentsTask.cancel(false);
                }
                loadCommentsTask = new LoadCommentsTask();
                loadCommentsTask.execute();

            } catch (JSONException e) {
                e.printStackTrace();
                loading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            }
        }
    }

    /**
     * Requests one page of comments starting at the current list size, builds a comment object
     * from each JSON entry and appends it, then updates or creates the adapter.
     */
    private class LoadCommentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", bookId)
                    .addFormDataPart("from", String.valueOf(comments.size()));

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            RequestBody postData = formBuilder.build();
            Request request = new Request.Builder()
                    .url("https://www.reading-app.example/" + getAllCommentsFileName)
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData)
                    .build();
            String resp = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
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
        protected void onPostExecute(String s) {
            // Both progress indicators are hidden whatever the response is.
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

            if (s.isEmpty()) {
                loading = false;
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }
            Log.e("Комменты первая загр.", s);
            // The literal text "null" means no comments: nothing is appended, no adapter is
            // created and loading keeps its value.
            if (!s.equals("null")) {
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    Log.e("Загруженно комментов", "" + jsonArray.length());
                    // Recorded before the loop so that the inserted range covers exactly this
                    // page.
                    previousCommentCount = comments.size();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The name is "first last", with "null" parts skipped. Example: first "ab"
                        // and last "null" give "ab " with a trailing space; both "null" give "",
                        // which falls back to the username below.
                        String userName = "";
                        if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                            userName += jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                        }

                        if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                            userName += jsonArray.getJSONObject(i).getString("last_name").trim();
                        }
                        if (userName.equals(" ") || userName.isEmpty()){
                            userName = jsonArray.getJSONObject(i).getString("username");
                        }

                        int id = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                        int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                        String text = jsonArray.getJSONObject(i).getString("text");
                        String userPhotoName = jsonArray.getJSONObject(i).getString("avatar");
                        // Stays null when the avatar is "null", empty or a single space; otherwise
                        // it is built from serverName, the numeric user id and the file name.
                        String userPhotoUrl = null;
                        if (!userPhotoName.equals("null") && !userPhotoName.isEmpty() && !userPhotoName.equals(" ")) {
                            userPhotoUrl = serverName + "uploads/user_" + userId + "/avatar/" + userPhotoName;
                        }
                        // created_at is converted into relative "time ago" text for display.
                        String dateNew = DateFormatter.getInstance().formatTimeAgo(jsonArray.getJSONObject(i).getString("created_at"), getApplicationContext());

                        com.bravilia.android.objects.Transaction comment = new com.bravilia.android.objects.Transaction(id, userId, text, userName, userPhotoUrl, dateNew);
                        comment.setAuthorUsername(jsonArray.getJSONObject(i).getString("username"));
                        comment.setLikeCount(jsonArray.getJSONObject(i).getString("likes"));
                        comment.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                        comment.setChapterId(jsonArray.getJSONObject(i).getString("chapter_id"));
                        comment.setBookId(bookId);
                        comment.setLastLogin(jsonArray.getJSONObject(i).getString("last_login"));


                        //Проверка названия главы
                        if (jsonArray.getJSONObject(i).getString("chapter_title").equals("null")){
                            comment.setChapterTitle("");
                        } else comment.setChapterTitle(getString(R.string.commentChapterName) + " " + jsonArray.getJSONObject(i).getString("chapter_title"));

                        //Проверка родителя, если родитель = 0, то не создаем аватарку для родителя
                        if (Integer.parseInt(jsonArray.getJSONObject(i).getString("parent_user_id")) > 0){
                            comment.setParentUserId(Integer.parseInt(jsonArray.getJSONObject(i).getString("parent_user_id")));
                            //Имя родителя
                            String parentUserName = "";
                            if (!jsonArray.getJSONObject(i).getString("parent_user_data_first_name").equals("null")){
                                parentUserName += jsonArray.getJSONObject(i).getString("parent_user_data_first_name").trim() + " ";
                            }

                            if (!jsonArray.getJSONObject(i).getString("parent_user_data_last_name").equals("null")){
                                parentUserName += jsonArray.getJSONObject(i).getString("parent_user_data_last_name").trim();
                            }
                            if (parentUserName.equals(" ") || parentUserName.isEmpty()){
                                parentUserName = jsonArray.getJSONObject(i).getString("parent_user_data_username");
                            }

                            // Uses the same name rules as the author above, but the result is
                            // trimmed here, so "ab " becomes "ab", which is the form the "@name"
                            // mention check compares against.
                            comment.setParentAuthorName(parentUserName.trim());

                            comment.setParentUsername(jsonArray.getJSONObject(i).getString("parent_user_data_username"));

                            String parentUserAvatarName = jsonArray.getJSONObject(i).getString("parent_user_data_avatar");
                            if (!parentUserAvatarName.equals("null")
                                    && !parentUserAvatarName.isEmpty()
                                    && !parentUserAvatarName.equals(" ")){
                                // Built from the parsed parent id and the avatar file name, with
                                // the host written out in full here instead of taken from
                                // serverName.
                                comment.setParentAvatarUrl("https://www.reading-app.example/uploads/user_" + Integer.parseInt(jsonArray.getJSONObject(i).getString("parent_user_id")) + "/avatar/" + parentUserAvatarName);
                            }
                        }

                        comments.add(comment);
                    }

                    // The paging branch appends with a range insert. A full page of pageSize (15)
                    // clears loading so that the next scroll can fetch more; a shorter page leaves
                    // it true, which ends paging. Example: with 15 items and 7 returned, positions
                    // 15 to 21 are inserted and loading stays true.
                    if (loading) {
                        if (jsonArray.length() == pageSize) loading = false;
                        adapter.notifyItemRangeInserted(previousCommentCount, comments.size() - previousCommentCount);
                    } else {
                        if (adapter == null) {
                            adapter = new CommentAdapter(comments, commentInput, (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), "book");
                            adapter.setLongClickListener(new CommentLongClickListener(adapter, commentsView, comments, ShowAllComments.this, String.valueOf(bookAuthorId)));
                            commentsView.setAdapter(adapter);
                        } else adapter.notifyDataSetChanged();

                        loading = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    loading = false;
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                }
            }
        }
    }

    /**
     * Posts the book id, the author id, the parent user id (which marks a reply), the text and the
     * sender id; the server is expected to answer with the new comment's id as plain integer text.
     */
    private class SendCommentTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", bookId)
                    .addFormDataPart("author_book", String.valueOf(bookAuthorId))
                    .addFormDataPart("parent_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("text", currentComment.getText())
                    .addFormDataPart("user_id", String.valueOf(currentComment.getUserId()));
            RequestBody postData = formBuilder.build();
            Request request = new Request.Builder()
                    .url("https://www.reading-app.example/api/send_new_comment.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData)
                    .build();
            String resp = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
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
        protected void onPostExecute(String s) {
            if (s.isEmpty()) {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }
            Log.e("Send Comment Успешно", s);

            int newCommentId;
            try {
                // A non-numeric reply is treated as failure: the button is enabled again and the
                // comment is not added.
                newCommentId = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            // Emptying the input also fires the TextWatcher, which clears the adapter's selected
            // comment.
            commentInput.setText("");

            currentComment.setId(newCommentId);

            // Index 0 is drawn at the bottom in the reversed layout. This also raises
            // comments.size() by one, so the next page offset counts the local comment too.
            comments.add(0, currentComment);
            if (adapter == null) {
                adapter = new CommentAdapter(comments, commentInput, (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), "book");
                adapter.setLongClickListener(new CommentLongClickListener(adapter, commentsView, comments, ShowAllComments.this, String.valueOf(bookAuthorId)));
                commentsView.setAdapter(adapter);
            } else {
                adapter.notifyItemInserted(0);
                // Every position shifts by one after the insert at 0, so all of them are rebound.
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                adapter.clearSelectedComment();
            }
            // Scrolls so that the new comment is fully in view at the bottom.
            layoutManager.scrollToPositionWithOffset(0, 0);

            addCommentButton.setClickable(true);

            //PUSH на ответ на комментарий
            if (currentComment.getParentUserId() > 0 && currentComment.getParentUserId() != currentComment.getUserId()) {
                new AnsweredCommentPushTask().execute();
            }

            //PUSH на новый комментарий
            if (currentComment.getParentUserId() != bookAuthorId && bookAuthorId != currentComment.getUserId()) {
                new NewCommentPushTask().execute();
            }
        }
    }

    //Push на ответ на комментарий
    private class AnsweredCommentPushTask extends AsyncTask<Void, Void, Void>{

        /**
         * Sends an "answered_comment" notification to currentComment's parent user with the
         * comment text and the sender's username and avatar from preferences; the user_id field
         * carries bookAuthorId. The response is only closed and never read.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "answered_comment")
                    .addFormDataPart("to_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("book_id", bookId)
                    .addFormDataPart("user_id", String.valueOf(bookAuthorId))
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username",""))
                    .addFormDataPart("comment_text", currentComment.getText())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.reading-app.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    //Push на новый комментарий
    private class NewCommentPushTask extends AsyncTask<Void, Void, Void>{

        /**
         * Sends a "new_comment" notification to the book author with the book title and the
         * sender's username and avatar from preferences; as with the reply push, the response body
         * is closed without being checked.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "new_comment")
                    .addFormDataPart("to_user_id", String.valueOf(bookAuthorId))
                    .addFormDataPart("book_id", bookId)
                    .addFormDataPart("book_title", bookTitle)
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username",""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.reading-app.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
