/*
 * Shows one poem full-screen and lets a logged-in reader like, bookmark, comment on and copy a
 * link to it, while its author or an editor also gets edit, publish, unpublish, delete, promo and
 * editors'-choice actions. onResume sets the layout and calls initViews, which reads the ids from
 * the Intent, checks ownership and starts LoadPoemTask; that task's onPostExecute fills the shared
 * poem model and calls bindPoem, which draws the views, applies the colour theme and adjusts the
 * options menu. Like and bookmark changes appear on screen before the server answers, and each
 * request runs in its own AsyncTask kept in a field, so repeating an action cancels the earlier
 * request. onStop cancels the load, delete, unpublish, like and bookmark tasks and strips the view
 * tree, which is why onResume rebuilds everything.
 */
package com.bravilia.android.poem;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.create.PoemPublishAndSetting;
import com.bravilia.android.poem.create.WritePoem;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.promo.PromoStatus;
import com.bravilia.android.profile.promo.poem.Choice;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.DebouncedClickListener;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionManager;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver2;
import unnamed.LikeAnimator;

/**
 * Activity whose fields are shared with its inner AsyncTasks: the tasks read poem, poemId,
 * poemUserId and the settings preferences in doInBackground on a worker thread, and write back to
 * poem and the views in onPostExecute on the main thread.
 */
public class PoemView extends AppCompatActivity {

    /**
     * Progress overlay, shown while the poem loads; during delete and unpublish it is also given
     * the black_50 background colour.
     */
    RelativeLayout loadingLayout;
    Toolbar toolbar;
    /**
     * Set in bindPoem, and only to true, when the poem has a cover URL; applyTheme and
     * updateBookmarkIcon read it to choose white text and tints over the cover or the dark and
     * silver ones without it.
     */
    boolean hasCover = false;

    ImageView coverImage;
    TextView coverMask;
    TextView titleView;
    CircleImageView authorAvatar;
    TextView authorNameView;
    AutoLinkTextView poemTextView;
    ImageButton likeButton;
    TextView likeCountView;
    ImageButton bookmarkButton;
    ImageButton commentButton;
    TextView commentCountView;
    AppCompatImageView bigLikeImage;
    AppCompatImageView bigDislikeLeftImage;
    AppCompatImageView bigDislikeRightImage;
    RelativeLayout scrollInnerLayout;

    /**
     * Filled from the Intent extras, or an empty string when absent, and then replaced by the id
     * in the server reply, so later requests such as comments, profile and like notifications use
     * the server's values even when the poem was opened by username and slug.
     */
    String poemId;
    String poemUserId;
    /**
     * Optional author username and poem slug from the Intent; LoadPoemTask sends them only when
     * both are non-null, and checkOwnership compares the username with the logged-in username.
     */
    String poemAuthorUserName;
    String poemSlug;
    /**
     * Model built from the last load reply, null until LoadPoemTask succeeds. Several setters hold
     * server fields under other names, as the parsing shows: slug holds status, featured holds the
     * URL slug, coverThumb holds genres, subtitle holds the promo status, userLastName the display
     * name and hasCover the editors'-choice flag.
     */
    BookSummary2 poem;

    LoadPoemTask loadTask;

    /**
     * Resolved colours, where 0 means not looked up yet; applyTheme sets both every time it runs,
     * and updateBookmarkIcon fetches them itself while they are still 0.
     */
    int whiteColor;
    int silverColor;
    /**
     * Base address from resources, prepended to cover and avatar file names when the reply is
     * parsed.
     */
    String serverName;

    /**
     * Colour that bindPoem gives to the age label and the date line through spans: white over a
     * cover, cool_grey_two otherwise. applyTheme sets it, so it must run before the spans are
     * built.
     */
    int textColor;

    /**
     * When true, LoadPoemTask adds is_reload=1 to its form. It becomes true in onRestart and when
     * checkOwnership finds the viewer is the author; nothing in this class sets it back to false.
     */
    boolean needsReload = false;

    /**
     * One field per request kind, so that starting a request can cancel the pending one of the
     * same kind with cancel(false), which lets its network call finish but keeps its onPostExecute
     * from running.
     */
    DeletePoemTask deleteTask;
    UnpublishTask unpublishTask;
    LikeTask likeTask;
    UnlikeTask unlikeTask;
    AddBookmarkTask addBookmarkTask;
    RemoveBookmarkTask removeBookmarkTask;
    AddEditorsChoiceTask editorsChoiceTask;

    /**
     * Menu items are captured in onCreateOptionsMenu only for a logged-in user and stay null
     * otherwise; each method that changes their visibility checks them for null first.
     */
    MenuItem addEditorsChoiceItem;
    MenuItem removeEditorsChoiceItem;
    MenuItem publishItem;
    MenuItem unpublishItem;
    MenuItem editItem;
    MenuItem settingsItem;
    MenuItem deleteItem;
    MenuItem promoItem;
    /**
     * Kept in a field so the listener shared by both dialog buttons can close the dialog after
     * either is pressed.
     */
    AlertDialog unpublishDialog;

    /**
     * Walks a view tree depth-first, clearing each background and its callback, emptying every
     * ViewGroup and dropping ImageView bitmaps and drawables, so the detached tree no longer holds
     * its images.
     */
    private void recycleView(View view) {
        if (view != null) {

            // The drawable's callback refers back to the view; clearing it before removing the
            // background stops the drawable from keeping the view reachable.
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
                view.setBackground(null);
            }

            // Children are visited before removeAllViews, because once they are removed
            // getChildCount returns 0 and the loop would reach none of them.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    recycleView(((ViewGroup) view).getChildAt(i));
                }

