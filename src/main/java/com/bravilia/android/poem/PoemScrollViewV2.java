/*
 * Shows a vertical feed of poems in which each item is set to be at least 100 pixels taller than
 * the display. The feed is seeded from JSON arrays passed in the intent, then extended page by
 * page from one of four server lists chosen by the "type" extra. The shared poems list is the
 * model for the adapter, the paging tasks and the like, bookmark and editors'-choice tasks, and
 * all of them address poems by list index. Two stacked background images show the current poem's
 * cover, and a scroll listener moves the second layer along with the item that has just attached.
 * Like, bookmark and editors'-choice actions change local state and the item's views first and
 * then post the change to the server in an AsyncTask, and the load, like and bookmark tasks are
 * cancelled in onDestroy.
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
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book2;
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

public class PoemScrollViewV2 extends AppCompatActivity {

    /**
     * bgImage is switched to the current poem's cover as soon as a new item attaches. bgImage2
     * sits inside bgLayout2 and keeps the previous cover while bgLayout2 is moved with the
     * scrolling item edge; it is switched to the current cover once that move ends.
     */
    ImageView bgImage2, bgImage;
    /**
     * Large overlay images for the double-tap feedback: one heart that grows and shrinks for a
     * like, and two halves that slide apart for an unlike.
     */
    AppCompatImageView bigLikeImage, bigDisLikeLeftImage, bigDisLikeRightImage;

    /**
     * The model for the adapter, in display order: injected promo and pro poems first, then the
     * other poems passed in, then each fetched page appended at the end. Items are only ever
     * appended here, so an index taken at click time still names the same poem when a background
     * task reads it later.
     */
    ArrayList<BookSummary2> poems = new ArrayList<>();
    ArrayList<BookSummary2> poemsBuffer = new ArrayList<>();

    /**
     * Latest task of each kind. The load helpers and toggleEditorsChoice cancel the previous task
     * before replacing it, and onDestroy cancels the load, bookmark and like tasks held here.
     */
    LoadEditorsChoiceTask editorsChoiceTask;
    LoadPopularPoemsTask popularPoemsTask;
    LoadNewPoemsTask newPoemsTask;
    LoadUserPoemsTask userPoemsTask;
    EditorsChoiceTask editorsChoiceToggleTask;
    AddBookmarkTask bookmarkAddTask;
    RemoveBookmarkTask bookmarkRemoveTask;
    LikePoemTask likeAddTask;
    UnlikePoemTask likeRemoveTask;

    /**
     * Selects the list endpoint in loadByType and keeps this default when the intent has no
     * extras; when extras exist it is replaced by the "type" extra.
     */
    String listType = "popularPoems";
    /**
     * Author whose poems are requested by LoadUserPoemsTask; it is sent as user_id and compared
     * with the stored login id to decide whether the publish part is added.
     */
    String userId;
    /**
     * Read from the intent and sent as "firs_position_id" by the new, editors'-choice and user
     * list requests; the popular request does not send it.
     */
    String firstPositionId;
    /**
     * Raw JSON arrays from the intent: promo poems are parsed with Gson into Book2, while pro and
     * other poems go through parsePoemsJson. A null value means that group is absent.
     */
    String promoPoemsJson;
    String proPoemsJson;
    String otherPoemsJson;
    /**
     * Genre filter for the new and popular requests; null means the request carries no genre part.
     */
    String genre;

    /**
     * Paging guard: set before a page request starts and cleared in onPostExecute, so scroll
     * events that reach the end while a request is running start nothing new.
     */
    boolean isLoading = false;
    /**
     * Makes the first attach at position 0 fill both background layers at once instead of starting
     * an overlay move.
     */
    boolean isFirstBind = true;

    /**
     * Server offset for the new and popular lists, computed as poems.size() minus injectedCount
     * just before a request.
     */
    int fromPosition;
    /**
     * Adapter position of the most recently attached item; every background image lookup reads the
     * cover of poems.get(currentPosition).
     */
    int currentPosition;
    /**
     * Index from the intent that setupList scrolls to once the seeded list is in the adapter.
     */
    int startPosition;
    /**
     * List size before an append, so notifyItemRangeInserted can report exactly the appended
     * range.
     */
    int previousCount;
    /**
     * Colour for the date span (and the age label), rewritten on every bind before the spans are
     * built, so it only holds the value for the item being bound.
     */
    int textColor;
    /**
     * Resource colours cached once in readIntentExtras and reused on every bind.
     */
    int colorWhite, colorBlack, colorSilver, colorCoolGrey;

    /**
     * Label put before the text of poems whose age status is "1".
     */
    String age18Text;

    RecyclerView recyclerView;
    PoemAdapter adapter;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    ImageSize imageSize;

    /**
     * Container of bgImage2; its top and bottom are set directly by updateOverlay to move the
     * second background layer.
     */
    RelativeLayout bgLayout2;
    /**
     * Display height in pixels, used to give every item a minimum height of screenHeight + 100.
     */
    int screenHeight;

    /**
     * Last item that attached; it is cleared when that same item detaches, and updateOverlay then
     * falls back to bgImage's bounds.
     */
    View attachedView;


    /**
     * True when the newly attached item has a higher adapter position than the previous current
     * item. When the position is unchanged, the last scroll direction decides instead.
     */
    boolean movedForward;
    /**
     * Direction of the last scroll event: true for dy of zero or more.
     */
    boolean scrollingDown;
    /**
     * Bounds computed for bgLayout2 on each scroll event while an overlay move is running.
     */
    int overlayTop;
    int overlayBottom;
    /**
     * True from the attach of a new item (other than the very first) until updateOverlay finishes
     * or abandons the overlay move; while false, updateOverlay only records the scroll direction.
     */
    boolean needsOverlaySync = false;

    /**
     * Count of promo and pro poems put at the head of the list. For example, 3 promo, 2 pro and 20
     * other poems give a list of 25 and an injectedCount of 5, so the next new or popular page is
     * requested from offset 20.
     */
    int injectedCount = 0;

    /**
     * Sets the layout before readIntentExtras, which looks up every view and builds the list, so
     * the content view must exist first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poem_scroll_view);
        readIntentExtras();
    }

    /**
     * Reads the intent, then looks up views, caches colours, wires the back button and builds the
     * list. setupList runs before setupListeners, so the paging listener is added before the
     * overlay scroll listener and before imageSize and screenHeight are set.
     */
    private void readIntentExtras() {
        // Without extras the defaults stay in place: popular list, no genre, no user, start at
        // index 0 and no injected JSON.
        if (getIntent().getExtras() != null) {
            startPosition = getIntent().getIntExtra("startPosition", 0);
            firstPositionId = getIntent().getStringExtra("firsPositionId");
            listType = getIntent().getStringExtra("type");
            userId = getIntent().getStringExtra("userId");
            if (getIntent().hasExtra("promoPoemsJsonArray")) {
                promoPoemsJson = getIntent().getStringExtra("promoPoemsJsonArray");
            }
            if (getIntent().hasExtra("proPoemsJsonArray")) {
                proPoemsJson = getIntent().getStringExtra("proPoemsJsonArray");
            }
            if (getIntent().hasExtra("otherPoemsJsonArray")) {
                otherPoemsJson = getIntent().getStringExtra("otherPoemsJsonArray");
            }


            // A genre extra of "0" is stored as null, so the requests leave the genre part out.
            // Any other value is sent as the filter.
            if (!getIntent().getStringExtra("genre").equals("0")) {
                genre = getIntent().getStringExtra("genre");
            } else {
                genre = null;
            }
        }

        // The image loader is set up here, before setupList starts prefetching covers through
        // ImageLoader.getInstance().
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        layoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView = findViewById(R.id.poemScrollViewRv);

        bgImage = findViewById(R.id.poemScrollViewBg);
        bgImage2 = findViewById(R.id.poemScrollViewBg2);


        // LinearLayoutManager built with only a context lays items out vertically, which the
        // paging and overlay arithmetic both rely on.
        recyclerView.setLayoutManager(layoutManager);

        colorWhite = getResources().getColor(R.color.white);
        colorSilver = getResources().getColor(R.color.silver);
        colorBlack = getResources().getColor(R.color.black);
        colorCoolGrey = getResources().getColor(R.color.cool_grey);


        bgLayout2 = findViewById(R.id.poemScrollViewRlBg2);

        progressBar = findViewById(R.id.poemScrollViewProgressBar);
        bigLikeImage = findViewById(R.id.poemScrollViewBigLike);
        bigDisLikeLeftImage = findViewById(R.id.poemScrollViewBigDisLikeLeft);
        bigDisLikeRightImage = findViewById(R.id.poemScrollViewBigDisLikeRight);


        // The back button calls onBackPressed and then finish.
        findViewById(R.id.poemScrollViewBtnBack).setOnClickListener(v -> {
            onBackPressed();
            finish();
        });


        age18Text = getString(R.string.age18);


        // setupList also attaches the paging scroll listener; setupListeners then adds the overlay
        // scroll listener and the attach listener.
        setupList();
        setupListeners();
    }


    /**
     * Builds the initial list in a fixed order (promo, pro, other) so that the injected poems form
     * the head that injectedCount describes. The adapter is created on the first call, or told
     * about the appended range if it already exists. A JSONException from the pro array skips the
     * other poems, the adapter step and the initial scroll, but pagination is still set up
     * afterwards.
     */
    private void setupList() {
        try {
            previousCount = poems.size();
            if (promoPoemsJson != null) {
                JsonParser parser = new JsonParser();
                // Each promo object is wrapped in Book2 and then BookSummary2, and each one adds 1
                // to injectedCount.
                JsonArray array = parser.parse(promoPoemsJson).getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    Log.e("dasdas", "id " + i + array.get(i).getAsJsonObject().toString());
                    poems.add(new BookSummary2(new Book2(array.get(i).getAsJsonObject())));
                    injectedCount++;
                }
            }
            if (proPoemsJson != null) {
                // The pro array is parsed once here only to count its items toward injectedCount;
                // parsePoemsJson parses the same string again to append them.
                JSONArray proArray = new JSONArray(proPoemsJson);
                injectedCount += proArray.length();
                parsePoemsJson(proPoemsJson);

            }
            // Other poems are not counted in injectedCount, because they are part of the range
            // that the server offset counts.
            if (otherPoemsJson != null) {
                parsePoemsJson(otherPoemsJson);
            }


            if (adapter == null) {
                adapter = new PoemAdapter();
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
            }
            // Opens the feed at the index passed in; with an index beyond the list the layout
            // manager has nothing to show there.
            recyclerView.scrollToPosition(startPosition);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupPagination();
    }

    /**
     * Requests the next page when the last visible item reaches the end of the list. For example,
     * 2 visible children with the first at index 23 in a list of 25 give 23 + 2 >= 25, so
     * isLoading is set, fromPosition becomes 25 minus injectedCount and loadByType runs. Each
     * further scroll event is ignored until a load task clears isLoading.
     */
    private void setupPagination() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount(); // Видимые элементы на экране
                int totalItemCount = layoutManager.getItemCount(); // Суммарное количество всех элементов в списке
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition(); // Позиция первого видимого элемента

                if (!isLoading) {
                    if ((visibleItemCount + firstVisibleItemPosition >= totalItemCount)) {
                        isLoading = true;
                        fromPosition = poems.size() - injectedCount;
                        loadByType();
                    }
                }
            }
        });
    }

    /**
     * Appends poems from an org.json array string; the parameter also receives the other poems,
     * not only the pro ones. Every key must be present, because getString throws on a missing key,
     * and a JSONException stops the loop but keeps the poems already added. The same mapping is
     * repeated in each load task's onPostExecute, so a change to one should be made to all.
     */
    private void parsePoemsJson(String proPoemsJson) {
        try {
            JSONArray jsonArray = new JSONArray(proPoemsJson);

            for (int i = 0; i < jsonArray.length(); i++) {
                BookSummary2 currentPoem = new BookSummary2();

                // Several keys go into setters with other names: status into setSlug, genres into
                // setCoverThumb, updated_at into setSortOrder, date_publish into setUpdatedAt,
                // username into setUserFirstName and slug into setFeatured. Code that reads these
                // fields must use the matching getters, such as getCoverThumb for the genre list
                // and getFeatured for the link slug.
                currentPoem.setId(jsonArray.getJSONObject(i).getString("id"));
                currentPoem.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                currentPoem.setViews(jsonArray.getJSONObject(i).getString("views"));
                currentPoem.setTitle(jsonArray.getJSONObject(i).getString("title"));
                currentPoem.setText(jsonArray.getJSONObject(i).getString("text"));
                currentPoem.setSlug(jsonArray.getJSONObject(i).getString("status"));
                currentPoem.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                currentPoem.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                currentPoem.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                currentPoem.setSortOrder(jsonArray.getJSONObject(i).getString(
                        "updated_at"));
                currentPoem.setCreatedAt(jsonArray.getJSONObject(i).getString("created_at"));
                currentPoem.setUpdatedAt(jsonArray.getJSONObject(i).getString(
                        "date_publish")); // Тут дата публикации
                currentPoem.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                currentPoem.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                currentPoem.setLang(jsonArray.getJSONObject(i).getString("lang"));
                currentPoem.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                currentPoem.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                currentPoem.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                currentPoem.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                currentPoem.setBookmarked(jsonArray.getJSONObject(i)
                        .getString("is_add_as_bookmark"));
                currentPoem.setFeatured(jsonArray.getJSONObject(i).getString("slug"));
                // isHasCover becomes true only when editors_choice is exactly "1"; the menu and
                // EditorsChoiceTask read it as the editors'-choice flag.
                currentPoem.setHasCover(jsonArray.getJSONObject(i)
                        .getString("editors_choice").equals("1"));

                // Builds the shown author name. A JSON null arrives from getString as the text
                // "null" and is skipped. First "Ann" with a null last name gives "Ann ", a null
                // first name with last "Lee" gives "Lee", and two nulls give "" so the username is
                // used. A blank first name with a null last name gives " ", which also falls back
                // to the username. The result is stored through setUserLastName.
                String firstAndLastName = "";
                if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                    firstAndLastName = jsonArray.getJSONObject(i).getString("first_name")
                            .trim() + " ";
                }
                if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                    firstAndLastName = firstAndLastName + jsonArray.getJSONObject(i)
                            .getString("last_name").trim();
                }
                if (firstAndLastName.equals(" ") || firstAndLastName.isEmpty()) {
                    firstAndLastName = jsonArray.getJSONObject(i).getString("username");
                }

                currentPoem.setUserLastName(firstAndLastName);

                // The text "null", an empty string or a single space means no cover and is stored
                // as ""; the adapter and both background layers treat "" as the no-cover marker.
                // Any other value is a file name turned into an absolute URL under the poem
                // owner's folder, and the image is prefetched at imageSize with no listener.
                String currentCoverUrl = currentPoem.getCoverUrl();
                if (!currentCoverUrl.equals("null") && !currentCoverUrl.isEmpty() && !currentCoverUrl.equals(
                        " ")) {
                    currentPoem.setCoverUrl("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/covers/" + currentCoverUrl);
                    ImageLoader.getInstance().loadImage(currentPoem.getCoverUrl(), imageSize, null);
                } else {
                    currentPoem.setCoverUrl("");
                }

                // Avatars use the same no-value rules; "" makes the adapter show the default
                // avatar.
                String currentUserAvatarUrl = currentPoem.getUserAvatar();
                if (!currentUserAvatarUrl.equals("null") && !currentUserAvatarUrl.isEmpty() && !currentUserAvatarUrl.equals(
                        " ")) {
                    currentPoem.setUserAvatar("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/avatar/" + currentUserAvatarUrl);
                } else {
                    currentPoem.setUserAvatar("");
                }

                // The genre string is split on ";" and the first token is skipped. For "x;a;b",
                // the tokens "a" and "b" are each passed to GenreResolver2.resolve, the results
                // are used as string resource ids, and the names are joined with ", ". With one
                // token or none, genreNames is not set by this loop.
                String[] genres = currentPoem.getCoverThumb().split(";");

                for (int i1 = 1; i1 < genres.length; i1++) {
                    if (i1 == 1) {
                        currentPoem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[i1])));
                    } else {
                        currentPoem.setGenreNames(currentPoem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[i1])));
                    }
                }

                poems.add(currentPoem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Measures the display, sets the background image size, and registers the scroll and attach
     * listeners that drive the two background layers together.
     */
    private void setupListeners() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        // Target size for cover downloads and prefetches, from the shared image size constants.
        imageSize = new ImageSize(Constants.smallImageSize, Constants.maxImageSize);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Every scroll event goes to updateOverlay, which always records the direction and
                // moves bgLayout2 only while needsOverlaySync is set.
                updateOverlay(dy);
                super.onScrolled(recyclerView, dx, dy);
            }

        });
        // Every newly attached item becomes the current one and sets the direction of the change.
        // For example, going from current 4 to 5 sets movedForward, going from 4 to 3 clears it,
        // and a re-attach at 4 copies scrollingDown. The first attach at position 0 fills both
        // layers at once; later attaches switch bgImage straight away and start an overlay move.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {

                attachedView = view;
                int newPosition = recyclerView.getChildAdapterPosition(view);
                movedForward = currentPosition < newPosition;
                if (currentPosition == newPosition) {
                    movedForward = scrollingDown;
                }
                currentPosition = newPosition;
                if (newPosition == 0 && isFirstBind) {
                    isFirstBind = false;

                    // A pending display is cancelled before the image is cleared, so a late
                    // download for an earlier cover cannot land on this layer afterwards.
                    ImageLoader.getInstance().cancelDisplayTask(bgImage2);


                    bgImage2.setImageBitmap(null);
                    bgImage2.setImageDrawable(null);

                    // With no cover, the layer shows the white drawable with no tint; with a
                    // cover, the black_50 colour filter is set and the cover is loaded at
                    // imageSize. bgImage gets the same treatment just below.
                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        bgImage2.setColorFilter(null);

                        bgImage2.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {

                        bgImage2.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), bgImage2, imageSize);

                    }
                    ImageLoader.getInstance().cancelDisplayTask(bgImage);

                    bgImage.setImageBitmap(null);
                    bgImage.setImageDrawable(null);


                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        bgImage.setColorFilter(null);

                        bgImage.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));
                    } else {

                        bgImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));
                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), bgImage, imageSize);
                    }

                } else {
                    // bgImage takes the new poem's cover at once, while bgImage2 keeps the old one
                    // until updateOverlay finishes moving bgLayout2 and switches it.
                    needsOverlaySync = true;
                    Log.e("ChildViewAttached", "ChildViewAttached");
                    ImageLoader.getInstance().cancelDisplayTask(bgImage);
                    if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                        bgImage.setColorFilter(null);
                        bgImage.setImageBitmap(null);

                        bgImage.setImageDrawable(getResources().getDrawable(R.drawable.poem_scroll_white));

                    } else {
                        bgImage.setImageDrawable(null);


                        bgImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.black_50));

                        ImageLoader.getInstance().displayImage(poems.get(currentPosition).getCoverUrl(), bgImage, imageSize);

                    }

                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Only the tracked item clears the reference; other items detaching leave it
                // alone.
                if (view == attachedView) {
                    attachedView = null;
                }
            }
        });

    }

    /**
     * Moves bgLayout2 with the edge of the item that just attached. Going forward, the layer sits
     * directly above the item's top; going back, it sits directly below its bottom. For example,
     * going forward with an item top of 900 and a layer height of 1920, the bounds are -1020 to
     * 900. When the layer has moved off, it is switched to the current cover and reset to
     * bgImage's bounds; if the scroll reverses first, it is reset without switching.
     */
    private void updateOverlay(int dy) {
        // The direction is recorded before the sync check, so onChildViewAttachedToWindow can use
        // it even while no overlay move is running.
        scrollingDown = dy >= 0;

        if (!needsOverlaySync) return;
        // Once the tracked item has detached, the bounds fall back to bgImage's own bounds.
        if (attachedView != null) {
            if (movedForward) {
                overlayTop = attachedView.getTop() - bgImage2.getHeight();
                overlayBottom = attachedView.getTop();
            } else {
                overlayTop = attachedView.getBottom();
                overlayBottom = attachedView.getBottom() + bgImage2.getHeight();
            }
        } else {
            overlayTop = bgImage.getTop();
            overlayBottom = bgImage.getBottom();
        }
        // Scrolling down and going forward: the move ends when the layer's bottom reaches 0 or
        // above the screen top. Scrolling down after a backward change: the move stops as soon as
        // the computed top is at or above 0, and the layer snaps back to bgImage's bounds.
        if (scrollingDown) {
            if (!movedForward) {
                if (overlayTop <= 0) {
                    overlayTop = bgImage.getTop();
                    overlayBottom = bgImage.getBottom();
                    needsOverlaySync = false;
                }
            }
            bgLayout2.setTop(overlayTop);
            bgLayout2.setBottom(overlayBottom);
            // The layer has left the screen at the top, so bgImage2 is reloaded with the current
            // cover (white drawable if none) and the layer is put back over the full background.
            if (bgLayout2.getBottom() <= 0) {
                needsOverlaySync = false;
                ImageLoader.getInstance().cancelDisplayTask(bgImage2);
                if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                    bgImage2.setColorFilter(null);
                    bgImage2.setImageBitmap(null);
                    bgImage2.setImageDrawable(getResources()
                            .getDrawable(R.drawable.poem_scroll_white));
                } else {
                    bgImage2.setImageDrawable(null);
                    bgImage2.setColorFilter(ContextCompat.getColor(
                            getApplicationContext(), R.color.black_50));
                    ImageLoader.getInstance().displayImage(
                            poems.get(currentPosition).getCoverUrl(),
                            bgImage2, imageSize);
                }
                bgLayout2.setTop(bgImage.getTop());
                bgLayout2.setBottom(bgImage.getBottom());
            }
        } else {
            // Scrolling up after a forward change: the move stops once the computed top is at or
            // below 0, and the layer snaps back to bgImage's bounds.
            if (movedForward) {
                if (overlayTop >= 0) {
                    overlayTop = bgImage.getTop();
                    overlayBottom = bgImage.getBottom();
                    needsOverlaySync = false;
                }
            }
            bgLayout2.setTop(overlayTop);
            bgLayout2.setBottom(overlayBottom);
            // The layer's top has passed the bottom of bgImage, so it has left the background
            // area; bgImage2 takes the current cover and the layer is reset.
            if (bgImage.getBottom() <= bgLayout2.getTop()) {
                needsOverlaySync = false;
                ImageLoader.getInstance().cancelDisplayTask(bgImage2);
                if (poems.get(currentPosition).getCoverUrl().isEmpty()) {
                    bgImage2.setColorFilter(null);
                    bgImage2.setImageBitmap(null);
                    bgImage2.setImageDrawable(getResources()
                            .getDrawable(R.drawable.poem_scroll_white));
                } else {
                    bgImage2.setImageDrawable(null);
                    bgImage2.setColorFilter(ContextCompat.getColor(
                            getApplicationContext(), R.color.black_50));
                    ImageLoader.getInstance().displayImage(
                            poems.get(currentPosition).getCoverUrl(),
                            bgImage2, imageSize);
                }
                bgLayout2.setTop(bgImage.getTop());
                bgLayout2.setBottom(bgImage.getBottom());
            }
        }
    }

    /**
     * Shows the progress bar and starts the page request for listType. Only these four values
     * start a request, and each load task hides the bar again in onPostExecute.
     */
    private void loadByType() {
        progressBar.setVisibility(View.VISIBLE);
        switch (listType) {
            case "popularPoems" -> loadPopularPoems();
            case "newPoems" -> loadNewPoems();
            case "editorsChoicePoems" -> loadEditorsChoicePoems();
            case "userPoems" -> loadUserPoems();
        }
    }

    /**
     * Cancelling with false leaves a running request to finish but keeps AsyncTask from calling
     * onPostExecute for it, so only the newest task appends to the list. The other three load
     * helpers follow the same pattern.
     */
    private void loadUserPoems() {
        if (userPoemsTask != null) {
            userPoemsTask.cancel(false);
        }
        userPoemsTask = new LoadUserPoemsTask();
        userPoemsTask.execute();
    }

    private void loadEditorsChoicePoems() {
        if (editorsChoiceTask != null)
            editorsChoiceTask.cancel(false);
        editorsChoiceTask = new LoadEditorsChoiceTask();
        editorsChoiceTask.execute();
    }

    private void loadNewPoems() {
        if (newPoemsTask != null)
            newPoemsTask.cancel(false);
        newPoemsTask = new LoadNewPoemsTask();
        newPoemsTask.execute();
    }

    private void loadPopularPoems() {
        if (popularPoemsTask != null)
            popularPoemsTask.cancel(false);
        popularPoemsTask = new LoadPopularPoemsTask();
        popularPoemsTask.execute();
    }

    /**
     * Fetches a page of the new poems list at offset fromPosition, sending the login id, language
     * setting, genre and "firs_position_id" only when each one is present. fromPosition is set on
     * the UI thread before execute and read here on the worker thread.
     */
    private class LoadNewPoemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(
                            fromPosition)) // с какой записи выдать
                    .addFormDataPart("count_plus_one", "1");

            Log.e("fromPosition", fromPosition + "");

            // The settings preferences supply the login state and user id; without a login the
            // request carries no login_user_id part.
            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                bodyBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                bodyBuilder.addFormDataPart("languages", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if (genre != null) {
                bodyBuilder.addFormDataPart("genre", genre);
            }


            Log.e("firsPositionId", firstPositionId + "");
            if (firstPositionId != null) {
                bodyBuilder.addFormDataPart("firs_position_id",
                        firstPositionId); // начальная позиция юзера
            }

            RequestBody body = bodyBuilder.build();

            // The later post(body) call replaces the empty body given to method, so the multipart
            // form is what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/get_new_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();
            try {

                // A synchronous call, which is fine on the worker thread. The body is read once
                // and closed, and any status other than 200 or an IOException gives "", which
                // onPostExecute treats as no page.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Hides the progress bar, then appends the page and reports the inserted range. For
         * example, 25 poems before and 10 in the reply give notifyItemRangeInserted(25, 10). An
         * empty reply or a JSON error clears isLoading, so the next scroll to the end requests
         * again.
         */
        @Override
        protected void onPostExecute(String results) {
            progressBar.setVisibility(View.GONE);
            if (results.isEmpty()) {
                isLoading = false;
                return;
            }
            Log.e("new поемы доп.", results);
            try {
                JSONArray jsonArray = new JSONArray(results);

                previousCount = poems.size();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookSummary2 currentPoem = new BookSummary2();

                    currentPoem.setId(jsonArray.getJSONObject(i).getString("id"));
                    currentPoem.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    currentPoem.setViews(jsonArray.getJSONObject(i).getString("views"));
                    currentPoem.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    currentPoem.setText(jsonArray.getJSONObject(i).getString("text"));
                    currentPoem.setSlug(jsonArray.getJSONObject(i).getString("status"));
                    currentPoem.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    currentPoem.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    currentPoem.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    currentPoem.setSortOrder(jsonArray.getJSONObject(i).getString(
                            "updated_at"));
                    currentPoem.setUpdatedAt(jsonArray.getJSONObject(i).getString(
                            "date_publish")); // Тут дата публикации
                    currentPoem.setCreatedAt(jsonArray.getJSONObject(i).getString("created_at"));
                    currentPoem.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    currentPoem.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    currentPoem.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    currentPoem.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    currentPoem.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    currentPoem.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                    currentPoem.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    currentPoem.setBookmarked(jsonArray.getJSONObject(i)
                            .getString("is_add_as_bookmark"));
                    currentPoem.setFeatured(jsonArray.getJSONObject(i).getString("slug"));
                    currentPoem.setHasCover(jsonArray.getJSONObject(i)
                            .getString("editors_choice").equals("1"));

                    String firstAndLastName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("first_name")
                                .trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        firstAndLastName = firstAndLastName + jsonArray.getJSONObject(i)
                                .getString("last_name").trim();
                    }
                    if (firstAndLastName.equals(" ") || firstAndLastName.isEmpty()) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("username");
                    }

                    currentPoem.setUserLastName(firstAndLastName);

                    // Cover URLs are built as in parsePoemsJson, but this task does not prefetch
                    // the images.
                    String currentCoverUrl = currentPoem.getCoverUrl();
                    if (!currentCoverUrl.equals("null") && !currentCoverUrl.isEmpty() && !currentCoverUrl.equals(
                            " ")) {
                        currentPoem.setCoverUrl("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/covers/" + currentCoverUrl);
                    } else {
                        currentPoem.setCoverUrl("");
                    }

                    String currentUserAvatarUrl = currentPoem.getUserAvatar();
                    if (!currentUserAvatarUrl.equals("null") && !currentUserAvatarUrl.isEmpty() && !currentUserAvatarUrl.equals(
                            " ")) {
                        currentPoem.setUserAvatar("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/avatar/" + currentUserAvatarUrl);
                    } else {
                        currentPoem.setUserAvatar("");
                    }

                    String[] genres = currentPoem.getCoverThumb().split(";");

                    for (int i1 = 1; i1 < genres.length; i1++) {
                        if (i1 == 1) {
                            currentPoem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[i1])));
                        } else {
                            currentPoem.setGenreNames(currentPoem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[i1])));
                        }
                    }
                    poems.add(currentPoem);

                }
                // The adapter is still null only if setupList stopped before creating it; in that
                // case the first page creates it.
                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                }

                isLoading = false;

            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
            }


        }
    }

    /**
     * Fetches editors'-choice poems using poems.size() as the offset, so the injected poems count
     * toward it, unlike the new and popular lists. No genre filter is sent.
     */
    private class LoadEditorsChoiceTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(
                            poems.size())) // с какой записи выдать
                    .addFormDataPart("count_plus_one", "1");
            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                bodyBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                bodyBuilder.addFormDataPart("languages", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }

            if (firstPositionId != null) {
                bodyBuilder.addFormDataPart("firs_position_id",
                        firstPositionId); // начальная позиция юзера
            }

            RequestBody body = bodyBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/get_editors_choice_poems" +
                            ".php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Same parse and append steps as the new list task. isLoading is cleared after a
         * successful append or an empty reply; the catch block only logs.
         */
        @Override
        protected void onPostExecute(String results) {
            progressBar.setVisibility(View.GONE);

            if (results.isEmpty()) {
                isLoading = false;
                return;
            }

            Log.e("new поемы доп.", results);

            try {
                JSONArray jsonArray = new JSONArray(results);

                previousCount = poems.size();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookSummary2 currentPoem = new BookSummary2();

                    currentPoem.setId(jsonArray.getJSONObject(i).getString("id"));
                    currentPoem.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    currentPoem.setViews(jsonArray.getJSONObject(i).getString("views"));
                    currentPoem.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    currentPoem.setText(jsonArray.getJSONObject(i).getString("text"));
                    currentPoem.setSlug(jsonArray.getJSONObject(i).getString("status"));
                    currentPoem.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    currentPoem.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    currentPoem.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    currentPoem.setSortOrder(jsonArray.getJSONObject(i).getString(
                            "updated_at"));
                    currentPoem.setUpdatedAt(jsonArray.getJSONObject(i).getString(
                            "date_publish")); // Тут дата публикации
                    currentPoem.setCreatedAt(jsonArray.getJSONObject(i).getString("created_at"));
                    currentPoem.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    currentPoem.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    currentPoem.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    currentPoem.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    currentPoem.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    currentPoem.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                    currentPoem.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    currentPoem.setBookmarked(jsonArray.getJSONObject(i)
                            .getString("is_add_as_bookmark"));
                    currentPoem.setFeatured(jsonArray.getJSONObject(i).getString("slug"));
                    currentPoem.setHasCover(jsonArray.getJSONObject(i)
                            .getString("editors_choice").equals("1"));

                    String firstAndLastName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("first_name")
                                .trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        firstAndLastName = firstAndLastName + jsonArray.getJSONObject(i)
                                .getString("last_name").trim();
                    }
                    if (firstAndLastName.equals(" ") || firstAndLastName.isEmpty()) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("username");
                    }

                    currentPoem.setUserLastName(firstAndLastName);

                    String currentCoverUrl = currentPoem.getCoverUrl();
                    if (!currentCoverUrl.equals("null") && !currentCoverUrl.isEmpty() && !currentCoverUrl.equals(
                            " ")) {
                        currentPoem.setCoverUrl("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/covers/" + currentCoverUrl);
                    } else {
                        currentPoem.setCoverUrl("");
                    }

                    String currentUserAvatarUrl = currentPoem.getUserAvatar();
                    if (!currentUserAvatarUrl.equals("null") && !currentUserAvatarUrl.isEmpty() && !currentUserAvatarUrl.equals(
                            " ")) {
                        currentPoem.setUserAvatar("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/avatar/" + currentUserAvatarUrl);
                    } else {
                        currentPoem.setUserAvatar("");
                    }

                    String[] genres = currentPoem.getCoverThumb().split(";");

                    for (int i1 = 1; i1 < genres.length; i1++) {
                        if (i1 == 1) {
                            currentPoem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[i1])));
                        } else {
                            currentPoem.setGenreNames(currentPoem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[i1])));
                        }
                    }

                    poems.add(currentPoem);
                }

                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                }

                isLoading = false;

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Fetches one author's poems at offset poems.size(). When userId differs from the stored login
     * id (including when no id is stored), the "publish" part is added.
     */
    private class LoadUserPoemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(
                            poems.size())) // с какой записи выдать
                    .addFormDataPart("count_plus_one", "1")
                    .addFormDataPart("user_id", userId);
            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                bodyBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!userId.equals(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
                bodyBuilder.addFormDataPart("publish", "publish");
            }

            if (firstPositionId != null) {
                bodyBuilder.addFormDataPart("firs_position_id",
                        firstPositionId); // начальная позиция юзера
            }

            RequestBody body = bodyBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/get_all_user_poems.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();
            try {

                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Parses and appends the user list page the same way as the other load tasks, and notifies
         * the adapter of the appended range.
         */
        @Override
        protected void onPostExecute(String results) {
            progressBar.setVisibility(View.GONE);
            if (results.isEmpty()) {
                isLoading = false;
                return;
            }
            Log.e("user поемы доп.", results);
            try {
                JSONArray jsonArray = new JSONArray(results);

                previousCount = poems.size();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookSummary2 currentPoem = new BookSummary2();

                    currentPoem.setId(jsonArray.getJSONObject(i).getString("id"));
                    currentPoem.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    currentPoem.setViews(jsonArray.getJSONObject(i).getString("views"));
                    currentPoem.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    currentPoem.setText(jsonArray.getJSONObject(i).getString("text"));
                    currentPoem.setSlug(jsonArray.getJSONObject(i).getString("status"));
                    currentPoem.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    currentPoem.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    currentPoem.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    currentPoem.setSortOrder(jsonArray.getJSONObject(i).getString(
                            "updated_at"));
                    currentPoem.setUpdatedAt(jsonArray.getJSONObject(i).getString(
                            "date_publish")); // Тут дата публикации
                    currentPoem.setCreatedAt(jsonArray.getJSONObject(i).getString("created_at"));
                    currentPoem.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    currentPoem.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    currentPoem.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    currentPoem.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    currentPoem.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    currentPoem.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                    currentPoem.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    currentPoem.setBookmarked(jsonArray.getJSONObject(i)
                            .getString("is_add_as_bookmark"));
                    currentPoem.setFeatured(jsonArray.getJSONObject(i).getString("slug"));
                    currentPoem.setHasCover(jsonArray.getJSONObject(i)
                            .getString("editors_choice").equals("1"));

                    String firstAndLastName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("first_name")
                                .trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        firstAndLastName = firstAndLastName + jsonArray.getJSONObject(i)
                                .getString("last_name").trim();
                    }
                    if (firstAndLastName.equals(" ") || firstAndLastName.isEmpty()) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("username");
                    }

                    currentPoem.setUserLastName(firstAndLastName);

                    String currentCoverUrl = currentPoem.getCoverUrl();
                    if (!currentCoverUrl.equals("null") && !currentCoverUrl.isEmpty() && !currentCoverUrl.equals(
                            " ")) {
                        currentPoem.setCoverUrl("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/covers/" + currentCoverUrl);
                    } else {
                        currentPoem.setCoverUrl("");
                    }

                    String currentUserAvatarUrl = currentPoem.getUserAvatar();
                    if (!currentUserAvatarUrl.equals("null") && !currentUserAvatarUrl.isEmpty() && !currentUserAvatarUrl.equals(
                            " ")) {
                        currentPoem.setUserAvatar("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/avatar/" + currentUserAvatarUrl);
                    } else {
                        currentPoem.setUserAvatar("");
                    }

                    String[] genres = currentPoem.getCoverThumb().split(";");

                    for (int i1 = 1; i1 < genres.length; i1++) {
                        if (i1 == 1) {
                            currentPoem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[i1])));
                        } else {
                            currentPoem.setGenreNames(currentPoem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[i1])));
                        }
                    }

                    poems.add(currentPoem);
                }

                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                }

                isLoading = false;

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Fetches a page of popular poems at offset fromPosition with the optional login id, language
     * setting and genre; unlike the new list, it sends no "firs_position_id".
     */
    private class LoadPopularPoemsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(fromPosition)) // с какой записи выдать
                    .addFormDataPart("count_plus_one", "1");

            if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                bodyBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            if (!getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
                bodyBuilder.addFormDataPart("languages", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
            }
            if (genre != null) {
                bodyBuilder.addFormDataPart("genre", genre);
            }

            RequestBody body = bodyBuilder.build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/get_popular_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();
            try {

                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Appends the popular page and, like parsePoemsJson, prefetches each cover at imageSize.
         */
        @Override
        protected void onPostExecute(String results) {
            progressBar.setVisibility(View.GONE);
            if (results.isEmpty()) {
                isLoading = false;
                return;
            }
            Log.e("популярные поемы доп.", results);
            try {
                JSONArray jsonArray = new JSONArray(results);

                previousCount = poems.size();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookSummary2 currentPoem = new BookSummary2();

                    currentPoem.setId(jsonArray.getJSONObject(i).getString("id"));
                    currentPoem.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    currentPoem.setViews(jsonArray.getJSONObject(i).getString("views"));
                    currentPoem.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    currentPoem.setText(jsonArray.getJSONObject(i).getString("text"));
                    currentPoem.setSlug(jsonArray.getJSONObject(i).getString("status"));
                    currentPoem.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    currentPoem.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    currentPoem.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    currentPoem.setSortOrder(jsonArray.getJSONObject(i).getString(
                            "updated_at"));
                    currentPoem.setCreatedAt(jsonArray.getJSONObject(i).getString("created_at"));
                    currentPoem.setUpdatedAt(jsonArray.getJSONObject(i).getString(
                            "date_publish")); // Тут дата публикации
                    currentPoem.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    currentPoem.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    currentPoem.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    currentPoem.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    currentPoem.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    currentPoem.setCommentsCount(jsonArray.getJSONObject(i).getString("comments"));
                    currentPoem.setLiked(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    currentPoem.setBookmarked(jsonArray.getJSONObject(i)
                            .getString("is_add_as_bookmark"));
                    currentPoem.setFeatured(jsonArray.getJSONObject(i).getString("slug"));
                    currentPoem.setHasCover(jsonArray.getJSONObject(i)
                            .getString("editors_choice").equals("1"));

                    String firstAndLastName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("first_name")
                                .trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        firstAndLastName = firstAndLastName + jsonArray.getJSONObject(i)
                                .getString("last_name").trim();
                    }
                    if (firstAndLastName.equals(" ") || firstAndLastName.isEmpty()) {
                        firstAndLastName = jsonArray.getJSONObject(i).getString("username");
                    }

                    currentPoem.setUserLastName(firstAndLastName);

                    String currentCoverUrl = currentPoem.getCoverUrl();
                    if (!currentCoverUrl.equals("null") && !currentCoverUrl.isEmpty() && !currentCoverUrl.equals(
                            " ")) {
                        currentPoem.setCoverUrl("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/covers/" + currentCoverUrl);
                        ImageLoader.getInstance().loadImage(currentPoem.getCoverUrl(), imageSize, null);
                    } else {
                        currentPoem.setCoverUrl("");
                    }

                    String currentUserAvatarUrl = currentPoem.getUserAvatar();
                    if (!currentUserAvatarUrl.equals("null") && !currentUserAvatarUrl.isEmpty() && !currentUserAvatarUrl.equals(
                            " ")) {
                        currentPoem.setUserAvatar("https://www.poemsite.example/uploads/user_" + currentPoem.getUserId() + "/avatar/" + currentUserAvatarUrl);
                    } else {
                        currentPoem.setUserAvatar("");
                    }

                    String[] genres = currentPoem.getCoverThumb().split(";");
                    for (int i1 = 1; i1 < genres.length; i1++) {
                        if (i1 == 1) {
                            currentPoem.setGenreNames(getResources().getString(GenreResolver2.resolve(genres[i1])));
                        } else {
                            currentPoem.setGenreNames(currentPoem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genres[i1])));
                        }
                    }

                    poems.add(currentPoem);
                }

                if (adapter == null) {
                    adapter = new PoemAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                }

                isLoading = false;

            } catch (JSONException e) {
                e.printStackTrace();
                isLoading = false;
            }


        }
    }

    /**
     * Binds poems from the shared list. Click handlers read holder.getAdapterPosition() when
     * clicked rather than capturing the bound position, and they change the BookSummary2 objects
     * in place together with the holder's views, without rebinding.
     */
    public class PoemAdapter extends RecyclerView.Adapter<PoemAdapter.PoemViewHolder> {

        @NonNull
        @Override
        public PoemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.poem_scroll_view_adapter, parent, false);
            return new PoemViewHolder(layout);
        }

        /**
         * Fills title, author, counts, avatar, colour scheme, text with spans, and the bookmark
         * and like icons, then sets every click listener. All listeners are set again on each
         * bind, replacing those from the previous poem in this holder.
         */
        @Override
        public void onBindViewHolder(PoemViewHolder holder, int position) {
            holder.titleView.setText(poems.get(position).getTitle());
            holder.authorName.setText(poems.get(position).getUserLastName());

            // A count of "0" is shown as an empty label; the counts are kept as strings.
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

            // Avatar

            if (!poems.get(position).getUserAvatar().isEmpty()) {
                // Avatars load with the default avatar as placeholder, failure image and empty-URI
                // image, disk cache only, a reset before loading, a 300 ms fade-in and RGB_565
                // bitmaps.
                ImageLoader.getInstance().displayImage(
                        poems.get(position).getUserAvatar(),
                        holder.authorAvatar,
                        new DisplayImageOptions.Builder()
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

            // Tapping the author block opens ProfileViewV2 for the poem's user id.
            holder.authorDataLayout.setOnClickListener(view -> startActivity(new Intent(PoemScrollViewV2.this.getApplicationContext(), ProfileViewV2.class)
                    .putExtra(
                            "userId", poems.get(holder.getAdapterPosition()).getUserId())));

            // Cover
            if (!poems.get(position).getCoverUrl().isEmpty()) {
                // A poem with a cover gets white text over the tinted background; without one it
                // gets black and grey text over the white drawable. textColor is set to match for
                // the spans below. The bookmark icon is tinted only when getStatus is not "1",
                // because that case shows the untinted red icon.
                holder.titleView.setTextColor(colorWhite);
                holder.poemTextView.setTextColor(colorWhite);
                holder.authorName.setTextColor(colorWhite);
                holder.likeCountView.setTextColor(colorWhite);
                holder.commentCountView.setTextColor(colorWhite);
                holder.commentIcon.setColorFilter(colorWhite);
                textColor = colorWhite;
                if (!poems.get(position).getStatus().equals("1")) {
                    holder.bookmarkIcon.setColorFilter(colorWhite);
                }
            } else {
                holder.titleView.setTextColor(colorBlack);
                holder.poemTextView.setTextColor(colorBlack);
                holder.authorName.setTextColor(colorCoolGrey);
                holder.likeCountView.setTextColor(colorCoolGrey);
                holder.commentCountView.setTextColor(colorCoolGrey);
                holder.commentIcon.setColorFilter(colorSilver);
                textColor = getResources().getColor(R.color.cool_grey_two);
                if (!poems.get(position).getStatus().equals("1")) {
                    holder.bookmarkIcon.setColorFilter(colorSilver);
                }
            }


            // Builds the text as an optional age label and newline, the poem text, a newline and
            // the short created date. poemTextOffset starts at the poem text length and grows by
            // the label length plus 1. For a 3-character poem with no label, the span starts at 3;
            // with a label of length 3 it starts at 7. Either way it colours the newline and date,
            // and the label has its own span.
            SpannableStringBuilder builderText = new SpannableStringBuilder();
            int poemTextOffset = poems.get(position).getText().length();

            if (poems.get(position).getAgeStatus().equals("1")) {
                builderText.append(age18Text);
                builderText.append("\n");
                builderText.setSpan(new ForegroundColorSpan(textColor), 0, age18Text.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                poemTextOffset = poemTextOffset + age18Text.length() + 1;
            }


            builderText.append(poems.get(position).getText());
            builderText.append("\n");
            builderText.append(DateFormatter.getInstance().formatShortDate(poems.get(position).getCreatedAt()));
            builderText.setSpan(new ForegroundColorSpan(textColor), poemTextOffset, builderText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.poemTextView.setText(builderText);

            // Bookmark

            if (poems.get(position).getStatus().equals("1")) {
                holder.bookmarkIcon.clearColorFilter();
                holder.bookmarkIcon.setImageResource(R.drawable.ic_poem_in_bookmark_red_21_28);
            } else {
                holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_poem_no_bg_gray_21_28);
            }

            // Logged-out users get the login snackbar. Otherwise the branch is chosen by
            // getStatus, the icon and tint are updated, the new value is written through
            // setBookmarked, and the matching server task starts.
            holder.bookmarkIcon.setOnClickListener(view -> {
                if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (poems.get(holder.getAdapterPosition()).getStatus().equals("1")) {
                        if (!poems.get(holder.getAdapterPosition()).getCoverUrl().isEmpty()) {
                            holder.bookmarkIcon.setColorFilter(colorWhite);
                        } else {
                            holder.bookmarkIcon.setColorFilter(colorSilver);
                        }
                        poems.get(holder.getAdapterPosition()).setBookmarked("0");
                        holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmark_poem_no_bg_gray_21_28);
                        removeBookmark(holder.getAdapterPosition());
                    } else {
                        holder.bookmarkIcon.clearColorFilter();
                        holder.bookmarkIcon.setImageResource(R.drawable.ic_poem_in_bookmark_red_21_28);
                        poems.get(holder.getAdapterPosition()).setBookmarked("1");
                        addBookmark(holder.getAdapterPosition());

                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
            });
            // Like

            if (poems.get(position).getLiked().equals("1")) {
                holder.likeIcon.setImageResource(R.drawable.ic_poem_liked_red_28_26);
            } else {
                holder.likeIcon.setImageResource(R.drawable.ic_like_poem_red_28_26);
            }


            // открыть/убрать like для поэмы
            holder.likeIcon.setOnClickListener(
                    view -> {
                        if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                            if (poems.get(holder.getAdapterPosition()).getLiked().equals("1")) {
                                holder.likeIcon.setImageResource(R.drawable.ic_like_poem_red_28_26);
                                new LikeAnimator(holder.likeIcon);
                                poems.get(holder.getAdapterPosition()).setLiked("0");
                                poems.get(holder.getAdapterPosition())
                                        .setLikes(String.valueOf(Integer.parseInt(
                                                poems.get(holder.getAdapterPosition()).getLikes()) - 1));
                                if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0")) {
                                    holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                                } else {
                                    holder.likeCountView.setText("");
                                }
                                removeLike(holder.getAdapterPosition());

                            } else {
                                holder.likeIcon.setImageResource(R.drawable.ic_poem_liked_red_28_26);
                                new LikeAnimator(holder.likeIcon);
                                poems.get(holder.getAdapterPosition()).setLiked("1");
                                poems.get(holder.getAdapterPosition())
                                        .setLikes(String.valueOf(Integer.parseInt(
                                                poems.get(holder.getAdapterPosition()).getLikes()) + 1));
                                if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0")) {
                                    holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                                } else {
                                    holder.likeCountView.setText("");
                                }
                                addLike(holder.getAdapterPosition());

                            }
                        } else {
                            SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                        }
                    });

            // открыть/убрать like для поэмы нажатием на поэму

            DebouncedClickListener debouncedClickListener = new DebouncedClickListener() {
                @Override
                public void onDoubleClick(View v) {

                    if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                        if (poems.get(holder.getAdapterPosition()).getLiked().equals("1")) {
                            holder.likeIcon.setImageResource(R.drawable.ic_like_poem_red_28_26);
                            new LikeAnimator(holder.likeIcon);
                            animateUnlikeSplit();
                            poems.get(holder.getAdapterPosition()).setLiked("0");
                            poems.get(holder.getAdapterPosition())
                                    .setLikes(String.valueOf(Integer.parseInt(
                                            poems.get(holder.getAdapterPosition()).getLikes()) - 1));
                            if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0")) {
                                holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                            } else {
                                holder.likeCountView.setText("");
                            }
                            removeLike(holder.getAdapterPosition());
                        } else {
                            holder.likeIcon.setImageResource(R.drawable.ic_poem_liked_red_28_26);
                            new LikeAnimator(holder.likeIcon);
                            animateLikeHeart();
                            poems.get(holder.getAdapterPosition()).setLiked("1");
                            poems.get(holder.getAdapterPosition())
                                    .setLikes(String.valueOf(Integer.parseInt(
                                            poems.get(holder.getAdapterPosition()).getLikes()) + 1));
                            if (!poems.get(holder.getAdapterPosition()).getLikes().equals("0")) {
                                holder.likeCountView.setText(poems.get(holder.getAdapterPosition()).getLikes());
                            } else {
                                holder.likeCountView.setText("");
                            }
                            addLike(holder.getAdapterPosition());
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                    }
                }
            };


            holder.wrapperLayout.setOnClickListener(debouncedClickListener);
            holder.poemTextView.setOnClickListener(debouncedClickListener);


            // Comments

            holder.commentIcon.setOnClickListener(
                    view -> startActivity(new Intent(
                            PoemScrollViewV2.this.getApplicationContext(),
                            PoemShowAllComments.class)
                            .putExtra("poemId", poems.get(holder.getAdapterPosition()).getId())
                            .putExtra("poemAuthorId", poems.get(holder.getAdapterPosition()).getUserId())
                            .putExtra("poemTitle", poems.get(holder.getAdapterPosition()).getTitle())));

            // Menu

            holder.menuButton.setOnClickListener(holder.menuClickListener);

        }

        /**
         * A payload bind with "update_editor_choice" as its first payload only refreshes the
         * editors'-choice menu items. With no payloads the call goes through super to the full
         * bind.
         */
        @Override
        public void onBindViewHolder(@NonNull PoemViewHolder holder,
                                     int position,
                                     @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (payloads.get(0).equals("update_editor_choice")) {
                    holder.updateEditorsMenu(poems.get(position));
                }
            }
        }

        @Override
        public int getItemCount() {
            if (poems == null) return 0;
            return poems.size();
        }

        /**
         * Logs the position and returns the base implementation's id.
         */
        @Override
        public long getItemId(int position) {
            Log.e("item id", position + "");
            return super.getItemId(position);

        }


        /**
         * Holds the item views and the popup menu state. addEditorsChoiceItem and
         * removeEditorsChoiceItem stay null until the menu is opened once, and updateEditorsMenu
         * only logs while they are null.
         */
        public class PoemViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            CircleImageView authorAvatar;
            TextView authorName;
            AutoLinkTextView poemTextView;
            TextView likeCountView;
            TextView commentCountView;
            ImageView likeIcon;
            ImageView bookmarkIcon;
            ImageView commentIcon;
            RelativeLayout authorDataLayout;
            RelativeLayout wrapperLayout;
            ImageButton menuButton;
            View.OnClickListener menuClickListener;
            MenuItem addEditorsChoiceItem;
            MenuItem removeEditorsChoiceItem;


            public PoemViewHolder(View layout) {
                super(layout);
                titleView = layout.findViewById(R.id.poemScrollViewAdapterTitle);
                authorAvatar = layout.findViewById(R.id.poemScrollViewAdapterAuthorAvatar);
                authorName = layout.findViewById(R.id.poemScrollViewAdapterAuthorName);
                poemTextView = layout.findViewById(R.id.poemScrollViewAdapterText);
                likeCountView = layout.findViewById(R.id.poemViewTvLike);
                commentCountView = layout.findViewById(R.id.poemViewTvComment);
                likeIcon = layout.findViewById(R.id.poemViewIvLike);
                bookmarkIcon = layout.findViewById(R.id.poemViewIvBookmark);
                commentIcon = layout.findViewById(R.id.poemViewIvComment);
                authorDataLayout = layout.findViewById(R.id.poemScrollViewAdapterAuthorData);
                wrapperLayout = layout.findViewById(R.id.poemScrollViewWrapper);
                menuButton = layout.findViewById(R.id.poemScrollViewAdapterBtnMenu);

                // Each item is made 100 pixels taller than the display, so one poem fills the
                // screen at a time.
                wrapperLayout.setMinimumHeight(screenHeight+100);
                // Built once per holder; each click inflates a new popup, keeps its
                // editors'-choice items and sets their visibility before showing it. Both
                // editors'-choice entries call toggleEditorsChoice, which picks add or remove from
                // isHasCover. The rights check reads is_login and login_is_editor again at click
                // time. Arrow-style cases do not fall through.
                menuClickListener = view -> {
                    PopupMenu popupMenu = new PopupMenu(PoemScrollViewV2.this, menuButton);
                    popupMenu.getMenuInflater().inflate(
                            R.menu.poem_scroll_view_menu, popupMenu.getMenu());
                    addEditorsChoiceItem = popupMenu.getMenu().findItem(
                            R.id.poemViewMenuAddEditorsChoice);
                    removeEditorsChoiceItem = popupMenu.getMenu().findItem(
                            R.id.poemViewMenuRemoveEditorsChoice);
                    updateEditorsMenu(poems.get(getAdapterPosition()));
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.poemViewMenuAddEditorsChoice -> {
                                    if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                                        toggleEditorsChoice(poems.get(getAdapterPosition()));
                                    }
                                }
                                case R.id.poemViewMenuRemoveEditorsChoice -> {
                                    if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                                        toggleEditorsChoice(poems.get(getAdapterPosition()));
                                    }
                                }
                                case R.id.poemViewMenuCopy -> copyLink(poems.get(getAdapterPosition()));
                            }
                            return true;
                        }
                    });

                    popupMenu.show();
                };
            }

            /**
             * Only logged-in editors get adjusted items: a poem with isHasCover true shows the
             * remove entry, otherwise the add entry. For everyone else the menu keeps the
             * visibility it was inflated with.
             */
            public void updateEditorsMenu(BookSummary2 currentBook) {
                if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("login_is_editor", false)) {
                    if (currentBook != null) {
                        if (addEditorsChoiceItem != null && removeEditorsChoiceItem != null) {
                            if (currentBook.isHasCover()) {
                                addEditorsChoiceItem.setVisible(false);
                                removeEditorsChoiceItem.setVisible(true);
                            } else {
                                addEditorsChoiceItem.setVisible(true);
                                removeEditorsChoiceItem.setVisible(false);
                            }
                        } else {
                            Log.e("Editors", "Add != null " + (addEditorsChoiceItem != null) + " Remove != null " + (removeEditorsChoiceItem != null ? true : false));
                        }

                    } else {
                        Log.e("Editors", "poem is null");
                    }
                }
            }
        }

        /**
         * Copies the poem's web link, built from the lowercased, trimmed username
         * (getUserFirstName) and slug (getFeatured). A poem without a slug, or a missing clipboard
         * service, copies nothing and shows no toast.
         */
        private void copyLink(BookSummary2 bookItem) {
            if (bookItem != null && bookItem.getFeatured() != null && !bookItem.getFeatured().isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    String poemLink = "https://www.poemsite.example/" + bookItem.getUserFirstName().toLowerCase().trim() + "/poem/" + bookItem.getFeatured().toLowerCase().trim();
                    ClipData clip = ClipData.newPlainText("Poemsite", poemLink);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(PoemScrollViewV2.this, R.string.linkIsCopy, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Изменить like для поэмы на сервере

    private class LikePoemTask extends AsyncTask<Void, Void, String> {
        /**
         * Index of the poem in the shared list, captured at click time; the poem is read from that
         * index on the worker thread.
         */
        private int poemIndex;
        public LikePoemTask(int poemIndex) {
            this.poemIndex = poemIndex;
        }

        /**
         * Posts the like with poem id, poem author id and the stored login id; returns the body on
         * status 200, otherwise "".
         */
        @Override
        protected String doInBackground(Void... voids) {
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(poemIndex).getId())
                    .addFormDataPart("author_poem_id", poems.get(poemIndex).getUserId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/liker_add_like_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * An empty reply shows the connection error snackbar, while the like set locally stays as
         * it is. A reply of "1" for someone else's poem starts the like notification; liking your
         * own poem sends none.
         */
        @Override
        protected void onPostExecute(String results) {
            if (results.isEmpty()) {
                showSnackbar(
                        getResources().getString(
                                R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            Log.e("like стих", results);

            if (results.equals("1")) {
                if (!poems.get(poemIndex).getUserId().equals(
                        getSharedPreferences("settings", Context.MODE_PRIVATE).getString(
                                "id", ""))) {
                    new SendLikeNotificationTask().execute(poemIndex);
                }
            }
        }
    }

    /**
     * colorId is a colour resource id for the message text. The background colour and medium
     * typeface come from app resources, and the text view is found through the Material
     * snackbar_text id.
     */
    public void showSnackbar(String snackbarText, int colorId) {
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        final Snackbar snackbar = Snackbar.make(rootView, snackbarText, Snackbar.LENGTH_SHORT);
        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(
                ContextCompat.getColor(getApplicationContext(),
                        R.color.password_recovery_snack_bar_background));
        snackbarTextView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        snackbarTextView.setTextColor(getResources().getColor(colorId));

        snackbar.show();
    }

    /**
     * Sends a "poem_like" notification for the poem at the given index to its author, with the
     * liker's stored username and avatar URL. The response body is only closed, and failures are
     * only logged.
     */
    private class SendLikeNotificationTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... poem) {
            String notificationType = "poem_like";

            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", notificationType)
                    .addFormDataPart("to_user_id", poems.get(poem[0]).getUserId()) // кому
                    .addFormDataPart("book_id", poems.get(poem[0]).getId())
                    .addFormDataPart("book_title", poems.get(poem[0]).getTitle())
                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();

                if (response.body() != null)
                    response.body().close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // Изменить like для поэмы на сервере

    private class UnlikePoemTask extends AsyncTask<Void, Void, String> {
        /**
         * Index captured at click time; the poem id is read from it on the worker thread.
         */
        private int poemIndex;
        public UnlikePoemTask(int poemIndex) {
            this.poemIndex = poemIndex;
        }

        @Override
        protected String doInBackground(Void... voids) {
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(poemIndex).getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/liker_un_like_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * An empty reply shows the connection error snackbar. Unlike sends no notification, and
         * the local state set at click time is kept.
         */
        @Override
        protected void onPostExecute(String results) {
            if (results.isEmpty()) {
                showSnackbar(
                        getResources().getString(
                                R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            Log.e("unlike стих", results);
            if (results.equals("1")) {
            }
        }
    }

    /**
     * cancel(false) lets running requests finish while preventing their onPostExecute, so no
     * callback touches views after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (popularPoemsTask != null)
            popularPoemsTask.cancel(false);
        if (newPoemsTask != null)
            newPoemsTask.cancel(false);
        if (editorsChoiceTask != null)
            editorsChoiceTask.cancel(false);
        if (userPoemsTask != null)
            userPoemsTask.cancel(false);
        if (bookmarkAddTask != null)
            bookmarkAddTask.cancel(false);
        if (bookmarkRemoveTask != null)
            bookmarkRemoveTask.cancel(false);
        if (likeAddTask != null)
            likeAddTask.cancel(false);
        if (likeRemoveTask != null)
            likeRemoveTask.cancel(false);

    }

    // Изменить bookmark для поэмы на сервере

    private class AddBookmarkTask extends AsyncTask<Void, Void, String> {
        /**
         * Index of the poem to bookmark; its id and the stored login id form the request.
         */
        private int poemIndex;
        public AddBookmarkTask(int poemIndex) {
            this.poemIndex = poemIndex;
        }



        @Override
        protected String doInBackground(Void... voids) {
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(poemIndex).getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/bookmark_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Only an empty reply is acted on, by showing the connection error snackbar; any other
         * reply is logged.
         */
        @Override
        protected void onPostExecute(String results) {
            if (results.isEmpty()) {
                showSnackbar(
                        getResources().getString(
                                R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            Log.e("bookmark стих", results);


        }
    }

    // Изменить bookmark для поэмы на сервере

    private class RemoveBookmarkTask extends AsyncTask<Void, Void, String> {
        /**
         * Index of the poem to remove from bookmarks; the request mirrors AddBookmarkTask with
         * another endpoint.
         */
        private int poemIndex;
        public RemoveBookmarkTask(int poemIndex) {
            this.poemIndex = poemIndex;
        }



        @Override
        protected String doInBackground(Void... voids) {
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poems.get(poemIndex).getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/bookmark_un_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String results) {
            if (results.isEmpty()) {
                showSnackbar(
                        getResources().getString(
                                R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            Log.e("RemoveBookmarkPoem стих", results);

        }
    }

    // Изменить выбор редакции для поэмы на сервере

    private class EditorsChoiceTask extends AsyncTask<Void, Void, String> {
        BookSummary2 poem;
        public EditorsChoiceTask(BookSummary2 poem) {
            this.poem = poem;
        }



        /**
         * Sends the stored id and id2 with type_content "poem". A poem whose isHasCover is true is
         * sent as remove_id, otherwise as add_id; a null poem sends neither.
         */
        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("type_content", "poem");

            if (poem != null) {
                if (poem.isHasCover()) {
                    bodyBuilder.addFormDataPart("remove_id", String.valueOf(poem.getId()));
                } else {
                    bodyBuilder.addFormDataPart("add_id", String.valueOf(poem.getId()));
                }
            }

            RequestBody body = bodyBuilder.build();
            Request request = new Request.Builder()
                    .url("https://www.poemsite.example/api/add_to_editors_choice.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body)
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String answer = "";
                if (response.code() == 200) {
                    if (response.body() != null) {
                        answer = response.body().string();
                        response.body().close();
                    }
                    return answer;
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * A reply of "1" flips isHasCover on the poem, so the next time its menu opens,
         * updateEditorsMenu shows the other entry. Other replies change nothing.
         */
        @Override
        protected void onPostExecute(String results) {
            if (results.isEmpty()) {
                return;
            }

            if (results.equals("1")) {
                poem.setHasCover(!poem.isHasCover());
            }
        }
    }

    /**
     * These helpers start one server task for the poem at the given index and keep the latest in
     * its field for onDestroy; earlier tasks keep running. A null element starts nothing.
     */
    private void addBookmark(int adapterPosition) {
        if (poems.get(adapterPosition) != null) {
            bookmarkAddTask = new AddBookmarkTask(adapterPosition);
            bookmarkAddTask.execute();
        }
    }

    private void removeBookmark(int adapterPosition) {
        if (poems.get(adapterPosition) != null) {
            bookmarkRemoveTask = new RemoveBookmarkTask(adapterPosition);
            bookmarkRemoveTask.execute();
        }
    }

    private void addLike(int adapterPosition) {
        if (poems.get(adapterPosition) != null) {
            likeAddTask = new LikePoemTask(adapterPosition);
            likeAddTask.execute();
        }
    }

    private void removeLike(int adapterPosition) {
        if (poems.get(adapterPosition) != null) {
            likeRemoveTask = new UnlikePoemTask(adapterPosition);
            likeRemoveTask.execute();
        }
    }

    /**
     * Cancels an earlier editors'-choice request before starting one for this poem.
     */
    private void toggleEditorsChoice(BookSummary2 book) {
        if (editorsChoiceToggleTask != null)
            editorsChoiceToggleTask.cancel(false);
        editorsChoiceToggleTask = new EditorsChoiceTask(book);
        editorsChoiceToggleTask.execute();
    }

    /**
     * Grows the heart from zero to full size around its centre in 300 ms with overshoot, making it
     * visible at the start. When that ends, it waits 100 ms, shrinks it back to zero in 300 ms and
     * hides it, so the effect lasts about 700 ms.
     */
    private void animateLikeHeart() {
        ScaleAnimation scaleSmallToBig = new ScaleAnimation(
                0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleSmallToBig.setDuration(300);
        scaleSmallToBig.setInterpolator(new OvershootInterpolator());
        scaleSmallToBig.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigLikeImage.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation scaleBigToSmall = new ScaleAnimation(
                        1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleBigToSmall.setDuration(300);
                scaleBigToSmall.setInterpolator(new AccelerateDecelerateInterpolator());
                scaleBigToSmall.setAnimationListener(new Animation.AnimationListener() {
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
                scaleBigToSmall.setStartOffset(100);
                bigLikeImage.startAnimation(scaleBigToSmall);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bigLikeImage.startAnimation(scaleSmallToBig);
    }
    /**
     * Slides the two halves apart by 1.6 times their own width, left and right, while fading them
     * out over 400 ms. Both sets share one fade animation and are built with a shared
     * interpolator, so each set's own interpolator drives both children, and setDuration on each
     * set applies 400 ms to both.
     */
    private void animateUnlikeSplit() {
        AlphaAnimation fade = new AlphaAnimation(1f,0f);
        fade.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation splitLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                -1.6f,
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                0);
        splitLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        splitLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigDisLikeLeftImage.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                bigDisLikeLeftImage.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        TranslateAnimation splitRight = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                1.6f,
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                0);
        splitRight.setInterpolator(new AccelerateDecelerateInterpolator());
        splitRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bigDisLikeRightImage.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                bigDisLikeRightImage.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        AnimationSet leftSet = new AnimationSet(true);
        leftSet.addAnimation(fade);
        leftSet.addAnimation(splitLeft);
        leftSet.setDuration(400);

        AnimationSet rightSet = new AnimationSet(true);
        rightSet.addAnimation(fade);
        rightSet.addAnimation(splitRight);
        rightSet.setDuration(400);

        bigDisLikeRightImage.startAnimation(rightSet);
        bigDisLikeLeftImage.startAnimation(leftSet);

    }
}
