/*
 * Shows a vertically scrolling feed of poems in a RecyclerView and pages more rows in from one of
 * four server list endpoints, picked by the "type" value. onCreate calls readIntentExtras, which
 * reads the extras, wires the views and calls setupPaging; that method runs the first load and
 * asks for another page whenever the last row comes into view. Each load task parses a JSON array
 * into BookSummary2 rows, appends them to the shared poems list, and then either creates the
 * adapter or notifies it. A second scroll listener and a child-attach listener slide a background
 * band so the cover of the poem being entered replaces the previous one. Cards let a logged-in
 * user like, unlike, bookmark, open comments or the author's profile, copy a link and, for
 * editors, toggle editors' choice; each action changes the row at once and then fires a background
 * request.
 */
package com.bravilia.android.poem;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.Constants;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.DebouncedClickListener;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver2;
import unnamed.LikeAnimator;

/**
 * All state lives in package-private activity fields shared by the adapter, the scroll listeners
 * and the AsyncTask subclasses. onPostExecute and the listeners run on the main thread, but
 * doInBackground also reads poems, fromPosition, genre, userId and firstPositionId from a worker
 * thread.
 */
public class PoemScrollView extends AppCompatActivity {

    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    /**
     * backgroundImage is given the new cover as soon as a later row attaches. backgroundImage2
     * gets that cover only when updateBackground finishes a transition, so until then it still
     * shows the previous poem's cover.
     */
    ImageView backgroundImage, backgroundImage2;
    /**
     * The layout whose top and bottom updateBackground moves on every scroll step while a
     * transition is pending. It is reset to backgroundImage's bounds when the transition ends.
     */
    RelativeLayout backgroundLayout;
    /**
     * The band edges computed in updateBackground from the attached child's edges and
     * backgroundImage2's height. They are kept in fields only so the branches in that method can
     * share them.
     */
    int backgroundTop, backgroundBottom;

    /**
     * The three large overlay images that playDislikeAnimation and playLikeAnimation show only
     * while their animations run.
     */
    AppCompatImageView bigDislikeRightImage;
    AppCompatImageView bigDislikeLeftImage;
    AppCompatImageView bigLikeImage;

    TextView titleView;
    ProgressBar progressBar;

    /**
     * isScrollingDown holds the sign of the last dy, and 0 counts as down. pendingBackgroundUpdate
     * is set when a row other than the first first-shown one attaches, and cleared when the band
     * slide completes. firstLoad makes mergePendingPoems act only once.
     */
    boolean isScrollingDown, pendingBackgroundUpdate, firstLoad = true;
    /**
     * currentPosition is the adapter position of the child that attached last. startPosition and
     * fromPosition are server offsets: fromPosition is the "from" value that the popular and new
     * loaders send. previousSize is the list size before a page is appended, for
     * notifyItemRangeInserted. screenHeight is in pixels.
     */
    int currentPosition, startPosition, fromPosition, previousSize, screenHeight;

    /**
     * The number of rows from the "proArray" extra that were prepended to poems. Those rows are
     * not part of the server's offset, so setupPaging subtracts this count when it computes the
     * next "from" value.
     */
    int extraPoemsCount;

    /**
     * type starts as "popularPoems", but readIntentExtras replaces it with the extra whenever any
     * extras exist. A null genre means no "genre" form field is sent.
     */
    String type = "popularPoems", genre, age18Label, userId, firstPositionId;

    /**
     * Colors are resolved once in readIntentExtras so binding does not look them up per row.
     * textColor is rewritten by every onBindViewHolder call and read later in that same call for
     * the text spans.
     */
    int whiteColor, silverColor, blackColor, coolGreyColor, textColor;

    /**
     * The list backing the adapter, so an index here is the adapter position. It only grows by
     * appending, except that mergePendingPoems inserts rows at the front once.
     */
    ArrayList<BookSummary2> poems = new ArrayList<>();

    PoemAdapter adapter;

    /**
     * isMovingForward says whether the last attached row lies after the previous one. isLoading
     * stops the end-of-list check from starting another page while one is in flight; each load
     * result clears it.
     */
    boolean isMovingForward, isLoading = false;
    /**
     * The child that attached last. It is cleared on detach so that updateBackground never reads
     * the edges of a view that has left the window.
     */
    View attachedView;
    ImageSize imageSize;

    /**
     * True until position 0 attaches for the first time. That first attach sets both background
     * images directly, without a slide.
     */
    boolean firstImageShown = true;

    /**
     * The last started task of each kind is kept so that a newer request can cancel it and
     * onDestroy can cancel what is still running. cancel(false) lets a running request finish but
     * stops its onPostExecute from being delivered.
     */
    PopularPoemsLoadTask popularLoadTask;
    NewPoemsLoadTask newLoadTask;
    EditorsChoiceLoadTask editorsLoadTask;
    UserPoemsLoadTask userPoemsLoadTask;
    EditorsChoiceTask editorsChoiceTask;
    AddBookmarkTask bookmarkAddTask;
    RemoveBookmarkTask bookmarkRemoveTask;
    LikePoemTask likeTask;
    UnlikePoemTask unlikeTask;

    /**
     * Rows passed in through the "proArray" extra. They wait here until the first page arrives and
     * are then put at the head of poems.
     */
    ArrayList<BookSummary2> extraPoems = new ArrayList<>();

    /**
     * Runs after a popular or new page has been appended, and acts only on its first call. With 3
     * extras and a first page of 10 rows, poems ends up with 13 entries: the extras at 0–2 and the
     * page at 3–12. On that first call adapter is still null, so the load task creates it over the
     * merged list.
     */
    private void mergePendingPoems() {
        if (firstLoad) {
            extraPoemsCount = extraPoems.size();
            if (extraPoems.size() != 0)
                for (int i = 0; i < extraPoems.size(); i++)
                    poems.add(i, extraPoems.get(i));
            firstLoad = false;
        }
    }

    /**
     * The task holds the BookSummary2 object, not its position, so the flag it flips stays on the
     * right poem even if rows shift. An earlier toggle that is still pending is cancelled first.
     */
    private void startEditorsChoiceToggle(BookSummary2 poem) {
        if (editorsChoiceTask != null) editorsChoiceTask.cancel(false);
        editorsChoiceTask = new EditorsChoiceTask(poem);
        editorsChoiceTask.execute();
    }

    /**
     * The position comes from getAdapterPosition at click time. The task reads poems at that index
     * again when its request is built.
     */
    private void startAddBookmark(int position) {
        if (poems.get(position) != null) {
            bookmarkAddTask = new AddBookmarkTask(position);
            bookmarkAddTask.execute();
        }
    }

    /**
     * Two images move apart horizontally, the left one by -1.6 and the right one by +1.6 of its
     * own width, while fading from opaque to clear. Each set's setDuration of 400 ms applies to
     * both of its child animations. Each image is visible only between the start and end callbacks
     * of its translate animation.
     */
    private void playDislikeAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // In the RELATIVE_TO_SELF values, -1.60F means the end point is 1.6 widths to the left of
        // the start; the Y values stay at 0, so there is no vertical movement.
        TranslateAnimation translateAnimationLeft = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1.60F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        translateAnimationLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimationLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigDislikeLeftImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bigDislikeLeftImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        TranslateAnimation translateAnimationRight = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1.60F,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        translateAnimationRight.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimationRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigDislikeRightImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bigDislikeRightImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet leftAnimationSet = new AnimationSet(true);
        leftAnimationSet.addAnimation(alphaAnimation);
        leftAnimationSet.addAnimation(translateAnimationLeft);
        leftAnimationSet.setDuration(400);