                ((ViewGroup) view).removeAllViews();
            }

            // An ImageView holds its picture as an image drawable apart from its background, so
            // both are cleared.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
                ((ImageView) view).setBackground(null);
                ((ImageView) view).setImageDrawable(null);
            }
        }
    }

    /**
     * The model is marked and the icon redrawn at once, and only then does AddBookmarkTask send
     * the request; if that request returns an empty reply its onPostExecute sets the flag back to
     * 0 and redraws. Without a loaded poem nothing happens.
     */
    private void bookmarkPoem() {

        // mark as bookmark
        // send to server
        if (poem != null) {
            // An add request still pending is cancelled, so its onPostExecute cannot undo the
            // state this call sets.
            if (addBookmarkTask != null) {
                addBookmarkTask.cancel(false);
            }

            poem.setBookmarked("1");
            updateBookmarkIcon();

            addBookmarkTask = new AddBookmarkTask();

            addBookmarkTask.execute();
        }
    }

    /**
     * Counterpart of bookmarkPoem: the flag becomes 0 and the icon updates immediately, and
     * RemoveBookmarkTask puts 1 back if its request returns empty.
     */
    private void removeBookmark() {
        if (poem != null) {
            if (removeBookmarkTask != null) {
                removeBookmarkTask.cancel(false);
            }

            poem.setBookmarked("0");
            updateBookmarkIcon();

            removeBookmarkTask = new RemoveBookmarkTask();

            removeBookmarkTask.execute();
        }
    }

    /**
     * Chooses the icon from poem.getBookmarked(), so poem must be non-null. A value of 1 shows the
     * red bookmarked icon with its tint cleared; any other value shows the grey outline icon
     * tinted white over a cover or silver without one.
     */
    private void updateBookmarkIcon() {
        if (whiteColor == 0) {
            whiteColor = getResources().getColor(R.color.white);
        }

        if (silverColor == 0) {
            silverColor = getResources().getColor(R.color.silver);
        }

        if (poem.getBookmarked().equals("1")) {
            bookmarkButton.setImageResource(R.drawable.ic_poem_in_bookmark_red_21_28);
            bookmarkButton.clearColorFilter();
        } else {
            if (hasCover) {
                bookmarkButton.setColorFilter(whiteColor);
            } else {
                bookmarkButton.setColorFilter(silverColor);
            }
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_poem_no_bg_gray_21_28);
        }
    }

    /**
     * Redraws the like button and count from the model rather than from what the screen shows,
     * which is how the like tasks undo an optimistic change on failure. A count of 0 shows as
     * empty text; for example liked 1 and likes 4 gives the filled icon and 4.
     */
    private void updateLikeIcon() {
        if (poem.getLiked().equals("1")) {
            likeButton.setImageResource(R.drawable.ic_poem_liked_red_28_26);
        } else {
            likeButton.setImageResource(R.drawable.ic_like_poem_red_28_26);
        }

        if (!poem.getLikes().equals("0")) {
            likeCountView.setText(poem.getLikes());
        } else {
            likeCountView.setText("");
        }
    }

    /**
     * Shows the liked state before the server answers: the filled icon and the model count plus
     * one, while poem itself stays unchanged until LikeTask receives 1. Example: model likes 4
     * shows 5; if the reply is empty, updateLikeIcon draws 4 again.
     */
    private void likePoem() {

        likeButton.setImageResource(R.drawable.ic_poem_liked_red_28_26);
        LikeAnimator like = new LikeAnimator(likeButton);

        // Integer.parseInt throws NumberFormatException if the likes string from the server is not
        // a plain integer.
        likeCountView.setText(String.valueOf(Integer.parseInt(poem.getLikes()) + 1));

        // Without a server id there is no request to send, so only the screen changes.
        if (poem.getId() != null) {

            if (likeTask != null) {
                likeTask.cancel(false);
            }

            likeTask = new LikeTask();

            likeTask.execute();
        }

    }

    /**
     * Counterpart of likePoem: it shows the outline icon and the model count minus one, e.g. 5
     * becomes 4, while poem keeps liked 1 and its old count until UnlikeTask receives 1.
     */
    private void unlikePoem() {
        likeButton.setImageResource(R.drawable.ic_like_poem_red_28_26);
        LikeAnimator dislike = new LikeAnimator(likeButton);
        likeCountView.setText(String.valueOf(Integer.parseInt(poem.getLikes()) - 1));

        if (poem.getId() != null) {

            if (unlikeTask != null) {
                unlikeTask.cancel(false);
            }

            unlikeTask = new UnlikeTask();

            unlikeTask.execute();
        }

    }

    /**
     * Shows a short snackbar on the content root with a fixed background colour and the medium
     * font; the style argument is a colour resource id used for the text, such as
     * R.color.registration_tv_status_error for the connection message.
     */
    public void showSnackbar(String text, int style) {
        Snackbar snackbar = Snackbar.make(PoemView.this.getWindow().getDecorView().findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView tv = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.password_recovery_snack_bar_background));
        tv.setTypeface(FontManager.getMediumTypeface(this.getApplicationContext()));
        tv.setTextColor(getResources().getColor(style));
        snackbar.show();
    }

    /**
     * Sets needsReload when the viewer looks like the author, matched by user id when logged in or
     * by username. The stored login name is lower-cased before comparing, so the username extra
     * has to be lower case to match: ann matches a login of Ann.
     */
    private void checkOwnership() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
            if (poemUserId.equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                needsReload = true;
            }
        }

        if (poemAuthorUserName != null) {
            if (poemAuthorUserName.equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", "").toLowerCase())) {
                needsReload = true;
            }
        }

    }

    /**
     * Runs from the confirm button of the delete dialog. It shows the overlay and starts
     * DeletePoemTask; with no loaded poem or no id there is nothing to delete on the server, so it
     * opens the logged-in user's profile and finishes instead.
     */
    private void deletePoem(){
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.black_50));
        if (poem != null) {
            if (poem.getId() != null) {
                if (deleteTask != null) {
                    deleteTask.cancel(false);
                }

                deleteTask = new DeletePoemTask();

                deleteTask.execute();
            }else {
                // The profile is opened by the id stored in settings, which is the logged-in user
                // rather than the poem's author.
                startActivity(new Intent(this.getApplicationContext(), ProfileViewV2.class).putExtra("userId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
                finish();
            }
        }else {
            startActivity(new Intent(this.getApplicationContext(), ProfileViewV2.class).putExtra("userId", getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")));
            finish();
        }
    }

    /**
     * Shows the overlay and starts UnpublishTask, whose onPostExecute hides the overlay again on
     * every reply; without a loaded poem and id no task starts.
     */
    private void unpublishPoem() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.black_50));

        if (poem != null) {
            if (poem.getId() != null) {
                if (unpublishTask != null) {
                    unpublishTask.cancel(false);
                }

                unpublishTask = new UnpublishTask();

                unpublishTask.execute();
            }
        }
    }

    /**
     * Builds a cancelable dialog from a custom layout, used when the poem's promo status is access
     * or waiting. Both buttons share one listener: only submit unpublishes, and a press on either
     * closes the dialog.
     */
    private void showUnpublishWarning() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        View promoView = getLayoutInflater().inflate(R.layout.promo_warning_unpublish_poem, null, false);
        Button submit = promoView.findViewById(R.id.promoWarningUnPublishBtnSubmit);
        Button cancel = promoView.findViewById(R.id.promoWarningUnPublishBtnCancel);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.promoWarningUnPublishBtnSubmit:
                        unpublishPoem();
                        break;
                }
                if (unpublishDialog != null) {
                    unpublishDialog.cancel();
                }
            }
        };

        submit.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);

        dialogBuilder.setView(promoView);
        unpublishDialog = dialogBuilder.create();
        // A transparent window background lets the inflated layout draw its own shape in place of
        // the default dialog frame.
        Window window = unpublishDialog.getWindow();
        if (window != null) {
            ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(colorDrawable);
        }

        if (unpublishDialog != null) {
            unpublishDialog.show();
        }
    }

    /**
     * Shows the overlay and starts a fresh LoadPoemTask, cancelling any earlier one so its reply
     * cannot overwrite the poem after the new request starts.
     */
    private void loadPoem() {
        loadingLayout.setVisibility(View.VISIBLE);

        if (loadTask != null) {
            loadTask.cancel(false);
        }

        loadTask = new LoadPoemTask();

        loadTask.execute();
    }

    /**
     * Runs on every onResume right after setContentView, so it must look up every view again,
     * reattach listeners and reload. The order matters: the ids are read before checkOwnership,
     * which needs poemUserId, and both come before loadPoem, whose task reads needsReload and the
     * ids.
     */
    private void initViews() {
        toolbar = findViewById(R.id.poemViewToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        loadingLayout = findViewById(R.id.poemViewRlPb);
        coverImage = findViewById(R.id.poemViewCover);
        coverMask = findViewById(R.id.poemViewCoverMask);
        titleView = findViewById(R.id.poemViewTvTitle);
        authorAvatar = findViewById(R.id.poemViewCvAuthorAvatar);
        authorNameView = findViewById(R.id.poemViewTvAuthorName);
        poemTextView = findViewById(R.id.poemViewTvText);
        likeButton = findViewById(R.id.poemViewIvLike);
        likeCountView = findViewById(R.id.poemViewTvLike);
        bookmarkButton = findViewById(R.id.poemViewIvBookmark);
        commentButton = findViewById(R.id.poemViewIvComment);
        commentCountView = findViewById(R.id.poemViewTvComment);
        bigLikeImage = findViewById(R.id.poemViewBigLike);
        bigDislikeLeftImage = findViewById(R.id.poemViewBigDisLikeLeft);
        bigDislikeRightImage = findViewById(R.id.poemViewBigDisLikeRight);
        scrollInnerLayout = findViewById(R.id.poemViewRlInSv);

        // A double tap on the poem's background or text toggles the like and plays the big heart
        // or broken-heart animation; a guest gets the not-logged-in snackbar, and nothing happens
        // before the poem has loaded.
        DebouncedClickListener clickListener = new DebouncedClickListener() {
            @Override
            public void onDoubleClick(View v) {
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (poem != null) {
                        if (poem.getLiked().equals("1")) {
                            unlikePoem();
                            playUnlikeAnimation();
                        } else {
                            likePoem();
                            playLikeAnimation();
                        }
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                }

            }
        };

        scrollInnerLayout.setOnClickListener(clickListener);

        poemTextView.setOnClickListener(clickListener);

        // Read here because the load reply uses it to build the cover and avatar URLs.
        serverName = getResources().getString(R.string.server_name);

        // Without extras the ids from the previous load are kept
        if (getIntent().getExtras() != null) {
            poemId = getIntent().getStringExtra("poemId");
            poemUserId = getIntent().getStringExtra("poemUserId");

            // Missing extras become empty strings, so checkOwnership's equals call has a non-null
            // receiver and the id form part has a value.
            if (poemId == null) {
                poemId = "";
            }

            if (poemUserId == null) {
                poemUserId = "";
            }

            poemAuthorUserName = getIntent().getStringExtra("poemAuthorUserName");
            poemSlug = getIntent().getStringExtra("poemSlug");
        }

        checkOwnership();

        loadPoem();

    }

    /**
     * Pops the big heart in and out: it grows from nothing to full size around its centre with an
     * overshoot over 300 ms, and when that ends a second 300 ms shrink starts after a 100 ms
     * offset and hides it again, about 700 ms in total.
     */
    private void playLikeAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setInterpolator(new OvershootInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigLikeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The shrink is created inside the first listener so it only starts after the grow
                // has finished.
                ScaleAnimation secondScaleAnim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                secondScaleAnim.setDuration(300);
                secondScaleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                secondScaleAnim.setAnimationListener(new Animation.AnimationListener() {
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
                secondScaleAnim.setStartOffset(100);
                bigLikeImage.startAnimation(secondScaleAnim);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bigLikeImage.startAnimation(scaleAnimation);
    }

    /**
     * Plays the broken-heart effect: the left and right halves both fade out while moving 1.6
     * times their own width outward, and each listener shows its half on start and hides it on
     * end.
     */
    private void playUnlikeAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        TranslateAnimation translateAnimationLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.6f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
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

        TranslateAnimation translateAnimationRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.6f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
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

        // An AnimationSet pushes its own 400 ms duration down to its children, which set none
        // themselves, so the fade and the slide run together.
        AnimationSet animationSetLeft = new AnimationSet(true);
        animationSetLeft.addAnimation(alphaAnimation);
        animationSetLeft.addAnimation(translateAnimationLeft);
        animationSetLeft.setDuration(400);

        AnimationSet animationSetRight = new AnimationSet(true);
        animationSetRight.addAnimation(alphaAnimation);
        animationSetRight.addAnimation(translateAnimationRight);
        animationSetRight.setDuration(400);

        bigDislikeLeftImage.startAnimation(animationSetLeft);
        bigDislikeRightImage.startAnimation(animationSetRight);
    }

    /**
     * Chooses colours from hasCover, so bindPoem sets hasCover before calling it. With a cover the
     * cover and its mask show, text, counts and the comment icon turn white and the toolbar goes
     * transparent; without one the cover is hidden, title and text turn black, counts cool grey
     * and the toolbar charcoal grey. It ends by redrawing the like and bookmark icons, so poem
     * must be loaded.
     */
    private void applyTheme() {
        whiteColor = getResources().getColor(R.color.white);
        silverColor = getResources().getColor(R.color.silver);

        int singTextColorNight = getResources().getColor(R.color.black);
        int singTextColorDay = getResources().getColor(R.color.cool_grey);

        if (hasCover) {
            coverImage.setVisibility(View.VISIBLE);
            coverMask.setVisibility(View.VISIBLE);
            titleView.setTextColor(whiteColor);
            poemTextView.setTextColor(whiteColor);
            authorNameView.setTextColor(whiteColor);
            likeCountView.setTextColor(whiteColor);
            commentCountView.setTextColor(whiteColor);
            toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
            commentButton.setColorFilter(whiteColor);
            // A bookmarked icon keeps its own colours, so only the outline icon gets a tint;
            // updateBookmarkIcon follows the same rule.
            if (!poem.getBookmarked().equals("1")) {
                bookmarkButton.setColorFilter(whiteColor);
            }
            textColor = whiteColor;
        } else {
            textColor = getResources().getColor(R.color.cool_grey_two);
            coverImage.setVisibility(View.GONE);
            coverMask.setVisibility(View.GONE);
            titleView.setTextColor(singTextColorNight);
            poemTextView.setTextColor(singTextColorNight);
            authorNameView.setTextColor(singTextColorDay);
            likeCountView.setTextColor(singTextColorDay);
            commentCountView.setTextColor(singTextColorDay);
            toolbar.setBackgroundColor(getResources().getColor(R.color.charcoal_grey));
            commentButton.setColorFilter(silverColor);
            if (!poem.getBookmarked().equals("1")) {
                bookmarkButton.setColorFilter(silverColor);
            }
        }

        updateLikeIcon();
        updateBookmarkIcon();
    }

    /**
     * Fills the views once LoadPoemTask has parsed the reply, then applies the theme and menus and
     * hides the overlay. Avatar and cover load through the shared ImageLoader with disk caching
     * only and RGB_565 bitmaps, which take 2 bytes per pixel instead of 4.
     */
    private void bindPoem() {
        titleView.setText(poem.getTitle());
        authorNameView.setText(poem.getUserLastName());

        // A comment count of 0 leaves the count view as it was inflated.
        if (!poem.getCommentsCount().equals("0")) {
            commentCountView.setText(poem.getCommentsCount());
        }

        // The parsing step turns a missing avatar or cover into an empty string, so these checks
        // decide whether an image request is made at all.
        if (!poem.getUserAvatar().isEmpty()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.empty_avatar)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(poem.getUserAvatar(), authorAvatar, options);
        }

        if (!poem.getCoverUrl().isEmpty()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.cover_preload_white)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(poem.getCoverUrl(), coverImage, options);

            // Must be set before applyTheme below, which reads it to pick the cover colours.
            hasCover = true;
        }

        applyTheme();

        SpannableStringBuilder super_string = new SpannableStringBuilder();

        // The age label and its newline and the date line get textColor through spans; the poem
        // text keeps the colour applyTheme gave the TextView. Example: text abc with no label
        // gives abc, newline, date, and the span runs from index 3, the newline, to the end; with
        // a 5-character label in front it starts at 3 + 5 + 1 = 9.
        int poemFromCharPos = poem.getText().length();

        if (poem.getAgeStatus().equals("1")) {
            String age = getString(R.string.age18);
            super_string.append(age);
            super_string.append("\n");
            super_string.setSpan(new ForegroundColorSpan(textColor), 0, age.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            poemFromCharPos += age.length() + 1;
        }
        super_string.append(poem.getText());
        super_string.append("\n");
        super_string.append(DateFormatter.getInstance().formatShortDate(poem.getCreatedAt()));
        super_string.setSpan(new ForegroundColorSpan(textColor), poemFromCharPos, super_string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        poemTextView.setText(super_string);

        // Called here and in onCreateOptionsMenu because either the menu or the poem may be ready
        // first; these calls change nothing until the poem and the menu items both exist.
        showOwnerMenu();
        updateEditorsMenu();

        loadingLayout.setVisibility(View.GONE);

    }

    /**
     * No layout is set here; onResume calls setContentView and initViews each time the activity
     * comes to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Captures the owner, editor and promo items only for a logged-in user, then applies their
     * visibility in case the poem has already loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.poem_view_menu, menu);

        // Before Lollipop the overflow icon is swapped for a white drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            toolbar.setOverflowIcon(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_menu_white_png));

        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
            publishItem = menu.findItem(R.id.poemViewMenuPublish);
            unpublishItem = menu.findItem(R.id.poemViewMenuUnpublish);
            editItem = menu.findItem(R.id.poemViewMenuEdit);
            settingsItem = menu.findItem(R.id.poemViewMenuSettings);
            deleteItem = menu.findItem(R.id.poemViewMenuDelete);
            addEditorsChoiceItem = menu.findItem(R.id.poemViewMenuAddEditorsChoice);
            removeEditorsChoiceItem = menu.findItem(R.id.poemViewMenuRemoveEditorsChoice);
            promoItem = menu.findItem(R.id.poemViewMenuPromo);

            showOwnerMenu();

            updateEditorsMenu();
        }

        return true;
    }

    /**
     * When the logged-in id equals the poem's user id, it shows edit, settings and delete and sets
     * publish or unpublish. It only turns items on, so items it does not reach keep the visibility
     * they were inflated with.
     */
    private void showOwnerMenu() {
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
            if (poem != null) {
                if (getSharedPreferences("settings", MODE_PRIVATE).getString("id", "").equals(poem.getUserId())) {
                    if (publishItem != null && unpublishItem != null) {
                        if (editItem != null && settingsItem != null && deleteItem != null) {

                            editItem.setVisible(true);
                            settingsItem.setVisible(true);
                            deleteItem.setVisible(true);

                            updatePublishMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * poem.getSlug() holds the server status: publish shows Unpublish and Promo, any other status
     * shows Publish and hides Promo. Runs from showOwnerMenu and after a successful unpublish.
     */
    private void updatePublishMenu() {
        if (poem != null) {
            if (poem.getSlug() != null) {
                if (publishItem != null && unpublishItem != null) {
                    if (poem.getSlug().equals("publish")) {
                        publishItem.setVisible(false);
                        unpublishItem.setVisible(true);
                        if (promoItem != null) promoItem.setVisible(true);
                    } else {
                        publishItem.setVisible(true);
                        unpublishItem.setVisible(false);
                        if (promoItem != null) promoItem.setVisible(false);
                    }
                }
            }
        }

    }

    /**
     * For a logged-in editor, shows Remove when the poem's editors'-choice flag, held in hasCover,
     * is set and Add otherwise; a missing poem or item is only logged.
     */
    private void updateEditorsMenu() {

        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {

            if (poem != null) {
                if (addEditorsChoiceItem != null && removeEditorsChoiceItem != null) {

                    if (poem.isHasCover()) {
                        addEditorsChoiceItem.setVisible(false);
                        removeEditorsChoiceItem.setVisible(true);
                    } else {
                        addEditorsChoiceItem.setVisible(true);
                        removeEditorsChoiceItem.setVisible(false);
                    }
                } else {
                    Log.e("Editors", "Add != null " + (addEditorsChoiceItem != null) + " Remove != null " + (removeEditorsChoiceItem != null));
                }

            } else Log.e("Editors", "poem is null");

        }

    }

    /**
     * Handles options menu items by id; each action reads the loaded poem.
     */
    public void onClickPoemView(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.poemViewMenuCopy:

                if (poem != null) {
                    // A link is copied only when the poem's URL slug, held in featured, is
                    // present; it joins the lower-cased, trimmed username and slug into the site's
                    // poem path.
                    if (poem.getFeatured() != null && !poem.getFeatured().isEmpty()) {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("VerseApp", "https://www.verseapp.example/" + poem.getUserFirstName().toLowerCase().trim() + "/poem/" + poem.getFeatured().toLowerCase().trim());
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(PoemView.this, R.string.linkIsCopy, Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                break;
            case R.id.poemViewMenuEdit:

                // Editing hands over the whole model and keeps this screen; coming back runs
                // onRestart, so the next load carries is_reload=1.
                startActivity(new Intent(this, WritePoem.class).putExtra("poem", poem));

                break;
            case R.id.poemViewMenuPublish:

                // Publishing hands over the model and closes this screen.
                startActivity(new Intent(this, PoemPublishAndSetting.class).putExtra("poem", poem));
                finish();

                break;
            case R.id.poemViewMenuUnpublish:

                // The subtitle holds the promo status; access or waiting goes through the warning
                // dialog first, any other value unpublishes straight away.
                if (poem.getSubtitle().equals("access") || poem.getSubtitle().equals("waiting")) {
                    showUnpublishWarning();
                } else {
                    unpublishPoem();
                }

                break;
            case R.id.poemViewMenuSettings:

                startActivity(new Intent(this, PoemPublishAndSetting.class).putExtra("poem", poem).putExtra("isSetting", true));

                break;
            case R.id.poemViewMenuDelete:
                // Deletion needs confirmation, and only the positive button calls deletePoem.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.writePoemIsDeletePoem)
                        .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                deletePoem();

                            }
                        })
                        .setNegativeButton(R.string.commentEditNo, null).create().show();
                break;

            // Both editors'-choice items run the same toggle after checking login and editor
            // rights again; AddEditorsChoiceTask picks add or remove from the current flag.
            case R.id.poemViewMenuAddEditorsChoice:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                    toggleEditorsChoice();
                }

                break;

            case R.id.poemViewMenuRemoveEditorsChoice:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                    toggleEditorsChoice();
                }
                break;

            case R.id.poemViewMenuPromo:

                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    // Only the author reaches the promo screens: an empty promo status opens
                    // Choice and any other opens PromoStatus, both with the poem id.
                    if (String.valueOf(poem.getUserId()).equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                        if (poem.getSubtitle().isEmpty()) {
                            startActivity(new Intent(getApplicationContext(), Choice.class).putExtra("poemId", poem.getId()));
                        } else {
                            startActivity(new Intent(getApplicationContext(), PromoStatus.class).putExtra("poemId", poem.getId()));
                        }
                    }
                }

                break;
        }

    }

    /**
     * Starts one editors'-choice request, cancelling a pending one; the local flag changes only
     * when the server answers 1.
     */
    private void toggleEditorsChoice() {

        if (editorsChoiceTask != null) {
            editorsChoiceTask.cancel(false);
        }

        editorsChoiceTask = new AddEditorsChoiceTask();

        editorsChoiceTask.execute();

    }

    /**
     * Coming back from another screen makes the next load send is_reload=1; onResume follows and
     * reloads.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        needsReload = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds the screen every time: onStop replaces the content with an empty View and strips
     * the old tree, so the layout and every view field have to be set up again here before
     * loading.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setContentView(R.layout.poem_view);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }

    /**
     * Cancels the pending tasks, empties the image memory cache and frees the view tree.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (loadTask != null) {
            loadTask.cancel(false);
        }

        if (deleteTask != null) {
            deleteTask.cancel(false);
        }

        if (unpublishTask != null) {
            unpublishTask.cancel(false);
        }

        if (likeTask != null) {
            likeTask.cancel(false);
        }

        if (unlikeTask != null) {
            unlikeTask.cancel(false);
        }

        if (addBookmarkTask != null) {
            addBookmarkTask.cancel(false);
        }

        if (removeBookmarkTask != null) {
            removeBookmarkTask.cancel(false);
        }

        ImageLoader.getInstance().clearMemoryCache();

        // The old root is fetched before setContentView swaps in an empty View; once detached,
        // recycleView strips it.
        View contentView = findViewById(R.id.poemViewMainWrapper);
        setContentView(new View(this));
        recycleView(contentView);

        CacheCleaner.clean();
    }

    /**
     * Handles clicks on the back button, author row, like, comment and bookmark views by id.
     */
    public void onClickPoemView(View v) {
        switch (v.getId()) {
            case R.id.poemViewBtnBack:
                onBackPressed();
                break;

            case R.id.poemViewRlAuthor:

                // After a load poemUserId is the server's user id, so the profile opened is the
                // author's.
                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class).putExtra("userId", poemUserId));

                break;
            // A single tap toggles the like like the double tap, but without the big animation.
            case R.id.poemViewIvLike:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (poem != null) {

                        if (poem.getLiked().equals("1")) {
                            unlikePoem();
                        } else {
                            likePoem();
                        }
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                }


                break;
            case R.id.poemViewIvComment:
                // Opens the comment list with the poem id, author id and title.
                startActivity(new Intent(getApplicationContext(), PoemShowAllComments.class).putExtra("poemId", poemId).putExtra("poemAuthorId", poemUserId).putExtra("poemTitle", poem.getTitle()));
                break;
            case R.id.poemViewIvBookmark:

                // Bookmarks are toggled from the model flag; guests get the not-logged-in
                // snackbar.
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (poem != null) {
                        if (poem.getBookmarked().equals("1")) {
                            removeBookmark();
                        } else {
                            bookmarkPoem();
                        }
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                }



                break;
        }
    }

    /**
     * Posts the poem request off the main thread and returns the raw body, or an empty string on a
     * non-200 status or an I/O error; onPostExecute parses the first object of the JSON array into
     * a new poem.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadPoemTask extends AsyncTask<Void, Void, String> {
        public LoadPoemTask() {
        }

        @Override
        protected String doInBackground(Void... params) {

            String responseString = "";



            // The form always carries id, which may be empty when the poem was opened by username
            // and slug alone.
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", poemId);

            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            if (needsReload) {
                formBuilder.addFormDataPart("is_reload", "1");
            }

            // Username and slug are sent only as a pair.
            if (poemAuthorUserName != null && poemSlug != null) {
                formBuilder.addFormDataPart("username", poemAuthorUserName);
                formBuilder.addFormDataPart("poem_slug", poemSlug);
            }

            RequestBody formBody = formBuilder.build();

            // post(formBody) replaces the empty-body POST given to method(), so the form is what
            // gets sent.
            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/get_poem_view_data.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();

            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A non-200 reply is closed and reduced to an empty string, the same value as a
                // network error, so onPostExecute treats both as a connection problem.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            // An empty result shows the connection snackbar and returns, leaving the overlay
            // visible and any earlier poem unchanged.
            if (result.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("Get стих", result);

            // The reply error opens ErrorActivity and finishes this screen.
            if (result.equals("error")) {
                startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                finish();
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(result);

                // A new model replaces the old one before it is filled; a missing key throws
                // JSONException, which is only printed, leaving poem partly filled and bindPoem
                // not called.
                poem = new BookSummary2();

                poem.setId(jsonArray.getJSONObject(0).getString("id"));
                poem.setUserId(jsonArray.getJSONObject(0).getString("user_id"));
                poem.setViews(jsonArray.getJSONObject(0).getString("views"));
                poem.setTitle(jsonArray.getJSONObject(0).getString("title"));
                poem.setText(jsonArray.getJSONObject(0).getString("text"));
                poem.setSlug(jsonArray.getJSONObject(0).getString("status"));
                poem.setCoverUrl(jsonArray.getJSONObject(0).getString("cover"));
                poem.setCoverThumb(jsonArray.getJSONObject(0).getString("genres"));
                poem.setAgeStatus(jsonArray.getJSONObject(0).getString("age_status")); // содержимое поля age_status
                poem.setSortOrder(jsonArray.getJSONObject(0).getString("updated_at"));
                poem.setCreatedAt(jsonArray.getJSONObject(0).getString("created_at"));
                poem.setUpdatedAt(jsonArray.getJSONObject(0).getString("date_publish"));
                poem.setUserAvatar(jsonArray.getJSONObject(0).getString("avatar"));
                poem.setUserFirstName(jsonArray.getJSONObject(0).getString("username")); // содержимое поля username
                poem.setLang(jsonArray.getJSONObject(0).getString("lang"));
                poem.setCopyright(jsonArray.getJSONObject(0).getString("copyright"));
                poem.setLikes(jsonArray.getJSONObject(0).getString("likes"));
                poem.setCommentsCount(jsonArray.getJSONObject(0).getString("comments"));
                poem.setLiked(jsonArray.getJSONObject(0).getString("do_user_like_it"));
                poem.setBookmarked(jsonArray.getJSONObject(0).getString("is_add_as_bookmark"));
                poem.setFeatured(jsonArray.getJSONObject(0).getString("slug"));
                // The editors'-choice flag is stored as a boolean under hasCover;
                // updateEditorsMenu and AddEditorsChoiceTask read it back from there.
                poem.setHasCover(jsonArray.getJSONObject(0).getString("editors_choice").equals("1"));

                poem.setRawJson(jsonArray.getJSONObject(0).getString("tags")); // содержимое поля tags

                // getString returns the text null for a JSON null, so the promo status is stored
                // only when the reply names a promo poem.
                if (!jsonArray.getJSONObject(0).getString("promo_poem_id").equals("null")) {
                    poem.setSubtitle(jsonArray.getJSONObject(0).getString("promo_status"));
                }


                // The ids come from the reply so later requests, the profile link and
                // notifications use the server's values.
                poemId = poem.getId();
                poemUserId = poem.getUserId();

                // Builds the display name from first and last name, skipping either when it is
                // null. Example: Ann and Lee give Ann Lee; Ann and null give Ann with a trailing
                // space; null and null give empty, and two empty names give a single space, both
                // of which fall back to the username.
                String authorName = "";

                if (!jsonArray.getJSONObject(0).getString("first_name").equals("null")) {
                    authorName += jsonArray.getJSONObject(0).getString("first_name").trim() + " ";
                }
                if (!jsonArray.getJSONObject(0).getString("last_name").equals("null")) {
                    authorName += jsonArray.getJSONObject(0).getString("last_name").trim();
                }

                if (authorName.equals(" ") || authorName.isEmpty()) {
                    authorName = jsonArray.getJSONObject(0).getString("username");
                }

                poem.setUserLastName(authorName);

                String coverUrl = poem.getCoverUrl();

                if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                    poem.setCoverUrl(serverName + "uploads/user_" + poem.getUserId() + "/covers/" + coverUrl);
                } else {
                    poem.setCoverUrl("");
                }

                // Avatars follow the same rule under the avatar folder.
                String avatarUrl = poem.getUserAvatar();

                if (!avatarUrl.equals("null") && !avatarUrl.isEmpty() && !avatarUrl.equals(" ")) {
                    poem.setUserAvatar(serverName + "uploads/user_" + poem.getUserId() + "/avatar/" + avatarUrl);
                } else {
                    poem.setUserAvatar("");
                }

                // Genre names are resolved through GenreResolver2 for every element after the
                // first and joined with commas: for a genres value of x;y;z the result is the text
                // for y, a comma and the text for z, and x is skipped.
                String[] genres = poem.getCoverThumb().split(";");

                for (int i = 1; i < genres.length; i++) {
                    if (i == 1) {
                        poem.setGenreNames(getResources().getString(GenreResolver2.getStringResId(genres[i])));
                    } else {
                        poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.getStringResId(genres[i])));
                    }
                }

                // Only a fully parsed reply reaches the views.
                bindPoem();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the user id, id2 and poem id to the delete endpoint and returns the body, or an empty
     * string on a non-200 status or I/O error.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeletePoemTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String responseString = "";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("poem_id", poem.getId());

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/delete_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();

            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                loadingLayout.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("Delete стих", result);

            loadingLayout.setVisibility(View.GONE);

            // The reply is read as a code: 0 clears the session and opens Authorization as a new
            // task with the old one cleared, so back cannot return here; 01 shows the connection
            // snackbar; 1 sets user_poems_need_reload in settings and closes this screen. Any
            // other reply only hides the overlay.
            if (result.equals("0")) {
                SessionManager.getInstance(getApplicationContext()).clearSession();
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else if (result.equals("01")) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else if (result.equals("1")) {
                getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean("user_poems_need_reload", true).apply();
                finish();
            }

        }

    }

    /**
     * Sends status=unpublish for the poem to the update endpoint. The codes 0 and 01 are handled
     * as in DeletePoemTask; any other reply is parsed as the updated poem.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnpublishTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {

            String responseString = "";


            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("status", "unpublish");

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/update_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();

            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                loadingLayout.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("update стих", result);

            loadingLayout.setVisibility(View.GONE);

            if (result.equals("0")) {
                SessionManager.getInstance(getApplicationContext()).clearSession();
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else if (result.equals("01")) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
            } else {

                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(result);

                    // Only the descriptive fields are refreshed; likes, bookmark, comments,
                    // creation date and the promo and editors'-choice values keep their loaded
                    // state, and the views are not rebound.
                    if (poem == null) poem = new BookSummary2();


                    poem.setId(jsonArray.getJSONObject(0).getString("id"));
                    poem.setUserId(jsonArray.getJSONObject(0).getString("user_id"));
                    poem.setViews(jsonArray.getJSONObject(0).getString("views"));
                    poem.setTitle(jsonArray.getJSONObject(0).getString("title"));
                    poem.setText(jsonArray.getJSONObject(0).getString("text"));
                    poem.setSlug(jsonArray.getJSONObject(0).getString("status"));
                    poem.setCoverUrl(jsonArray.getJSONObject(0).getString("cover"));
                    poem.setCoverThumb(jsonArray.getJSONObject(0).getString("genres"));
                    poem.setAgeStatus(jsonArray.getJSONObject(0).getString("age_status")); // содержимое поля age_status
                    poem.setSortOrder(jsonArray.getJSONObject(0).getString("updated_at"));
                    poem.setUpdatedAt(jsonArray.getJSONObject(0).getString("date_publish"));
                    poem.setUserAvatar(jsonArray.getJSONObject(0).getString("avatar"));
                    poem.setUserFirstName(jsonArray.getJSONObject(0).getString("username")); // содержимое поля username
                    poem.setLang(jsonArray.getJSONObject(0).getString("lang"));
                    poem.setCopyright(jsonArray.getJSONObject(0).getString("copyright"));

                    poem.setRawJson(jsonArray.getJSONObject(0).getString("tags")); // содержимое поля tags

                    String authorName = "";

                    if (!jsonArray.getJSONObject(0).getString("first_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(0).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(0).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(0).getString("last_name").trim();
                    }

                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(0).getString("username");
                    }

                    poem.setUserLastName(authorName);

                    String coverUrl = poem.getCoverUrl();

                    if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                        poem.setCoverUrl(serverName + "uploads/user_" + poem.getUserId() + "/covers/" + coverUrl);
                    } else {
                        poem.setCoverUrl("");
                    }

                    String avatarUrl = poem.getUserAvatar();

                    if (!avatarUrl.equals("null") && !avatarUrl.isEmpty() && !avatarUrl.equals(" ")) {
                        poem.setUserAvatar(serverName + "uploads/user_" + poem.getUserId() + "/avatar/" + avatarUrl);
                    } else {
                        poem.setUserAvatar("");
                    }

                    String[] genres = poem.getCoverThumb().split(";");

                    for (int i = 1; i < genres.length; i++) {
                        if (i == 1) {
                            poem.setGenreNames(getResources().getString(GenreResolver2.getStringResId(genres[i])));
                        } else {
                            poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.getStringResId(genres[i])));
                        }
                    }

                    // The new status, stored in slug, drives updatePublishMenu, which swaps
                    // Unpublish back to Publish and hides Promo.
                    Toast.makeText(PoemView.this, R.string.writePoemUnPublished, Toast.LENGTH_SHORT).show();

                    updatePublishMenu();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }

    }

    /**
     * Posts the poem id, author id and viewer id to the like endpoint; an empty reply redraws the
     * button and count from the unchanged model.
     */
    @SuppressLint("StaticFieldLeak")
    private class LikeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String responseString="";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("author_poem_id", poem.getUserId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/liker_add_like_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                updateLikeIcon();
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("like стих", result);

            // On 1 the model catches up with what likePoem already shows, e.g. likes 4 becomes 5,
            // and a notification goes to the author unless the viewer liked their own poem. Other
            // non-empty replies leave the model and the screen as they are.
            if (result.equals("1")) {
                poem.setLiked("1");

                poem.setLikes(String.valueOf(Integer.parseInt(poem.getLikes()) + 1));

                if (!poemUserId.equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                    new SendLikeNotificationTask().execute();
                }
            }
        }
    }

    /**
     * Posts the poem id and viewer id to the unlike endpoint; an empty reply redraws the screen
     * from the model, which still says liked.
     */
    @SuppressLint("StaticFieldLeak")
    private class UnlikeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String responseString="";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/liker_un_like_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                updateLikeIcon();
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("unlike стих", result);

            // On 1 the model is set to not liked and its count drops by one, e.g. 5 to 4, matching
            // what unlikePoem showed.
            if (result.equals("1")) {

                poem.setLiked("0");

                poem.setLikes(String.valueOf(Integer.parseInt(poem.getLikes()) - 1));
            }
        }
    }

    /**
     * Sends the like notification with the author id, poem id and title and the liker's username
     * and avatar from settings; the reply is closed unread and errors are only printed. No field
     * holds it, so onStop cannot cancel it.
     */
    @SuppressLint("StaticFieldLeak")
    private class SendLikeNotificationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {


            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "poem_like")
                    .addFormDataPart("to_user_id", poemUserId)
                    .addFormDataPart("book_id", poemId)
                    .addFormDataPart("book_title", poem.getTitle())
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(requestBody)
                    .build();

            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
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
     * Posts the poem and viewer ids to the bookmark endpoint. Only an empty reply is handled: the
     * optimistic flag goes back to 0 and the icon is redrawn; any other reply is logged and the
     * optimistic state stays.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddBookmarkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String responseString="";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/bookmark_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                poem.setBookmarked("0");
                updateBookmarkIcon();
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("bookmark стих", result);
        }
    }

    /**
     * Mirror of AddBookmarkTask for removal: an empty reply restores the flag to 1 and redraws the
     * icon.
     */
    @SuppressLint("StaticFieldLeak")
    private class RemoveBookmarkTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String responseString="";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));

            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/bookmark_un_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                poem.setBookmarked("1");
                updateBookmarkIcon();
                showSnackbar(getResources().getString(R.string.registrationCheckConnect), R.color.registration_tv_status_error);
                return;
            }

            Log.e("RemoveBookmarkPoem стих", result);
        }
    }

    /**
     * Sends the user id and id2 with type_content poem to the editors'-choice endpoint, so one
     * task serves both menu items.
     */
    @SuppressLint("StaticFieldLeak")
    private class AddEditorsChoiceTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String responseString="";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("type_content", "poem");

                    // remove_id is sent when the poem is flagged and add_id otherwise; with poem
                    // null neither is sent.
                    if (poem != null) {
                        if (poem.isHasCover()) {
                            formBuilder.addFormDataPart("remove_id", String.valueOf(poem.getId()));
                        } else formBuilder.addFormDataPart("add_id", String.valueOf(poem.getId()));
                    }




            RequestBody formBody = formBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.verseapp.example/api/add_to_editors_choice.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                okhttp3.Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.isEmpty()) {
                return;
            }

            // On 1 the local flag flips to match the server and updateEditorsMenu swaps Add and
            // Remove; an empty or other reply changes nothing.
            if (result.equals("1")) {
                poem.setHasCover(!poem.isHasCover());
                updateEditorsMenu();
            }

        }
    }

}
