/*
 * Shows one book's detail screen and carries out the reader's actions on it, all through OkHttp
 * form posts run in AsyncTask inner classes that share the activity's fields. The layout is built
 * in onResume and torn down in onStop. readIntentExtras therefore starts a fresh load each time
 * the screen comes back. The load runs as a chain: loadBookData starts LoadBookDataTask, whose
 * onPostExecute fills the header, description, chapter buttons, likes, bookmark, awards and tags,
 * then starts LoadTimeReadTask, whose success starts the similar-books and comments tasks. Clicks
 * in onClickBookView and onClickBookViewMenu flip an icon or button at once and start a task, and
 * that task's onPostExecute then updates the shared `book` object and redraws from it. Each task
 * lives in a field and is cancelled before it is replaced, so only the latest run of a kind
 * delivers its result to the views.
 */
package com.bravilia.android.book;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zentato.ChipsInput;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.bravilia.android.R;
import com.bravilia.android.book.edit.EditChapters;
import com.bravilia.android.book.likelist.WhoLikeList;
import com.bravilia.android.book.readBook.ReadBookView;
import com.bravilia.android.book.statistics.MainStatistics;
import com.bravilia.android.home.AllHolderFragments;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookInfo;
import com.bravilia.android.objects.Chapter;
import com.bravilia.android.objects.Option;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.profile.promo.PromoStatus;
import com.bravilia.android.profile.promo.book.Choice;
import com.bravilia.android.search.SearchActivity;
import com.bravilia.android.support.BadgeViewUpdater;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.BitmapBlur;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;
import com.bravilia.android.support.CommentLongClickListener;
import com.bravilia.android.support.HttpClientHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookGenreResolver;
import unnamed.BookListAdapter;
import unnamed.BookViewBinding;
import unnamed.ButtonAnimator;
import unnamed.ChipItem;
import unnamed.CommentAdapter;
import unnamed.LikeAnimator;
import unnamed.ProfileViewModel;

/**
 * Holds view references, state flags and one field per kind of background task. The tasks are
 * non-static inner classes, so they read bookId, book, currentComment and the "settings"
 * preferences straight from this activity instead of receiving them as parameters.
 */
public class BookView extends BaseActivity {
    /**
     * Prefix for uploaded files, read from resources in initViews. Cover and avatar addresses are
     * built as serverName + "uploads/user_" + userId + "/covers/" or "/avatar/" + the file name
     * the server returns.
     */
    String serverName;
    /**
     * Script names read from string resources in initViews; threeCommentsPhp, similarBooksPhp and
     * sendCommentPhp are appended to the site host to form request addresses.
     */
    String moreDataPhp, threeCommentsPhp, similarBooksPhp, timeReadPhp, parentNamePhp, sendCommentPhp;
    File tempFile;
    Toolbar toolbar;
    Button readButton, subscribeButton, showAllCommentsButton, blockDescriptionButton, blockChapterButton, showHideButton;
    CircleImageView authorAvatar;
    /**
     * commentsCounter shows the bare comment count, while commentsCounter2 shows the same count in
     * parentheses and underlined, and is hidden when there are three comments or fewer.
     */
    TextView genreView, statusView, limitsView, timeTextView, publishedLabel, commentsCounter, commentsCounter2, commentsLabel,
            toolbarTitle, bookNameView, likesCounter, statusDescription, limitsDescription, timeDescription, publishedDescription,
            updatedLabel, updatedDescription, viewsCounter, authorNameView, similarBooksLabel;
    FrameLayout promoStatusLayout;
    ImageView promoIcon;
    TextView promoTextView;
    ImageButton likeButton, bookmarkButton, saveButton, statisticsButton, addCommentButton, toTopButton;
    AppCompatImageView saveShadow, statisticsShadow, toTopShadow;
    LinearLayout awardsLayout, chaptersLayout, contentLayout, tagsLayout;
    RelativeLayout blockDescriptionLayout, authorBlockLayout, progressLayout, likerListLayout, descriptionTextLayout;
    AppCompatImageView descriptionLine, chapterLine;
    RoundedImageView coverImage;
    ImageView blurImage;
    /**
     * Looked up only in onCreateOptionsMenu and only when logged in, so they can still be null
     * while the load runs; every method that touches them checks for null first.
     */
    MenuItem addEditorsChoiceItem, removeEditorsChoiceItem, editBookItem, promoItem;
    /**
     * Award rows inflated by updateAwards; each one opens a list of books with the same award.
     */
    View editorsChoiceAward, bestBook2018Award, bestBook2019Award;
    EditText commentEditText;
    RecyclerView similarBooksRecycler, commentsRecycler;
    LinearLayoutManager similarBooksLayoutManager, commentsLayoutManager;
    SwipeRefreshLayout swipeRefresh;

    AutoLinkTextView descriptionText;

    /**
     * The liker summary texts that updateLikerLayout fills; likerText2 is the "you" part,
     * likerText3 the last liker's name, likerText4 the joining word and likerText5 the "and N
     * more" count.
     */
    TextView likerText2, likerText3, likerText4, likerText5;

    /**
     * Loaded from assets in applyTypefaces; gilroyMedium is also used by showSnackbar and for the
     * chapter buttons, so applyTypefaces must have run before either of those.
     */
    Typeface gilroyBold, gilroyRegular, gilroyMedium;

    /**
     * isDescriptionExpanded tracks the show/hide toggle, and fullDescription holds the shortened
     * first 250 characters plus "..." while the whole text stays in book.getSummary().
     */
    boolean isDescriptionExpanded = false;
    String fullDescription;

    /**
     * One listener shared by every chapter button; it recovers the chapter index from the button's
     * view id, which is set to the button's position in the list.
     */
    View.OnClickListener chapterClickListener;

    /**
     * Both lists are handed to their adapters by reference, so clearing or adding here changes
     * what the RecyclerViews show once the adapter is notified.
     */
    ArrayList<Book> similarBooks = new ArrayList<>();
    ArrayList<com.bravilia.android.objects.Transaction> comments = new ArrayList<>();

    BookListAdapter similarBooksAdapter;
    CommentAdapter commentsAdapter;

    ChipsInput tagsInput;

    boolean isSimilarLoaded = false;
    boolean isCommentsLoaded = false;

    /**
     * The book on screen. readIntentExtras sets it to a Book carrying only ids, and every
     * successful LoadBookDataTask replaces it with a fully parsed one that the other tasks and
     * click handlers then read.
     */
    Book book;
    String loadedBookId;
    /**
     * Set to true by SaveChaptersTask after it caches every block; passed on to the reader and the
     * editor screens.
     */
    boolean isFullLoadBook = false;
    /**
     * When true, LoadBookDataTask adds is_reload=1 to its form; swipe-to-refresh sets it, and so
     * does restoreSavedComment when the viewer owns the book.
     */
    boolean needsReload = false;
    /**
     * When true, LoadSimilarBooksTask drops age-restricted books that belong to other users.
     */
    boolean hideAgeRestricted = false;
    /**
     * Passed as the request code when opening EditChapters and compared with the result code in
     * onActivityResult.
     */
    int editRequestCode = 786;
    /**
     * Deep-link flags from the intent: goReadOnLoad opens the first chapter after loading, and
     * goReadChapter opens the chapter whose id or lowercase slug matches the extras below.
     */
    boolean goReadOnLoad = false;
    boolean goReadChapter = false;
    boolean isFromLink = false;
    String goReadChapterId;
    String goReadChapterSlug;

    /**
     * Each running task is kept in a field so that it can be cancelled before a new one of the
     * same kind starts. cancel(false) lets a request already under way finish, but AsyncTask then
     * calls onCancelled instead of onPostExecute, so a stale result never reaches the views.
     */
    SaveBookTask saveBookTask;
    LoadBookDataTask reloadTask;
    LoadCommentsTask commentsTask;
    LoadSimilarBooksTask similarBooksTask;
    LoadTimeReadTask timeReadTask;
    LoadBlocksTask blocksTask;
    FollowAuthorTask followTask;
    UnfollowAuthorTask unfollowTask;
    SendSubscribePushTask subscribePushTask;
    SendCommentTask sendCommentTask;
    RemoveBookmarkTask removeBookmarkTask;
    AddBookmarkTask addBookmarkTask;
    ToggleEditorsChoiceTask editorsChoiceTask;
    LikeBookTask likeTask;
    UnlikeBookTask unlikeTask;

    /**
     * bookId is the book id as text. It is empty for books opened from a link until
     * LoadBookDataTask stores the id the server returns, and it is also the key for the saved
     * comment draft.
     */
    String bookId, bookSlug, authorUserName, lastLikerName;
    String extraText;

    /**
     * The comment being composed or sent. The add-comment click builds it, and SendCommentTask and
     * both comment push tasks read it in the background.
     */
    com.bravilia.android.objects.Transaction currentComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the superclass runs here; the layout is set and the data loaded in onResume,
        // because onStop throws the layout away.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen. It rebuilds the layout with data binding, finds the
        // views again, reads the intent and starts a fresh load, because onStop replaced the
        // content view with an empty one.
        super.onResume();

        // Must come before any displayImage call, and the load callbacks make such calls for the
        // cover and the avatar.
        ImageLoaderSetup.init(this);