        AnimationSet rightAnimationSet = new AnimationSet(true);
        rightAnimationSet.addAnimation(alphaAnimation);
        rightAnimationSet.addAnimation(translateAnimationRight);
        rightAnimationSet.setDuration(400);

        // The two sets are started one right after the other, so the halves move at the same time.
        bigDislikeRightImage.startAnimation(rightAnimationSet);
        bigDislikeLeftImage.startAnimation(leftAnimationSet);
    }

    /**
     * Cancelling first means an editors' choice page still in flight is not appended after a newer
     * one. The same pattern is repeated for the three other list types below.
     */
    private void startEditorsChoiceLoad() {
        if (editorsLoadTask != null) editorsLoadTask.cancel(false);
        editorsLoadTask = new EditorsChoiceLoadTask();
        editorsLoadTask.execute();
    }

    private void startNewPoemsLoad() {
        if (newLoadTask != null) newLoadTask.cancel(false);
        newLoadTask = new NewPoemsLoadTask();
        newLoadTask.execute();
    }

    private void startPopularPoemsLoad() {
        if (popularLoadTask != null) popularLoadTask.cancel(false);
        popularLoadTask = new PopularPoemsLoadTask();
        popularLoadTask.execute();
    }

    private void startUserPoemsLoad() {
        if (userPoemsLoadTask != null) userPoemsLoadTask.cancel(false);
        userPoemsLoadTask = new UserPoemsLoadTask();
        userPoemsLoadTask.execute();
    }

    /**
     * Reads the launch extras and then does all view setup, so it must run after setContentView.
     * Extras are read first because setupPaging uses type for the first load and startPosition for
     * the first offset.
     */
    private void readIntentExtras() {
        if (getIntent().getExtras() != null) {
            startPosition = getIntent().getIntExtra("startPosition", 0);
            firstPositionId = getIntent().getStringExtra("firsPositionId");

            type = getIntent().getStringExtra("type");
            userId = getIntent().getStringExtra("userId");

            Log.e("clicked to to", "hasExtra " + getIntent().hasExtra("proArray"));

            // Each element of "proArray" is cast to BookSummary2, so the extra must hold only such
            // objects or the cast throws.
            if (getIntent().hasExtra("proArray")) {
                ArrayList<?> array = (ArrayList<?>) getIntent().getSerializableExtra("proArray");
                Log.e("clicked to to", "array " + array);
                for (int i = 0; i < array.size(); i++) {
                    Log.e("clicked to to", "array" + i + " " + ((BookSummary2) array.get(i)).getTitle());
                    extraPoems.add((BookSummary2) array.get(i));
                }
            }
            // A genre value of "0" means no genre filter. The extra must be present whenever any
            // extras are passed, because equals is called on it directly.
            if (!getIntent().getStringExtra("genre").equals("0"))
                genre = getIntent().getStringExtra("genre");
            else genre = null;

        }

        // The image loader is set up before setupChildAttachListeners or the adapter can call
        // ImageLoader.getInstance().displayImage.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // A vertical LinearLayoutManager. Its counts and first-visible position drive the
        // end-of-list check in setupPaging.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView = findViewById(R.id.poemScrollViewRv);
        backgroundImage = findViewById(R.id.poemScrollViewBg);
        backgroundImage2 = findViewById(R.id.poemScrollViewBg2);

        recyclerView.setLayoutManager(layoutManager);

        whiteColor = getResources().getColor(R.color.white);
        silverColor = getResources().getColor(R.color.silver);
        blackColor = getResources().getColor(R.color.black);
        coolGreyColor = getResources().getColor(R.color.cool_grey);

        backgroundLayout = findViewById(R.id.poemScrollViewRlBg2);
        progressBar = findViewById(R.id.poemScrollViewProgressBar);

        bigLikeImage = findViewById(R.id.poemScrollViewBigLike);
        bigDislikeLeftImage = findViewById(R.id.poemScrollViewBigDisLikeLeft);
        bigDislikeRightImage = findViewById(R.id.poemScrollViewBigDisLikeRight);

        findViewById(R.id.poemScrollViewBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onBackPressed is followed by finish, which closes the activity even if the back
                // handling does not.
                onBackPressed();
                finish();
            }
        });

        // The age label is read once and put in front of the text of poems whose age status is "1"
        // in onBindViewHolder.
        age18Label = getString(R.string.age18);

        // setupPaging only starts an asynchronous load; the adapter is created later in
        // onPostExecute. So setupChildAttachListeners still sets screenHeight before the first
        // view holder is built.
        setupPaging();
        setupChildAttachListeners();
    }

    /**
     * poems is still empty here, so the first offset equals startPosition; with startPosition 20
     * the first request asks for rows from 20.
     */
    private void setupPaging() {
        fromPosition = poems.size() + startPosition;

        // This first load does not set isLoading, but until the adapter exists the item count is
        // 0, first visible is -1 and the check below is false.
        loadPoems();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading) {
                    // The end counts as reached when the visible children plus the first visible
                    // index cover the whole item count. For example, 10 items with the first
                    // visible at 9 and 1 visible child gives 10 ≥ 10.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        // End has been reached
                        isLoading = true;
                        // Worked offset: startPosition 20, 3 prepended extras and 10 server rows
                        // give poems.size() 13, so the next "from" is 13 + 20 - 3 = 30. The
                        // editors' choice and user loaders ignore this field and send poems.size()
                        // instead.
                        fromPosition = poems.size() + startPosition - extraPoemsCount;
                        loadPoems();
                    }
                }
            }
        });
    }

    /**
     * Sets screenHeight, which the view holder constructor uses, and the ImageSize target for
     * cover loads. It then adds a scroll listener that moves the background band and an attach
     * listener that picks the cover to show.
     */
    private void setupChildAttachListeners() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Display.getSize gives the usable size in pixels; each card's minimum height is derived
        // from the y value.
        screenHeight = size.y;

        imageSize = new ImageSize(Constants.smallImageSize, Constants.maxImageSize);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Every scroll step, including the ones that only end a slide, goes through
                // updateBackground with the raw dy.
                updateBackground(dy);
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                attachedView = view;

                int position = recyclerView.getChildAdapterPosition(view);

                // Direction is taken from positions. If current is 4, attaching 5 means forward
                // and attaching 3 means backward. When the same position attaches again there is
                // no position change, so the last scroll sign decides.
                isMovingForward = currentPosition < position;
                if (currentPosition == position) isMovingForward = isScrollingDown;

                currentPosition = position;

                // The first time row 0 shows, both images are set to its cover at once, so there
                // is nothing to slide. cancelDisplayTask runs before each image is reset so an
                // older pending load cannot overwrite it afterwards.
                if (currentPosition == 0 && firstImageShown) {
                    firstImageShown = false;

                    ImageLoader.getInstance().cancelDisplayTask(backgroundImage2);
                    backgroundImage2.setImageBitmap(null);
                    backgroundImage2.setImageDrawable(null);

                    // An empty cover URL was set by the load tasks when there is no cover. It gets
                    // the plain white drawable with no filter; a real cover is dimmed with the
                    // black_50 color filter.
                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        backgroundImage2.setColorFilter(null);
                        backgroundImage2.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {
                        backgroundImage2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), backgroundImage2, imageSize);
                    }

                    ImageLoader.getInstance().cancelDisplayTask(backgroundImage);
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setImageDrawable(null);

                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        backgroundImage.setColorFilter(null);
                        backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {
                        backgroundImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), backgroundImage, imageSize);
                    }

                } else {

                    // For any other attach, only backgroundImage gets the new cover, and the
                    // pending flag makes updateBackground slide the band until backgroundImage2
                    // can be switched too.
                    pendingBackgroundUpdate = true;
                    Log.e("ChildViewAttached", "ChildViewAttached");

                    ImageLoader.getInstance().cancelDisplayTask(backgroundImage);

                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        backgroundImage.setColorFilter(null);
                        backgroundImage.setImageBitmap(null);
                        backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {
                        backgroundImage.setImageDrawable(null);
                        backgroundImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), backgroundImage, imageSize);
                    }

                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Only the view that attached last is forgotten. updateBackground then falls back
                // to backgroundImage's own bounds.
                if (view == attachedView) attachedView = null;
            }
        });
    }

    /**
     * Same pattern as startAddBookmark: the task re-reads poems at this position when its request
     * is built.
     */
    private void startLikePoem(int position) {
        if (poems.get(position) != null) {
            likeTask = new LikePoemTask(position);
            likeTask.execute();
        }
    }

    /**
     * Shows the progress bar and starts the loader that matches type; each loader's onPostExecute
     * hides the bar. A type other than the four listed starts nothing and leaves the bar visible.
     */
    private void loadPoems() {
        progressBar.setVisibility(View.VISIBLE);

        switch (type) {
            case "popularPoems":
                startPopularPoemsLoad();
                break;
            case "newPoems":
                startNewPoemsLoad();
                break;
            case "editorsChoicePoems":
                startEditorsChoiceLoad();
                break;
            case "userPoems":
                startUserPoemsLoad();
                break;
        }
    }


    /**
     * Same pattern as startAddBookmark, for the remove request.
     */
    private void startRemoveBookmark(int position) {
        if (poems.get(position) != null) {
            bookmarkRemoveTask = new RemoveBookmarkTask(position);
            bookmarkRemoveTask.execute();
        }
    }


    /**
     * A pop-in, then a pop-out. The image grows from 0 to full size about its center over 300 ms
     * with overshoot. When that ends, a 300 ms shrink back to 0 starts after a 100 ms offset and
     * hides the image when done.
     */
    private void playLikeAnimation() {
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(300);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigLikeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation animation2 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                animation2.setDuration(300);
                animation2.setInterpolator(new AccelerateDecelerateInterpolator());
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bigLikeImage.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                animation2.setStartOffset(100);

                bigLikeImage.startAnimation(animation2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bigLikeImage.startAnimation(animation);
    }

    /**
     * Runs only while a transition is pending, and moves backgroundLayout with the edge of the
     * entering card. Going forward, the band sits just above the new card's top: a card top of
     * 1500 and an image height of 1920 give 1500 - 1920 = -420 to 1500. Going backward, the band
     * starts at the card's bottom and extends one image height below it. The slide ends once the
     * band has left the screen; then backgroundImage2 gets the current cover and the layout goes
     * back to backgroundImage's bounds, so both images show the same poem.
     */
    private void updateBackground(int scrolled) {
        isScrollingDown = scrolled >= 0;

        if (pendingBackgroundUpdate) {
            if (attachedView != null) {
                if (isMovingForward) {
                    backgroundTop = attachedView.getTop() - backgroundImage2.getHeight();
                    backgroundBottom = attachedView.getTop();
                } else {
                    backgroundTop = attachedView.getBottom();
                    backgroundBottom = attachedView.getBottom() + backgroundImage2.getHeight();
                }
            } else {
                backgroundTop = backgroundImage.getTop();
                backgroundBottom = backgroundImage.getBottom();
            }

            if (isScrollingDown) {
                // Scrolling down, the band follows the card while moving forward or while the band
                // top is still below 0. A backward transition scrolled down past that point is cut
                // short by snapping the band back to full size.
                if (isMovingForward || backgroundTop > 0) {
                    backgroundLayout.setTop(backgroundTop);
                    backgroundLayout.setBottom(backgroundBottom);
                } else {
                    backgroundTop = backgroundImage.getTop();
                    backgroundBottom = backgroundImage.getBottom();
                    backgroundLayout.setTop(backgroundTop);
                    backgroundLayout.setBottom(backgroundBottom);
                    pendingBackgroundUpdate = false;
                }

                // Scrolling down finishes once the band bottom reaches 0 or less, which means it
                // has slid off the top.
                if (backgroundLayout.getBottom() <= 0) {
                    pendingBackgroundUpdate = false;

                    ImageLoader.getInstance().cancelDisplayTask(backgroundImage2);

                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        backgroundImage2.setColorFilter(null);
                        backgroundImage2.setImageBitmap(null);
                        backgroundImage2.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {
                        backgroundImage2.setImageDrawable(null);
                        backgroundImage2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), backgroundImage2, imageSize);
                    }

                    backgroundLayout.setTop(backgroundImage.getTop());
                    backgroundLayout.setBottom(backgroundImage.getBottom());
                }
            } else {
                // This mirrors the downward branch. Scrolling up, the band follows while moving
                // backward or while its top is above 0; otherwise it snaps back and the slide
                // ends.
                if (!isMovingForward || backgroundTop < 0) {
                    backgroundLayout.setTop(backgroundTop);
                    backgroundLayout.setBottom(backgroundBottom);
                } else {
                    backgroundTop = backgroundImage.getTop();
                    backgroundBottom = backgroundImage.getBottom();

                    backgroundLayout.setTop(backgroundTop);
                    backgroundLayout.setBottom(backgroundBottom);
                    pendingBackgroundUpdate = false;
                }

                // Scrolling up finishes once the band top reaches the bottom of backgroundImage.
                // For example, a previous card whose bottom moves from 300 down to 1920 carries
                // the band top with it until it reaches an image bottom of 1920.
                if (backgroundImage.getBottom() <= backgroundLayout.getTop()) {
                    pendingBackgroundUpdate = false;

                    ImageLoader.getInstance().cancelDisplayTask(backgroundImage2);

                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        backgroundImage2.setColorFilter(null);
                        backgroundImage2.setImageBitmap(null);
                        backgroundImage2.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {
                        backgroundImage2.setImageDrawable(null);
                        backgroundImage2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), backgroundImage2, imageSize);
                    }

                    backgroundLayout.setTop(backgroundImage.getTop());
                    backgroundLayout.setBottom(backgroundImage.getBottom());

                }
            }
        }
    }

    /**
     * Same pattern as startAddBookmark, for the unlike request.
     */
    private void startUnlikePoem(int position) {
        if (poems.get(position) != null) {
            unlikeTask = new UnlikePoemTask(position);
            unlikeTask.execute();
        }
    }


    /**
     * colorStatus is a color resource id and is resolved with getColor, not a color value. The
     * text view is found by the snackbar_text id from the material library.
     */
    public void showSnackbar(String msg, int colorStatus) {
        Snackbar snackbar = Snackbar
                .make(getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT);

        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);

        sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        textView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        textView.setTextColor(getResources().getColor(colorStatus));
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poem_scroll_view);

        // setContentView must come first because readIntentExtras looks up views with
        // findViewById.
        readIntentExtras();
    }

    @Override
    protected void onDestroy() {
        // Cancels the stored loader, bookmark and like tasks, so their onPostExecute is not
        // delivered to a destroyed activity.
        super.onDestroy();

        if (popularLoadTask != null) popularLoadTask.cancel(false);
        if (newLoadTask != null) newLoadTask.cancel(false);
        if (editorsLoadTask != null) editorsLoadTask.cancel(false);
        if (userPoemsLoadTask != null) userPoemsLoadTask.cancel(false);
        if (bookmarkAddTask != null) bookmarkAddTask.cancel(false);
        if (bookmarkRemoveTask != null) bookmarkRemoveTask.cancel(false);
        if (likeTask != null) likeTask.cancel(false);
        if (unlikeTask != null) unlikeTask.cancel(false);

    }


    /**
     * Binds poems[position] into full-screen cards. Click handlers call
     * holder.getAdapterPosition() when clicked rather than keeping the bound position, so a row
     * that moved after binding still acts on its current index.
     */
    public class PoemAdapter extends RecyclerView.Adapter<PoemAdapter.PoemViewHolder> {
        @Override
        public PoemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poem_scroll_view_adapter, parent, false);
            return new PoemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PoemViewHolder holder, int position) {
            holder.titleView.setText(poems.get(position).getTitle());
            // The author line shows getUserLastName, which the load tasks fill with the composed
            // first and last name, or with the username when both are missing.
            holder.authorNameView.setText(poems.get(position).getUserLastName());

            // Counts come as strings; "0" is shown as an empty label instead of a zero.
            if (!poems.get(position).getLikes().equals("0")) {
                holder.likeCountView.setText(poems.get(position).getLikes());
            } else {
                holder.likeCountView.setText("");
            }

            if (!poems.get(position).getCommentsCount().equals("0")) {
                holder.commentCountView.setText(poems.get(position).getCommentsCount());
            } else {
                holder.commentCountView.setText("");
            }

            if (!poems.get(position).getUserAvatar().isEmpty()) {
                // Avatars use an empty-avatar placeholder for empty, failed and loading states,
                // are cached on disk but not in memory, are decoded as RGB_565 and fade in over
                // 300 ms.
                ImageLoader.getInstance().displayImage(poems.get(position).getUserAvatar(), holder.authorAvatar, new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.empty_avatar)
                        .showImageOnFail(R.drawable.empty_avatar)
                        .showImageOnLoading(R.drawable.empty_avatar)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
            } else {
                holder.authorAvatar.setImageResource(R.drawable.empty_avatar);
            }

            holder.authorDataLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                            .putExtra("userId", poems.get(holder.getAdapterPosition()).getUserId()));
                }
            });

            // A card with a cover has a dimmed image behind it, so all text and icons are white;
            // without a cover the text is black and the counts are grey. The bookmark tint is set
            // only when the poem is not bookmarked, because a bookmarked icon has its filter
            // cleared further down.
            if (!poems.get(position).getCoverUrl().isEmpty()) {

                holder.titleView.setTextColor(whiteColor);
                holder.textView.setTextColor(whiteColor);
                holder.authorNameView.setTextColor(whiteColor);
                holder.likeCountView.setTextColor(whiteColor);
                holder.commentCountView.setTextColor(whiteColor);
                holder.commentIcon.setColorFilter(whiteColor);

                textColor = whiteColor;

                if (!poems.get(position).getBookmarked().equals("1"))
                    holder.bookmarkIcon.setColorFilter(whiteColor);
            } else {

                holder.titleView.setTextColor(blackColor);
                holder.textView.setTextColor(blackColor);
                holder.authorNameView.setTextColor(coolGreyColor);
                holder.likeCountView.setTextColor(coolGreyColor);
                holder.commentCountView.setTextColor(coolGreyColor);
                holder.commentIcon.setColorFilter(silverColor);

                textColor = getResources().getColor(R.color.cool_grey_two);

                if (!poems.get(position).getBookmarked().equals("1"))
                    holder.bookmarkIcon.setColorFilter(silverColor);
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Span example without the age label: text of length 50 followed by "\n" and a date
            // gives a span from 50 to the end, which colors the newline and the date. With a
            // 3-character age label the string is label, "\n", text, "\n", date. The label span
            // covers 0–3, and startPos becomes 50 + 3 + 1 = 54, the newline before the date.
            int startPos = poems.get(position).getText().length();

            if (poems.get(position).getAgeStatus().equals("1")) {
                ssb.append(age18Label);

                ssb.append("\n");
                ssb.setSpan(new ForegroundColorSpan(textColor), 0, age18Label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startPos = startPos + age18Label.length() + 1;
            }

            ssb.append(poems.get(position).getText());
            ssb.append("\n");
            // The date shown is createdAt, which every loader fills from the "created_at" key,
            // formatted by DateFormatter.formatShortDate.
            ssb.append(DateFormatter.getInstance().formatShortDate(poems.get(position).getCreatedAt()));
            ssb.setSpan(new ForegroundColorSpan(textColor), startPos, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textView.setText(ssb);

            if (poems.get(position).getBookmarked().equals("1")) {
                holder.bookmarkIcon.clearColorFilter();
                holder.bookmarkIcon.setImageResource(R.drawable.ic_poem_in_bookmark_red_21_28);
            } else
                holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_poem_no_bg_gray_21_28);

            // Logged-in state comes from the "is_login" flag in the "settings" preferences. The
            // row's model and icon change first and the request follows. If the request fails, the
            // task only shows a connection snackbar, and the row keeps its new state.
            holder.bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                        if (poems.get(holder.getAdapterPosition()).getBookmarked().equals("1")) {
                            if (!poems.get(holder.getAdapterPosition()).getCoverUrl().isEmpty()) {
                                holder.bookmarkIcon.setColorFilter(whiteColor);
                            } else {
                                holder.bookmarkIcon.setColorFilter(silverColor);
                            }
                            poems.get(holder.getAdapterPosition()).setBookmarked("0");
                            holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_poem_no_bg_gray_21_28);
                            startRemoveBookmark(holder.getAdapterPosition());
                        } else {
                            holder.bookmarkIcon.clearColorFilter();
                            holder.bookmarkIcon.setImageResource(R.drawable.ic_poem_in_bookmark_red_21_28);
                            poems.get(holder.getAdapterPosition()).setBookmarked("1");
                            startAddBookmark(holder.getAdapterPosition());
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                    }
                }
            });

            if (poems.get(position).getLiked().equals("1"))
                holder.likeIcon.setImageResource(R.drawable.ic_poem_liked_red_28_26);
            else holder.likeIcon.setImageResource(R.drawable.ic_like_poem_red_28_26);

            // Toggling a like changes the count string by one: "5" becomes "4" on unlike and "6"
            // on like, and a result of "0" shows an empty label. Integer.parseInt throws if likes
            // is not a plain number.
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                        if (poems.get(holder.getAdapterPosition()).getLiked().equals("1")) {
                            holder.likeIcon.setImageResource(R.drawable.ic_like_poem_red_28_26);
                            new LikeAnimator(holder.likeIcon);
                            poems.get(holder.getAdapterPosition()).setLiked("0");
                            poems.get(holder.getAdapterPosition()).setLikes(String.valueOf(Integer.parseInt(poems.get(holder.getAdapterPosition()).getLikes()) - 1));

                            if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0"))
                                holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                            else holder.likeCountView.setText("");
                            startUnlikePoem(holder.getAdapterPosition());
                        } else {
                            holder.likeIcon.setImageResource(R.drawable.ic_poem_liked_red_28_26);
                            new LikeAnimator(holder.likeIcon);
                            poems.get(holder.getAdapterPosition()).setLiked("1");
                            poems.get(holder.getAdapterPosition()).setLikes(String.valueOf(Integer.parseInt(poems.get(holder.getAdapterPosition()).getLikes()) + 1));

                            if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0"))
                                holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                            else holder.likeCountView.setText("");
                            startLikePoem(holder.getAdapterPosition());
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                    }
                }
            });

            // A double tap on the card body runs the same toggle as the like icon and also plays
            // the large like or dislike animation over the screen. The one listener instance is
            // shared by the wrapper and the text view below.
            DebouncedClickListener debouncedClickListener = new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View view) {
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                        if (poems.get(holder.getAdapterPosition()).getLiked().equals("1")) {
                            holder.likeIcon.setImageResource(R.drawable.ic_like_poem_red_28_26);
                            new LikeAnimator(holder.likeIcon);
                            playDislikeAnimation();
                            poems.get(holder.getAdapterPosition()).setLiked("0");
                            poems.get(holder.getAdapterPosition()).setLikes(String.valueOf(Integer.parseInt(poems.get(holder.getAdapterPosition()).getLikes()) - 1));

                            if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0"))
                                holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                            else holder.likeCountView.setText("");
                            startUnlikePoem(holder.getAdapterPosition());
                        } else {
                            holder.likeIcon.setImageResource(R.drawable.ic_poem_liked_red_28_26);
                            new LikeAnimator(holder.likeIcon);
                            playLikeAnimation();
                            poems.get(holder.getAdapterPosition()).setLiked("1");
                            poems.get(holder.getAdapterPosition()).setLikes(String.valueOf(Integer.parseInt(poems.get(holder.getAdapterPosition()).getLikes()) + 1));

                            if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0"))
                                holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                            else holder.likeCountView.setText("");
                            startLikePoem(holder.getAdapterPosition());
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                    }
                }
            };


            holder.wrapperLayout.setOnClickListener(debouncedClickListener);
            holder.textView.setOnClickListener(debouncedClickListener);

            holder.commentIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The comments screen gets the poem id, the author id and the title as extras.
                    startActivity(new Intent(getApplicationContext(), PoemShowAllComments.class)
                            .putExtra("poemId", poems.get(holder.getAdapterPosition()).getId())
                            .putExtra("poemAuthorId", poems.get(holder.getAdapterPosition()).getUserId())
                            .putExtra("poemTitle", poems.get(holder.getAdapterPosition()).getTitle())
                    );
                }
            });

            // The menu listener is created once per holder in its constructor and is only
            // reattached here.
            holder.menuButton.setOnClickListener(holder.menuClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull PoemViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (payloads.get(0).equals("update_editor_choice")) {
                    holder.bindEditorMenu(poems.get(position));
                }
            }
        }

        @Override
        public int getItemCount() {
            if (poems == null) return 0;
            return poems.size();
        }

        @Override
        public long getItemId(int position) {
            Log.e("item id", position + "");
            // Logs and returns the base class value; this adapter does not set stable ids.
            return super.getItemId(position);
        }

        /**
         * Holds the card views and the two editors' choice menu items. Those items are null until
         * the popup menu has been opened once for this holder.
         */
        public class PoemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            CircleImageView authorAvatar;
            TextView authorNameView;
            AutoLinkTextView textView;
            RelativeLayout authorDataLayout;
            TextView likeCountView, commentCountView;
            ImageView likeIcon, bookmarkIcon, commentIcon;
            RelativeLayout wrapperLayout;
            ImageButton menuButton;
            View.OnClickListener menuClickListener;
            MenuItem addEditorsChoiceItem, removeEditorsChoiceItem;

            public PoemViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.poemScrollViewAdapterTitle);
                authorAvatar = itemView.findViewById(R.id.poemScrollViewAdapterAuthorAvatar);
                authorNameView = itemView.findViewById(R.id.poemScrollViewAdapterAuthorName);
                textView = itemView.findViewById(R.id.poemScrollViewAdapterText);
                likeCountView = itemView.findViewById(R.id.poemViewTvLike);
                commentCountView = itemView.findViewById(R.id.poemViewTvComment);
                likeIcon = itemView.findViewById(R.id.poemViewIvLike);
                bookmarkIcon = itemView.findViewById(R.id.poemViewIvBookmark);
                commentIcon = itemView.findViewById(R.id.poemViewIvComment);
                authorDataLayout = itemView.findViewById(R.id.poemScrollViewAdapterAuthorData);
                wrapperLayout = itemView.findViewById(R.id.poemScrollViewWrapper);
                menuButton = itemView.findViewById(R.id.poemScrollViewAdapterBtnMenu);

                // Each card is at least 100 px taller than the screen, so at most one card's edge
                // crosses the screen at a time, which is what the background slide tracks.
                wrapperLayout.setMinimumHeight(screenHeight + 100);

                menuClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup uses the activity as its context and anchors to this card's
                        // menu button. Its items are looked up and their visibility set before
                        // show, so an editor sees only the valid editors' choice action.
                        PopupMenu popup = new PopupMenu(getAdapter().getScrollView(), menuButton);

                        popup.getMenuInflater().inflate(R.menu.poem_scroll_view_menu, popup.getMenu());
                        addEditorsChoiceItem = popup.getMenu().findItem(R.id.poemViewMenuAddEditorsChoice);
                        removeEditorsChoiceItem = popup.getMenu().findItem(R.id.poemViewMenuRemoveEditorsChoice);

                        bindEditorMenu(getAdapter().getScrollView().poems.get(getAdapterPosition()));

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.poemViewMenuCopy:
                                        getAdapter().copyLink(getAdapter().getScrollView().poems.get(getAdapterPosition()));
                                        break;
                                    // Add and remove both call the same toggle; EditorsChoiceTask
                                    // decides from the poem's current flag which one to send.
                                    // Users without both the "is_login" and "login_is_editor"
                                    // flags get no action, and the click is still consumed by
                                    // returning true.
                                    case R.id.poemViewMenuAddEditorsChoice:
                                        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                                            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                                                getAdapter().getScrollView().startEditorsChoiceToggle(getAdapter().getScrollView().poems.get(getAdapterPosition()));
                                            }
                                        }
                                        break;
                                    case R.id.poemViewMenuRemoveEditorsChoice:
                                        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                                            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                                                getAdapter().getScrollView().startEditorsChoiceToggle(getAdapter().getScrollView().poems.get(getAdapterPosition()));
                                            }
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                };
            }

            /**
             * Only logged-in editors have the items changed. When isHasCover is true (the load
             * tasks set it from "editors_choice" being "1"), the remove item is shown and the add
             * item hidden; otherwise the opposite. For other users the items keep their inflated
             * visibility.
             */
            public void bindEditorMenu(BookSummary2 poem) {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                        if (poem != null) {

                            if (addEditorsChoiceItem != null && removeEditorsChoiceItem != null) {
                                if (poem.isHasCover()) {
                                    addEditorsChoiceItem.setVisible(false);
                                    removeEditorsChoiceItem.setVisible(true);
                                } else {
                                    addEditorsChoiceItem.setVisible(true);
                                    removeEditorsChoiceItem.setVisible(false);
                                }
                            } else
                                Log.e("Editors", "Add != null " + (addEditorsChoiceItem != null) + " Remove != null " + (removeEditorsChoiceItem != null));


                        } else {
                            Log.e("Editors", "poem is null");
                        }

                    }
                }
            }

            final PoemAdapter getAdapter() {
                return PoemAdapter.this;
            }
        }

        final PoemScrollView getScrollView() {
            return PoemScrollView.this;
        }


        /**
         * Builds a link only when getFeatured is non-empty; the load tasks fill that field from
         * the "slug" key. The path uses getUserFirstName, which holds the "username" key,
         * lowercased and trimmed, then "/poem/" and the slug, also lowercased and trimmed. For
         * example " AbC " becomes "abc".
         */
        private void copyLink(BookSummary2 bookSummary2) {
            if (bookSummary2 != null) {
                if (bookSummary2.getFeatured() != null && !bookSummary2.getFeatured().isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {

                        String url = "https://www.poetryhub.example/" +
                                bookSummary2.getUserFirstName().toLowerCase().trim() + "/poem/" +
                                bookSummary2.getFeatured().toLowerCase().trim();

                        ClipData clip = ClipData.newPlainText("PoetryHub", url);

                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(PoemScrollView.this, R.string.linkIsCopy, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Loads one page of popular poems. The form sends "from" as fromPosition and "count_plus_one"
     * as "1", plus the user id, the content languages and the genre when each is set.
     * doInBackground returns the body on HTTP 200 and "" on any other code or an IOException, so
     * onPostExecute treats "" as failure.
     */
    private class PopularPoemsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(fromPosition))
                    .addFormDataPart("count_plus_one", "1");

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                postData.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            if (!getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals("")) {
                postData.addFormDataPart("languages", getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));
            }

            if (genre != null) {
                postData.addFormDataPart("genre", genre);
            }

            // The later .post() call replaces the empty body given to .method(), so the form built
            // above is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/get_popular_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        // The body is read fully and then closed, so the connection goes back to
                        // the shared client.
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            // On failure only isLoading is cleared; nothing is appended and the next scroll to the
            // end asks for the same offset again.
            if (result.isEmpty()) {
                isLoading = false;
                return;
            }

            Log.e("популярные поемы доп.", result);
            try {
                JSONArray array = new JSONArray(result);
                // The size before this page is recorded so the adapter can be told exactly which
                // range was inserted.
                previousSize = poems.size();
                for (int i = 0; i < array.length(); i++) {
                    BookSummary2 b = new BookSummary2();
                    b.setId(array.getJSONObject(i).getString("id"));
                    b.setUserId(array.getJSONObject(i).getString("user_id"));
                    b.setViews(array.getJSONObject(i).getString("views"));
                    b.setTitle(array.getJSONObject(i).getString("title"));
                    b.setText(array.getJSONObject(i).getString("text"));
                    // Several server keys go to setters with other names: "status" to slug,
                    // "genres" to coverThumb, "updated_at" to sortOrder, "date_publish" to
                    // updatedAt, "slug" to featured, and "editors_choice" equal to "1" to
                    // hasCover. getString throws JSONException if a key is missing.
                    b.setSlug(array.getJSONObject(i).getString("status"));
                    b.setCoverUrl(array.getJSONObject(i).getString("cover"));
                    b.setCoverThumb(array.getJSONObject(i).getString("genres"));
                    b.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    b.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                    b.setCreatedAt(array.getJSONObject(i).getString("created_at"));
                    b.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                    b.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                    b.setUserFirstName(array.getJSONObject(i).getString("username"));
                    b.setLang(array.getJSONObject(i).getString("lang"));
                    b.setCopyright(array.getJSONObject(i).getString("copyright"));
                    b.setLikes(array.getJSONObject(i).getString("likes"));
                    b.setCommentsCount(array.getJSONObject(i).getString("comments"));
                    b.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                    b.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    b.setFeatured(array.getJSONObject(i).getString("slug"));
                    b.setHasCover(array.getJSONObject(i).getString("editors_choice").equals("1"));

                    // Names arrive as the literal string "null" when absent. A first name of "A"
                    // and a last name of "B" give "A B"; a first name only gives "A " with a
                    // trailing space. When both are "null" the result is empty and the username is
                    // used; an empty first name with a "null" last name gives " ", which also
                    // falls back.
                    String name = (array.getJSONObject(i).getString("first_name").equals("null") ? "" : array.getJSONObject(i).getString("first_name").trim() + " ");
                    name = (name + (array.getJSONObject(i).getString("last_name").equals("null") ? "" : array.getJSONObject(i).getString("last_name").trim()));

                    if (name.equals(" ") || name.isEmpty())
                        name = array.getJSONObject(i).getString("username");

                    b.setUserLastName(name);

                    String coverUrl = b.getCoverUrl();
                    // A cover of "null", "" or " " becomes ""; the adapter and the background code
                    // read "" as no cover. Other values are turned into an absolute URL under the
                    // author's covers folder. This loader also starts a fetch at imageSize with no
                    // listener, so the image is ready before the card appears.
                    if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                        coverUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/covers/" + coverUrl;
                        b.setCoverUrl(coverUrl);
                        ImageLoader.getInstance().loadImage(b.getCoverUrl(), imageSize, null);
                    } else b.setCoverUrl("");

                    String avatarUrl = b.getUserAvatar();

                    // Avatar values follow the same rule, under the author's avatar folder; ""
                    // makes the adapter show the empty-avatar drawable.
                    if (!avatarUrl.equals("null") && !avatarUrl.isEmpty() && !avatarUrl.equals(" ")) {
                        avatarUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/avatar/" + avatarUrl;
                        b.setUserAvatar(avatarUrl);
                    } else b.setUserAvatar("");

                    // The genres string is split on ";" and index 0 is skipped. "a;b;c" resolves b
                    // and c and joins their names with ", ". A value with no ";" sets no genre
                    // names.
                    String[] genres = b.getCoverThumb().split(";");

                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            b.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[j])));
                        } else {
                            b.setGenreNames(b.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[j])));
                        }
                    }

                    poems.add(b);
                }

                // The prepended rows are inserted after this page is appended and before the
                // adapter exists, so on the first load the adapter is created over the merged
                // list.
                mergePendingPoems();

                // The first page creates and attaches the adapter; later pages notify the appended
                // range. With previousSize 13 and 10 new rows the call is
                // notifyItemRangeInserted(13, 10).
                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else adapter.notifyItemRangeInserted(previousSize, poems.size() - previousSize);

                isLoading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
            }
        }
    }

    /**
     * Same flow as the popular loader, but it also sends "firs_position_id" when that extra was
     * given, and it does not prefetch covers.
     */
    private class NewPoemsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(fromPosition))
                    .addFormDataPart("count_plus_one", "1");

            // fromPosition and firstPositionId are logged to trace which page was requested.
            Log.e("fromPosition", "" + fromPosition);

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                postData.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            if (!getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals("")) {
                postData.addFormDataPart("languages", getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));
            }

            if (genre != null) {
                postData.addFormDataPart("genre", genre);
            }
            Log.e("firsPositionId", "" + firstPositionId);

            if (firstPositionId != null) {
                postData.addFormDataPart("firs_position_id", firstPositionId);
            }

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/get_new_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            if (result.isEmpty()) {
                isLoading = false;
                return;
            }

            Log.e("new поемы доп.", result);

            try {
                JSONArray array = new JSONArray(result);
                previousSize = poems.size();
                for (int i = 0; i < array.length(); i++) {
                    BookSummary2 b = new BookSummary2();
                    b.setId(array.getJSONObject(i).getString("id"));
                    b.setUserId(array.getJSONObject(i).getString("user_id"));
                    b.setViews(array.getJSONObject(i).getString("views"));
                    b.setTitle(array.getJSONObject(i).getString("title"));
                    b.setText(array.getJSONObject(i).getString("text"));
                    b.setSlug(array.getJSONObject(i).getString("status"));
                    b.setCoverUrl(array.getJSONObject(i).getString("cover"));
                    b.setCoverThumb(array.getJSONObject(i).getString("genres"));
                    b.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    b.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                    b.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                    b.setCreatedAt(array.getJSONObject(i).getString("created_at"));
                    b.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                    b.setUserFirstName(array.getJSONObject(i).getString("username"));
                    b.setLang(array.getJSONObject(i).getString("lang"));
                    b.setCopyright(array.getJSONObject(i).getString("copyright"));
                    b.setLikes(array.getJSONObject(i).getString("likes"));
                    b.setCommentsCount(array.getJSONObject(i).getString("comments"));
                    b.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                    b.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    b.setFeatured(array.getJSONObject(i).getString("slug"));
                    b.setHasCover(array.getJSONObject(i).getString("editors_choice").equals("1"));

                    String name = (array.getJSONObject(i).getString("first_name").equals("null") ? "" : array.getJSONObject(i).getString("first_name").trim() + " ");
                    name = (name + (array.getJSONObject(i).getString("last_name").equals("null") ? "" : array.getJSONObject(i).getString("last_name").trim()));

                    if (name.equals(" ") || name.isEmpty())
                        name = array.getJSONObject(i).getString("username");

                    b.setUserLastName(name);

                    String coverUrl = b.getCoverUrl();
                    if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                        coverUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/covers/" + coverUrl;
                        b.setCoverUrl(coverUrl);
                    } else b.setCoverUrl("");

                    String avatarUrl = b.getUserAvatar();

                    if (!avatarUrl.equals("null") && !avatarUrl.isEmpty() && !avatarUrl.equals(" ")) {
                        avatarUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/avatar/" + avatarUrl;
                        b.setUserAvatar(avatarUrl);
                    } else b.setUserAvatar("");


                    String[] genres = b.getCoverThumb().split(";");

                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            b.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[j])));
                        } else {
                            b.setGenreNames(b.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[j])));
                        }
                    }

                    poems.add(b);
                }

                // As with popular poems, rows from "proArray" are prepended only on the first page
                // of this type.
                mergePendingPoems();

                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else adapter.notifyItemRangeInserted(previousSize, poems.size() - previousSize);

                isLoading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
            }
        }
    }

    /**
     * Unlike the popular and new loaders, this one sends poems.size() as "from" and sends no
     * genre. It never calls mergePendingPoems, so extraPoems are not shown for this type.
     */
    private class EditorsChoiceLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(poems.size()))
                    .addFormDataPart("count_plus_one", "1");

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                postData.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            if (!getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", "").equals("")) {
                postData.addFormDataPart("languages", getSharedPreferences("settings", MODE_PRIVATE).getString("languages_content", ""));
            }


            if (firstPositionId != null) {
                postData.addFormDataPart("firs_position_id", firstPositionId);
            }

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/get_editors_choice_poems.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            if (result.isEmpty()) {
                isLoading = false;
                return;
            }

            Log.e("new поемы доп.", result);


            try {
                JSONArray array = new JSONArray(result);
                previousSize = poems.size();
                for (int i = 0; i < array.length(); i++) {
                    BookSummary2 b = new BookSummary2();
                    b.setId(array.getJSONObject(i).getString("id"));
                    b.setUserId(array.getJSONObject(i).getString("user_id"));
                    b.setViews(array.getJSONObject(i).getString("views"));
                    b.setTitle(array.getJSONObject(i).getString("title"));
                    b.setText(array.getJSONObject(i).getString("text"));
                    b.setSlug(array.getJSONObject(i).getString("status"));
                    b.setCoverUrl(array.getJSONObject(i).getString("cover"));
                    b.setCoverThumb(array.getJSONObject(i).getString("genres"));
                    b.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    b.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                    b.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                    b.setCreatedAt(array.getJSONObject(i).getString("created_at"));
                    b.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                    b.setUserFirstName(array.getJSONObject(i).getString("username"));
                    b.setLang(array.getJSONObject(i).getString("lang"));
                    b.setCopyright(array.getJSONObject(i).getString("copyright"));
                    b.setLikes(array.getJSONObject(i).getString("likes"));
                    b.setCommentsCount(array.getJSONObject(i).getString("comments"));
                    b.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                    b.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    b.setFeatured(array.getJSONObject(i).getString("slug"));
                    b.setHasCover(array.getJSONObject(i).getString("editors_choice").equals("1"));

                    String name = (array.getJSONObject(i).getString("first_name").equals("null") ? "" : array.getJSONObject(i).getString("first_name").trim() + " ");
                    name = (name + (array.getJSONObject(i).getString("last_name").equals("null") ? "" : array.getJSONObject(i).getString("last_name").trim()));

                    if (name.equals(" ") || name.isEmpty())
                        name = array.getJSONObject(i).getString("username");

                    b.setUserLastName(name);

                    String coverUrl = b.getCoverUrl();
                    if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                        coverUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/covers/" + coverUrl;
                        b.setCoverUrl(coverUrl);
                    } else b.setCoverUrl("");

                    String avatarUrl = b.getUserAvatar();

                    if (!avatarUrl.equals("null") && !avatarUrl.isEmpty() && !avatarUrl.equals(" ")) {
                        avatarUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/avatar/" + avatarUrl;
                        b.setUserAvatar(avatarUrl);
                    } else b.setUserAvatar("");


                    String[] genres = b.getCoverThumb().split(";");

                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            b.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[j])));
                        } else {
                            b.setGenreNames(b.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[j])));
                        }
                    }

                    poems.add(b);
                }

                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else adapter.notifyItemRangeInserted(previousSize, poems.size() - previousSize);

                isLoading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
            }
        }
    }

    /**
     * Loads a given user's poems, using poems.size() as the offset. userId must be non-null, since
     * it is sent as "user_id" and compared below.
     */
    private class UserPoemsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(poems.size()))
                    .addFormDataPart("count_plus_one", "1")
                    .addFormDataPart("user_id", userId);

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                postData.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            // "publish" is added whenever the listed user is not the stored login id, which
            // includes the case where nobody is logged in and the id defaults to "".
            if (!userId.equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")))
                postData.addFormDataPart("publish", "publish");


            if (firstPositionId != null) {
                postData.addFormDataPart("firs_position_id", firstPositionId);
            }


            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/get_all_user_poems.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);

            if (result.isEmpty()) {
                isLoading = false;
                return;
            }

            Log.e("user поемы доп.", result);


            // previousSize is taken before the try block so the catch block below can tell whether
            // any rows were parsed.
            previousSize = poems.size();
            try {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    BookSummary2 b = new BookSummary2();
                    b.setId(array.getJSONObject(i).getString("id"));
                    b.setUserId(array.getJSONObject(i).getString("user_id"));
                    b.setViews(array.getJSONObject(i).getString("views"));
                    b.setTitle(array.getJSONObject(i).getString("title"));
                    b.setText(array.getJSONObject(i).getString("text"));
                    b.setSlug(array.getJSONObject(i).getString("status"));
                    b.setCoverUrl(array.getJSONObject(i).getString("cover"));
                    b.setCoverThumb(array.getJSONObject(i).getString("genres"));
                    b.setAgeStatus(array.getJSONObject(i).getString("age_status"));
                    b.setSortOrder(array.getJSONObject(i).getString("updated_at"));
                    b.setUpdatedAt(array.getJSONObject(i).getString("date_publish"));
                    b.setCreatedAt(array.getJSONObject(i).getString("created_at"));
                    b.setUserAvatar(array.getJSONObject(i).getString("avatar"));
                    b.setUserFirstName(array.getJSONObject(i).getString("username"));
                    b.setLang(array.getJSONObject(i).getString("lang"));
                    b.setCopyright(array.getJSONObject(i).getString("copyright"));
                    b.setLikes(array.getJSONObject(i).getString("likes"));
                    b.setCommentsCount(array.getJSONObject(i).getString("comments"));
                    b.setLiked(array.getJSONObject(i).getString("do_user_like_it"));
                    b.setBookmarked(array.getJSONObject(i).getString("is_add_as_bookmark"));
                    b.setFeatured(array.getJSONObject(i).getString("slug"));
                    b.setHasCover(array.getJSONObject(i).getString("editors_choice").equals("1"));

                    String name = (array.getJSONObject(i).getString("first_name").equals("null") ? "" : array.getJSONObject(i).getString("first_name").trim() + " ");
                    name = (name + (array.getJSONObject(i).getString("last_name").equals("null") ? "" : array.getJSONObject(i).getString("last_name").trim()));

                    if (name.equals(" ") || name.isEmpty())
                        name = array.getJSONObject(i).getString("username");

                    b.setUserLastName(name);

                    String coverUrl = b.getCoverUrl();
                    if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                        coverUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/covers/" + coverUrl;
                        b.setCoverUrl(coverUrl);
                    } else b.setCoverUrl("");

                    String avatarUrl = b.getUserAvatar();

                    if (!avatarUrl.equals("null") && !avatarUrl.isEmpty() && !avatarUrl.equals(" ")) {
                        avatarUrl = "https://www.poetryhub.example/uploads/user_" + b.getUserId() + "/avatar/" + avatarUrl;
                        b.setUserAvatar(avatarUrl);
                    } else b.setUserAvatar("");


                    String[] genres = b.getCoverThumb().split(";");

                    for (int j = 1; j < genres.length; j++) {
                        if (j == 1) {
                            b.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[j])));
                        } else {
                            b.setGenreNames(b.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[j])));
                        }
                    }

                    poems.add(b);
                }

                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else adapter.notifyItemRangeInserted(previousSize, poems.size() - previousSize);

                isLoading = false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no poems are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are shown and paging
                // goes on.
                if (poems.size() > previousSize) {
                    if (adapter == null) {
                        adapter = new PoemAdapter();
                        recyclerView.setAdapter(adapter);
                    } else adapter.notifyItemRangeInserted(previousSize, poems.size() - previousSize);
                    isLoading = false;
                }
            }
        }
    }

    /**
     * Sends "remove_id" when the poem's flag is set and "add_id" otherwise, with the stored "id"
     * and "id2" values and "type_content" "poem". A reply of "1" flips the local flag, so the next
     * time the menu opens it shows the other action. Any other reply changes nothing.
     */
    private class EditorsChoiceTask extends AsyncTask<Void, Void, String> {
        BookSummary2 poem;

        public EditorsChoiceTask(BookSummary2 poem) {
            this.poem = poem;
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("type_content", "poem");

            // With a null poem neither id field is added, and the request goes out with only the
            // login fields.
            if (poem != null) {
                if (poem.isHasCover()) {
                    postData.addFormDataPart("remove_id", String.valueOf(poem.getId()));
                } else {
                    postData.addFormDataPart("add_id", String.valueOf(poem.getId()));
                }
            }

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/add_to_editors_choice.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                return;
            }

            if (result.equals("1")) {
                poem.setHasCover(!poem.isHasCover());
            }
        }
    }

    /**
     * position was taken when the bookmark icon was clicked, and poems is read at that index on
     * the worker thread. An empty result shows the connection-error snackbar; any other reply is
     * only logged, and the bookmark already shown on the row stays.
     */
    private class AddBookmarkTask extends AsyncTask<Void, Void, String> {
        private int position;

        public AddBookmarkTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(position).getId());
            postData.addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/bookmark_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("bookmark стих", result);

        }
    }

    /**
     * Mirror of AddBookmarkTask that posts to the remove endpoint and handles its result the same
     * way.
     */
    private class RemoveBookmarkTask extends AsyncTask<Void, Void, String> {
        private int position;

        public RemoveBookmarkTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(position).getId());
            postData.addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/bookmark_un_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("RemoveBookmarkPoem стих", result);

        }
    }

    /**
     * Besides the poem and user ids it sends the poem author's id. A reply of "1" for a poem by
     * someone other than the stored login id starts PoemLikeNotifyTask for the same position.
     */
    private class LikePoemTask extends AsyncTask<Void, Void, String> {
        private int position;

        public LikePoemTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(position).getId())
                    .addFormDataPart("author_poem_id", poems.get(position).getUserId());
            postData.addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/liker_add_like_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("like стих", result);

            if (result.equals("1")) {
                // Liking one's own poem sends no notification, because the author id is compared
                // with the stored login id.
                if (!poems.get(position).getUserId().equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                    PoemLikeNotifyTask poemLikeNotifyTask = new PoemLikeNotifyTask();
                    poemLikeNotifyTask.execute(position);
                }
            }

        }
    }

    /**
     * Posts the unlike request for the poem at the captured position. An empty result shows the
     * connection snackbar; any other reply is only logged.
     */
    private class UnlikePoemTask extends AsyncTask<Void, Void, String> {
        private int position;

        public UnlikePoemTask(int position) {
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(position).getId());
            postData.addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/liker_un_like_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String resp = "";
                    if (response.body() != null) {
                        resp = response.body().string();
                        response.body().close();
                    }
                    return resp;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("unlike стих", result);

            if (result.equals("1")) {
            }

        }
    }

    /**
     * Posts a "poem_like" notification request to the author with the poem's id and title and the
     * stored username and avatar URL of the current user. The response body is closed without
     * being read, and nothing is reported back.
     */
    private class PoemLikeNotifyTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            MultipartBody.Builder postData = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "poem_like")
                    .addFormDataPart("to_user_id", poems.get(params[0]).getUserId())
                    .addFormDataPart("book_id", poems.get(params[0]).getId())
                    .addFormDataPart("book_title", poems.get(params[0]).getTitle())
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

            Request request = new Request.Builder()
                    .url("https://www.poetryhub.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(postData.build())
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
