/*
 * Shows all comments on one poem in a reversed list and loads more as the user scrolls toward its
 * end. A logged-in user can post a comment or reply, edit or delete their own comments, or, as the
 * poem's author, delete other users' comments. Every load runs through LoadPoemViewTask, which
 * refreshes the author id and title and then starts LoadCommentsTask to fetch rows from the
 * current list size onward; the first load, scroll paging, refresh and onRestart all use this
 * chain. The comments list, commentAdapter, currentComment and selectedPosition are shared by the
 * click handlers and the task callbacks. onPause saves an unsent draft for each poem id, and
 * initViews restores it.
 */
package com.bravilia.android.poem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import com.bravilia.android.objects.Transaction;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.refreshBottom.SwipeRefreshLayoutBottom;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ButtonAnimator;
import unnamed.CommentAdapter;

/**
 * Screen state lives in package-private fields that the non-static inner AsyncTask classes read
 * and write directly, in both doInBackground and onPostExecute.
 */
public class PoemShowAllComments extends AppCompatActivity {

    TextView toolbarTitle;

    EditText addCommentField;
    ImageButton addCommentButton;
    RelativeLayout addCommentLayout;
    RecyclerView commentsRecycler;
    ProgressBar loadingProgressBar;

    /**
     * poemId comes only from the launching intent, while poemAuthorId and poemTitle start from the
     * intent and are overwritten by LoadPoemViewTask each time the poem data arrives.
     */
    String poemId, poemAuthorId, poemTitle;

    Typeface mediumTypeface, boldTypeface, regularTypeface;
    /**
     * The same list object is handed to CommentAdapter, and changes made to it here are paired
     * with notify calls on the adapter so the rows stay in step with the data.
     */
    ArrayList<Transaction> comments = new ArrayList<>();
    /**
     * Stays null until the first non-empty page loads or the first comment is sent, which is why
     * many paths check it for null before use.
     */
    CommentAdapter commentAdapter;
    /**
     * At most one task of each stored kind is kept; starting a new one calls cancel(false) on the
     * old one, which lets its doInBackground finish but skips its onPostExecute.
     */
    LoadCommentsTask loadCommentsTask;
    LoadPoemViewTask loadPoemTask;
    SendCommentTask sendCommentTask;
    DeleteCommentTask deleteCommentTask;

    /**
     * Only compared with the length of a received page; the request sends just a start offset, so
     * the server decides how many rows a page holds.
     */
    int pageSize = 15;
    /**
     * List size before the latest page was appended, used as the start index of the range insert.
     */
    int oldCommentCount;
    /**
     * Comment being sent: it is built or taken from the adapter's selected comment in the
     * add-button handler, then read by SendCommentTask and by the push tasks it starts.
     */
    Transaction currentComment;
    /**
     * Dialog labels for the author's own comment (edit, delete, cancel) and for other comments
     * (delete, cancel), filled from string resources on each long click.
     */
    private String[] ownCommentOptions = new String[3];
    private String[] otherCommentOptions = new String[2];
    int selectedPosition;
    /**
     * True while a scroll-triggered load is running; it blocks further scroll loads and tells
     * LoadCommentsTask to announce a range insert rather than rebuild the list.
     */
    boolean isLoadingMore = false;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayoutBottom refreshLayout;
    /**
     * Filled from string resources in initViews; of these, only serverName is read below, as the
     * prefix for comment avatar links.
     */
    String serverName,
            allCommentsFileName, parentNameFileName,
            sendCommentFileName;


    //Анимация нажатия кнопки
    private void pulseView(View view) {
        // Shrinks the view to half size around its centre over 100 ms; the single REVERSE repeat
        // then grows it back, so one pulse lasts about 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scaleAnimation);
    }

    //Отправляем запрос на удаление комментария
    private void deleteComment() {
        // Cancelling the old delete keeps its onPostExecute from running, so only the newest
        // delete can remove a row.
        if (deleteCommentTask != null)
            deleteCommentTask.cancel(false);
        // The task captures the comment at selectedPosition when it is constructed, so it must be
        // created while selectedPosition still points at the row the user chose.
        deleteCommentTask = new PoemShowAllComments.DeleteCommentTask();
        deleteCommentTask.execute();
    }