        final BookViewBinding binding = DataBindingUtil.setContentView(this, R.layout.book_view);
        // The ProfileViewModel from ViewModelProviders is bound to the layout so that its binding
        // expressions can read it.
        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);
        binding.setViewModel(model);

        // initViews runs first because readIntentExtras calls restoreSavedComment and
        // loadBookData, which use commentEditText and progressLayout. applyTypefaces runs after
        // the load has started, but the load's onPostExecute runs on the main thread only after
        // onResume returns, so the fonts are set before the chapter buttons use gilroyMedium.
        initViews();
        readIntentExtras();
        applyTypefaces();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the unsent comment as a per-book draft under "sc_book_id_" + bookId in
        // "saved_comments", and restoreSavedComment puts it back on the next visit.
        if (commentEditText != null) {
            String currentCommentText = commentEditText.getText().toString().trim();
            // In a reply, the leading "@" plus the addressee's name is stripped before saving, so
            // only the user's own words are stored. For example, with the name "X", the text "@X
            // hi" has 1 < 5 and starts with "@X", so substring(2) gives " hi", which is trimmed to
            // "hi".
            if (commentsAdapter != null && commentsAdapter.getSelectedComment() != null) {
                currentComment = commentsAdapter.getSelectedComment();
                if (currentComment.getParentAuthorName().length() < currentCommentText.length() && currentComment.getParentAuthorName().length() != 0 && currentCommentText.startsWith("@" + currentComment.getParentAuthorName())) {
                    currentCommentText = currentCommentText.substring(currentComment.getParentAuthorName().length() + 1, currentCommentText.length()).trim();
                }
            }
            // An empty draft deletes the key instead of storing "", so a later visit does not
            // restore a stale draft.
            if (currentCommentText.isEmpty()) {
                getSharedPreferences("saved_comments", MODE_PRIVATE).edit().remove("sc_book_id_" + bookId).apply();
            } else {
                getSharedPreferences("saved_comments", MODE_PRIVATE).edit().putString("sc_book_id_" + bookId, currentCommentText).apply();
            }
        }

        // Only the loading chain is cancelled here. Action tasks such as like, follow or
        // send-comment keep running until onDestroy cancels them.
        if (reloadTask != null) reloadTask.cancel(false);
        if (commentsTask != null) commentsTask.cancel(false);
        if (similarBooksTask != null) similarBooksTask.cancel(false);
        if (timeReadTask != null) timeReadTask.cancel(false);

        // Empties the adapters and the lists they share before the views are released, so no row
        // keeps old data or bitmaps.
        if (similarBooksAdapter != null) {
            similarBooksAdapter.clear();
            similarBooks.clear();
        }
        if (commentsAdapter != null) {
            commentsAdapter.clear();
            comments.clear();
            commentsAdapter.setLongClickListener(null);
            // Setting the adapter to null makes the next comments load or add-comment click build
            // a new one tied to the new views.
            commentsAdapter = null;
        }

        if (chaptersLayout != null) chaptersLayout.removeAllViews();

        // Detaching the adapters and clearing the recycled view pools drops the cached item views
        // that still refer to the old layout.
        if (similarBooksRecycler != null) {
            similarBooksRecycler.getRecycledViewPool().clear();
            similarBooksRecycler.setAdapter(null);
        }
        if (commentsRecycler != null) {
            commentsRecycler.getRecycledViewPool().clear();
            commentsRecycler.setAdapter(null);
        }

        // Drops Universal Image Loader's in-memory bitmaps; the load options keep images on disk
        // only, so nothing displayed relies on this cache.
        ImageLoader.getInstance().clearMemoryCache();

        // The old root is looked up before setContentView replaces it, since afterwards
        // findViewById would search the new empty view and return null.
        final View bookViewMain = findViewById(R.id.bookViewMain);
        setContentView(new View(this));

        // Walks the detached old tree and releases its backgrounds and images so that their
        // bitmaps can be collected.
        releaseViewTree(bookViewMain);

        CacheCleaner.clean();
    }

    @Override
    protected void onDestroy() {
        // Cancels the stored tasks. Requests already on the network still finish, but AsyncTask
        // skips their onPostExecute after cancel, so nothing writes to this finished activity's
        // views.
        super.onDestroy();

        if (commentsTask != null) commentsTask.cancel(false);
        if (blocksTask != null) blocksTask.cancel(false);
        if (similarBooksTask != null) similarBooksTask.cancel(false);
        if (timeReadTask != null) timeReadTask.cancel(false);
        if (reloadTask != null) reloadTask.cancel(false);
        if (sendCommentTask != null) sendCommentTask.cancel(false);
        if (followTask != null) followTask.cancel(false);
        if (unfollowTask != null) unfollowTask.cancel(false);
        if (removeBookmarkTask != null) removeBookmarkTask.cancel(false);
        if (addBookmarkTask != null) addBookmarkTask.cancel(false);
        if (likeTask != null) likeTask.cancel(false);
        if (unlikeTask != null) unlikeTask.cancel(false);
    }

    public void showSnackbar(final String msg, final int color) {
        // The snackbar is anchored to the window's content view so that it appears over the whole
        // screen whatever layout is current.
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        TextView sbText = snackbar.getView().findViewById(R.id.snackbar_text);
        // The color argument is a color resource id resolved with getResources().getColor, not an
        // ARGB value; callers pass ids such as R.color.watermelon.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.password_recovery_snack_bar_background));
        // Uses gilroyMedium, so it needs applyTypefaces to have run; before that the typeface is
        // null and the default font shows.
        sbText.setTypeface(gilroyMedium);
        sbText.setTextColor(getResources().getColor(color));
        snackbar.show();
    }

    /**
     * Depth-first release of a view tree. Children are released before removeAllViews, so the
     * loop's indices stay valid while it walks them. A null view returns at once.
     */
    private void releaseViewTree(View v) {
        if (v == null) return;

        if (v.getBackground() != null) {
            // Clearing the drawable's callback breaks its reference back to the view before the
            // background is removed.
            v.getBackground().setCallback(null);
            v.setBackground(null);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseViewTree(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }

        // ImageViews drop both their bitmap and their drawable, so decoded images are no longer
        // held by the detached views.
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setImageBitmap(null);
            iv.setBackground(null);
            iv.setImageDrawable(null);
        }
    }

    // Crops the cover to a square, shrinks it seven times and blurs it as the view's background.
    private void setBlurredBackground(Bitmap bitmap, View view) {
        Bitmap squareBitmap;
        // Takes the largest centred square. A 600×400 cover starts at x = 300 − 200 = 100 and
        // keeps 400×400; a 400×600 cover starts at y = 100 instead.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            squareBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0,
                    bitmap.getHeight(), bitmap.getHeight());
        } else {
            squareBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(), bitmap.getWidth());
        }
        // The target is one seventh of the square, truncated: a 400-pixel square gives 400 / 7 =
        // 57.1, so 57×57, and RGB_565 uses 2 bytes per pixel since no alpha is needed.
        Bitmap scaledBitmap = Bitmap.createBitmap((int) (squareBitmap.getWidth() / 7.0F),
                (int) (squareBitmap.getHeight() / 7.0F), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaledBitmap);
        // Scaling the canvas by 1/7 lets the full square be drawn at the origin and land exactly
        // in the small bitmap; FILTER_BITMAP_FLAG smooths the downscale.
        canvas.scale(1 / 7.0F, 1 / 7.0F);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(squareBitmap, 0.0F, 0.0F, paint);
        int radius = (int) 3.0F;
        // If BitmapBlur throws, the exception is logged and the small unblurred bitmap is still
        // used as the background.
        try {
            scaledBitmap = BitmapBlur.blur(scaledBitmap, radius, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.setBackground(new BitmapDrawable(getResources(), scaledBitmap));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code matters: when the edit screen returns a code equal to
        // editRequestCode, this screen closes, and any other result is logged and ignored.
        Log.e("RESULT", requestCode + " " + resultCode);
        if (resultCode == editRequestCode) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * id is a chapter index. An index at or past the end falls back to 0, so a saved position of 5
     * in a three-chapter book opens the first chapter. The reader receives the whole book parcel
     * and whether its blocks are cached; a book with no chapters only shows a snackbar.
     */
    private void openChapter(int id) {
        if (book.getChapters().size() > 0) {
            if (id >= book.getChapters().size()) {
                id = 0;
            }

            Intent intent = new Intent(getApplicationContext(), ReadBookView.class);
            intent.putExtra("numberChapter", id);
            intent.putExtra("isFullLoadBook", isFullLoadBook);
            intent.putExtra("book", book);
            startActivity(intent);
        } else {
            showSnackbar(getString(R.string.emptyBook), R.color.watermelon);
        }
    }

    /**
     * Caches every block of the book in BookCacheDatabase off the main thread. saved turns true
     * only when the whole array was parsed and written, and only then does onPostExecute set
     * isFullLoadBook.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveChaptersTask extends AsyncTask<JSONArray, Void, Void> {
        private boolean saved = false;

        @Override
        protected Void doInBackground(JSONArray... jsonArrays) {
            try {
                BookCacheDatabase database = new BookCacheDatabase(getApplicationContext());
                // Existing blocks are cleared through clearBlocks before this book's blocks are
                // added.
                database.clearBlocks();

                // The input is an array of arrays: each inner array holds block objects that need
                // id, chapter_id, content and sort. A missing key throws JSONException, which
                // skips the rest and leaves saved false.
                for (int i = 0; i < jsonArrays[0].length(); i++) {
                    for (int j = 0; j < jsonArrays[0].getJSONArray(i).length(); j++) {
                        database.addBlock(new Option(
                                jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("id"),
                                jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("chapter_id"),
                                jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("content"),
                                jsonArrays[0].getJSONArray(i).getJSONObject(j).getString("sort")
                        ));
                    }
                }
                database.close();
                saved = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (saved) {
                isFullLoadBook = true;
            }
        }
    }

    /**
     * Fetches everything the screen needs in one request. The reply is a JSON array: element 0
     * holds the book and author fields, element 1 the likes and bookmark state, element 2 the
     * comment count, and every element from 3 on is one chapter.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadBookDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... strings) {
            // bookId is empty for a book opened from a link; the server is then given the author
            // username and book slug as well, added below.
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", bookId);

            // The logged-in user's id is sent so that the reply can include per-user state such as
            // do_user_like_it, do_user_follow and is_add_as_bookmark.
            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }
            if (needsReload) {
                builder.addFormDataPart("is_reload", "1");
            }

            if (isFromLink && authorUserName != null && bookSlug != null) {
                builder.addFormDataPart("username", authorUserName);
                builder.addFormDataPart("book_slug", bookSlug);
            }

            // The empty body passed to method() is replaced by the multipart form through post(),
            // so the form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.readers.example/api/get_book_view_data_reload_new.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                // execute() blocks, which is allowed here because doInBackground runs on a worker
                // thread.
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                // A non-200 status and an IOException both end as an empty string, which
                // onPostExecute treats as a connection failure. The body is closed in both
                // branches so the connection can be reused.
                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so all view updates below are allowed; an empty string
            // means the request failed.
            if (!s.isEmpty()) {
                Log.e("Reload", s);

                // The server answers "error" for a book it cannot serve; ErrorActivity is opened
                // and this screen finishes. Parsing "error" as a JSON array then throws, and the
                // catch below skips the rest.
                if (s.equals("error")) {
                    startActivity((new Intent(getApplicationContext(), ErrorActivity.class)));
                    finish();
                }

                try {
                    JSONArray reload = new JSONArray(s);

                    // A new Book replaces the placeholder from the intent, and bookId is
                    // overwritten with the server's id, which gives link opens their real id for
                    // drafts, stats and the liker list.
                    book = new Book();
                    book.setBookId(Integer.parseInt(reload.getJSONObject(0).getString("id")));
                    bookId = reload.getJSONObject(0).getString("id");

                    // The display name is "first last", with "null" parts skipped. First "A" and
                    // last "null" give "A "; both "null" give "", which the check further down
                    // replaces with the username.
                    book.setAuthor("");
                    if (!reload.getJSONObject(0).getString("first_name").equals("null")) {
                        book.setAuthor(reload.getJSONObject(0).getString("first_name").trim() + " ");
                    }
                    if (!reload.getJSONObject(0).getString("last_name").equals("null")) {
                        book.setAuthor(book.getAuthor() + reload.getJSONObject(0).getString("last_name").trim());
                    }
                    book.setAuthorName(reload.getJSONObject(0).getString("username"));

                    book.setUserId(Integer.parseInt(reload.getJSONObject(0).getString("user_id")));
                    book.setBookId(Integer.parseInt(reload.getJSONObject(0).getString("id")));
                    book.setTitle(reload.getJSONObject(0).getString("title"));

                    // The award flags come as "1" or something else. updateEditorsMenu runs now
                    // because the menu may already exist; if it does not, the method only logs.
                    book.setEditorsChoice(reload.getJSONObject(0).getString("editors_choice").equals("1"));
                    book.setBestBook2018(reload.getJSONObject(0).getString("best_book_2018").equals("1"));
                    book.setBestBook2019(reload.getJSONObject(0).getString("best_book_2019").equals("1"));
                    updateEditorsMenu();

                    book.setSlug(reload.getJSONObject(0).getString("slug"));

                    book.setTags(reload.getJSONObject(0).getString("tags"));

                    // A cover of "null", "" or " " becomes the empty string, and
                    // showImageForEmptyUri then shows the empty-cover drawable instead of loading
                    // anything.
                    String coverUrl = reload.getJSONObject(0).getString("cover");
                    if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" ")) {
                        book.setCover("");
                    } else {
                        book.setCover(serverName + "uploads/user_" + book.getUserId() + "/covers/" + coverUrl);
                    }

                    if (book.getAuthor().equals(" ") || book.getAuthor().isEmpty()) {
                        book.setAuthor(book.getAuthorName());
                    }

                    String avatarUrl = reload.getJSONObject(0).getString("avatar");
                    if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                        book.setAuthorAvatar("");
                    } else {
                        book.setAuthorAvatar(serverName + "uploads/user_" + book.getUserId() + "/avatar/" + avatarUrl);
                    }

                    // The follow state must be stored before updateSubscribeButton, which reads
                    // getDoUserFollow to choose the button's style.
                    book.setDoUserFollow(reload.getJSONObject(0).getString("do_user_follow"));
                    updateSubscribeButton();

                    // Images are kept on disk but not in memory, and RGB_565 halves the per-pixel
                    // memory compared with ARGB_8888; the cover callback also feeds the blurred
                    // backdrop.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                    ImageLoader.getInstance().displayImage(book.getCover(), coverImage, options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // The blurred background is drawn only for a decoded bitmap; a
                                    // failed or cancelled load leaves blurImage as it was.
                                    if (bitmap != null) {
                                        setBlurredBackground(bitmap, blurImage);
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });

                    options = new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();

                    ImageLoader.getInstance().displayImage(book.getAuthorAvatar(), authorAvatar, options);

                    bookNameView.setText(book.getTitle());
                    authorNameView.setText(book.getAuthor());

                    // updated_at is shown through formatShortDate; the publish date is stored via
                    // setDownloadUrl and shown only when status equals "publish", with a fixed
                    // string otherwise.
                    book.setUpdatedAt(reload.getJSONObject(0).getString("updated_at"));
                    updatedDescription.setText(DateFormatter.getInstance().formatShortDate(book.getUpdatedAt()));

                    book.setPublishStatus(reload.getJSONObject(0).getString("status"));

                    book.setDownloadUrl(reload.getJSONObject(0).getString("date_publish"));

                    if (book.getPublishStatus().equals("publish")) {
                        publishedDescription.setText(DateFormatter.getInstance().formatShortDate(book.getDownloadUrl()));
                    } else {
                        publishedDescription.setText(getResources().getString(R.string.bookViewContentTextNoPublish));
                    }

                    // Only "complete" gives the finished label; any other status_book value shows
                    // the in-progress label.
                    if (reload.getJSONObject(0).getString("status_book").equals("complete")) {
                        book.setWorkStatus(getResources().getString(R.string.bookViewContentTextStatusComplete));
                    } else {
                        book.setWorkStatus(getResources().getString(R.string.bookViewContentTextStatusInWork));
                    }
                    statusDescription.setText(book.getWorkStatus());

                    if (reload.getJSONObject(0).getString("age_status").equals("1")) {
                        book.setAgeStatus(getResources().getString(R.string.bookViewContentTextAgeStatusYes));
                    } else {
                        book.setAgeStatus(getResources().getString(R.string.bookViewContentTextAgeStatusNo));
                    }
                    limitsDescription.setText(book.getAgeStatus());

                    // The genre string is split on ";" and element 0 is skipped. ";x;y" splits
                    // into "", "x", "y", so the names for x and y are joined with ", ". With no
                    // ";" this loop adds no names.
                    book.setGenres(reload.getJSONObject(0).getString("genres"));

                    String[] items = book.getGenres().split(";");
                    for (int i = 1; i < items.length; i++) {
                        if (i == 1) {
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(items[i])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(items[i])));
                        }
                    }
                    genreView.setText(book.getGenreNames());

                    // The raw views count is shortened by NumberFormatter before display.
                    viewsCounter.setText(NumberFormatter.getInstance().formatCompact(reload.getJSONObject(0).getString("views")));

                    // When the book has a promotion, its status, expiry, alias and logo address
                    // are stored through setLastUpdated, setTranslator, setPublishDate and
                    // setEditor. updatePromoStatus and openPromo read them back.
                    if (!reload.getJSONObject(0).getString("promo_book_id").equals("null")) {
                        book.setLastUpdated(reload.getJSONObject(0).getString("promo_status"));
                        book.setTranslator(reload.getJSONObject(0).getString("promo_expire_at"));
                        book.setPublishDate(reload.getJSONObject(0).getString("promo_alias"));

                        book.setEditor(reload.getJSONObject(0).getString("promo_logo_url")
                                + reload.getJSONObject(0).getString("promo_logo"));
                    }

                    // Runs of three or more newlines are collapsed to one blank line, so
                    // "a\n\n\n\nb" becomes "a\n\nb".
                    book.setSummary(reload.getJSONObject(0).getString("description").trim());
                    book.setSummary(book.getSummary().replaceAll("\n\n\n+", "\n\n"));
                    // Long descriptions are cut to their first 250 characters plus "...", 253 in
                    // all, and the show/hide button appears; shorter ones are shown whole and the
                    // button keeps its layout visibility.
                    if (book.getSummary().length() > 250) {
                        fullDescription = book.getSummary().substring(0, 250) + "...";
                        descriptionText.setText(fullDescription);
                        showHideButton.setVisibility(View.VISIBLE);
                    } else {
                        descriptionText.setText(book.getSummary());
                    }

                    // The like count is stored through setCoverUrl and read back with getCoverUrl
                    // by the like tasks and updateLikes; do_user_like_it is "1" when the viewer
                    // has liked the book.
                    book.setCoverUrl(reload.getJSONObject(1).getString("likes"));
                    book.setLiked(reload.getJSONObject(1).getString("do_user_like_it"));
                    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
                    if (book.getLiked().equals("1")) {
                        likeButton.setImageResource(R.drawable.ic_like_red_png);
                    } else {
                        likeButton.setImageResource(R.drawable.ic_like_grey_png);
                    }

                    // The like button becomes usable only now, when the liked state it toggles is
                    // known.
                    likeButton.setClickable(true);
                    likesCounter.setText(book.getCoverUrl());
                    // If the most recent liker is the viewer, the second most recent name is used,
                    // because the viewer is already shown by the "you" text.
                    lastLikerName = reload.getJSONObject(1).getString("last_like_username");
                    if (lastLikerName.equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))) {
                        lastLikerName = reload.getJSONObject(1).getString("last_like_username2");
                    }
                    // BadgeViewUpdater fills the liker summary from the like count parsed as an
                    // int and the viewer's liked flag.
                    new BadgeViewUpdater().update(likerText2, likerText3, likerText4, likerText5,
                            likerListLayout,
                            getString(R.string.bookViewContentTvLikerList2), lastLikerName,
                            getString(R.string.bookViewContentTvLikerList5),
                            Integer.parseInt(book.getCoverUrl()), book.getLiked());

                    book.setBookmarked(reload.getJSONObject(1).getString("is_add_as_bookmark"));

                    updateBookmarkIcon();

                    // Three comments or fewer means every comment is already shown in the block,
                    // so the show-all button and the bracketed count are hidden.
                    book.setComments(reload.getJSONObject(2).getString("comments"));
                    commentsCounter.setText(book.getComments());
                    commentsCounter2.setText(" (" + book.getComments() + ")");
                    commentsCounter2.setPaintFlags(commentsCounter2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    if (Integer.parseInt(book.getComments()) <= 3) {
                        showAllCommentsButton.setVisibility(View.GONE);
                        commentsCounter2.setVisibility(View.GONE);
                    }

                    // Every element from index 3 on is a chapter object and must carry id,
                    // book_id, title, sort, status and slug, or JSONException stops the rest of
                    // this method.
                    ArrayList<Chapter> chapters = new ArrayList<>();

                    for (int i = 3; i < reload.length(); i++) {
                        chapters.add(new Chapter(reload.getJSONObject(i).getString("id"),
                                reload.getJSONObject(i).getString("book_id"),
                                reload.getJSONObject(i).getString("title"),
                                reload.getJSONObject(i).getString("sort"),
                                reload.getJSONObject(i).getString("status"),
                                reload.getJSONObject(i).getString("slug")
                        ));
                    }
                    book.setChapters(chapters);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    chapterClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openChapter(view.getId());
                        }
                    };

                    int bg = getResources().getColor(R.color.transparent);
                    int chapterColor = getResources().getColor(R.color.book_view_text_charcoal_grey);

                    // On a reload the old chapter buttons are removed first so that the list is
                    // not doubled; a null layout is looked up again.
                    if (chaptersLayout == null) {
                        chaptersLayout = findViewById(R.id.bookViewContentLlBlockBookChapters);
                    } else {
                        chaptersLayout.removeAllViews();
                    }

                    for (int i = 0; i < book.getChapters().size(); i++) {
                        Button chapterButton = new Button(getApplicationContext());
                        chapterButton.setLayoutParams(layoutParams);
                        // The view id is the chapter's index in book.getChapters(), which
                        // chapterClickListener passes to openChapter.
                        chapterButton.setId(i);
                        chapterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        chapterButton.setOnClickListener(chapterClickListener);
                        chapterButton.setBackgroundColor(bg);
                        chapterButton.setTextColor(chapterColor);
                        chapterButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        chapterButton.setTypeface(gilroyMedium);
                        chapterButton.setAllCaps(false);
                        chapterButton.setText(book.getChapters().get(i).getUrl().trim());

                        chaptersLayout.addView(chapterButton);
                    }

                    // Award rows are rebuilt from the flags set above.
                    updateAwards();

                    // A deep link to start reading opens the first chapter and closes this screen;
                    // the rest of this method still runs.
                    if (goReadOnLoad) {
                        openChapter(0);
                        finish();
                    }

                    // A chapter matches either by id or by slug; the chapter slug is lowercased
                    // before the comparison, so goReadChapterSlug only matches when given in
                    // lowercase.
                    if (goReadChapter) {
                        for (int i = 0; i < book.getChapters().size(); i++) {
                            if (goReadChapterId != null && book.getChapters().get(i).getId().equals(goReadChapterId)) {
                                openChapter(i);
                                finish();
                            }
                            if (goReadChapterSlug != null && book.getChapters().get(i).getSlug().toLowerCase().equals(goReadChapterSlug)) {
                                openChapter(i);
                                finish();
                            }
                        }
                    }

                    // These steps depend on the fields filled above. restoreSavedComment runs
                    // again because link opens only now know bookId, and startTimeReadTask starts
                    // the second stage of loading.
                    updateSaveButton();
                    updateMenuVisibility();
                    updatePromoStatus();
                    updateTags();
                    updateStatisticsVisibility();
                    restoreSavedComment();
                    startTimeReadTask();

                    // These are enabled only now because their clicks call openChapter, which
                    // needs the chapter list.
                    coverImage.setClickable(true);
                    readButton.setClickable(true);
                    blockChapterButton.setClickable(true);

                    swipeRefresh.setRefreshing(false);
                    progressLayout.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // The spinner of the swipe refresh stops and a snackbar is shown; the progress
                // overlay stays visible.
                swipeRefresh.setRefreshing(false);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
            }
        }
    }

    /**
     * Fetches the short comment preview and builds the comment adapter. A reply of "null" means no
     * comments, so no adapter is made. Each comment becomes a Transaction appended to the
     * activity's list.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadCommentsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Uses book.getBookId(), so it must run after LoadBookDataTask set the real id; it is
            // started from LoadTimeReadTask's success.
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(book.getBookId()));

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/" + threeCommentsPhp)
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                Log.e("Три Комментария", s);

                if (!s.equals("null")) {
                    try {
                        // This local array hides the field of the same name inside the try block,
                        // so the field is reached below as BookView.this.comments.
                        JSONArray comments = new JSONArray(s);
                        com.bravilia.android.objects.Transaction comment;

                        String author, avatarUrl, time;

                        // The author name is built the same way as the book author's: first and
                        // last name without "null" parts, falling back to the username.
                        for (int i = 0; i < comments.length(); i++) {
                            author = "";
                            if (!comments.getJSONObject(i).getString("first_name").equals("null")) {
                                author = comments.getJSONObject(i).getString("first_name").trim() + " ";
                            }
                            if (!comments.getJSONObject(i).getString("last_name").equals("null")) {
                                author += comments.getJSONObject(i).getString("last_name").trim();
                            }

                            if (author.equals(" ") || author.isEmpty()) {
                                author = comments.getJSONObject(i).getString("username");
                            }

                            int commentId = Integer.parseInt(comments.getJSONObject(i).getString("id"));
                            int commentAuthorId = Integer.parseInt(comments.getJSONObject(i).getString("user_id"));
                            String commentText = comments.getJSONObject(i).getString("text");
                            String rawAvatarUrl = comments.getJSONObject(i).getString("avatar");

                            // A missing avatar becomes null rather than an empty string for the
                            // comment adapter.
                            if (rawAvatarUrl.equals("null") || rawAvatarUrl.isEmpty() || rawAvatarUrl.equals(" ")) {
                                avatarUrl = null;
                            } else {
                                avatarUrl = serverName + "uploads/user_"
                                        + commentAuthorId + "/avatar/" + rawAvatarUrl;
                            }

                            // created_at is turned into relative time text through DateFormatter.
                            time = DateFormatter.getInstance().formatTimeAgo(comments.getJSONObject(i).getString("created_at"), getApplicationContext());
                            String userName =comments.getJSONObject(i).getString("username");
                            String countedLike =comments.getJSONObject(i).getString("likes");
                            String isUserLiked =comments.getJSONObject(i).getString("do_user_like_it");
                            String bookIdd =String.valueOf(book.getBookId());
                            comment = new com.bravilia.android.objects.Transaction((commentId),(commentAuthorId), commentText, author, avatarUrl, time,
                                    userName, countedLike, isUserLiked, bookIdd);

                            comment.setLastLogin(comments.getJSONObject(i).getString("last_login"));
                            comment.setChapterId(comments.getJSONObject(i).getString("chapter_id"));
                            // A comment on the whole book has chapter_title "null" and gets an
                            // empty label; otherwise a prefix string is added before the chapter
                            // title.
                            if (comments.getJSONObject(i).getString("chapter_title").equals("null")) {
                                comment.setChapterTitle("");
                            } else {
                                comment.setChapterTitle(getString(R.string.commentChapterName) + " " +
                                        comments.getJSONObject(i).getString("chapter_title"));
                            }


                            //[parent_user_data]
                            if (Integer.parseInt(comments.getJSONObject(i).getString("parent_user_id")) > 0) {
                                // A parent_user_id above zero marks a reply; the addressee's name
                                // follows the same rules as the author name and is trimmed, so a
                                // first name alone loses its trailing space.
                                comment.setParentUserId(Integer.parseInt(comments.getJSONObject(i).getString("parent_user_id")));

                                String parentName = "";
                                if (!comments.getJSONObject(i).getString("parent_user_data_first_name").equals("null")) {
                                    parentName = comments.getJSONObject(i).getString("parent_user_data_first_name").trim() + " ";
                                }
                                if (!comments.getJSONObject(i).getString("parent_user_data_last_name").equals("null")) {
                                    parentName += comments.getJSONObject(i).getString("parent_user_data_last_name").trim();
                                }
                                if (parentName.equals(" ") || parentName.isEmpty()) {
                                    parentName = comments.getJSONObject(i).getString("parent_user_data_username");
                                }

                                comment.setParentAuthorName(parentName.trim());
                                comment.setParentUsername(comments.getJSONObject(i).getString("parent_user_data_username"));

                                // The parent avatar address uses the fixed site host instead of
                                // serverName. avatarUrl is reused here after the comment was
                                // already built, so the comment's own avatar is not changed.
                                String rawParentAvatar = comments.getJSONObject(i).getString("parent_user_data_avatar");
                                if (!rawParentAvatar.equals("null") && !rawParentAvatar.isEmpty() && !rawParentAvatar.equals(" ")) {
                                    avatarUrl = "https://www.readers.example/uploads/user_"
                                            + Integer.parseInt(comments.getJSONObject(i).getString("parent_user_id"))
                                            + "/avatar/" + rawParentAvatar;
                                    comment.setParentAvatarUrl(avatarUrl);
                                }
                            }

                            // Comments are appended in the server's order to the activity's list,
                            // which the adapter shares.
                            BookView.this.comments.add(comment);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Outside the try, `comments` is the field again. The adapter is made even if
                    // parsing stopped partway, so the comments parsed before the error are shown.
                    commentsAdapter = new CommentAdapter(comments,
                            commentEditText,
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE),
                            "book");

                    // The long-click listener gets the book author's id.
                    commentsAdapter.setLongClickListener(new CommentLongClickListener(commentsAdapter,
                            commentsRecycler, comments, BookView.this, String.valueOf(book.getUserId())));
                    commentsRecycler.setAdapter(commentsAdapter);
                }
            } else {
                // An empty reply means the request failed, and the connection snackbar is shown.
                showConnectionError();
            }
        }
    }

    /**
     * Asks for books in the same genres and the user's content languages, then filters
     * age-restricted books and shows the rest in the horizontal list.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSimilarBooksTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // Sends one field per genre after the first ";": ";x;y" sends genre1=x and genre2=y; a
            // string with no ";" sends none.
            String[] items = book.getGenres().split(";");
            for (int i = 1; i < items.length; i++) {
                builder.addFormDataPart("genre" + i, items[i]);
            }

            // The languages field is added only when the preference holds a non-empty value.
            if (!getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals("")) {
                builder.addFormDataPart("languages",
                        getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));
            }

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/" + similarBooksPhp)
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty reply is ignored here with no snackbar; the list simply stays empty.
            if (!s.isEmpty()) {
                Log.e("Книги похожие", s);

                try {
                    JSONArray similarBooksJson = new JSONArray(s);

                    for (int i = 0; i < similarBooksJson.length(); i++) {
                        String author = "";
                        if (!similarBooksJson.getJSONObject(i).getString("first_name").equals("null")) {
                            author = similarBooksJson.getJSONObject(i).getString("first_name").trim() + " ";
                        }
                        if (!similarBooksJson.getJSONObject(i).getString("last_name").equals("null")) {
                            author += similarBooksJson.getJSONObject(i).getString("last_name").trim();
                        }
                        if (author.equals(" ") || author.isEmpty()) {
                            author = similarBooksJson.getJSONObject(i).getString("username");
                        }
                        // pageCount holds the book owner's user_id; it forms the upload paths and
                        // is passed to the Book constructor.
                        int pageCount = Integer.parseInt(similarBooksJson.getJSONObject(i).getString("user_id"));
                        int bookId = Integer.parseInt(similarBooksJson.getJSONObject(i).getString("id"));
                        String title = similarBooksJson.getJSONObject(i).getString("title");
                        // The thumbnail is preferred; the full cover is used when there is no
                        // thumbnail, and null when there is neither.
                        String coverUrl = similarBooksJson.getJSONObject(i).getString("cover_thumb");
                        if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" ")) {
                            coverUrl = similarBooksJson.getJSONObject(i).getString("cover");
                            if (coverUrl.equals("null") || coverUrl.isEmpty() || coverUrl.equals(" ")) {
                                coverUrl = null;
                            } else {
                                coverUrl = serverName + "uploads/user_" + pageCount + "/covers/" + coverUrl;
                            }
                        } else {
                            coverUrl = serverName + "uploads/user_" + pageCount + "/covers/" + coverUrl;
                        }

                        String avatarUrl = similarBooksJson.getJSONObject(i).getString("avatar");
                        if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                            avatarUrl = null;
                        } else {
                            avatarUrl = serverName + "uploads/user_" + pageCount + "/avatar/" + avatarUrl;
                        }
                        String userName = similarBooksJson.getJSONObject(i).getString("username");
                        Book book = new Book(bookId, pageCount, title, author, userName, avatarUrl, coverUrl);
                        book.setAgeStatus(similarBooksJson.getJSONObject(i).getString("age_status"));

                        // A book is kept when it is not age-restricted, when filtering is off, or
                        // when the viewer owns it.
                        if (book.getAgeStatus().equals("0") || !hideAgeRestricted || String.valueOf(book.getUserId())
                                .equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                            similarBooks.add(book);
                        }
                    }

                    // A new adapter is made for each load over the shared similarBooks list.
                    similarBooksAdapter = new BookListAdapter(similarBooks);
                    similarBooksRecycler.setAdapter(similarBooksAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the book's reading time and shows it. Its success is the only place that starts the
     * similar-books and comments loads, so if this request fails neither block loads.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadTimeReadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(book.getBookId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/get_time_read_new.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("Время чтения", s);
            if (!s.isEmpty()) {
                // The raw reply is turned into reading-time text and also stored on the book.
                timeDescription.setText(DateFormatter.getInstance().formatReadingTime(s, getApplicationContext()));
                book.setTimeRead(s);

                startSimilarBooksTask();
                startCommentsTask();
            }
        }
    }

    /**
     * Fetches every content block of the book and hands the parsed array to SaveChaptersTask,
     * which writes them to the local cache off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadBlocksTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/get_all_blocks.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                try {
                    // The JSON is parsed here on the main thread, while the database work runs in
                    // SaveChaptersTask's own background step.
                    new SaveChaptersTask().execute(new JSONArray(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Follows the book's author as the logged-in user. The reply "1" marks success and "2" means
     * the user is banned.
     */
    @SuppressLint("StaticFieldLeak")
    private class FollowAuthorTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            String urlName = "https://www.readers.example/api/subscribe_to_follow.php";

            // The viewer's id and id2 come from the "settings" preferences, and the author to
            // follow is book.getUserId().
            builder.addFormDataPart("user_follow", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("user_id", String.valueOf(book.getUserId()));

            final Request request = new Request.Builder()
                    .url(urlName)
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {

                    // On success the stored state is updated first, so that updateSubscribeButton
                    // draws the followed style and makes the button clickable again.
                    if (book != null) {
                        book.setDoUserFollow("1");
                        updateSubscribeButton();
                        // Following your own book's author sends no push notification.
                        if (!String.valueOf(book.getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                            subscribePushTask = new SendSubscribePushTask();
                            subscribePushTask.execute();
                        }
                    }
                }
                if (s.equals("2")) {
                    // finishAffinity closes every activity in this task before the Banned screen
                    // takes over.
                    startActivity(new Intent(getApplicationContext(), Banned.class));
                    finishAffinity();
                }
            } else {
                // On failure, updateSubscribeButton redraws from the unchanged book state, undoing
                // the style the click applied early, and re-enables the button.
                showConnectionError();
                updateSubscribeButton();
            }
        }
    }

    /**
     * Asks the server to send the author a push about the new follower. The reply is not read; the
     * body is only closed so the connection can be reused.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendSubscribePushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "subscribe")
                    .addFormDataPart("to_user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Unfollows the book's author. Only the reply "1" changes the stored state to "0"; an empty
     * reply restores the button from the old state.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnfollowAuthorTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            String urlName = "https://www.readers.example/api/subscribe_un_follow.php";

            builder.addFormDataPart("user_follow", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            builder.addFormDataPart("user_id", String.valueOf(book.getUserId()));

            final Request request = new Request.Builder()
                    .url(urlName)
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {
                    if (book != null) {
                        book.setDoUserFollow("0");
                        updateSubscribeButton();
                    }
                }
            } else {
                showConnectionError();
                updateSubscribeButton();
            }
        }
    }

    /**
     * Click handler for views in the layout, chosen by id. Like, bookmark, follow and save first
     * switch the icon or button to the expected state and disable it, then start a task whose
     * onPostExecute confirms or restores it.
     */
    public void onClickBookView(View view) {
        switch (view.getId()) {
            case R.id.bookViewBtnBack: {
                onBackPressed();
                break;
            }
            case R.id.bookViewContentCoverBook: {
                // Opens the chapter last read, stored per book in "position_in_books" under
                // "book_id_" + id, or chapter 0 when none is stored; openChapter falls back to 0
                // when the stored index is out of range.
                openChapter(getSharedPreferences("position_in_books", MODE_PRIVATE).getInt("book_id_" + book.getBookId(), 0));
                break;
            }
            case R.id.bookViewContentRlLikerList: {
                // get() on a new WeakReference returns this activity at once, so the intent simply
                // starts from this activity.
                Intent intent = new Intent((Context) new WeakReference(this).get(), WhoLikeList.class);
                intent.putExtra("bookId", bookId);
                startActivity(intent);
                break;
            }
            case R.id.bookViewContentBtnRead: {
                openChapter(getSharedPreferences("position_in_books", MODE_PRIVATE).getInt("book_id_" + book.getBookId(), 0));
                break;
            }
            case R.id.bookViewContentBtnAuthorSubscribe: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    // The button stays disabled until a follow task's onPostExecute calls
                    // updateSubscribeButton.
                    subscribeButton.setClickable(false);
                    // "0" means the viewer does not follow yet, so the button switches to the
                    // unfollow style and a follow request starts; any other value does the
                    // reverse.
                    if (book.getDoUserFollow().equals("0")) {
                        subscribeButton.setBackground(getResources().getDrawable(R.drawable.home_page_btn_un_subscribe));
                        subscribeButton.setTextColor(getResources().getColor(R.color.white));
                        subscribeButton.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow));

                        if (followTask != null) {
                            followTask.cancel(false);
                        }
                        followTask = new FollowAuthorTask();
                        followTask.execute();
                    } else {
                        subscribeButton.setBackground(getResources().getDrawable(R.drawable.home_page_btn_subscribe));
                        subscribeButton.setTextColor(getResources().getColor(R.color.home_page_content_text));
                        subscribeButton.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe));
                        if (unfollowTask != null) {
                            unfollowTask.cancel(false);
                        }
                        unfollowTask = new UnfollowAuthorTask();
                        unfollowTask.execute();
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
                break;
            }
            case R.id.bookViewContentBtnAddComment: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    new ButtonAnimator(addCommentButton);

                    // The adapter can be missing after onStop or when the comments load did not
                    // finish, so a new one is made here over the shared comments list.
                    if (commentsAdapter == null) {
                        commentsAdapter = new CommentAdapter(comments, commentEditText,
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE), "book");

                        commentsAdapter.setLongClickListener(new CommentLongClickListener(commentsAdapter,
                                commentsRecycler, comments, this, String.valueOf(book.getUserId())));

                        if (commentsRecycler == null) {
                            commentsRecycler = findViewById(R.id.bookViewContentRvCommentsBlock);
                            commentsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
                            commentsRecycler.setLayoutManager(commentsLayoutManager);
                            commentsRecycler.setNestedScrollingEnabled(false);
                            commentsRecycler.setAdapter(commentsAdapter);
                        } else {
                            commentsRecycler.setAdapter(commentsAdapter);
                        }
                    }

                    // A new Transaction is the base for a top-level comment; when a comment is
                    // selected for reply, the adapter's selected comment is the base instead, and
                    // its parent author name is what the reply check below uses.
                    currentComment = new com.bravilia.android.objects.Transaction();
                    if (commentsAdapter.getSelectedComment() != null) {
                        currentComment = commentsAdapter.getSelectedComment();
                    }
                    currentComment.setUserId(Integer.parseInt(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));

                    // A blank or single-space "name" preference falls back to the login username
                    // as the shown author.
                    if (getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").isEmpty()
                            || getSharedPreferences("settings", MODE_PRIVATE).getString("name", "").equals(" ")) {
                        currentComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""));
                    } else {
                        currentComment.setAuthorName(getSharedPreferences("settings", MODE_PRIVATE).getString("name", ""));
                    }

                    // The local copy shows the "now" date string until the list is next reloaded.
                    currentComment.setDate(getString(R.string.commentDateNow));

                    currentComment.setAvatarUrl(getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

                    String currentCommentText = commentEditText.getText().toString().trim();

                    // A reply starts with "@" and the addressee's name; only the text after it is sent.
                    if (currentComment.getParentAuthorName().length() < currentCommentText.length() && currentComment.getParentAuthorName().length() != 0 && currentCommentText.startsWith("@" + currentComment.getParentAuthorName())) {
                        // The cut skips "@" plus the name, so for the name "X" and the text "@X
                        // thanks", substring(2) gives " thanks". A bare "@X" leaves "", which is
                        // not sent.
                        currentCommentText = currentCommentText.substring(currentComment.getParentAuthorName().length() + 1, currentCommentText.length());
                        currentComment.setText(currentCommentText.trim());
                    } else {
                        currentComment.setText(currentCommentText.trim());
                    }

                    // The check runs on the text after the mention is removed but before trimming,
                    // and only a non-empty text starts the send.
                    if (currentCommentText.length() > 0) {
                        sendComment();
                    }

                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
                break;
            }
            case R.id.bookViewContentBtnShowAllComments: {
                // The full comment list gets the book id, the author id and the title through the
                // intent extras.
                startActivity((new Intent((Context) new WeakReference(getApplicationContext()).get(),
                        ShowAllComments.class))
                        .putExtra("bookId", String.valueOf(book.getBookId()))
                        .putExtra("bookAuthorId", book.getUserId())
                        .putExtra("bookTitle", book.getTitle()));
                break;
            }
            case R.id.bookViewBtnLikeBook: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    likeButton.setClickable(false);
                    // A liked book shows the grey icon and starts an unlike; an unliked one shows
                    // red and starts a like. The button stays disabled until updateLikes runs.
                    if (book.getLiked().equals("1")) {
                        likeButton.setImageResource(R.drawable.ic_like_grey_png);

                        if (unlikeTask != null) {
                            unlikeTask.cancel(false);
                        }
                        unlikeTask = new UnlikeBookTask();
                        unlikeTask.execute();
                    } else {
                        likeButton.setImageResource(R.drawable.ic_like_red_png);

                        if (likeTask != null) {
                            likeTask.cancel(false);
                        }
                        likeTask = new LikeBookTask();
                        likeTask.execute();
                    }

                    ImageButton imageButton = likeButton;
                    new LikeAnimator(imageButton);

                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
                break;
            }
            case R.id.bookViewBtnBookmarksBook: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    bookmarkButton.setClickable(false);
                    // Same pattern as the like button: the icon flips at once and
                    // updateBookmarkIcon re-enables the button when the task ends.
                    if (book.getBookmarked().equals("1")) {
                        bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);

                        if (removeBookmarkTask != null) {
                            removeBookmarkTask.cancel(false);
                        }
                        removeBookmarkTask = new RemoveBookmarkTask();
                        removeBookmarkTask.execute();
                    } else {
                        bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);

                        if (addBookmarkTask != null) {
                            addBookmarkTask.cancel(false);
                        }
                        addBookmarkTask = new AddBookmarkTask();
                        addBookmarkTask.execute();
                    }

                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
                break;
            }
            case R.id.bookViewBtnSaveBook: {
                // Mode 0 is MODE_PRIVATE, so these read the same "settings" file as the other
                // calls. Saving for offline reading needs both a login and login_profit set to
                // "1"; other logged-in users are sent to DescriptionPlay.
                if (getSharedPreferences("settings", 0).getBoolean("is_login", false)) {
                    if ("1".equals(getSharedPreferences("settings", 0).getString("login_profit", "0"))) {

                        BookCacheDatabase database = new BookCacheDatabase(getApplicationContext());

                        // An already saved book only gets the check icon and the saved toast, and
                        // no download starts.
                        if (database.isBookSaved(bookId)) {
                            saveButton.setImageResource(R.drawable.ic_ok_green);
                            Toast.makeText(getApplicationContext(), getString(R.string.editChapterTextSave), Toast.LENGTH_SHORT).show();
                        } else {
                            if (saveBookTask != null) saveBookTask.cancel(false);
                            saveBookTask = new SaveBookTask();
                            saveBookTask.execute();

                            // The check icon shows at once and the button stays disabled;
                            // SaveBookTask restores the grey icon and the click if the save fails.
                            saveButton.setImageResource(R.drawable.ic_ok_green);
                            saveButton.setClickable(false);
                        }
                        database.close();

                    } else {
                        startActivity(new Intent(new WeakReference<>(getApplicationContext()).get(), DescriptionPlay.class));
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
                break;
            }
            case R.id.bookViewBtnStatistics: {
                startActivity(new Intent(this, MainStatistics.class).putExtra("bookId", bookId));
                break;
            }
            // The description and chapter tabs swap text color, underline and content; only one of
            // chaptersLayout and descriptionTextLayout is visible at a time.
            case R.id.bookViewContentBtnBlockBookDescription: {
                blockDescriptionButton.setTextColor(getResources().getColor(R.color.book_view_text_charcoal_grey));
                blockChapterButton.setTextColor(getResources().getColor(R.color.book_view_text_dark_sky_blue));

                descriptionLine.setVisibility(View.VISIBLE);
                chapterLine.setVisibility(View.GONE);

                chaptersLayout.setVisibility(View.GONE);
                descriptionTextLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.bookViewContentBtnBlockBookDescriptionChapter: {
                blockDescriptionButton.setTextColor(getResources().getColor(R.color.book_view_text_dark_sky_blue));
                blockChapterButton.setTextColor(getResources().getColor(R.color.book_view_text_charcoal_grey));

                descriptionLine.setVisibility(View.GONE);
                chapterLine.setVisibility(View.VISIBLE);

                chaptersLayout.setVisibility(View.VISIBLE);
                descriptionTextLayout.setVisibility(View.GONE);
                break;
            }
            case R.id.bookViewContentBtnShowHideDescription: {
                // Collapsing shows the shortened text in fullDescription, and expanding shows the
                // whole summary; the button text switches between the show and hide strings.
                if (isDescriptionExpanded) {
                    descriptionText.setText(fullDescription);
                    showHideButton.setText(getResources().getString(R.string.bookViewContentBtnShowHideDescriptionS));
                    showHideButton.setPaintFlags(showHideButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    isDescriptionExpanded = false;
                } else {
                    descriptionText.setText(book.getSummary());
                    showHideButton.setText(getResources().getString(R.string.bookViewContentBtnShowHideDescriptionH));
                    showHideButton.setPaintFlags(showHideButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                    isDescriptionExpanded = true;
                }
                break;
            }
            // The promotion status strip and the to-top button both open the same promotion flow.
            case R.id.bookViewContentFlPromoStatus: {
                openPromo();
                break;
            }

            case R.id.bookViewBtnToTop: {
                openPromo();
                break;
            }

        }
    }

    /**
     * Handles the menu items by id. Editing is allowed only when the logged-in user owns the book,
     * and the editors-choice items only for users whose login_is_editor is true.
     */
    public void onClickBookViewMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bookViewMenuEditBook: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) &&
                        String.valueOf(book.getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {

                    // Opened for a result, so that onActivityResult can close this screen when the
                    // editor returns editRequestCode.
                    startActivityForResult((new Intent((Context) (new WeakReference(getApplicationContext())).get(),
                                    EditChapters.class)).putExtra("book", book).putExtra("isFullLoadBook", isFullLoadBook),
                            editRequestCode);

                }
                break;
            }

            case R.id.bookViewMenuPromo: {
                openPromo();
                break;
            }

            // Both editors-choice items start the same task, which decides whether to add or
            // remove from book.isEditorsChoice.
            case R.id.bookViewMenuAddEditorsChoice: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) &&
                        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                    toggleEditorsChoice();
                }
                break;
            }
            case R.id.bookViewMenuRemoveEditorsChoice: {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) &&
                        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                    toggleEditorsChoice();
                }
                break;
            }
            case R.id.bookViewMenuCopyLink: {
                // The link is the site host followed by the author's username and "/book/" and the
                // slug, both lowercased and trimmed; a book without a slug copies nothing.
                if (book != null && book.getSlug() != null && !book.getSlug().isEmpty()) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        ClipData clipData = ClipData.newPlainText("Readers", "https://www.readers.example/"
                                + book.getAuthorName().toLowerCase().trim() + "/book/" + book.getSlug().toLowerCase().trim());
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(this, R.string.linkIsCopy, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated for everyone, but item references are kept only for logged-in
        // users, since only they can see the edit, promo and editors-choice items.
        getMenuInflater().inflate(R.menu.book_view_menu, menu);

        // Below API 21 the overflow icon is replaced with the white menu drawable.
        if (Build.VERSION.SDK_INT < 21) {
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
        }

        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {

            addEditorsChoiceItem = menu.findItem(R.id.bookViewMenuAddEditorsChoice);
            removeEditorsChoiceItem = menu.findItem(R.id.bookViewMenuRemoveEditorsChoice);
            editBookItem = menu.findItem(R.id.bookViewMenuEditBook);
            promoItem = menu.findItem(R.id.bookViewMenuPromo);

            // If the book has already loaded, the editors-choice items show the current state
            // straight away; otherwise the load callback updates them later.
            updateEditorsMenu();
        }

        return true;
    }

    /**
     * Reads the resource strings, finds every view, sets the listeners and list managers, and
     * replaces both lists with new ones, so adapters left from a previous layout no longer share
     * them.
     */
    private void initViews() {
        serverName = getResources().getString(R.string.server_name);
        moreDataPhp = getResources().getString(R.string.book_view_more_data_book_php_file);
        threeCommentsPhp = getResources().getString(R.string.book_view_three_comments_php_file);
        similarBooksPhp = getResources().getString(R.string.book_view_similar_books_php_file);
        timeReadPhp = getResources().getString(R.string.book_view_get_time_read_php_file);
        parentNamePhp = getResources().getString(R.string.book_view_get_parent_name_php_file);
        sendCommentPhp = getResources().getString(R.string.book_view_send_new_comment_name_php_file);

        toolbar = findViewById(R.id.bookViewToolBar);
        // The title is cleared so that only the custom toolbarTitle view shows;
        // setSupportActionBar makes onCreateOptionsMenu inflate into this toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbarTitle = findViewById(R.id.bookViewToolBarTitle);

        coverImage = findViewById(R.id.bookViewContentCoverBook);
        // The cover, Read button and chapter tab stay unclickable until LoadBookDataTask has
        // filled the chapter list that their clicks need.
        coverImage.setClickable(false);
        blurImage = findViewById(R.id.bookViewContentBlurImage);

        progressLayout = findViewById(R.id.bookViewRlPb);

        bookNameView = findViewById(R.id.bookViewContentTvNameBook);

        genreView = findViewById(R.id.bookViewContentTvGenreBook);
        likesCounter = findViewById(R.id.bookViewContentTvLikesCounter);
        commentsCounter = findViewById(R.id.bookViewContentTvCommentsCounter);
        viewsCounter = findViewById(R.id.bookViewContentTvViewsCounter);

        statusView = findViewById(R.id.bookViewContentTvStatus);
        statusDescription = findViewById(R.id.bookViewContentTvStatusDescription);

        limitsView = findViewById(R.id.bookViewContentTvLimits);
        limitsDescription = findViewById(R.id.bookViewContentTvLimitsDescription);

        timeTextView = findViewById(R.id.bookViewContentTvTime);
        timeDescription = findViewById(R.id.bookViewContentTvTimeDescription);

        publishedLabel = findViewById(R.id.bookViewContentTvPublished);
        publishedDescription = findViewById(R.id.bookViewContentTvPublishedDescription);

        updatedLabel = findViewById(R.id.bookViewContentTvUpdated);
        updatedDescription = findViewById(R.id.bookViewContentTvUpdatedDescription);

        readButton = findViewById(R.id.bookViewContentBtnRead);
        readButton.setClickable(false);

        likeButton = findViewById(R.id.bookViewBtnLikeBook);
        bookmarkButton = findViewById(R.id.bookViewBtnBookmarksBook);
        saveButton = findViewById(R.id.bookViewBtnSaveBook);
        saveShadow = findViewById(R.id.bookViewContentIvSaveBookShadow);

        statisticsButton = findViewById(R.id.bookViewBtnStatistics);
        statisticsShadow = findViewById(R.id.bookViewContentIvStatisticsShadow);

        toTopButton = findViewById(R.id.bookViewBtnToTop);
        toTopShadow = findViewById(R.id.bookViewContentIvToTopShadow);

        blockDescriptionButton = findViewById(R.id.bookViewContentBtnBlockBookDescription);
        blockChapterButton = findViewById(R.id.bookViewContentBtnBlockBookDescriptionChapter);
        blockChapterButton.setClickable(false);

        tagsInput = findViewById(R.id.bookViewContentTagsView);
        tagsLayout = findViewById(R.id.bookViewContentLlTags);
        // Tags are shown as read-only chips; updateTags adds them and makes each one open a
        // search.
        tagsInput.setEnableEditText(false);
        tagsInput.setFocusAfterAddChip(false);

        showHideButton = findViewById(R.id.bookViewContentBtnShowHideDescription);

        descriptionLine = findViewById(R.id.bookViewContentIvBlockBookDescriptionLineBlue);
        chapterLine = findViewById(R.id.bookViewContentIvBlockBookDescriptionChapterLineBlue);

        authorNameView = findViewById(R.id.bookViewContentTvAuthorName);
        subscribeButton = findViewById(R.id.bookViewContentBtnAuthorSubscribe);

        descriptionTextLayout = findViewById(R.id.bookViewContentRlBlockBookDescriptionText);
        descriptionText = findViewById(R.id.bookViewContentTvBlockBookDescriptionText);
        chaptersLayout = findViewById(R.id.bookViewContentLlBlockBookChapters);

        awardsLayout = findViewById(R.id.bookViewContentLlAwards);

        similarBooksLabel = findViewById(R.id.bookViewContentTvSimilarBooks);

        commentsLabel = findViewById(R.id.bookViewContentTvComments);
        commentsCounter2 = findViewById(R.id.bookViewContentTvCommentsCounter2);
        commentEditText = findViewById(R.id.bookViewContentEtAddComment);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Emptying the comment box clears the selected reply target, so the next send is a
                // top-level comment.
                if (charSequence.length() == 0) {
                    if (commentsAdapter != null)
                        commentsAdapter.clearSelectedComment();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        addCommentButton = findViewById(R.id.bookViewContentBtnAddComment);
        showAllCommentsButton = findViewById(R.id.bookViewContentBtnShowAllComments);

        authorAvatar = findViewById(R.id.bookViewContentCiAuthorAvatar);

        blockDescriptionLayout = findViewById(R.id.bookViewContentRlBlockBookDescription);

        similarBooksRecycler = findViewById(R.id.bookViewContentRvSimilarBooks);
        similarBooksLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false);
        similarBooksRecycler.setLayoutManager(similarBooksLayoutManager);

        commentsRecycler = findViewById(R.id.bookViewContentRvCommentsBlock);
        // The third argument true lays the comments out in reverse, starting from the bottom.
        commentsLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, true);
        commentsRecycler.setLayoutManager(commentsLayoutManager);
        commentsRecycler.setNestedScrollingEnabled(false);

        similarBooksRecycler = findViewById(R.id.bookViewContentRvSimilarBooks);
        similarBooksLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false);
        similarBooksRecycler.setLayoutManager(similarBooksLayoutManager);

        authorBlockLayout = findViewById(R.id.bookViewContentRlAuthorBlock);
        // Tapping the author block opens the profile of the book's owner, passing the owner's id
        // as text.
        authorBlockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ProfileViewV2.class);
                intent.putExtra("userId", String.valueOf(book.getUserId()));
                startActivity(intent);
            }
        });

        swipeRefresh = findViewById(R.id.bookViewPageSwipeRefresh);
        // A pull to refresh asks the server for fresh data through is_reload and repeats the whole
        // loading chain.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                needsReload = true;
                loadBookData();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.drawer_background, R.color.authorization_btn_reg_color,
                R.color.drawer_background, R.color.authorization_btn_reg_color);

        ConnectivityChecker checker = ConnectivityChecker.getInstance();
        // Decides once per layout build whether age-restricted similar books are hidden.
        hideAgeRestricted = checker.mustHideAgeRestricted(new WeakReference<Context>(getApplicationContext()));

        comments = new ArrayList<>();
        similarBooks = new ArrayList<>();

        likerListLayout = findViewById(R.id.bookViewContentRlLikerList);
        likerText2 = findViewById(R.id.bookViewContentTvLikerList2);
        likerText4 = findViewById(R.id.bookViewContentTvLikerList4);
        likerText3 = findViewById(R.id.bookViewContentTvLikerList3);
        likerText5 = findViewById(R.id.bookViewContentTvLikerList5);
    }

    /**
     * Reads the book and the deep-link options from the intent and starts the load; an intent with
     * no extras loads nothing.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            book = new Book();
            // From a Book parcel only the id and the owner id are kept; the rest is fetched by
            // LoadBookDataTask.
            if (getIntent().getParcelableExtra("book") != null) {
                bookId = String.valueOf(((Book) getIntent().getParcelableExtra("book")).getBookId());
                book.setUserId(((Book) getIntent().getParcelableExtra("book")).getUserId());
            }

            goReadOnLoad = getIntent().getBooleanExtra("goRead", false);

            goReadChapter = getIntent().getBooleanExtra("goReadChapter", false);
            if (goReadChapter) {
                goReadChapterId = getIntent().getStringExtra("goReadChapterId");
            }
            if (getIntent().hasExtra("goReadChapterSlug")) {
                goReadChapterSlug = getIntent().getStringExtra("goReadChapterSlug");
            }

            isFromLink = getIntent().getBooleanExtra("isFromLink", false);
            // A link open has no id yet: the ids are zeroed, bookId is empty, and the server finds
            // the book by author username and slug.
            if (isFromLink) {
                book.setBookId(0);
                book.setUserId(0);
                bookId = "";
                authorUserName = getIntent().getStringExtra("bookAuthorUserName");
                bookSlug = getIntent().getStringExtra("bookSlug");
            }
            // The draft restore here is skipped for link opens because bookId is still empty; the
            // load callback calls it again once the id is known.
            restoreSavedComment();
            loadBookData();
        }
    }

    /**
     * Marks the load as a reload when the viewer owns the book, then puts the saved comment draft
     * back into the input.
     */
    private void restoreSavedComment() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) &&
                String.valueOf(book.getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
            needsReload = true;
        }

        // For link opens the author username from the link is compared with the lowercased login
        // username.
        if (authorUserName != null && authorUserName.equals(
                getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", "").toLowerCase())) {
            needsReload = true;
        }

        // With an empty bookId no draft key can be built, so the input is left unchanged.
        if (!bookId.isEmpty() && commentEditText != null) {
            commentEditText.setText(getSharedPreferences("saved_comments", MODE_PRIVATE).getString("sc_book_id_" + bookId, ""));
        }
    }

    /**
     * Resets the screen's lists and chapter buttons and restarts the loading chain. The downstream
     * tasks are cancelled first so that results from the previous load cannot mix in.
     */
    private void loadBookData() {
        progressLayout.setVisibility(View.VISIBLE);

        if (commentsTask != null) commentsTask.cancel(false);
        if (timeReadTask != null) timeReadTask.cancel(false);
        if (similarBooksTask != null) similarBooksTask.cancel(false);

        if (similarBooksAdapter != null) {
            similarBooksAdapter.clear();
            similarBooks.clear();
        }
        if (commentsAdapter != null) {
            commentsAdapter.clear();
            comments.clear();
        }

        if (chaptersLayout != null) chaptersLayout.removeAllViews();

        if (reloadTask != null) reloadTask.cancel(false);
        reloadTask = new LoadBookDataTask();
        // Runs on THREAD_POOL_EXECUTOR, unlike the other tasks, which use execute() and so share
        // AsyncTask's serial executor; the main load therefore does not wait behind queued action
        // requests.
        reloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each start helper cancels the previous task of its kind before starting a new one, so only
     * the newest result is applied.
     */
    private void startCommentsTask() {
        if (commentsTask != null) commentsTask.cancel(false);
        commentsTask = new LoadCommentsTask();
        commentsTask.execute();
    }

    private void startSimilarBooksTask() {
        if (similarBooksTask != null) similarBooksTask.cancel(false);
        similarBooksTask = new LoadSimilarBooksTask();
        similarBooksTask.execute();
    }

    private void startTimeReadTask() {
        if (timeReadTask != null) timeReadTask.cancel(false);
        timeReadTask = new LoadTimeReadTask();
        timeReadTask.execute();
    }

    /**
     * Downloads all blocks for the offline cache through LoadBlocksTask and SaveChaptersTask.
     */
    private void startBlocksTask() {
        if (blocksTask != null) blocksTask.cancel(false);
        blocksTask = new LoadBlocksTask();
        blocksTask.execute();
    }

    private void sendComment() {
        // The send button stays disabled until SendCommentTask's onPostExecute re-enables it on
        // every path.
        addCommentButton.setClickable(false);

        if (sendCommentTask != null) sendCommentTask.cancel(false);
        sendCommentTask = new SendCommentTask();
        sendCommentTask.execute();
    }

    /**
     * Posts the prepared currentComment and, when the server returns the new comment's id, puts
     * the comment at the top of the preview and updates the counters.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendCommentTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // parent_user_id is 0 for a top-level comment unless the base comment carried a
            // parent; the text is the one trimmed in the click handler.
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("author_book", String.valueOf(book.getUserId()))
                    .addFormDataPart("parent_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("text", currentComment.getText())
                    .addFormDataPart("user_id", String.valueOf(currentComment.getUserId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/" + sendCommentPhp)
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                Log.e("Send Comment Успешно", s);

                // The reply must be the numeric id of the new comment; any other text counts as a
                // failure and leaves the draft in place.
                int newCommentId;
                try {
                    newCommentId = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    addCommentButton.setClickable(true);
                    showConnectionError();
                    return;
                }

                // Clearing the box also triggers the TextWatcher, which clears the selected reply
                // target.
                commentEditText.setText("");

                currentComment.setId(newCommentId);
                // The preview keeps at most three comments: a fourth pushes the oldest out, and
                // the show-all button and bracketed count appear.
                comments.add(0, currentComment);
                if (comments.size() > 3) {
                    comments.remove(comments.size() - 1);
                    showAllCommentsButton.setVisibility(View.VISIBLE);
                    commentsCounter2.setVisibility(View.VISIBLE);
                }

                // The stored count is text, so it is parsed, incremented and stored back; "3"
                // becomes "4".
                book.setComments(String.valueOf(Integer.parseInt(book.getComments()) + 1));
                commentsCounter.setText(book.getComments());

                commentsCounter2.setText(" (" + book.getComments() + ")");

                commentsAdapter.notifyDataSetChanged();
                commentsAdapter.clearSelectedComment();

                // Scrolls to position 0, where the new comment now sits.
                commentsLayoutManager.scrollToPositionWithOffset(0, 0);

                addCommentButton.setClickable(true);

                // A reply notifies the person answered, unless they answered themselves.
                if (currentComment.getParentUserId() > 0 && currentComment.getParentUserId() != currentComment.getUserId()) {
                    new SendAnsweredCommentPushTask().execute();
                }
                // The book's author is notified unless they are the one being answered, and so
                // already notified, or the commenter. Replying to the author therefore sends only
                // the reply push.
                if (currentComment.getParentUserId() != book.getUserId() && book.getUserId() != currentComment.getUserId()) {
                    new SendNewCommentPushTask().execute();
                }

            } else {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.watermelon);
            }
        }
    }

    /**
     * Sends the book's author a push about a new comment; the reply is not read and the body is
     * only closed.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendNewCommentPushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "new_comment")
                    .addFormDataPart("to_user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("book_title", book.getTitle())
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Sends the person answered a push with the reply text; the reply is not read and the body is
     * only closed.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendAnsweredCommentPushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "answered_comment")
                    .addFormDataPart("to_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("comment_text", currentComment.getText())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Removes the book from the user's bookmarks. "1" stores "0" and redraws, and an empty reply
     * redraws from the unchanged state, undoing the early icon.
     */
    @SuppressLint("StaticFieldLeak")
    private class RemoveBookmarkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/bookmark_un_add.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {
                    book.setBookmarked("0");
                    updateBookmarkIcon();
                }
            } else {
                showConnectionError();
                updateBookmarkIcon();
            }
        }
    }

    /**
     * Adds the book to the user's bookmarks, with the same reply handling as RemoveBookmarkTask.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddBookmarkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/bookmark_add.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {
                    book.setBookmarked("1");
                    updateBookmarkIcon();
                }
            } else {
                showConnectionError();
                updateBookmarkIcon();
            }
        }
    }


    /**
     * Adds or removes the book from editors' choice depending on the current flag; on "1" the flag
     * is flipped and the menu shows the opposite item.
     */
    @SuppressLint("StaticFieldLeak")
    private class ToggleEditorsChoiceTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            // With a null book neither field is sent, and only the user ids go to the server.
            if (book != null) {
                if (book.isEditorsChoice()) {
                    builder.addFormDataPart("remove_book_id", String.valueOf(book.getBookId()));
                } else {
                    builder.addFormDataPart("add_book_id", String.valueOf(book.getBookId()));
                }
            }

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/add_book_to_editors_choice.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {
                    book.setEditorsChoice(!book.isEditorsChoice());
                    updateEditorsMenu();
                }
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Removes the viewer's like. On "1" the stored count drops by one, "10" to "9", and
     * updateLikes redraws the icon, count and liker text.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnlikeBookTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("author_book_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("target_id", String.valueOf(book.getBookId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/liker_un_like.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {
                    book.setLiked("0");
                    book.setCoverUrl(Integer.parseInt(book.getCoverUrl()) - 1 + "");
                    updateLikes();
                }
            } else {
                showConnectionError();
                updateLikes();
            }
        }
    }

    /**
     * Adds the viewer's like. On "1" the count rises by one after trimming, and the author gets a
     * push unless the viewer owns the book.
     */
    @SuppressLint("StaticFieldLeak")
    private class LikeBookTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("author_book_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("target_id", String.valueOf(book.getBookId()));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/liker_add_like.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    return string;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            if (!s.isEmpty()) {
                if (s.equals("1")) {
                    book.setLiked("1");
                    book.setCoverUrl(Integer.parseInt(book.getCoverUrl().trim()) + 1 + "");
                    updateLikes();

                    if (book.getUserId() != Integer.parseInt(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                        new SendLikePushTask().execute();
                    }
                }
            } else {
                showConnectionError();
                updateLikes();
            }
        }
    }

    /**
     * Sends the book's author a push about the like; the reply is not read and the body is only
     * closed.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendLikePushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "like")
                    .addFormDataPart("to_user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("book_title", book.getTitle())
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Downloads the full book, turns it into a BookInfo with chapters and blocks, and saves it to
     * BookCacheDatabase. It returns "done" only after the save, and onPostExecute treats any other
     * result as a failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveBookTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            // Sends bookId, which is the server's id once LoadBookDataTask has run.
            final MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", bookId)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            final Request request = new Request.Builder()
                    .url("https://www.readers.example/api/get_book_to_save.php")
                    .method("POST", RequestBody.create(null, new byte[]{}))
                    .post(builder.build())
                    .build();

            try {
                final Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.code() == 200) {
                    String string = "";
                    if (response.body() != null) {
                        string = response.body().string();
                        response.body().close();
                    }
                    // An empty or "null" reply is returned as it is, and onPostExecute treats it
                    // as a failure.
                    if (!string.isEmpty() && !string.equals("null")) {
                        try {
                            JSONArray jsonArray = new JSONArray(string);
                            Log.e("resp", string);

                            BookInfo bookInfo = new BookInfo();

                            bookInfo.setAuthor("");

                            if (!jsonArray.getJSONObject(0).getString("first_name").equals("null")) {
                                bookInfo.setAuthor(jsonArray.getJSONObject(0).getString("first_name").trim() + " ");
                            }

                            if (!jsonArray.getJSONObject(0).getString("last_name").equals("null")) {
                                bookInfo.setAuthor(bookInfo.getAuthor() + jsonArray.getJSONObject(0).getString("last_name").trim());
                            }

                            bookInfo.setAuthorName(jsonArray.getJSONObject(0).getString("username"));

                            if (bookInfo.getAuthor().equals(" ") || bookInfo.getAuthor().isEmpty()) {
                                bookInfo.setAuthor(bookInfo.getAuthorName());
                            }

                            // Element 0 holds the book; its author name follows the same rules as
                            // on screen, and its ids are kept as text.
                            bookInfo.setUserId(jsonArray.getJSONObject(0).getString("user_id"));
                            bookInfo.setId(jsonArray.getJSONObject(0).getString("id"));
                            bookInfo.setTitle(jsonArray.getJSONObject(0).getString("title"));

                            // The cover prefers the thumbnail, then the full cover, and otherwise
                            // stays an empty string.
                            String bookCoverUrl = jsonArray.getJSONObject(0).getString("cover_thumb");
                            if (bookCoverUrl.equals("null") || bookCoverUrl.isEmpty() || bookCoverUrl.equals(" ")) {
                                bookCoverUrl = jsonArray.getJSONObject(0).getString("cover");
                                if (bookCoverUrl.equals("null") || bookCoverUrl.isEmpty() || bookCoverUrl.equals(" ")) {
                                    bookInfo.setCover("");
                                } else {
                                    bookInfo.setCover(serverName + "uploads/user_" + bookInfo.getUserId() + "/covers/" + bookCoverUrl);
                                }
                            } else {
                                bookInfo.setCover(serverName + "uploads/user_" + bookInfo.getUserId() + "/covers/" + bookCoverUrl);
                            }

                            String avatarUrl = jsonArray.getJSONObject(0).getString("avatar");
                            if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                                bookInfo.setAvatar("");
                            } else {
                                bookInfo.setAvatar(serverName + "uploads/user_" + bookInfo.getUserId() + "/avatar/" + avatarUrl);
                            }

                            bookInfo.setStatus(jsonArray.getJSONObject(0).getString("status"));
                            bookInfo.setUpdatedAt(jsonArray.getJSONObject(0).getString("updated_at"));
                            bookInfo.setStatusBook(jsonArray.getJSONObject(0).getString("status_book"));
                            bookInfo.setAgeStatus(jsonArray.getJSONObject(0).getString("age_status"));
                            bookInfo.setGenres(jsonArray.getJSONObject(0).getString("genres"));

                            bookInfo.setTimeRead(jsonArray.getJSONObject(0).getString("time_read"));
                            bookInfo.setDescription(jsonArray.getJSONObject(0).getString("description").trim());

                            ArrayList<Chapter> chapters = new ArrayList<>();
                            ArrayList<Option> blocks = new ArrayList<>();

                            // Each element from index 1 gives one Chapter from id, book_id, title,
                            // sort and status, and one Option from block_id, the row's id, content
                            // and a sort of "0".
                            for (int i = 1; i < jsonArray.length(); i++) {
                                chapters.add(new Chapter(jsonArray.getJSONObject(i).getString("id"),
                                        jsonArray.getJSONObject(i).getString("book_id"),
                                        jsonArray.getJSONObject(i).getString("title"),
                                        jsonArray.getJSONObject(i).getString("sort"),
                                        jsonArray.getJSONObject(i).getString("status")));

                                blocks.add(new Option(jsonArray.getJSONObject(i).getString("block_id"),
                                        jsonArray.getJSONObject(i).getString("id"),
                                        jsonArray.getJSONObject(i).getString("content"),
                                        "0"));
                            }

                            BookCacheDatabase database = new BookCacheDatabase(getApplicationContext());
                            database.saveBook(bookInfo, chapters, blocks);
                            database.close();

                            // "done" is returned only after the database has saved and closed; a
                            // JSONException falls through to the final empty result.
                            return "done";

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        return string;
                    }
                } else {
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // On failure the save icon goes back to grey and the button becomes clickable, undoing
            // the early check mark.
            if (s.equals("done")) {
                Toast.makeText(getApplicationContext(), getString(R.string.editChapterTextSave), Toast.LENGTH_SHORT).show();
            } else {
                Log.e("Saved Error", "Saved Error");
                saveButton.setImageResource(R.drawable.ic_save_book_grey_18_19);
                saveButton.setClickable(true);
                showConnectionError();
            }
        }
    }

    /**
     * Shows whether the book is already stored offline, but only for users allowed to save books;
     * other users keep the layout's icon.
     */
    private void updateSaveButton() {
        if (getSharedPreferences("settings", 0).getBoolean("is_login", false)
                && "1".equals(getSharedPreferences("settings", 0).getString("login_profit", "0"))) {
            BookCacheDatabase database = new BookCacheDatabase(getApplicationContext());
            if (database.isBookSaved(bookId)) {
                saveButton.setImageResource(R.drawable.ic_ok_green);
            } else {
                saveButton.setImageResource(R.drawable.ic_save_book_grey_18_19);
            }
            database.close();
        }
    }

    /**
     * Shows the edit item to the book's owner, and the promo item only when getAudioUrl() equals
     * "publish"; both items are checked for null because the menu may not exist yet.
     */
    private void updateMenuVisibility() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                && book != null
                && String.valueOf(book.getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {

            if (editBookItem != null) editBookItem.setVisible(true);
            if (promoItem != null) {
                if (book.getAudioUrl().equals("publish")) {
                    promoItem.setVisible(true);
                } else {
                    promoItem.setVisible(false);
                }
            }
        }
    }

    /**
     * For editors, shows exactly one of the add and remove items according to the book's
     * editors-choice flag; otherwise it logs which part was missing.
     */
    private void updateEditorsMenu() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
            if (book != null) {
                if (addEditorsChoiceItem != null && removeEditorsChoiceItem != null) {
                    if (book.isEditorsChoice()) {
                        addEditorsChoiceItem.setVisible(false);
                        removeEditorsChoiceItem.setVisible(true);
                    } else {
                        addEditorsChoiceItem.setVisible(true);
                        removeEditorsChoiceItem.setVisible(false);
                    }
                } else {
                    Log.e("Editors", "Add != null " + (addEditorsChoiceItem != null) + " Remove != null " + (removeEditorsChoiceItem != null));
                }
            } else {
                Log.e("Editors", "book is null");
            }
        }
    }

    /**
     * For the owner, as found by comparing getPageCount() with the stored user id, shows the
     * promotion strip when a promotion status is stored. "access" shows the expiry date, "waiting"
     * shows the moderation text, and any other value keeps the layout's text; the logo loads in
     * each case.
     */
    private void updatePromoStatus() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) &&
                String.valueOf(book.getPageCount()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
            promoStatusLayout = findViewById(R.id.bookViewContentFlPromoStatus);

            if (!book.getLastUpdated().isEmpty()) {
                promoIcon = findViewById(R.id.bookViewContentIvPromoIcon);
                promoTextView = findViewById(R.id.bookViewContentTvPromoText);

                switch (book.getLastUpdated()) {
                    case "access": {
                        promoTextView.setText(R.string.promoExpireAt);
                        promoTextView.setText(promoTextView.getText() + " " +
                                DateFormatter.getInstance().formatShortDate(book.getTranslator()));
                        break;
                    }

                    case "waiting": {
                        promoTextView.setText(R.string.waitingModeration);
                        break;
                    }
                }

                ImageLoader.getInstance().displayImage(book.getEditor(), promoIcon);

                promoStatusLayout.setVisibility(View.VISIBLE);

            } else {
                promoStatusLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For the owner, an empty promotion status opens Choice to start a promotion, and any stored
     * status opens PromoStatus.
     */
    private void openPromo() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) &&
                String.valueOf(book.getPageCount()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
            if (book.getLastUpdated().isEmpty()) {
                startActivity(new Intent(getApplicationContext(), Choice.class).putExtra("bookId", bookId));
            } else {
                startActivity(new Intent(getApplicationContext(), PromoStatus.class).putExtra("bookId", bookId));
            }
        }
    }

    /**
     * For the owner, shows the statistics button to users with login_profit "1", and the to-top
     * button when getAudioUrl() equals "publish".
     */
    private void updateStatisticsVisibility() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                && book != null
                && String.valueOf(book.getPageCount()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {

            if ("1".equals(getSharedPreferences("settings", 0).getString("login_profit", "0"))) {
                statisticsButton.setVisibility(View.VISIBLE);
                statisticsShadow.setVisibility(View.VISIBLE);
            }

            if (book.getAudioUrl().equals("publish")) {
                toTopButton.setVisibility(View.VISIBLE);
                toTopShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the tag row when the book has no hashtags; otherwise adds one chip per tag, and
     * tapping a chip opens the search on the books tab with that tag as the query.
     */
    private void updateTags() {
        if (book.getHashtags() == null || book.getHashtags().size() <= 0) {
            tagsLayout.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < book.getHashtags().size(); i++) {
                tagsInput.addChip(book.getHashtags().get(i));
            }
            tagsInput.addChipsListener(new ChipsInput.ChipsListener() {
                @Override
                public void onChipClicked(ChipItem chipItem) {
                    startActivity(new Intent(BookView.this, SearchActivity.class)
                            .putExtra("startTabTitleSlug", "books")
                            .putExtra("search", chipItem.getLabel()));
                }
            });
            tagsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The one snackbar used by the tasks for failed requests.
     */
    private void showConnectionError() {
        showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                R.color.watermelon);
    }

    /**
     * Redraws the like icon, count and liker summary from the book's stored state, then re-enables
     * the like button that the click disabled.
     */
    private void updateLikes() {
        if (book != null) {
            if (book.getLiked().equals("1")) {
                likeButton.setImageResource(R.drawable.ic_like_red_png);
            } else {
                likeButton.setImageResource(R.drawable.ic_like_grey_png);
            }
            likesCounter.setText(book.getCoverUrl());
            updateLikerLayout(likerText2, likerText3, likerText4, likerText5, likerListLayout,
                    getString(R.string.bookViewContentTvLikerList2), lastLikerName,
                    getString(R.string.bookViewContentTvLikerList5),
                    Integer.parseInt(book.getCoverUrl().trim()), book.getLiked());
            likeButton.setClickable(true);
        }
    }

    /**
     * The parameters map to likerText2 through likerText5. Zero likes hides the block. When the
     * viewer has liked, 5 likes shows the count text with 3 and 2 likes hides the joining word and
     * count, while 1 shows only the "you" text without commas. When the viewer has not liked, 5
     * likes shows the count text with 4, and 1 like shows just the last liker.
     */
    private void updateLikerLayout(TextView likeUser1, TextView likeUser2, TextView andHim, TextView likeCount,
                                   RelativeLayout likerLayout, String likerStr1, String likerStr2, String likerStr3,
                                   int likerCount, String isLiked) {
        if (likerCount == 0) {
            likerLayout.setVisibility(View.GONE);
        } else {
            if (isLiked.equals("1")) {
                likeUser1.setVisibility(View.VISIBLE);
                if (likerCount > 2) {
                    likeCount.setText(likerStr3 + (likerCount - 2));
                } else {
                    if (likerCount == 1) {
                        likeUser1.setText(likerStr1.replaceAll(",", ""));
                        likeUser2.setVisibility(View.GONE);
                    }
                    andHim.setVisibility(View.GONE);
                    likeCount.setVisibility(View.GONE);
                }
            } else {
                likeUser1.setVisibility(View.GONE);
                if (likerCount > 1) {
                    likeCount.setText(likerStr3 + (likerCount - 1));
                } else {
                    andHim.setVisibility(View.GONE);
                    likeCount.setVisibility(View.GONE);
                }
            }
            likeUser2.setText(likerStr2);
            likerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the button on the viewer's own book, draws it in the followed or unfollowed style from
     * getDoUserFollow, and always re-enables it.
     */
    private void updateSubscribeButton() {
        if (String.valueOf(book.getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
            subscribeButton.setVisibility(View.GONE);
        } else {
            subscribeButton.setVisibility(View.VISIBLE);
        }

        if (book.getDoUserFollow().equals("1")) {
            subscribeButton.setBackground(getResources().getDrawable(R.drawable.home_page_btn_un_subscribe));
            subscribeButton.setTextColor(getResources().getColor(R.color.white));
            subscribeButton.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow));
        } else {
            subscribeButton.setBackground(getResources().getDrawable(R.drawable.home_page_btn_subscribe));
            subscribeButton.setTextColor(getResources().getColor(R.color.home_page_content_text));
            subscribeButton.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe));
        }
        subscribeButton.setClickable(true);
    }

    /**
     * Draws the bookmark icon from the stored "1"/"0" state and re-enables the button disabled by
     * the click.
     */
    private void updateBookmarkIcon() {
        if (book.getBookmarked().equals("1")) {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
        } else {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
        }
        bookmarkButton.setClickable(true);
    }

    /**
     * Cancels any pending toggle first, so only the latest request's onPostExecute flips the flag.
     */
    private void toggleEditorsChoice() {
        if (editorsChoiceTask != null) editorsChoiceTask.cancel(false);
        editorsChoiceTask = new ToggleEditorsChoiceTask();
        editorsChoiceTask.execute();
    }

    /**
     * Loads three typefaces from the app's assets and applies them to the static texts;
     * gilroyMedium is also read later by the snackbar and the chapter buttons.
     */
    private void applyTypefaces() {
        gilroyMedium = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        gilroyBold = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        gilroyRegular = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");

        toolbarTitle.setTypeface(gilroyRegular);
        bookNameView .setTypeface(gilroyBold);
        genreView .setTypeface(gilroyRegular);
        likesCounter .setTypeface(gilroyRegular);
        commentsCounter .setTypeface(gilroyRegular);
        viewsCounter .setTypeface(gilroyRegular);
        statusView .setTypeface(gilroyBold);
        statusDescription .setTypeface(gilroyRegular);
        limitsView .setTypeface(gilroyBold);
        limitsDescription .setTypeface(gilroyRegular);
        timeTextView .setTypeface(gilroyBold);
        timeDescription .setTypeface(gilroyRegular);
        publishedLabel .setTypeface(gilroyBold);
        publishedDescription .setTypeface(gilroyRegular);
        updatedLabel .setTypeface(gilroyBold);
        updatedDescription .setTypeface(gilroyRegular);
        readButton .setTypeface(gilroyBold);
        blockDescriptionButton .setTypeface(gilroyMedium);
        blockChapterButton .setTypeface(gilroyMedium);
        showHideButton .setTypeface(gilroyMedium);
        authorNameView .setTypeface(gilroyBold);
        subscribeButton .setTypeface(gilroyMedium);
        descriptionText .setTypeface(gilroyMedium);
        similarBooksLabel .setTypeface(gilroyMedium);
        commentsLabel .setTypeface(gilroyMedium);
        commentsCounter2 .setTypeface(gilroyMedium);
        commentEditText .setTypeface(gilroyMedium);
        showAllCommentsButton .setTypeface(gilroyMedium);

        // These two liker texts are looked up locally since only their font is set here.
        TextView likerText1 = findViewById(R.id.bookViewContentTvLikerList1);
        likerText1.setTypeface(gilroyMedium);
        TextView likerText4 = findViewById(R.id.bookViewContentTvLikerList4);
        likerText4.setTypeface(gilroyMedium);
        likerText2.setTypeface(gilroyBold);
        likerText3.setTypeface(gilroyBold);
        likerText5.setTypeface(gilroyBold);

        // Looks up the same ids initViews used, so the fields keep pointing at the same views.
        likerText2 = findViewById(R.id.bookViewContentTvLikerList2);
        likerText3 = findViewById(R.id.bookViewContentTvLikerList3);
        likerText5 = findViewById(R.id.bookViewContentTvLikerList5);
    }

    /**
     * Rebuilds the award row when the book has at least one award; with no awards the layout is
     * left as it is.
     */
    private void updateAwards(){
        if (book.isEditorsChoice() || book.isBestBook2018() || book.isBestBook2019()) {
            if (awardsLayout == null) {
                awardsLayout = findViewById(R.id.bookViewContentLlAwards);
            } else {
                awardsLayout.removeAllViews();
            }

            if (book.isEditorsChoice()) {
                // Inflating with a null parent means the row's own layout parameters are not
                // applied until addView gives it the parent's defaults.
                editorsChoiceAward = getLayoutInflater().inflate(R.layout.rv_award, null, false);

                TextView tvName = editorsChoiceAward.findViewById(R.id.rvAwardTvName);
                tvName.setText(R.string.bookViewMenuAddEditorsChoice);

                editorsChoiceAward.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each award opens AllHolderFragments with a "type" extra naming the
                        // matching book list, and the 2019 award also passes its year.
                        startActivity(new Intent(getApplicationContext(), AllHolderFragments.class)
                                .putExtra("type", "books_editors_choice"));
                    }
                });

                awardsLayout.addView(editorsChoiceAward);
            }

            if (book.isBestBook2018()) {
                bestBook2018Award = getLayoutInflater().inflate(R.layout.rv_award, null, false);

                TextView tvName = bestBook2018Award.findViewById(R.id.rvAwardTvName);
                tvName.setText(R.string.bestBook2018);

                bestBook2018Award.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), AllHolderFragments.class)
                                .putExtra("type", "best_books_2018"));
                    }
                });

                awardsLayout.addView(bestBook2018Award);
            }

            if (book.isBestBook2019()) {
                bestBook2019Award = getLayoutInflater().inflate(R.layout.rv_award, null, false);

                String title = getString(R.string.bestBookYear) + " 2019";
                TextView tvName = bestBook2019Award.findViewById(R.id.rvAwardTvName);
                tvName.setText(title);

                bestBook2019Award.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), AllHolderFragments.class)
                                .putExtra("type", "best_books_year")
                                .putExtra("best_books_year", "2019"));
                    }
                });

                awardsLayout.addView(bestBook2019Award);
            }
        }
    }
}