    //Загружаем данные стиха, затем комментарии
    private void loadPoemView() {
        // Cancelling the earlier poem load also skips its onPostExecute, so only the newest one
        // goes on to start LoadCommentsTask.
        if (loadPoemTask != null)
            loadPoemTask.cancel(false);
        loadPoemTask = new PoemShowAllComments.LoadPoemViewTask();
        loadPoemTask.execute();
    }

    //Инициализация элементов
    private void initViews() {

        //Получаем id стиха, его автора, и название
        if (getIntent().getExtras() != null) {
            //Идентификатор стиха
            poemId = getIntent().getStringExtra("poemId");
            //Идентификатор автора
            poemAuthorId = getIntent().getStringExtra("poemAuthorId");
            //Название стиха
            poemTitle = getIntent().getStringExtra("poemTitle");
        }

        // The server name must be read before any load starts, because LoadCommentsTask builds
        // avatar links from it.
        serverName = getResources().getString(R.string.server_name);
        allCommentsFileName = getResources().getString(R.string.book_view_get_all_comments_php_file);
        parentNameFileName = getResources().getString(R.string.book_view_get_parent_name_php_file);
        sendCommentFileName = getResources().getString(R.string.book_view_send_new_comment_name_php_file);

        // The built-in title is blanked so that only the separate title TextView shows text.
        Toolbar toolbar = findViewById(R.id.showAllCommentsToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbarTitle = findViewById(R.id.showAllCommentsToolBarTitle);

        addCommentField = findViewById(R.id.showAllCommentsEtAddComment);

        addCommentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field clears the adapter's selected comment; the add button would
                // otherwise reuse that comment, with its reply data, as the comment to send.
                if (s.length() == 0 && commentAdapter != null)
                {
                    commentAdapter.clearSelectedComment();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (addCommentField != null) {
            // Restores the draft that onPause saved under "sc_poem_id_" plus poemId; when no draft
            // exists, the default leaves the field empty.
            SharedPreferences editor = getSharedPreferences("saved_comments", MODE_PRIVATE);
            String savedComment = editor.getString("sc_poem_id_" + poemId, "");
            addCommentField.setText(savedComment);
        }

        addCommentButton = findViewById(R.id.showAllCommentsBtnAddComment);
        addCommentLayout = findViewById(R.id.showAllCommentsRLAddComment);
        // Raised above the list so the input bar draws on top of the comment rows.
        addCommentLayout.bringToFront();
        commentsRecycler = findViewById(R.id.showAllCommentsRvComments);
        // With reverseLayout true, position 0 is drawn at the bottom, so a sent comment inserted
        // at index 0 shows next to the input bar, and pages appended to the end of the list appear
        // higher up.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        commentsRecycler.setLayoutManager(layoutManager);

        // Builds a frequency-limited memory cache of 10 * 1024 * 1024 = 10485760 bytes and an
        // unbounded disk cache in the app cache directory. By default, images skip the memory
        // cache, are stored on disk and are decoded as RGB_565 at 2 bytes per pixel.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new UsingFreqLimitedMemoryCache(10 * 1024 * 1024)) // 10 Mb
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder() // Параметры кеширования изображений
                        .cacheInMemory(false)
                        .cacheOnDisk(true) // Для дискового кеширования выставляем true
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build())
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);

        loadingProgressBar = findViewById(R.id.showAllCommentsProgressBar);

        // The menu opens only for logged-in users. The comment's own author gets edit, delete and
        // cancel, the poem's author gets delete and cancel on other users' comments, and anyone
        // else gets no dialog. Every path returns false, so the long click is never reported as
        // consumed.
        commentLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {

                ownCommentOptions[0] = getString(R.string.commentEdit);
                ownCommentOptions[1] = getString(R.string.commentEditDel);
                ownCommentOptions[2] = getString(R.string.commentEditNo);

                otherCommentOptions[0] = getString(R.string.commentEditDel);
                otherCommentOptions[1] = getString(R.string.commentEditNo);

                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {

                    // The tapped position is stored in a field because the dialogs read it later;
                    // DeleteCommentTask keeps its own comment when it is created. NO_POSITION (-1)
                    // for a view that is being detached is ignored.
                    selectedPosition = commentsRecycler.getChildAdapterPosition(view);
                    if (selectedPosition == RecyclerView.NO_POSITION)
                        return false;

                    // The comment's userId field holds the author's user id, and it is compared as
                    // a string with the logged-in id. On a match, the user gets the own-comment
                    // menu with edit, delete and cancel.
                    if (String.valueOf(comments.get(selectedPosition).getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {

                        // The item index follows ownCommentOptions: 0 edits, 1 deletes and 2
                        // (cancel) has no case, so it just closes the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(PoemShowAllComments.this)
                                .setItems(ownCommentOptions, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:

                                                // Reads selectedPosition when the item is tapped and
                                                // passes that Transaction as an intent extra, so
                                                // Transaction must be Parcelable or Serializable for
                                                // this putExtra overload to compile.
                                                startActivity(new Intent(getApplicationContext(), CommentEditPoem.class)
                                                        .putExtra("comment", comments.get(selectedPosition)));
                                                break;
                                            case 1:

                                                // Deleting needs a second confirmation; the negative
                                                // button has a null listener, so it only dismisses
                                                // the dialog.
                                                AlertDialog deleteDialog = new AlertDialog.Builder(PoemShowAllComments.this)
                                                        .setTitle(R.string.commentEditDeleteQuestion)
                                                        .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                // deleteComment creates the task now, so the comment
                                                                // deleted is the one at selectedPosition when Yes is
                                                                // tapped.
                                                                deleteComment();

                                                            }
                                                        })
                                                        .setNegativeButton(R.string.commentEditNo, null)
                                                        .create();
                                                deleteDialog.show();

                                                break;
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(35);
                    } else if (getSharedPreferences("settings", MODE_PRIVATE).getString("id", "").equals(poemAuthorId)) {

                        // Reached only when the comment belongs to someone else and the viewer
                        // wrote the poem. This is the same flow without the edit item, so index 0
                        // deletes and index 1 cancels.
                        AlertDialog dialog = new AlertDialog.Builder(PoemShowAllComments.this)
                                .setItems(otherCommentOptions, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:

                                                AlertDialog deleteDialog = new AlertDialog.Builder(PoemShowAllComments.this)
                                                        .setTitle(R.string.commentEditDeleteQuestion)
                                                        .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                deleteComment();

                                                            }
                                                        })
                                                        .setNegativeButton(R.string.commentEditNo, null)
                                                        .create();
                                                deleteDialog.show();

                                                break;
                                        }
                                    }
                                })
                                .create();
                        dialog.show();
                        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(35);
                    }
                }
                return false;
            }
        };

        // With the reversed layout, positions count from the bottom. When the first visible index
        // plus the visible count reaches the item count, the end of the list is on screen and the
        // next page is requested. For example, with 15 items, 6 visible and the first visible at
        // 9, 9 + 6 = 15 >= 15 triggers a load. The callback can also fire after a layout with dx
        // and dy at 0, so a first page short enough to fit on screen triggers a load as well.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!isLoadingMore) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        // Set before starting, so later scroll callbacks do nothing until a load
                        // result clears the flag.
                        isLoadingMore = true;
                        loadingProgressBar.setVisibility(View.VISIBLE);

                        // Paging goes through loadPoemView, so each page fetches the poem data
                        // again before LoadCommentsTask asks for rows starting at the current list
                        // size.
                        loadPoemView();
                    }
                }
            }
        };

        commentsRecycler.addOnScrollListener(scrollListener);

        refreshLayout = findViewById(R.id.showAllCommentsRefresh);
        // The refresh gesture clears the list and reloads it from the first row.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.RefreshListener() {
            @Override
            public void onRefresh() {
                refreshComments();
            }
        });
        refreshLayout.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);

    }

    //Обновить комментарии
    private void refreshComments() {
        // The removal is announced for the old size before the list is cleared; clearing first
        // would report a range of 0 items. For example, 30 rows give notifyItemRangeRemoved(0,
        // 30).
        if (commentAdapter != null)
            commentAdapter.notifyItemRangeRemoved(0, comments.size());
        comments.clear();
        // With the list empty, LoadCommentsTask sends from = 0, so the first page is fetched
        // again.
        loadPoemView();
    }

    //Отправляем запрос на отправку нового комментария
    private void sendComment() {
        // The button stays unclickable until SendCommentTask's onPostExecute turns it back on
        // after either a failure or a success.
        addCommentButton.setClickable(false);

        if (sendCommentTask != null)
            sendCommentTask.cancel(false);

        sendCommentTask = new PoemShowAllComments.SendCommentTask();

        sendCommentTask.execute();
    }

    //Загрузка шрифтов
    private void loadTypefaces() {
        // Must run after initViews, since it sets fonts on views that initViews looks up;
        // mediumTypeface is also what showSnackbar uses.
        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");

        toolbarTitle.setTypeface(regularTypeface);

        addCommentField.setTypeface(mediumTypeface);
    }

    //Длинный щелчок на комментарии
    View.OnLongClickListener commentLongClickListener;

    //Показать сообщение
    public void showSnackbar(String statusText, int colorId) {
        // Attaches to the window's content view; the background color is fixed, while the text
        // color comes from the colorId resource.
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), statusText, Snackbar.LENGTH_LONG);
        // Looks up the Material snackbar's own text view by id so its font and color can be
        // changed.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        textView.setTypeface(mediumTypeface);
        textView.setTextColor(getResources().getColor(colorId));
        snackbar.show();
    }

    //показать клавиатуру
    public void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request; the editText is expected to hold focus for
        // the keyboard to appear.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    //Обработка нажатий: назад и отправка комментария
    public void onClickShowAllComments(View view) {
        // Click handler shared by the back button and the add-comment button, told apart by view
        // id.
        switch (view.getId()) {

            case R.id.showAllCommentsBtnBack:

                onBackPressed();

                break;

            case R.id.showAllCommentsBtnAddComment:

                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    new ButtonAnimator(addCommentButton);

                    // Both values are null until the intent or LoadPoemViewTask supplies them;
                    // without them the send is refused and the connection message is shown.
                    if (poemAuthorId != null && poemTitle != null) {
                        // A fresh Transaction is the default. When the adapter has a selected
                        // comment, that object is reused and filled in, so any reply data already
                        // on it, such as parentUserId and parentAuthorName, goes into the send.
                        currentComment = new Transaction();

                        if (commentAdapter != null && commentAdapter.getSelectedComment() != null) {
                            currentComment = commentAdapter.getSelectedComment();
                        }

                        // The userId field carries the sender's user id. An id preference that is
                        // missing or not numeric throws here.
                        currentComment.setUserId(Integer.parseInt(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
                        // The saved display name is used unless it is empty or a single space; in
                        // those cases the login username is used.
                        if (!getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").isEmpty() && !getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").equals(" "))
                            currentComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("name", ""));
                        else
                            currentComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""));

                        // The date is a fixed "now" label from resources rather than a timestamp;
                        // the time formatted from created_at appears after the next reload.
                        currentComment.setDate(getString(R.string.commentDateNow));
                        currentComment.setAvatarUrl(getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));
                        // Trimmed first, so text made only of whitespace becomes empty and is not
                        // sent.
                        String cmt = addCommentField.getText().toString().trim();

                        // When the comment is a reply to a selected comment, the field starts with
                        // "@" and the parent's name, so the name length plus one is cut off before
                        // sending. For example, a parentAuthorName "Anna" and the text
                        // "@Anna thanks" leave " thanks". The check runs only when the text is
                        // longer than the name, the name is not empty and the text starts with "@"
                        // and the name.
                        if (currentComment.getParentAuthorName().length() < cmt.length() && currentComment.getParentAuthorName().length() != 0 && cmt.startsWith("@" + currentComment.getParentAuthorName())) {
                            cmt = cmt.substring(currentComment.getParentAuthorName().length() + 1, cmt.length());
                            currentComment.setText(cmt);
                        } else
                            currentComment.setText(cmt);


                        // A reply containing only its prefix is not sent either. For example,
                        // "@Anna" with parent name "Anna" passes the check (4 < 5) and
                        // substring(5) leaves "". The stripped text is not trimmed again, so "
                        // thanks" keeps its leading space.
                        if (cmt.length() > 0) {
                            sendComment();
                        }
                    } else {
                        showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews sets up the views, listeners and server strings,
        // loadTypefaces styles those views, and only then does loadPoemView start the first
        // request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_all_comments);
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
        loadTypefaces();

        loadPoemView();
    }

    @Override
    protected void onDestroy() {
        // The four stored tasks are cancelled so that none of their onPostExecute calls touch this
        // activity's views afterwards; the two push tasks are not tracked and keep running to
        // completion.
        super.onDestroy();

        if (loadCommentsTask != null)
            loadCommentsTask.cancel(false);

        if (sendCommentTask != null)
            sendCommentTask.cancel(false);

        if (deleteCommentTask != null)
            deleteCommentTask.cancel(false);

        if (loadPoemTask != null)
            loadPoemTask.cancel(false);

        CacheCleaner.clean();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the field as a draft keyed by poemId. When a reply target is selected, its "@name"
        // prefix is removed and the rest trimmed. For example, "@Anna  see you" with parent name
        // "Anna" is stored as "see you".
        if (addCommentField != null) {
            String comment = addCommentField.getText().toString().trim();

            if (commentAdapter != null) {
                if (commentAdapter != null && commentAdapter.getSelectedComment() != null) {
                    currentComment = commentAdapter.getSelectedComment();
                    if (currentComment.getParentAuthorName().length() < comment.length() && currentComment.getParentAuthorName().length() != 0 && comment.startsWith("@" + currentComment.getParentAuthorName()))
                        comment = comment.substring(currentComment.getParentAuthorName().length() + 1, comment.length()).trim();
                }
            }

            // An empty result removes the key instead of storing an empty string, so initViews
            // finds no draft for this poem.
            if (comment.isEmpty()) {
                SharedPreferences editor = getSharedPreferences("saved_comments", MODE_PRIVATE);
                editor.edit().remove("sc_poem_id_" + poemId).apply();
            } else {
                SharedPreferences editor = getSharedPreferences("saved_comments", MODE_PRIVATE);
                editor.edit().putString("sc_poem_id_" + poemId, comment).apply();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Resets the paging flag, announces the removal of every current row, empties the list and
        // reloads from from = 0, so the list is rebuilt whenever this screen comes back from being
        // stopped.
        isLoadingMore = false;
        if (commentAdapter != null)
            commentAdapter.notifyItemRangeRemoved(0, commentAdapter.getItemCount());
        comments.clear();
        loadPoemView();

        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume as well, in addition to the calls in onCreate and onRestart.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    /**
     * Posts currentComment's text, parent user id and sender id with the poem id, poem author and
     * the stored id and id2 values. The result is the response body on HTTP 200 and an empty
     * string otherwise.
     */
    private class SendCommentTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("poem_id", poemId)
                    .addFormDataPart("author_poem", poemAuthorId)
                    .addFormDataPart("parent_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("text", currentComment.getText())
                    .addFormDataPart("user_id", String.valueOf(currentComment.getUserId()));

            RequestBody requestBody = builder.build();
            // The placeholder .method("POST", empty body) is replaced by the .post(requestBody)
            // that follows, so the multipart body is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/send_new_comment_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();

            // execute() blocks on the background thread. A non-200 code, an IOException or a 200
            // with no body all come back as an empty string, which onPostExecute treats as
            // failure.
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) { //неуспешно
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                } else { //успешно
                    if (response.body() != null) {
                        // string() reads the whole body into memory, and close() afterwards
                        // releases the response.
                        String responseString = response.body().string();
                        response.body().close();
                        return responseString;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // On failure the button is turned back on, the error is shown and the field keeps its
            // text so the user can retry.
            if (response.isEmpty()) {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("Send Comment Успешно", response);

            // A successful response body is expected to be the new comment's numeric id. Any other
            // non-empty text is treated as a failed post.
            int newCommentId;
            try {
                newCommentId = Integer.parseInt(response);
            } catch (NumberFormatException e) {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            // The field is cleared only after a numeric id comes back. When the adapter exists,
            // the TextWatcher sees the now-empty text and clears its selected comment.
            addCommentField.setText("");

            currentComment.setId(newCommentId);

            // Inserted at index 0, which the reversed layout draws at the bottom; if no comment
            // had loaded yet, the first sent comment creates the adapter here.
            comments.add(0, currentComment);
            if (commentAdapter == null) {
                commentAdapter = new CommentAdapter(comments, addCommentField,
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), "poem");
                commentAdapter.setLongClickListener(commentLongClickListener);
                commentsRecycler.setAdapter(commentAdapter);

            } else {
                commentAdapter.notifyItemInserted(0);
                // After the insert at 0 every later row moves down one position, so the whole
                // range is rebound to refresh position-dependent content.
                commentAdapter.notifyItemRangeChanged(0, commentAdapter.getItemCount());
                commentAdapter.clearSelectedComment();
            }
            // Scrolls to position 0 with offset 0, so the new comment is in view.
            layoutManager.scrollToPositionWithOffset(0, 0);

            addCommentButton.setClickable(true);

            // A reply notification is sent only when there is a parent user (parentUserId > 0) and
            // that user is not the sender.
            if (currentComment.getParentUserId() > 0 && currentComment.getParentUserId() != currentComment.getUserId()) {
                new PoemShowAllComments.NotifyAnswerPushTask().execute();
            }

            // Sends a new-comment push to the poem author unless the author is the sender or the
            // reply already targets the author, who then gets only the answer push. For example,
            // author 7, sender 3 and parent 0 give 0 != 7 and 7 != 3, so the author is notified.
            if (currentComment.getParentUserId() != Integer.parseInt(poemAuthorId) && Integer.parseInt(poemAuthorId) != currentComment.getUserId()) {
                new PoemShowAllComments.NewCommentPushTask().execute();
            }
        }
    }

    /**
     * Deletes the comment at selectedPosition on the server and, when the reply is "1", removes it
     * from the list. The comment is taken when the task is created.
     */
    private class DeleteCommentTask extends AsyncTask<Void, Void, String> {
        /**
         * A field initialiser runs as part of the constructor, so selectedPosition must be a valid
         * index into comments when the task is created.
         */
        private final Transaction comment = comments.get(selectedPosition);

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("comment_id", String.valueOf(comment.getCommentId()));

            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/comment_delete_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();

            try {
                // The status handling is the same as in SendCommentTask: any failure becomes an
                // empty string.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) { //неуспешно
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                } else { //успешно
                    if (response.body() != null) {
                        String responseString = response.body().string();
                        response.body().close();

                        return responseString;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // Failures are silent here: no message is shown and the row stays.
            if (response.isEmpty())
                return;

            if (response.equals("1")) {
                // The row is looked up again with indexOf rather than taken from selectedPosition,
                // because the list may have been refreshed, paged or prepended while the request
                // ran; -1 means it is no longer in the list, and nothing changes.
                int position = comments.indexOf(comment);
                if (position != -1) {
                    comments.remove(position);
                    commentAdapter.notifyItemRemoved(position);
                    // The rows after the removed one move up one position, so from that position
                    // on they are rebound.
                    commentAdapter.notifyItemRangeChanged(position, commentAdapter.getItemCount());
                }
            }
        }
    }

    /**
     * Fetches the poem record with is_reload = 1, plus the viewer's id when logged in. The result
     * is used to refresh poemAuthorId and poemTitle, and after a successful parse this task starts
     * LoadCommentsTask, so comment loading depends on this request.
     */
    private class LoadPoemViewTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", poemId)
                    .addFormDataPart("is_reload", "1");

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/get_poem_view_data.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) { //неуспешно
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                } else { //успешно
                    if (response.body() != null) {
                        String responseString = response.body().string();
                        response.body().close();

                        return responseString;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // On failure, the paging flag, progress bar and refresh spinner are reset here,
            // because LoadCommentsTask, which normally resets them, will not run.
            if (response.isEmpty()) {
                isLoadingMore = false;
                loadingProgressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }
            Log.e("Get стих", response);

            // The literal reply "error" opens ErrorActivity and finishes this one; that text is
            // not a JSON array, so the parse below throws, is caught and no comments load.
            if (response.equals("error")) {
                startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                finish();
            }

            try {
                JSONArray array = new JSONArray(response);

                // Only the first element's user_id and title are used.
                poemAuthorId = array.getJSONObject(0).getString("user_id");
                poemTitle = array.getJSONObject(0).getString("title");

                if (loadCommentsTask != null) {
                    loadCommentsTask.cancel(false);
                }
                loadCommentsTask = new PoemShowAllComments.LoadCommentsTask();
                loadCommentsTask.execute();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the rows that follow the ones already in the list, sending the viewer's id when
     * logged in. It parses each row into a Transaction, appends it, and then either announces a
     * range insert for a scroll load or creates or rebinds the adapter.
     */
    private class LoadCommentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", poemId)
                    .addFormDataPart("from", String.valueOf(comments.size()));

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url("https://www.app-server.example/api/get_all_comments_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) { //неуспешно
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();

                    return "";
                } else { //успешно
                    if (response.body() != null) {
                        String responseString = response.body().string();
                        response.body().close();

                        return responseString;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // The progress bar and refresh spinner are hidden on every outcome, before the empty
            // check.
            loadingProgressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);

            if (response.isEmpty()) {
                isLoadingMore = false;
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("Комменты первая загр.", response);

            // The text "null" means no rows. Nothing else runs, so isLoadingMore stays as it was,
            // and after a scroll load it stays true and blocks further scroll loads.
            if (!response.equals("null")) {
                try {
                    JSONArray array = new JSONArray(response);

                    Log.e("Загружено коментов", "" + array.length());

                    oldCommentCount = comments.size();

                    String name;
                    for (int q = 0; q < array.length(); q++) {

                        // The display name joins the first and last names, skipping either one
                        // when the JSON holds the text "null"; if only a space or nothing remains,
                        // the username is used. For example, "Anna" with last name "null" gives
                        // "Anna " with the trailing space kept, and two "null" names fall back to
                        // the username.
                        name = "";

                        if (!array.getJSONObject(q).getString("first_name").equals("null"))
                            name = array.getJSONObject(q).getString("first_name").trim() + " ";
                        if (!array.getJSONObject(q).getString("last_name").equals("null"))
                            name = name + array.getJSONObject(q).getString("last_name").trim();

                        if (name.equals(" ") || name.isEmpty())
                            name = array.getJSONObject(q).getString("username");

                        // The ids come as strings and are parsed to int; user_id becomes the
                        // comment's user id and also builds the avatar path.
                        int id = Integer.parseInt(array.getJSONObject(q).getString("id"));
                        int typeId = Integer.parseInt(array.getJSONObject(q).getString("user_id"));
                        String commentTitle = array.getJSONObject(q).getString("text");

                        String avatar = array.getJSONObject(q).getString("avatar");
                        String photoLink = null;
                        // The avatar link is serverName + "uploads/user_" + id + "/avatar/" +
                        // file, so user 42 with "a.jpg" gives serverName +
                        // "uploads/user_42/avatar/a.jpg". A value of "null", empty or a single
                        // space leaves photoLink null.
                        if (!avatar.equals("null") && !avatar.isEmpty() && !avatar.equals(" ")) {
                            photoLink = serverName + "uploads/user_" + typeId + "/avatar/" + avatar;
                        }

                        String cmtDate = DateFormatter.getInstance().formatTimeAgo(
                                array.getJSONObject(q).getString("created_at"),
                                getApplicationContext());

                        //id, userId, text, name, avatar, date
                        Transaction comment = new Transaction(
                                id,
                                typeId,
                                commentTitle,
                                name, photoLink,
                                cmtDate);

                        comment.setAuthorUsername(array.getJSONObject(q).getString("username"));
                        comment.setLikeCount(array.getJSONObject(q).getString("likes"));
                        comment.setLiked(array.getJSONObject(q).getString("do_user_like_it"));
                        comment.setBookId("0");
                        comment.setLastLogin(array.getJSONObject(q).getString("last_login"));
                        comment.setPoemId(poemId);
                        // name is reset so the parent's name below starts empty.
                        name = "";

                        // A positive parent_user_id marks a reply. That id is stored in
                        // parentUserId, and the parent's display name is stored in
                        // parentAuthorName, which is the prefix the send and pause handlers strip.
                        if (Integer.parseInt(array.getJSONObject(q).getString("parent_user_id")) > 0) {
                            comment.setParentUserId(Integer.parseInt(array.getJSONObject(q).getString("parent_user_id")));

                            if (!array.getJSONObject(q).getString("parent_user_data_first_name").equals("null"))
                                name = array.getJSONObject(q).getString("parent_user_data_first_name").trim() + " ";
                            if (!array.getJSONObject(q).getString("parent_user_data_last_name").equals("null"))
                                name = name + array.getJSONObject(q).getString("parent_user_data_last_name").trim();

                            if (name.equals(" ") || name.isEmpty())
                                name = array.getJSONObject(q).getString("parent_user_data_username");

                            // Unlike the author name, the parent name is trimmed, so "Anna "
                            // becomes "Anna", matching the "@Anna" prefix that the send and pause
                            // handlers test for.
                            comment.setParentAuthorName(name.trim());
                            comment.setParentUsername(array.getJSONObject(q).getString("parent_user_data_username"));

                            String parent_user_data_avatar = array.getJSONObject(q).getString("parent_user_data_avatar");
                            if (!parent_user_data_avatar.equals("null") && !parent_user_data_avatar.isEmpty() && !parent_user_data_avatar.equals(" ")) {
                                comment.setParentAvatarUrl("https://www.app-server.example/uploads/user_"
                                        + Integer.parseInt(array.getJSONObject(q).getString("parent_user_id"))
                                        + "/avatar/" + parent_user_data_avatar);
                            }
                        }

                        // Rows are appended in server order after the ones already loaded.
                        comments.add(comment);
                    }

                    // A scroll load announces only the new rows, starting at oldCommentCount. For
                    // example, with 15 rows and a page of 15, the insert starts at 15 with a count
                    // of 15 and the flag clears so the next scroll can load; a shorter page leaves
                    // the flag true, so paging stops.
                    if (isLoadingMore) {
                        if (array.length() == pageSize)
                            isLoadingMore = false;

                        commentAdapter.notifyItemRangeInserted(oldCommentCount,
                                comments.size() - oldCommentCount);
                    } else {
                        // On a first load or reload, the adapter is created once there is data and
                        // otherwise fully rebound; the flag is cleared either way.
                        if (commentAdapter == null) {
                            commentAdapter = new CommentAdapter(comments, addCommentField,
                                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), "poem");
                            commentAdapter.setLongClickListener(commentLongClickListener);
                            commentsRecycler.setAdapter(commentAdapter);
                        } else {
                            commentAdapter.notifyDataSetChanged();
                        }
                        isLoadingMore = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a new-comment notice for the poem author, with the book_id and book_title fields
     * carrying the poem's id and title. The response body is closed unread, and failures are only
     * logged.
     */
    private class NewCommentPushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "poem_new_comment")
                    .addFormDataPart("to_user_id", poemAuthorId)
                    .addFormDataPart("book_id", poemId)
                    .addFormDataPart("book_title", poemTitle)
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder().url("https://www.app-server.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0])).post(body).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null)
                    response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns null because the task has no result and no onPostExecute.
            return null;
        }

    }

    /**
     * Push notice to the replied-to user, whose id is in currentComment's parentUserId.
     */
    private class NotifyAnswerPushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // to_user_id is the replied-to user, user_id carries poemAuthorId, and comment_text is
            // the sent text; all of them are read from currentComment and the fields when this
            // background step runs.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "poem_answered_comment")
                    .addFormDataPart("to_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("book_id", poemId)
                    .addFormDataPart("user_id", poemAuthorId)
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("comment_text", currentComment.getText())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder().url("https://www.app-server.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0])).post(body).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null)
                    response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // As with the new-comment push, the reply is closed unread and errors are only
            // printed.
            return null;
        }

    }
}
