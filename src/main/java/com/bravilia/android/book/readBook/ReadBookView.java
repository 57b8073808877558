/*
 * Runs the chapter reader as an activity. onCreate binds the views, loads typefaces, sets up the
 * toolbar and drawer, then reads the book and chapter index from the Intent and starts loading.
 * Chapter HTML comes either from the network, through AsyncTasks that post multipart forms with
 * OkHttp, or from the local block table when isFullLoadBook is set. It is rendered with
 * Html.fromHtml, with this activity as the image getter. Moving to another chapter starts a fresh
 * instance of this activity and finishes the current one, so chapter-specific fields are set once
 * per instance. Reader settings, scroll positions, comment drafts and reading time persist in
 * SharedPreferences, and claps are counted locally and pushed to the server on pause.
 */
package com.bravilia.android.book.readBook;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.edit.EditBlockV3;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.Chapter;
import com.bravilia.android.objects.Option;
import com.bravilia.android.objects.Transaction;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.CommentLongClickListener;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.ImageRounder;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ButtonAnimator;
import unnamed.CommentAdapter;

/**
 * Экран чтения книги.
 *
 * <p>Показывает текст главы (из сети или из локальной бд), оглавление в боковой панели,
 * последние комментарии к главе и кнопку хлопков; переключает шрифт, размер текста
 * и ночной режим.
 *
 * <p>В saved_comments под ключом sc_book_id_[bookId] хранится черновик комментария к книге.
 */
public class ReadBookView extends AppCompatActivity implements Html.ImageGetter {

    /**
     * Log tag that ImageGetterTask uses to trace the drawable and bitmap it handles in
     * onPostExecute.
     */
    static final private String imageGetterLogTag = "TestImageGetter";

    /**
     * Комментарии текущей главы.
     */
    ArrayList<Transaction> comments = new ArrayList<>();
    /**
     * Parcelable read from the "book" extra. Many methods dereference it without a check, so
     * readIntentExtras must set it before loading starts.
     */
    Book book;                                  // открытая книга
    /**
     * Read from the "numberChapter" extra, default 0, and used directly as an index into
     * book.getChapters(). The swipe and next/previous handlers keep it within 0..size-1 before
     * passing a neighbour to openChapter.
     */
    int chapterIndex;                           // индекс открытой главы

    /**
     * Built fresh when the send button is tapped, or taken from the adapter's selected comment
     * when replying. SendCommentTask and both notification tasks read this field when they run,
     * not a copy taken at submit time.
     */
    Transaction currentComment;                 // отправляемый комментарий
    /**
     * Passed along in the Intents to the next chapter and to the editor. When true,
     * loadChapterContent reads the local block table instead of the network; SaveBlocksTask sets
     * it after a full save.
     */
    boolean isFullLoadBook;                     // блоки книги уже сохранены в локальной бд
    RecyclerView commentsRecycler;              // список комментариев
    LinearLayout drawerButtons;                 // макет для списка кнопок с главами
    RelativeLayout mainLayout;                  // основной макет содержимого
    RelativeLayout progressLayout;              // макет с индикатором загрузки
    RelativeLayout addCommentLayout;            // макет добавления комментария
    /**
     * Installed on scrollView. It is detached while restoreScrollPosition scrolls programmatically
     * and in onPause, and reattached afterwards or in onRestart, so programmatic jumps do not move
     * the app bar.
     */
    ObservableScrollViewCallbacks scrollCallbacks;

    /**
     * Кнопки глав в боковой панели.
     */
    ArrayList<Button> chapterButtons = new ArrayList<>();
    /**
     * getDrawable increments this for each image load it starts. FetchChapterBlocksTask resets it
     * to 0 after setting the chapter text. Once it reaches 100, further images get an empty
     * placeholder that is never filled.
     */
    int imageGetterCount = 0;       // число запущенных загрузок изображений (не больше 100)

    /**
     * Captured from appBar on the first dragged scroll. appBarBottom is the bottom edge of the
     * fully shown bar, which onUpOrCancelMotionEvent compares against when deciding how to snap.
     */
    int appBarTop;                  // используется для отображения/скрытия панели приложения
    int appBarBottom;               // -//-
    /**
     * Holds the last position passed to onContentScrolled, or the position restored by
     * restoreScrollPosition, so the next delta is measured from there.
     */
    private int scrollY;            // предыдущая позиция прокрутки для панели приложения
    int scrollDelta;                // -//-
    /**
     * Distance scrolled up, and below it down, since the direction last changed in
     * animateClapOnScroll. A change of direction resets the other counter to 0.
     */
    int scrollUpDelta = 0;
    int scrollDownDelta;
    int lastY = 0;                  // предыдущая позиция прокрутки для кнопки хлопков
    /**
     * Pixel size from R.dimen.size_swap. A horizontal swipe must be longer than this to change
     * chapters, and animateClapOnScroll uses the same value as the scroll distance before hiding
     * or showing the clap button.
     */
    int swipeThreshold;             // минимальная длина свайпа для смены главы
    int nightTextColor;
    int nightBackgroundColor;
    int dayTextColor;
    int dayBackgroundColor;
    Typeface regularTypeface;       // обычный шрифт
    Typeface mediumTypeface;        // средний шрифт
    Typeface boldTypeface;          // полужирный шрифт
    int drawerPadding;              // отступ для текста кнопки боковой панели

    AppBarLayout appBar;            // панель приложения
    Toolbar toolbar;
    TextView headerText;
    AutoLinkTextView chapterText;   // текст главы
    TextView nextChapterTitle;      // заголовок следующей главы, отображается в конце главы
    TextView chapterTitle;          // заголовок текущей главы, отображается в начале главы
    DrawerLayout drawerLayout;      // боковая панель
    ObservableScrollView scrollView;// прокрутка текста главы

    Button nextChapterButton;       // кнопка для открытия следующей главы
    ImageButton nightDayModeButton; // кнопка переключения ночного и дневного режимов
    ImageButton previousChapterButton;  // кнопка для перехода к предыдущей главе
    ImageButton addCommentButton;   // кнопка для публикации комментария
    ImageButton editButton;         // кнопка для редактирования книги
    ImageButton clapButton;         // кнопка хлопков

    CircleImageView authorAvatar;   // аватар автора
    TextView authorName;            // имя автора
    ImageView drawerCover;          // обложка в боковой панели
    AppCompatImageView coverImage;  // большая обложка
    TextView drawerBookName;
    TextView drawerTitle;           // название книги в боковой панели
    TextView clapMessage;           // сообщение с числом хлопков

    /**
     * Cleared on the first onDrawerSlide, so the drawer's buttons, texts and images are filled
     * once per activity instance.
     */
    boolean drawerInitialized = true;    // true, пока боковая панель не заполнена
    /**
     * Set to false by the first dragged scroll event. Until then onUpOrCancelMotionEvent does not
     * snap the app bar, because appBarBottom has not been captured.
     */
    boolean firstScroll = true;     // true до первой прокрутки
    /**
     * animateViewTop's listener clears and restores this flag. While it is false, drags and
     * releases leave the bar alone, so the animation and the finger do not both set its bounds.
     */
    boolean appBarMovable = true;   // false во время анимации панели приложения
    int toolbarHeight;              // высота панели инструментов

    EditText commentEditText;       // нижнее поле ввода комментария
    CommentAdapter commentsAdapter;
    LinearLayoutManager layoutManager;

    /**
     * Raw resource ids of the clap sounds, filled in bindViews. clapSoundIndex walks this list in
     * order and wraps, so each tap plays the next sound.
     */
    ArrayList<Integer> clapSounds = new ArrayList<>();

    /**
     * Base address from R.string.server_name. FetchTopCommentsTask puts it in front of commenters'
     * avatar file names.
     */
    String serverName;
    int transparentColor;           // фон кнопки главы
    Drawable drawerButtonBackground;// фон кнопки открытой главы
    int drawerTextColor;            // цвет текста кнопки боковой навигации
    /**
     * Created on the resource-loading thread in readIntentExtras and shared by all chapter
     * buttons. The button id is the chapter index, so one listener serves every button. onPause
     * removes it from the buttons and onRestart puts it back.
     */
    View.OnClickListener chapterClickListener;


    /**
     * Latest task of each kind. The load helpers cancel the previous task before starting a new
     * one, and onDestroy cancels them. imageGetterTask holds only the most recently started image
     * load, because getDrawable overwrites it for each image.
     */
    ImageGetterTask imageGetterTask;
    FetchTopCommentsTask topCommentsTask;
    FetchChapterBlocksTask chapterBlocksTask;
    FetchAllBlocksTask allBlocksTask;
    SendCommentTask commentTask;

    UserAccount author; // used to switch to author view


    /**
     * Coordinates of ACTION_DOWN and ACTION_UP on mainLayout, in that view's coordinates. The
     * swipe test compares them on release.
     */
    int touchDownX;     // где палец коснулся экрана
    int touchDownY;
    int touchUpX;       // и где он был поднят
    int touchUpY;

    // used for animations (clap)
    Animation.AnimationListener clapHideListener;
    /**
     * Created lazily by initClapAnimations. The show listener chains into the hide animation, so
     * each clap scales the counter message in and then scales it out.
     */
    Animation.AnimationListener clapShowListener;
    ScaleAnimation clapHideAnimation;
    ScaleAnimation clapShowAnimation;
    ScaleAnimation clapPopAnimation;

    /**
     * These flags gate animateClapOnScroll so a hide starts only once per downward run. The end of
     * the hide re-arms canShowClap and the end of the show re-arms canHideClap, so the two
     * alternate.
     */
    boolean canHideClap = true;
    boolean canShowClap = true;
    /**
     * Set in onDestroy. ImageGetterTask checks it in doInBackground and skips the load once the
     * screen is gone.
     */
    boolean destroyed = false;
    /**
     * Pixel size of R.dimen.read_book_clap_btn_10dp, read once by updateClapButtonState. A value
     * of 0 means it has not been read yet.
     */
    int dimenUnit = 0;

    boolean nightMode  = false; // используется для переключения между ночью и днем
    /**
     * Always within 0..clapSounds.size()-1: the clap handler advances it and wraps to 0 after the
     * last sound.
     */
    int clapSoundIndex = 0;     // используется для перебора списка звуков
    /**
     * Capped at 50 by the clap handler. FetchChapterClapsTask sets it to the server's count for
     * this user and chapter.
     */
    int clapCount = 0;          // число хлопков пользователя за главу
    /**
     * syncClaps sends clapCount minus this value and then makes the two equal, so each pause sends
     * only claps added since the last sync. Example: the server holds 5 and the user taps up to
     * 12; the pause sends 7 and both counters become 12.
     */
    int serverClapCount = 0;    // число хлопков, уже сохранённых на сервере

    /**
     * The most recently created player. Each tap makes a new one that releases itself on
     * completion, and onPause and onDestroy stop and release the last one.
     */
    MediaPlayer mediaPlayer;

    /**
     * Set in onResume and read in onPause. The difference, in whole seconds, is added to this
     * chapter's total under time_in_book.
     */
    long readStartNanos;
    long readEndNanos;

    ImageButton fontTypeButton;
    /**
     * Set by setFontType: 1 for Georgia, 2 for Roboto, 3 for Roboto Slab. The font button advances
     * it and wraps 3 back to 1.
     */
    int fontTypeIndex;

    /**
     * Set by setFontSize: 1 means 17sp, 2 means 20sp, 3 means 15sp. A stored size outside these
     * leaves it at 0, and the first tap then moves to 1.
     */
    int fontSizeIndex;

    /**
     * Set when the editor is launched. onResume then clears isFullLoadBook and refetches the
     * chapter from the network.
     */
    boolean returningFromEdit = false;

    /**
     * Plays the +N message animation, building the animations on first use. A message already on
     * screen gets a small 0.8-to-1 bump; a hidden one pops in from 0. Both share a listener that
     * ends in the delayed hide.
     */
    private void updateClapMessage() {

        if (clapShowAnimation == null || clapPopAnimation == null) {
            initClapAnimations();
        }
        if (clapMessage.isShown()) {
            clapMessage.startAnimation(clapShowAnimation);
        } else {
            clapMessage.startAnimation(clapPopAnimation);
        }
    }

    /**
     * Перезапускает экран с выбранной главой.
     * @param selectedChapterIndex chapter towards which we wish to go.
     */
    private void openChapter(int selectedChapterIndex) {
        // Closes the drawer first, since the drawer's chapter buttons also lead here.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        // For a book with no chapters nothing starts. An index at or past the end wraps to the
        // first chapter: index 5 in a 5-chapter book opens chapter 0.
        if (book.getChapters().size() > 0) {
            int chapterIndex;
            if (selectedChapterIndex >= book.getChapters().size()) {
                chapterIndex = 0;
            } else {
                chapterIndex = selectedChapterIndex;
            }

            // The new instance gets the same book, the chosen index and the cache flag. finish()
            // removes this instance, and the onPause it triggers stores this chapter's scroll
            // position, claps and reading time.
            startActivity(new Intent(getApplicationContext(), ReadBookView.class)
                    .putExtra("numberChapter", chapterIndex).putExtra("isFullLoadBook", isFullLoadBook)
                    .putExtra("book", book));
            finish();
        }
    }

    /**
     * Shows the clap button only to logged-in users and sizes it in dimenUnit steps: 5 units
     * square with wider margins in night mode, 7 units in day mode. With a 30px unit that is 150px
     * versus 210px. showEditForOwner may hide the button again right afterwards for the book's
     * author.
     */
    private void updateClapButtonState() {
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isLogin  = sp.getBoolean("is_login", false);
        if (isLogin) {

            if (dimenUnit == 0) { // 10dp размер
                dimenUnit = getResources().getDimensionPixelSize(R.dimen.read_book_clap_btn_10dp);
            }
            android.view.ViewGroup.MarginLayoutParams relativeLayoutParams;
            if (nightMode) {
                clapMessage.setBackground(getResources().getDrawable(R.drawable.round_corners_charcoal_op_1));
                clapButton.setBackground(getResources().getDrawable(R.drawable.round_corners_charcoal_op_1));
                clapButton.getLayoutParams().height = 5 * dimenUnit;
                clapButton.getLayoutParams().width = 5 * dimenUnit;
                relativeLayoutParams = (ViewGroup.MarginLayoutParams) clapButton.getLayoutParams();
                // Night margins are 1 unit on top and 2 units on the right and bottom.
                // requestLayout applies the changed size and margins.
                relativeLayoutParams.setMargins(0, dimenUnit, dimenUnit * 2, dimenUnit * 2);
                clapButton.requestLayout();
            } else {
                clapMessage.setBackground(getResources().getDrawable(R.drawable.round_corners_charcoal_op_0_5));
                clapButton.setBackground(getResources().getDrawable(R.drawable.round_btn_base));
                clapButton.getLayoutParams().height = 7 * dimenUnit;
                clapButton.getLayoutParams().width = 7 * dimenUnit;
                relativeLayoutParams = (ViewGroup.MarginLayoutParams) clapButton.getLayoutParams();
                relativeLayoutParams.setMargins(0, 0, dimenUnit, dimenUnit);
            }
            clapButton.setVisibility(View.VISIBLE);
        } else {
            // Logged-out readers get no button, but INVISIBLE keeps its place in the layout.
            clapButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the size in sp, stores it under font_size and maps it to fontSizeIndex, so the size
     * button continues the 17, 20, 15 cycle from here. Example: a stored 20 gives index 2, and the
     * next tap moves to 3 and 15sp.
     */
    private void setFontSize (int fontSize) {
        chapterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        final SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        sp.edit().putInt("font_size", fontSize).apply();
        if (fontSize == 17) {
            fontSizeIndex = 1;
        }
        if (fontSize == 20) {
            fontSizeIndex = 2;
        }
        if (fontSize == 15) {
            fontSizeIndex = 3;
        }
    }

    /**
     * Applies the typeface, stores the key under font_type and sets fontTypeIndex. The button icon
     * is set to the resource named for the font the next tap will choose. An unknown key matches
     * no case and changes nothing.
     */
    private void setFontType(String fontType) {
        switch (fontType) {
            case "font_type_georgia":
                chapterText.setTypeface(FontManager.getGeorgia(getApplicationContext()));
                getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putString("font_type", "font_type_georgia").apply();
                fontTypeIndex = 1;
                fontTypeButton.setImageResource(R.drawable.ic_font_type_roboto_read_book_26_16);

                break;
            case "font_type_roboto":
                chapterText.setTypeface(FontManager.getRoboto(getApplicationContext()));
                getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putString("font_type", "font_type_roboto").apply();
                fontTypeIndex = 2;
                fontTypeButton.setImageResource(R.drawable.ic_font_type_roboto_slab_read_book_28_17);

                break;
            case  "font_type_roboto_slab":
                chapterText.setTypeface(FontManager.getRobotoSlab(getApplicationContext()));
                getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putString("font_type", "font_type_roboto_slab").apply();
                fontTypeIndex = 3;
                fontTypeButton.setImageResource(R.drawable.ic_font_type_georgia_read_book_28_17);
        }
    }

    /**
     * Переключается между ночным и дневным режимом в зависимости от переменной nightMode.
     */
    private void applyNightMode() {
        // Recolors the title, text, next-chapter button, background and comment field. Existing
        // comments are rebound through the adapter so they pick up the mode.
        if (nightMode) {
            nightDayModeButton.setImageResource(R.drawable.ic_night_day_mode_white);
            chapterTitle.setTextColor(nightTextColor);                      // night mode text color
            chapterText.setTextColor(nightTextColor);
            nextChapterButton.setTextColor(nightTextColor);
            scrollView.setBackgroundColor(nightBackgroundColor);
            commentEditText.setTextColor(nightTextColor);
            commentEditText.setBackground(getResources().getDrawable(R.drawable.book_view_et_add_comment_night));
        } else {
            nightDayModeButton.setImageResource(R.drawable.ic_night_day_mode_transparent);
            chapterTitle.setTextColor(dayTextColor);                        // day mode
            chapterText.setTextColor(dayTextColor);
            nextChapterButton.setTextColor(dayTextColor);
            scrollView.setBackgroundColor(dayBackgroundColor);
            commentEditText.setTextColor(getResources().getColor(R.color.book_view_et_text));
            commentEditText.setBackground(getResources().getDrawable(R.drawable.book_view_et_add_comment));
        }
        if (commentsAdapter != null) {
            commentsAdapter.setNightMode(nightMode);
            commentsAdapter.notifyDataSetChanged();
        }
        // The mode is saved each time, so readIntentExtras restores it the next time the screen
        // opens.
        getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("is_on_night_mode", nightMode).apply();
        // Order matters here. updateClapButtonState shows the button for any logged-in user, then
        // showEditForOwner hides it again for the author, and hideEditIfPublished hides the edit
        // button for locked books.
        updateClapButtonState();
        showEditForOwner();
        hideEditIfPublished();
    }

    /**
     * Отображает кнопку «Редактировать», если книга принадлежит залогиненному пользователю
     */
    private void showEditForOwner() {
        // The book is null until readIntentExtras sets it; in that case nothing changes.
        if (book != null) {
            SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean isLogin  = sp.getBoolean("is_login", false);
            if (isLogin) {
                // The book's author id is compared as text with the stored user id. Only on a
                // match does the edit button appear and the clap button hide, in line with the
                // other author checks that skip clap and view requests.
                String bookAuthorId = String.valueOf(book.getUserId());
                String id = getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getString("id", "");
                if (bookAuthorId.equals(id)) {
                    if (editButton == null) {
                        editButton = findViewById(R.id.readBookViewBtnEdit);
                    }
                    editButton.setVisibility(View.VISIBLE);
                    clapButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The annotation permits use of NavigationMenuView, which sits in the material library's
     * internal package. The menu list is taken as the NavigationView's first child, and a null
     * view or missing child is ignored.
     */
    @SuppressLint("RestrictedApi")
    private void hideNavigationScrollbar(NavigationView view) {
        if (view != null) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) view.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Убирает кнопку хлопка при прокрутке вниз и возвращает ее при прокрутке вверх.
     * @param delta        current scroll position to compare with the previous one.
     */
    private void animateClapOnScroll(int delta, boolean viewIsMoving) {
        // Adds up distance in one direction and resets the other, so a short reversal starts a new
        // run. Once a run exceeds swipeThreshold, the button slides down by 2.5 of its own
        // heights, or back up. Example: with a threshold of 50, steps of 20 downward give 20, 40,
        // 60, and the hide starts on the third step.
        if (lastY < delta) {    // прокрутка вниз
            scrollUpDelta = 0;
            scrollDownDelta = scrollDownDelta + (delta - lastY);
            if (swipeThreshold < scrollDownDelta) {
                if (canHideClap) {
                    canHideClap = false;
                    // Moves from 0 to 2.5 times the view's height on Y and overshoots at the end.
                    // The view becomes INVISIBLE only when the animation ends.
                    Animation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.5f);
                     animation.setInterpolator(new OvershootInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            clapButton.setVisibility(View.INVISIBLE);
                            canShowClap = true;
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animation.setDuration(300);
                    clapButton.setAnimation(animation);
                }
            }
        } else {
            scrollDownDelta = 0;
            scrollUpDelta = scrollUpDelta + (lastY - delta);
            if (swipeThreshold < scrollUpDelta) {
                if (canShowClap) {
                    canShowClap = false;
                    Animation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 2.5f, Animation.RELATIVE_TO_SELF, 0.0f);
                    animation.setInterpolator(new OvershootInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            clapButton.setVisibility(View.VISIBLE);
                            canHideClap = true;
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animation.setDuration(300);
                    clapButton.setAnimation(animation);
                }
            }
        }
        // Stored after both branches, so the next call measures from this position.
        lastY = delta;
    }

    /**
     * Загружает все блоки книги с сервера для сохранения в локальную бд.
     */
    private void loadAllBlocks() {
        // Cancelling with false lets a running request finish. Per AsyncTask, a cancelled task
        // gets onCancelled instead of onPostExecute, so only the newest task goes on to save
        // blocks.
        if (allBlocksTask != null) {
            allBlocksTask.cancel(false);
        }
        allBlocksTask = new FetchAllBlocksTask();
        allBlocksTask.execute();
    }

    /**
     * Читает книгу и индекс главы из Intent, запускает загрузку главы и заполняет кнопки глав
     * для боковой панели.
     */
    private void readIntentExtras() {
        // Without extras the book stays null and only night mode is applied.
        if (getIntent().getExtras() != null) {
            book = getIntent().getParcelableExtra("book");
            chapterIndex = getIntent().getIntExtra("numberChapter", 0);
            isFullLoadBook = getIntent().getBooleanExtra("isFullLoadBook", false);
            // Chapter loading starts before the drawer buttons exist; it needs only book and
            // chapterIndex.
            loadChapterContent();
            // Resources and the shared listener are loaded off the main thread, then the buttons
            // are built on the main thread because views must be created there. A failure is only
            // logged and leaves the drawer without buttons.
            new Thread() {
                public void run() {
                    try {
                        transparentColor = getResources().getColor(R.color.transparent);
                        drawerButtonBackground = getResources().getDrawable(R.drawable.read_book_drawer_btn_pressed);
                        drawerTextColor = getResources().getColor(R.color.read_book_drawer_text);
                        drawerPadding = getResources().getDimensionPixelSize(R.dimen.read_book_drawer_btn_padding);
                        chapterClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openChapter(view.getId());
                            }
                        };
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                for (int i = 0; i < book.getChapters().size(); i++) {
                                    final Button button = new Button(ReadBookView.this);
                                    button.setLayoutParams(lparams);
                                    button.setPadding(drawerPadding, 0, drawerPadding, 0);
                                    // The id is the chapter index, which chapterClickListener
                                    // passes to openChapter.
                                    button.setId(i);
                                    button.setOnClickListener(chapterClickListener);
                                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                                    button.setBackgroundColor(transparentColor);
                                    button.setTextColor(drawerTextColor);
                                    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                                    button.setTypeface(regularTypeface);
                                    button.setAllCaps(false);
                                    // The caption is the chapter's getUrl value, the same value
                                    // loadChapterContent shows as the chapter title.
                                    button.setText(book.getChapters().get(i).getUrl().trim());
                                    chapterButtons.add(button);
                                }
                                // Gives the open chapter's button the pressed background;
                                // chapterIndex must be inside the list.
                                chapterButtons.get(chapterIndex).setBackground(drawerButtonBackground);
                                // The large cover is cached on disk only and decoded as RGB_565, 2
                                // bytes per pixel instead of 4. An empty URI shows the
                                // placeholder.
                                ImageLoader.getInstance().displayImage(book.getCover(), coverImage, new DisplayImageOptions.Builder()
                                        .showImageForEmptyUri(R.drawable.book_cover_empty)
                                        .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
                            }
                        });
                    } catch (Exception e) {
                        Log.i("---", "Exception in thread");
                    }
                }
            }.start();
            // Restores the draft that onPause saved. Drafts are kept per book, not per chapter.
            if (commentEditText != null) {
                String draft = getSharedPreferences("saved_comments", Context.MODE_PRIVATE)
                        .getString("sc_book_id_" + book.getBookId(), "");
                commentEditText.setText(draft);
            }
        }

        // Night mode is read last so applyNightMode can color views that are already bound. It
        // also runs when there were no extras and book is null; its helpers check for that.
        nightMode = getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("is_on_night_mode", false);

        applyNightMode();
    }

    /**
     * The author's own chapters skip the request, so clapCount stays 0 for them.
     */
    private void fetchChapterClaps() {
        if (!getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("id", "")
                .equals(String.valueOf(book.getUserId()))) {    // if not author
            FetchChapterClapsTask task = new FetchChapterClapsTask();
            task.execute();
        }
    }

    /**
     * Same cancel-and-replace pattern as loadAllBlocks. onResume also uses it to refetch the
     * chapter after editing.
     */
    private void loadChapterBlocks() {
        if (chapterBlocksTask != null) {
            chapterBlocksTask.cancel(false);
        }
        chapterBlocksTask = new FetchChapterBlocksTask();
        chapterBlocksTask.execute();
    }

    /**
     * Also called from onRestart, after the comment list has been cleared.
     */
    private void loadTopComments() {
        if (topCommentsTask != null) {
            topCommentsTask.cancel(false);
        }
        topCommentsTask = new FetchTopCommentsTask();
        topCommentsTask.execute();
    }

    /**
     * Связывание всех элементов представления с их объектами
     */
    private void bindViews() {
        // Runs first in onCreate, because setupToolbar, initTypefaces and readIntentExtras all use
        // the views found here.
        serverName = getResources().getString(R.string.server_name);
        coverImage = findViewById(R.id.readBookDrawerIvBigBookCover);
        nightDayModeButton = findViewById(R.id.readBookViewBtnNightDayMode);
        fontTypeButton = findViewById(R.id.readBookViewBtnFontType);
        chapterText = findViewById(R.id.readBookViewTvChapterText);
        // LinkMovementMethod makes links in the rendered HTML tappable; the view must be clickable
        // for it to work.
        chapterText.setClickable(true);
        chapterText.setMovementMethod(LinkMovementMethod.getInstance());

        String fontType = getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("font_type", "font_type_georgia");
        // fontTypeButton is bound just above because setFontType sets its icon. Georgia is the
        // default.
        setFontType(fontType);


        int fontSize = getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("font_size", 17);
        // The default of 17sp corresponds to fontSizeIndex 1.
        setFontSize(fontSize);

        clapButton = findViewById(R.id.readBookViewBtnClap);
        clapMessage = findViewById(R.id.readBookViewTvClapMes);
        clapSounds.add(R.raw.clap_01_1);
        clapSounds.add(R.raw.clap_01_2);
        clapSounds.add(R.raw.clap_01_3);
        clapSounds.add(R.raw.clap_01_4);
        clapSounds.add(R.raw.clap_01_5);
        clapSounds.add(R.raw.clap_01_6);
        clapSounds.add(R.raw.clap_01_7);
        clapSounds.add(R.raw.clap_01_8);
        clapSounds.add(R.raw.clap_01_9);
        chapterTitle = findViewById(R.id.readBookViewTvChapterTitle);

        nextChapterTitle = findViewById(R.id.readBookViewTvNextChapterTitle);
        nextChapterButton = findViewById(R.id.readBookViewBtnNextChapter);
        previousChapterButton = findViewById(R.id.readBookViewBtnPreviousChapter);

        mainLayout = findViewById(R.id.readBookViewRlMain);
        progressLayout = findViewById(R.id.readBookViewRlProgressBar);

        addCommentLayout = findViewById(R.id.readBookViewRlAddComment);

        commentsRecycler = findViewById(R.id.readBookViewRvCommentsBlock);
        // reverseLayout is true, so item 0 is drawn at the bottom. A new comment inserted at index
        // 0 therefore appears at the bottom edge, next to the input.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        commentsRecycler.setLayoutManager(layoutManager);
        commentsRecycler.setNestedScrollingEnabled(false);
        commentEditText = findViewById(R.id.readBookViewEtAddComment);
        editButton = findViewById(R.id.readBookViewBtnEdit);
        // Emptying the field drops the reply target, so the next send becomes a top-level comment.
        commentEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (charSequence.length() == 0) {
                    if (commentsAdapter != null) {
                        commentsAdapter.clearSelectedComment();
                    }
                }
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        addCommentButton = findViewById(R.id.readBookViewBtnAddComment);

        appBar = findViewById(R.id.readBookViewAppBarLayout);
        // Kept above the scroll view in z-order, because its bounds are moved over the text.
        appBar.bringToFront();
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.height_toolbar);

        scrollView = findViewById(R.id.readBookViewSv);

        scrollCallbacks  = new ObservableScrollViewCallbacks() {

            @Override   // scroll callback
            public void onScrollChanged(int i, boolean firstScroll, boolean dragging) {
                // Only finger-driven scrolls move the bar, and not during a snap animation. The
                // first such scroll captures the bar's shown bounds.
                if (appBarMovable && dragging) {
                    if (ReadBookView.this.firstScroll) {
                        ReadBookView.this.firstScroll = false;
                        appBarTop = appBar.getTop();
                        appBarBottom = appBar.getBottom();
                    }
                    onContentScrolled(i);
                }

            }

            @Override   // touch callback
            public void onDownMotionEvent() {

            }

            @Override   // touch callback
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                // On release the bar snaps open if its bottom is at least half the captured
                // bottom, and hidden otherwise. Example: captured 168 and bottom 100 gives 100 >=
                // 68, so top animates to 0; bottom 60 gives 60 < 108, so top goes to -168. A bar
                // already fully open or fully hidden is left as it is.
                if (!firstScroll && appBarMovable) {        // доводим панель до открытого или скрытого положения
                    if (appBar.getBottom() >= (appBarBottom - appBar.getBottom())) {
                        if (appBar.getBottom() < toolbarHeight) {
                            animateViewTop(appBar, appBar.getTop(), 0, toolbarHeight, 100);
                        }
                    } else if (appBar.getBottom() > 0) {
                        animateViewTop(appBar, appBar.getTop(), -toolbarHeight, toolbarHeight, 100);
                    }
                }
            }
        };

        swipeThreshold = getResources().getDimensionPixelSize(R.dimen.size_swap);
        // Returns true, so mainLayout consumes the whole gesture. A swipe counts only when the
        // horizontal movement beats the vertical one and exceeds swipeThreshold.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = (int) motionEvent.getX();
                        touchDownY = (int) motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpX = (int) motionEvent.getX();
                        touchUpY = (int) motionEvent.getY();

                        // свайп вправо — предыдущая глава
                        if (touchDownX < touchUpX && Math.abs(touchUpX - touchDownX) > Math.abs(touchUpY - touchDownY)) {
                            // Right swipe: with a threshold of 100, a press at 50 and release at
                            // 200 gives 150 > 100, so the previous chapter opens unless this is
                            // the first one.
                            if (touchDownX + swipeThreshold < touchUpX) {
                                if (chapterIndex > 0) { // если это не первая глава
                                    openChapter(chapterIndex - 1);
                                }
                            }
                        }

                        // свайп влево — следующая глава
                        if (touchDownX > touchUpX && Math.abs(touchUpX - touchDownX) > Math.abs(touchUpY - touchDownY)) {
                            // The left swipe mirrors it and stops at the last chapter.
                            if (touchDownX > touchUpX + swipeThreshold) {
                                // если это не последняя глава
                                if (chapterIndex != book.getChapters().size() - 1) {
                                    openChapter(chapterIndex + 1); // переходим к следующей главе
                                }
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // Day and night colors are cached once for applyNightMode.
        dayTextColor = getResources().getColor(R.color.read_book_view_day_text_charcoal_grey);
        dayBackgroundColor = getResources().getColor(R.color.white);
        nightTextColor = getResources().getColor(R.color.read_book_drawer_night_text); // night mode color
        nightBackgroundColor = getResources().getColor(R.color.read_book_drawer_night_bg);

        // Initializes the shared image loader only if nothing has done so yet. It uses a 2 MB
        // frequency-limited memory cache and an unlimited disk cache in the app's cache directory.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(new ImageLoaderConfiguration
                    .Builder(getApplicationContext())
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)) // 2 Mb
                    .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this)))
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build())
                    .build());
        }

    }

    /**
     * Builds the three scale animations for the clap counter. All pivot on the view's center and
     * last 300 ms.
     */
    private void initClapAnimations() {
        clapHideListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clapMessage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        // Shrinks from 1 to 0, then sets the message INVISIBLE.
        clapHideAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        clapHideAnimation.setDuration(300);
        clapHideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        clapHideAnimation.setAnimationListener(clapHideListener);
        // Shared by show and pop. It makes the message visible at the start and starts the hide
        // 300 ms after the end, so the full-size message stays up for about that long.
        clapShowListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                clapMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {public void run() {clapMessage.startAnimation(clapHideAnimation);}}, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        clapShowAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Pop grows from nothing, for a message that is not on screen. Show only bumps from 0.8,
        // for one still visible.
        clapPopAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        clapShowAnimation.setDuration(300);
        clapShowAnimation.setInterpolator(new OvershootInterpolator());
        clapShowAnimation.setAnimationListener(clapShowListener);

        clapPopAnimation.setDuration(300);
        clapPopAnimation.setInterpolator(new OvershootInterpolator());
        clapPopAnimation.setAnimationListener(clapShowListener);
    }

    /**
     * Настраивает панель инструментов и боковую панель; боковая панель заполняется при первом открытии.
     */
    private void setupToolbar() {
        // The empty title leaves the toolbar free for the custom header. The toggle serves as the
        // drawer listener; its own indicator is disabled below, so the drawer opens from
        // readBookViewBtnDrawer or by a swipe.
        toolbar = findViewById(R.id.readBookViewToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.readBookViewDrawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Filled on the first slide, whether from a swipe or from openDrawer, rather than
                // at startup.
                if (drawerInitialized) {
                    drawerInitialized = false;

                    drawerButtons = findViewById(R.id.readBookDrawerLlButtons);
                    for (int i = 0; i < chapterButtons.size(); i++) {
                        drawerButtons.addView(chapterButtons.get(i));
                    }
                    drawerCover = findViewById(R.id.readBookDrawerIvBookCover);
                    drawerBookName = findViewById(R.id.readBookDrawerTvBook);
                    // setLetterSpacing exists from API 21.
                    if (Build.VERSION.SDK_INT >= 21) {
                        drawerBookName.setLetterSpacing(0.2f);
                    }
                    drawerTitle = findViewById(R.id.readBookDrawerTvBookTitle);
                    authorAvatar = findViewById(R.id.readBookDrawerCiAuthorAvatar);
                    authorName = findViewById(R.id.readBookDrawerTvAuthorName);
                    drawerBookName.setTypeface(boldTypeface);
                    drawerTitle.setTypeface(boldTypeface);
                    authorName.setTypeface(mediumTypeface);

                    drawerTitle.setText(book.getTitle());
                    authorName.setText(book.getAuthor());
                    ImageLoader.getInstance().displayImage(book.getAuthorAvatar(), authorAvatar, new DisplayImageOptions
                            .Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());

                    // The small cover is loaded as a bitmap and rounded with ImageRounder before
                    // it is set on the view. A failed load leaves the view as it was.
                    ImageLoader.getInstance().loadImage(book.getCover(), new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.book_cover_empty)
                            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                drawerCover.setImageBitmap(ImageRounder.round(loadedImage));
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            }
        };
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);

        hideNavigationScrollbar((NavigationView) findViewById(R.id.readBookViewNavigationMenu));
    }

    /**
     * Копирует ссылку на текущую главу в буфер обмена.
     *
     * @param menuItem вызываемый элемент меню.
     */
    public void onClickReadBookViewMenu(MenuItem menuItem) {
        // Builds a link from the lowercased, trimmed author name, book slug and chapter
        // getSummary, and copies it as plain text. Nothing happens without a book, a slug or a
        // clipboard service.
        if (menuItem.getItemId() == R.id.readBookMenuCopyLink) {
            if (book != null) {
                if (book.getSlug() != null && !book.getSlug().isEmpty()) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        String url = "https://www.reading-site.example/"
                                + book.getAuthorName().toLowerCase().trim()
                                + "/book/"
                                + book.getSlug().toLowerCase().trim()
                                + "/"
                                + book.getChapters().get(chapterIndex).getSummary().toLowerCase().trim();
                        ClipData clip = ClipData.newPlainText("BookReader", url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(ReadBookView.this, R.string.linkIsCopy,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Заполняет заголовки и кнопки навигации, затем загружает текст главы: из локальной бд,
     * если книга уже сохранена, иначе с сервера.
     */
    private void loadChapterContent() {
        // Locked books get no comment request; hideEditIfPublished also hides their comment field.
        if (!book.isLocked()) {
            loadTopComments();
        }
        // runOnUiThread runs the block at once when already on the main thread. Every step inside
        // touches views or starts tasks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chapterTitle.setText(book.getChapters().get(chapterIndex).getUrl());

                // On the last chapter the next-chapter title and button are hidden, and on the
                // first chapter the previous button is hidden, matching the bounds checks in the
                // click handlers.
                if (chapterIndex != book.getChapters().size() - 1) {        // не последняя глава
                    nextChapterTitle.setText(book.getChapters().get(chapterIndex + 1).getUrl());
                    nextChapterTitle.setVisibility(View.VISIBLE);
                    nextChapterButton.setVisibility(View.VISIBLE);
                } else {
                    nextChapterTitle.setVisibility(View.GONE);
                    nextChapterButton.setVisibility(View.GONE);
                }

                if (chapterIndex == 0) {
                    previousChapterButton.setVisibility(View.GONE);
                } else {
                    previousChapterButton.setVisibility(View.VISIBLE);
                }

                // Cached books read from the local table and hide the progress view at once.
                // Otherwise the network task hides it when the blocks arrive.
                if (isFullLoadBook) {
                    LoadLocalBlocksTask loadLocalBlocksTask = new LoadLocalBlocksTask();
                    loadLocalBlocksTask.execute();
                    progressLayout.setVisibility(View.GONE);
                } else {
                    loadChapterBlocks();
                }
                // This restore runs before any text exists; it is repeated after the text is set.
                restoreScrollPosition();
                fetchChapterClaps();
                recordChapterView();
            }
        });

    }

    /**
     * Прокручивает главу к позиции, на которой пользователь остановился в прошлый раз.
     */
    final void restoreScrollPosition() {
        // Posted so it runs after layout, when scrollTo has content to move through. With no saved
        // position it scrolls to 0.
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    // The callbacks come off during the jump so it does not count as a drag.
                    // scrollY is snapshotted so the next real scroll moves the bar only by the
                    // user's delta.
                    scrollView.setScrollViewCallbacks(null);
                    scrollView.scrollTo(0, getSharedPreferences("position_in_books", Context.MODE_PRIVATE)
                            .getInt("chapter_id_" + book.getChapters().get(chapterIndex).getChapterId(), 0));
                    scrollY = scrollView.getScrollY();                  // snapshot
                    scrollView.setScrollViewCallbacks(scrollCallbacks);
                }
            });
        }
    }

    /**
     * Сохраняет в shared preferences открытую главу и позицию прокрутки в ней.
     */
    private void saveScrollPosition() {
        // Stores the open chapter index per book and the scroll offset per chapter id. The offset
        // is reduced by how far the app bar is hidden: scrollY 1200 with the bar fully hidden
        // (bottom 0, toolbar 168) saves 1032, and with the bar fully shown saves 1200.
        if (scrollView != null) {
            SharedPreferences.Editor e = getSharedPreferences("position_in_books", Context.MODE_PRIVATE).edit();
            e.putInt("book_id_" + book.getBookId(), chapterIndex);
            e.putInt("chapter_id_" + book.getChapters().get(chapterIndex).getChapterId(),
                    scrollView.getScrollY() + (appBar.getBottom() - toolbarHeight));
            e.apply();
        }
    }

    /**
     * Скрывает кнопку редактирования и поле комментария, если книга закрыта.
     */
    private void hideEditIfPublished() {
        // Locked books get neither the edit button nor the comment field.
        if (book != null && book.isLocked()) {
            editButton.setVisibility(View.GONE);
            addCommentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Возвращает пустой drawable для изображения из HTML главы и запускает его загрузку
     * (не больше 100 загрузок до сброса счётчика).
     */
    @Override
    public Drawable getDrawable(final String source) {
        // Html.fromHtml calls this for each img tag. The empty LevelListDrawable is returned at
        // once, and ImageGetterTask later adds the bitmap as level 1. Past the 100-load limit the
        // placeholder stays empty.
        final LevelListDrawable drawable = new LevelListDrawable();
        if (imageGetterCount < 100) {
            imageGetterCount++;
            imageGetterTask = new ImageGetterTask();
            imageGetterTask.execute(source, drawable);
        }
        return drawable;
    }

    /**
     * Вызывается при публикации комментария
     */
    private void submitComment() {
        // The send button stays disabled until SendCommentTask's onPostExecute enables it again,
        // on success or failure.
        addCommentButton.setClickable(false);
        if (commentTask != null) {
            commentTask.cancel(false);
        }
        commentTask = new SendCommentTask();
        commentTask.execute();
    }

    /**
     * Отправляет на сервер хлопки, ещё не сохранённые там.
     */
    private void syncClaps() {
        // Authors skip the sync. serverClapCount moves up when the task is started, before the
        // server replies.
        if (!getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("id", "")
                .equals(String.valueOf(book.getUserId()))) {    // if not author
            if (clapCount - serverClapCount > 0) {
                SetChapterClapsTask task = new SetChapterClapsTask(clapCount - serverClapCount);
                task.execute();
                serverClapCount = clapCount;
            }
        }
    }

    /**
     * Загружает из ресурсов шрифты и сразу устанавливает их в основные места
     */
    private void initTypefaces() {
        // The three faces come from assets. This must run after bindViews, for the views, and
        // before readIntentExtras, whose drawer buttons use regularTypeface.
        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");

        chapterTitle.setTypeface(boldTypeface);
        nextChapterTitle.setTypeface(mediumTypeface);
        nextChapterButton.setTypeface(boldTypeface);
        commentEditText.setTypeface(mediumTypeface);
    }

    /**
     * Увеличивает счётчик просмотров главы, если читатель не автор.
     */
    private void recordChapterView() {
        // As with claps, views are not counted for the book's author. loadChapterContent calls
        // this once per chapter open.
        if (!getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("id", "")
                .equals(String.valueOf(book.getUserId()))) {    // if not author
            SetChapterViewsTask chapterViewsTask = new SetChapterViewsTask();
            chapterViewsTask.execute();
        }
    }

    /**
     * Сдвигает панель приложения вслед за прокруткой: вверх при прокрутке вниз и обратно.
     *
     * @param scrolledY новая позиция прокрутки по оси Y
     */
    private void onContentScrolled(int scrolledY) {
        // Moves the bar by the scroll delta, clamped so its top stays within -toolbarHeight..0.
        // Example: with toolbar 168 and the bar fully shown, scrolling from 100 to 150 gives
        // bottom 118 and top -50; a jump of 200 clamps to bottom 0 and top -168.
        if (scrollY < scrolledY) {
            // прокрутка вниз: панель уезжает вверх
            if (appBar.getBottom() > 0) {
                scrollDelta = scrolledY - scrollY;
                if ((appBar.getBottom() - scrollDelta) > 0) {
                    appBar.setBottom(appBar.getBottom() - scrollDelta);
                    appBar.setTop(appBar.getTop() - scrollDelta);
                } else {
                    appBar.setBottom(0);
                    appBar.setTop(-toolbarHeight);
                }
            }
        } else {
            // Scrolling up brings the bar back by the same delta, capped at fully shown.
            if (appBar.getBottom() < toolbarHeight) {
                scrollDelta = scrollY - scrolledY;
                if ((appBar.getBottom() + scrollDelta) < toolbarHeight) {
                    appBar.setBottom(appBar.getBottom() + scrollDelta);
                    appBar.setTop(appBar.getTop() + scrollDelta);
                } else {
                    appBar.setBottom(toolbarHeight);
                    appBar.setTop(0);
                }
            }
        }

        // Remembered for the next call's delta, in both directions.
        scrollY = scrolledY;

    }

    /**
     * View animation of the app bar's drawing from its current top down to 0 over one second.
     * setFillAfter keeps the final state.
     */
    public void animateAppBarIn() {
        TranslateAnimation translateUpAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.ABSOLUTE, appBar.getTop(), Animation.ABSOLUTE, 0);
        translateUpAnimation.setDuration(1000);
        translateUpAnimation.setFillAfter(true);
        appBar.startAnimation(translateUpAnimation);
    }

    /**
     * Drives view.setTop from From to To and keeps the height h by setting bottom to top + h, so
     * the real bounds change on each frame. appBarMovable is false while it runs and true again on
     * end or cancel.
     */
    public void animateViewTop(final View view, final int From, final int To, final int h, int Duration) {

        ValueAnimator va = ValueAnimator.ofInt(From, To);
        int mDuration = Duration;
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                view.setTop(value);
                view.setBottom(view.getTop() + h);
            }
        });
        va.setDuration(mDuration);
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                appBarMovable = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                appBarMovable = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                appBarMovable = true;
            }
        });
        va.start();
    }

    /**
     * Вызывается после установки нового текста главы; пока ничего не делает.
     *
     * @param content новый текст главы.
     */
    final void onBlocksRendered(Spanned content) {

    }

    /**
     * Загружает блоки текущей главы с сервера, показывает их и запускает загрузку всей книги.
     */
    private class FetchChapterBlocksTask extends AsyncTask<Void, Void, String> {

        /**
         * Posts chapter_id as a multipart form; the later post() call sets the form as the body
         * that is sent. Non-200 codes and IO failures both return an empty string, which
         * onPostExecute reports as a connection error.
         */
        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId());
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/get_chapter_blocks.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                if (responseCode != 200) {
                    Log.e("resp", " \ncode " + responseCode);
                    resp = "";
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
                resp = "";
            }
            return resp;
        }

        /**
         * Expects a JSON array of block objects with HTML in "content". The contents are joined in
         * array order.
         */
        protected void onPostExecute(String response) {
            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            try {
                final JSONArray blocks = new JSONArray(response);
                // A full-book download starts as soon as the chapter parses, so later chapter
                // opens can read from the local table.
                loadAllBlocks();
                progressLayout.setVisibility(View.GONE);

                // The worker thread only hands rendering back to the UI thread, so fromHtml and
                // the image requests run on the main thread.
                new Thread() {
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        StringBuilder responseBuilder = new StringBuilder();
                                        for (int i = 0; i < blocks.length(); i++) {
                                            JSONObject jsonObject = blocks.getJSONObject(i);
                                            String content = jsonObject.getString("content");
                                            responseBuilder.append(content);
                                        }
                                        // This activity is the ImageGetter, so getDrawable is
                                        // called for each img tag during this call.
                                        Spanned text = Html.fromHtml(responseBuilder.toString(), ReadBookView.this, null);
                                        chapterText.destroyDrawingCache();
                                        chapterText.setText(text);
                                        // Reset after rendering, so the next render starts with a
                                        // fresh budget of 100 images.
                                        imageGetterCount = 0;       // сброс счётчика загрузок изображений
                                        // The scroll is restored now that the text has height.
                                        restoreScrollPosition();
                                        onBlocksRendered(text);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.i("---", "Exception in thread");
                        }
                    }
                }.start();
            } catch (JSONException e) {
                e.printStackTrace();
                progressLayout.setVisibility(View.GONE);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
            }
        }
    }

    /**
     * Загружает все блоки книги и передаёт их на сохранение для чтения без сети.
     */
    private class FetchAllBlocksTask extends AsyncTask<Void, Void, String> {
        /**
         * Same request pattern as the chapter task, keyed by book_id instead of chapter_id.
         */
        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/get_all_blocks.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                if (responseCode != 200) {
                    Log.e("resp", " \ncode " + responseCode);
                    resp = "";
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
                resp = "";
            }
            return resp;
        }

        protected void onPostExecute(String response) {
            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            try {
                // The expected shape is an array of arrays of block objects, passed to
                // SaveBlocksTask unchanged. A parse error is only logged, and isFullLoadBook stays
                // false.
                JSONArray jsonArray = new JSONArray(response);
                new SaveBlocksTask().execute(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Сохраняет блоки в локальную бд для доступа офлайн
     */
    private class SaveBlocksTask extends AsyncTask<JSONArray, Void, Void> {
        /**
         * True only when every block was written without a JSON error.
         */
        private boolean saved = false;
        protected Void doInBackground(JSONArray... params) {
            try {
                // Clears the earlier chapter blocks first. Each block is then saved as an Option
                // of id, chapter_id, content and sort, walking the outer array and then each inner
                // array.
                BookCacheDatabase ibd = new BookCacheDatabase(getApplicationContext());
                ibd.clearChapterBlocks();
                for (int i = 0; i < params[0].length(); i++) {
                    for (int j = 0; j < params[0].getJSONArray(i).length(); j++) {
                        ibd.saveChapterBlock(new Option(
                                params[0].getJSONArray(i).getJSONObject(j).getString("id"),
                                params[0].getJSONArray(i).getJSONObject(j).getString("chapter_id"),
                                params[0].getJSONArray(i).getJSONObject(j).getString("content"),
                                params[0].getJSONArray(i).getJSONObject(j).getString("sort")
                        ));
                    }
                }
                ibd.close();
                saved = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Once the flag is set, later chapter opens and the editor Intent use the local table.
            if (saved) {
                isFullLoadBook = true;
            }
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Загружает последние три комментария к главе.
     */
    private class FetchTopCommentsTask extends AsyncTask<Void, Void, String> {

        /**
         * Sends the book id and chapter id, plus login_user_id when the user is logged in.
         */
        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", String.valueOf(book.getBookId()))
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId());
            boolean isLogin  = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/get_chapter_three_comments.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                if (responseCode != 200) {
                    Log.e("resp", " \ncode " + responseCode);
                    resp = "";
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
                resp = "";
            }
            return resp;
        }

        protected void onPostExecute(String response) {
            if (response.isEmpty()) {
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.registration_tv_status_error);
                return;
            }
            JSONArray results;
            // The list is cleared before parsing, so a "null" body or a JSON error leaves it empty
            // rather than stale.
            comments.clear();

            Log.e("Три Комментария", response);

            // The literal body "null" means there are no comments.
            if (!response.equals("null")) {
                try {
                    results = new JSONArray(response);
                    for (int i = 0; i < results.length(); i++) {
                        // The display name is the first name, a space and the last name, skipping
                        // any part equal to "null"; if nothing is left, the username is used.
                        // Example: first "Ann" with last "null" gives "Ann ", and both "null" give
                        // the username.
                        String authorName = "";
                        if (!results.getJSONObject(i).getString("first_name").equals("null")) {
                            authorName = authorName + results.getJSONObject(i).getString("first_name").trim() + " ";
                        }
                        if (!results.getJSONObject(i).getString("last_name").equals("null")) {
                            authorName = authorName + results.getJSONObject(i).getString("last_name").trim();
                        }
                        if (authorName.equals(" ") || authorName.isEmpty()) {
                            authorName = results.getJSONObject(i).getString("username");
                        }
                        int id = Integer.parseInt(results.getJSONObject(i).getString("id"));
                        int userId = Integer.parseInt(results.getJSONObject(i).getString("user_id"));
                        String text = results.getJSONObject(i).getString("text");
                        String avatarUrl = results.getJSONObject(i).getString("avatar");
                        if (avatarUrl.equals("null") || avatarUrl.isEmpty() || avatarUrl.equals(" ")) {
                            avatarUrl = null;
                        } else {
                            avatarUrl = serverName + "uploads/user_" + userId + "/avatar/" + avatarUrl;
                        }
                        String createdAt = results.getJSONObject(i).getString("created_at");
                        String createdAtFormatted = DateFormatter.getInstance().format(createdAt, getApplicationContext());
                        Transaction transactionComment = new Transaction(id, userId, text, authorName, avatarUrl, createdAtFormatted);
                        transactionComment.setAuthorUsername(results.getJSONObject(i).getString("username"));
                        transactionComment.setLikeCount(results.getJSONObject(i).getString("likes"));
                        transactionComment.setLiked(results.getJSONObject(i).getString("do_user_like_it"));
                        transactionComment.setBookId(String.valueOf(book.getBookId()));
                        transactionComment.setLastLogin(results.getJSONObject(i).getString("last_login"));
                        // Reply fields are read only when parent_user_id is positive. The parent's
                        // name uses the same fallback and is then trimmed.
                        if (Integer.parseInt(results.getJSONObject(i).getString("parent_user_id")) > 0) {
                            transactionComment.setParentUserId(Integer.parseInt(results.getJSONObject(i).getString("parent_user_id")));
                            String parentUserAuthorName = "";
                            if (!results.getJSONObject(i).getString("parent_user_data_first_name").equals("null")) {
                                parentUserAuthorName = parentUserAuthorName + results.getJSONObject(i).getString("parent_user_data_first_name").trim() + " ";
                            }
                            if (!results.getJSONObject(i).getString("parent_user_data_last_name").equals("null")) {
                                parentUserAuthorName = parentUserAuthorName + results.getJSONObject(i).getString("parent_user_data_last_name").trim();
                            }
                            if (parentUserAuthorName.equals(" ") || parentUserAuthorName.isEmpty()) {
                                parentUserAuthorName = results.getJSONObject(i).getString("parent_user_data_username");
                            }
                            transactionComment.setParentAuthorName(parentUserAuthorName.trim());
                            transactionComment.setParentUsername(results.getJSONObject(i).getString("parent_user_data_username"));
                            String parentUserAvatar = results.getJSONObject(i).getString("parent_user_data_avatar");
                            if (!parentUserAvatar.equals("null") && !parentUserAvatar.isEmpty() && !parentUserAvatar.equals(" ")) {
                                transactionComment.setParentAvatarUrl("https://www.reading-site.example/uploads/user_" + Integer.parseInt(results.getJSONObject(i).getString("parent_user_id")) + "/avatar/" + parentUserAvatar);
                            }
                        }

                        comments.add(transactionComment);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The adapter is created once, with the reply input and the keyboard service; later
            // loads only notify it. The long-click listener gets the book author's id.
            if (commentsAdapter == null) {
                commentsAdapter = new CommentAdapter(comments, commentEditText,
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE), "book", nightMode);
                commentsAdapter.setLongClickListener(new CommentLongClickListener(commentsAdapter, commentsRecycler, comments, ReadBookView.this, String.valueOf(book.getUserId())));
                commentsRecycler.setAdapter(commentsAdapter);
            } else {
                commentsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Показывает снэкбар с сообщением заданного цвета.
     */
    public void showSnackbar(String message, int color) {
        // Anchored on the window's content view. color is a color resource id, not a color value.
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        view.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        textView.setTypeface(mediumTypeface);
        textView.setTextColor(getResources().getColor(color));
        snackbar.show();
    }

    /**
     * Отправляет комментарий на сервер и после успеха добавляет его в список и рассылает уведомления.
     */
    private class SendCommentTask extends AsyncTask<Void, Void, String> {

        /**
         * Posts the comment with its parent_user_id, chapter and author ids. A successful reply is
         * expected to be the new comment's integer id.
         */
        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("author_book", String.valueOf(book.getUserId()))
                    .addFormDataPart("parent_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("text", currentComment.getText())
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                    .addFormDataPart("user_id", String.valueOf(currentComment.getUserId()));
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/send_new_comment.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                if (responseCode != 200) {
                    Log.e("resp", " \ncode " + responseCode);
                    resp = "";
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
                resp = "";
            }
            return resp;
        }

        /**
         * An empty or non-numeric reply enables the button again and keeps the typed text, so the
         * user can retry.
         */
        protected void onPostExecute(String response) {
            if (response.isEmpty()) {
                addCommentButton.setClickable(true);
                showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                        R.color.watermelon);

            } else {
                Log.e("Send Comment Успешно", response);
                int newCommentId;
                try {
                    newCommentId = Integer.parseInt(response);
                } catch (NumberFormatException e) {
                    addCommentButton.setClickable(true);
                    showSnackbar(getResources().getString(R.string.registrationCheckConnect),
                            R.color.watermelon);
                    return;
                }
                commentEditText.setText("");

                currentComment.setId(newCommentId);

                // Inserted at 0, which the reversed layout shows at the bottom, and then scrolled
                // into view below.
                comments.add(0, currentComment);
                // we increase the number of comment
                book.setComments((Integer.parseInt(book.getComments()) + 1)+"");

                commentsAdapter.notifyDataSetChanged();
                Toast.makeText(ReadBookView.this, R.string.commentSend,
                        Toast.LENGTH_SHORT).show();

                commentsAdapter.clearSelectedComment();
                layoutManager.scrollToPositionWithOffset(0, 0);
                addCommentButton.setClickable(true);
                // A reply notifies the parent comment's user unless people reply to themselves.
                // The book author gets a new-comment notice unless the author wrote the comment or
                // was the one replied to. Example: a reader replying to the author triggers only
                // the answer notification.
                if (currentComment.getParentUserId() > 0) {
                    if (currentComment.getParentUserId() != currentComment.getUserId()) {
                        new SendAnswerNotificationTask().execute();
                    }
                }
                if (currentComment.getParentUserId() != book.getUserId()) {
                    if (book.getUserId() != currentComment.getUserId()) {
                        new SendNewCommentNotificationTask().execute();
                    }
                }
            }
        }
    }

    /**
     * Отправляет автору книги уведомление о новом комментарии.
     */
    private class SendNewCommentNotificationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends a push request to the book author and does not wait on the result. The response
         * body is closed unread, and failures are only logged.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "new_comment")
                    .addFormDataPart("to_user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("book_title", book.getTitle())
                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""));
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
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
     * Отправляет уведомление пользователю, на чей комментарий ответили.
     */
    private class SendAnswerNotificationTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends the reply text and the replier's name and avatar to the user whose comment was
         * answered.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "answered_comment")
                    .addFormDataPart("to_user_id", String.valueOf(currentComment.getParentUserId()))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()))
                    .addFormDataPart("user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("comment_text", currentComment.getText())
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""));
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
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
     * Загружает число хлопков пользователя для текущей главы.
     */
    private class FetchChapterClapsTask extends AsyncTask<Void, Void, String> {
        /**
         * Sends both stored user ids and the chapter. The reply is this user's clap count for the
         * chapter.
         */
        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id2", ""))
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId());
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/get_chapter_claps.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    resp = "";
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
                resp = "";
            }
            return resp;
        }

        /**
         * A numeric reply sets both counters, so later taps continue from the server's count and
         * only new claps are sent. Any other reply leaves them unchanged.
         */
        protected void onPostExecute(String response) {
            if (!response.isEmpty()) {
                try {
                    serverClapCount = Integer.parseInt(response);
                    clapCount = serverClapCount;
                } catch (Exception e) {
                    Log.e("Exception", e.toString());
                }
            }
        }
    }

    /**
     * Сохраняет новые хлопки на сервере и при успехе уведомляет автора.
     */
    private class SetChapterClapsTask extends AsyncTask<Void, Void, String> {

        /**
         * The number of new claps to add, not the total.
         */
        int clapsCount = 0;

        public SetChapterClapsTask(int claps) {
            super();
            clapsCount = claps;
        }

        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("id2", ""))
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                    .addFormDataPart("claps_count", String.valueOf(clapsCount));
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/set_chapter_claps.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                if (responseCode !=200) {
                    Log.e("resp", " \ncode "+responseCode);
                    resp = "";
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
                resp = "";
            }
            return resp;
        }

        /**
         * Only the exact reply "1" counts as success; it triggers the author notification with the
         * same count.
         */
        protected void onPostExecute(String response) {
            if (!response.isEmpty()) {
                if (response.equals("1")) {
                    new SendChapterClapNotificationTask(clapsCount).execute();
                }
            }
        }

    }

    /**
     * Уведомляет автора книги о хлопках к главе.
     */
    private class SendChapterClapNotificationTask extends AsyncTask<Void, Void, Void> {
        int clapsCount = 0;

        public SendChapterClapNotificationTask (int clapsCount) {
            super();
            this.clapsCount = clapsCount;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "chapter_clap")
                    .addFormDataPart("to_user_id", String.valueOf(book.getUserId()))
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId())
                    .addFormDataPart("claps_count", String.valueOf(clapsCount))
                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("login_avatar_url", ""));
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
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
     * Увеличивает счетчик просмотров главы на сервере
     */
    private class SetChapterViewsTask extends AsyncTask<Void, Void, String> {
        /**
         * Sends the request and does not wait on the result; this task defines no onPostExecute.
         */
        protected String doInBackground(Void... params) {
            String resp = "";
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("chapter_id", book.getChapters().get(chapterIndex).getChapterId());
            Request request = new Request.Builder()
                    .url("https://www.reading-site.example/api/set_chapter_views.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();
            OkHttpClient client = HttpClientHolder.getClient();
            try {
                Response response = client.newCall(request).execute();
                int responseCode = response.code();
                if (responseCode != 200) {
                    Log.e("resp", " \ncode " + responseCode);
                    resp = "";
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
                resp = "";
            }
            return resp;
        }
    }

    /**
     * Загружает изображение из текста главы, подгоняет его под ширину текста и обновляет текст,
     * чтобы изображение появилось.
     */
    private class ImageGetterTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private LevelListDrawable drawable;

        @Override
        protected Bitmap doInBackground(final Object... integers) {
            // After onDestroy the load is skipped and null is returned, which onPostExecute
            // ignores.
            if (!destroyed) {
                final String url = (String) integers[0];
                drawable = (LevelListDrawable) integers[1];
                // A synchronous load on the task's worker thread, with disk caching and RGB_565 as
                // elsewhere.
                return ImageLoader.getInstance().loadImageSync(url, new DisplayImageOptions.Builder()
                        .cacheInMemory(false).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.EXACTLY).build());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.d(imageGetterLogTag, "onPostExecute drawable " + drawable);
            Log.d(imageGetterLogTag, "onPostExecute bitmap " + bitmap);
            if (bitmap != null) {
                // Images wider than the text shrink to its width at the same aspect ratio:
                // 1600x900 into 800 becomes 800x450. If the text view has no width yet, the width
                // becomes 0 and the image is dropped.
                int bmpHeight = bitmap.getHeight();
                int bmpWidth = bitmap.getWidth();
                int textViewWidth = chapterText.getWidth();
                float aspectWibmpHeight = (float) bmpWidth / bmpHeight;
                if (bmpWidth > textViewWidth) {
                    bmpHeight = Math.round(textViewWidth / aspectWibmpHeight);
                    bmpWidth = textViewWidth;
                }
                if (bmpWidth <= 0 || bmpHeight <= 0) {
                    return;
                }
                Bitmap b = Bitmap.createScaledBitmap(bitmap, bmpWidth, bmpHeight, false);
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(b);

                // The drawable's bounds span the full text width, with height from the aspect
                // ratio, so a narrower image is stretched to fit: 400x300 in an 800-wide view gets
                // 800x600 bounds.
                drawable.addLevel(1, 1, bitmapDrawable);
                drawable.setBounds(0, 0, textViewWidth, Math.round(textViewWidth / aspectWibmpHeight));
                // Level 1 selects the bitmap added above.
                drawable.setLevel(1);
                // Setting the same text again makes the TextView measure the new image size.
                new Thread() {
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CharSequence t = chapterText.getText();
                                    chapterText.setText(t);

                                }
                            });
                        } catch (Exception e) {
                            Log.i("---", "Exception in thread");
                        }
                    }
                }.start();

            }
        }
    }

    /**
     * Запрашивает блоки из локального кеша
     */
    class LoadLocalBlocksTask extends AsyncTask<Void, Void, Spanned> {
        final ReadBookView view = ReadBookView.this;

        @Override
        protected Spanned doInBackground(Void... voids) {
            // Locked books read the saved-block set; others read the cached table. The blocks'
            // HTML is joined in the order the database returns them.
            BookCacheDatabase ibd = new BookCacheDatabase(getApplicationContext());
            ArrayList<Option> chapterBlocks;
            if (book.isLocked()) {
                chapterBlocks = ibd.getSavedChapterBlocks(book.getChapters().get(chapterIndex).getChapterId());
            } else {
                chapterBlocks = ibd.getChapterBlocks(book.getChapters().get(chapterIndex).getChapterId());
            }
            ibd.close();
            StringBuilder responseBuilder = new StringBuilder();
            for (int i = 0; i < chapterBlocks.size(); i++) {
                Option jsonObject = chapterBlocks.get(i);
                String content = jsonObject.getDescription();
                responseBuilder.append(content);
            }
            // fromHtml runs on the worker thread here, so getDrawable is called from that thread
            // too.
            return Html.fromHtml(responseBuilder.toString(), ReadBookView.this, null);
        }

        /**
         * A short thread only posts the UI update, so setText, the scroll restore and the hook run
         * on the main thread.
         */
        protected void onPostExecute(Spanned text) {
            new ChapterTextThread(text).start();
        }

        private class ChapterTextThread extends Thread {
            private final Spanned spanned;

            ChapterTextThread(Spanned spanned) {
                this.spanned = spanned;
            }

            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chapterText.setText(spanned);
                            restoreScrollPosition();
                            onBlocksRendered(spanned);
                        }
                    });
                } catch (Exception e) {
                    Log.i("---", "Exception in thread");
                }
            }
        }
    }

    /**
     * Обрабатывает нажатия на элементы экрана: навигацию, настройки текста, хлопки,
     * редактирование и отправку комментария.
     * @param view  нажатый элемент
     */
    public void onClickReadBookView(View view) {
        // One click handler for the views wired in the layout; ids not listed do nothing.
        switch (view.getId()) {
            case R.id.readBookDrawerTvAuthorName:
                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                        .putExtra("userId", String.valueOf(book.getUserId())));
                break;
            case R.id.readBookViewBtnBack:
                onBackPressed();
                break;
            case R.id.readBookViewBtnDrawer:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.readBookDrawerIvBookCover:
                startActivity(new Intent(getApplicationContext(), BookView.class).putExtra("book", book));
                break;
            case R.id.readBookDrawerTvBookTitle:
                startActivity(new Intent(getApplicationContext(), BookView.class).putExtra("book", book));
                break;
            case R.id.readBookDrawerCiAuthorAvatar:
                // The avatar opens the profile with a full UserAccount, while the author name
                // opens it with only the user id.
                author = new UserAccount(String.valueOf(book.getUserId()), book.getAuthor(), book.getAuthorName(), book.getAuthorAvatar());
                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class).putExtra("user", author));
                break;
            case R.id.readBookViewBtnNightDayMode:
                nightMode = !nightMode;
                applyNightMode();
                break;
            // Font cycle: Georgia, Roboto, Roboto Slab, then back to Georgia.
            case R.id.readBookViewBtnFontType:
                if (fontTypeIndex < 3) {
                    fontTypeIndex = fontTypeIndex + 1;
                } else {
                    fontTypeIndex = 1;
                }
                if (fontTypeIndex == 1) {
                    setFontType("font_type_georgia");
                }
                if (fontTypeIndex == 2) {
                    setFontType("font_type_roboto");
                }
                if (fontTypeIndex == 3) {
                    setFontType("font_type_roboto_slab");
                }
                break;
            // Size cycle: 17, 20, 15, then back to 17 sp. From index 0 the first tap gives 17.
            case R.id.readBookViewBtnSize:
                if (fontSizeIndex < 3) {
                    fontSizeIndex = fontSizeIndex + 1;
                } else {
                    fontSizeIndex = 1;
                }
                if (fontSizeIndex == 1) {
                    setFontSize(17);
                }
                if (fontSizeIndex == 2) {
                    setFontSize(20);
                }
                if (fontSizeIndex == 3) {
                    setFontSize(15);
                }
                break;
            case R.id.readBookViewBtnPreviousChapter:
                if (chapterIndex > 0) {
                    openChapter(chapterIndex - 1);
                }
                break;
            case R.id.readBookViewBtnNextChapter:
                if (chapterIndex != book.getChapters().size() - 1) {
                    openChapter(chapterIndex + 1);
                }
                break;
            case R.id.readBookViewBtnClap:
                // 50 claps per chapter is the cap: the button shakes and the message shows MAX.
                if (clapCount == 50) {
                    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                    clapButton.startAnimation(animation);
                    clapMessage.setText("MAX");
                } else {
                    clapCount = clapCount + 1;
                    clapMessage.setText("+" + clapCount);
                    try {
                        // A new player per tap lets sounds overlap, and each player releases
                        // itself when done. An IllegalStateException is caught, so the count still
                        // goes up.
                        mediaPlayer = MediaPlayer.create(this, clapSounds.get(clapSoundIndex));
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            }
                        });
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    // After the ninth sound the index wraps to 0.
                    if (clapSoundIndex < (clapSounds.size() - 1)) {
                        clapSoundIndex = clapSoundIndex + 1;
                    } else {
                        clapSoundIndex = 0;
                    }
                }
                updateClapMessage();
                break;
            case R.id.readBookViewBtnEdit:
                // This flag makes onResume refetch the chapter from the network when the editor
                // returns.
                returningFromEdit = true;
                startActivity(new Intent(getApplicationContext(), EditBlockV3.class).putExtra("book", book)
                        .putExtra("isFullLoadBook", isFullLoadBook)
                        .putExtra("numberChapter", chapterIndex));
                break;
            case R.id.readBookViewBtnAddComment:
                SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
                boolean isLogin  = sp.getBoolean("is_login", false);
                if (isLogin) {
                    // added animation to the submit button
                    new ButtonAnimator(addCommentButton);
                    // The adapter is created here if comments never loaded, so the sent comment
                    // has a list to appear in.
                    if (commentsAdapter == null) {
                        commentsAdapter = new CommentAdapter(comments, commentEditText,
                                (InputMethodManager) (getSystemService(INPUT_METHOD_SERVICE)), "book", nightMode);
                        commentsAdapter.setLongClickListener(new CommentLongClickListener(commentsAdapter,
                                commentsRecycler, comments, this, String.valueOf(book.getUserId())));
                        commentsRecycler.setAdapter(commentsAdapter);
                    }
                    // A comment selected in the adapter makes this send a reply, reusing that
                    // Transaction and its parent fields.
                    currentComment = new Transaction();
                    if (commentsAdapter != null && commentsAdapter.getSelectedComment() != null) {
                        currentComment = commentsAdapter.getSelectedComment();
                    }
                    // The author id comes from the stored "id", with "0" as the default.
                    currentComment.setUserId(Integer.parseInt(sp.getString("id", "0"))); // id автора комментария
                    // The display name falls back to login_username when the stored name is empty
                    // or a single space.
                    String userFirstName = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("name", "");
                    if (userFirstName.isEmpty() || userFirstName.equals(" ")) {
                        userFirstName = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", "");
                    }
                    currentComment.setAuthorName(userFirstName);
                    currentComment.setDate(getString(R.string.commentDateNow));
                    currentComment.setAvatarUrl(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""));
                    String commentText = commentEditText.getText().toString().trim();
                    // Strips a leading @Name that matches the parent's name. Example: parent "Ann"
                    // with text "@Ann thanks" drops the first 4 characters, leaving " thanks".
                    if (currentComment.getParentAuthorName().length() < commentText.length()
                            && currentComment.getParentAuthorName().length() != 0
                            && commentText.startsWith("@" + currentComment.getParentAuthorName())) {
                        commentText = commentText.substring(currentComment.getParentAuthorName().length() + 1, commentText.length());
                        currentComment.setText(commentText);
                    } else {
                        currentComment.setText(commentText); // not reply handling
                    }
                    // Blank text sends nothing, and the button stays enabled.
                    if (commentText.length() > 0) {
                        submitComment();
                    }
                } else {
                    Toast.makeText(ReadBookView.this, R.string.notLoginError,
                            Toast.LENGTH_SHORT).show();
                }

                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before API 21 the overflow icon is replaced with a white menu drawable.
        getMenuInflater().inflate(R.menu.read_book_view_menu, menu);
        if (Build.VERSION.SDK_INT < 21) {
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_menu_white_png));
        }
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters: views first, then typefaces, then the toolbar, then the Intent data,
        // which starts loading and uses all of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_book_view);
        ImageLoaderSetup.init(getApplicationContext());
        bindViews();
        initTypefaces();
        setupToolbar();
        readIntentExtras();
        showEditForOwner();
        hideEditIfPublished();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with false does not stop requests already running, so the destroyed flag also
        // tells image tasks to skip their load.
        super.onDestroy();
        if (imageGetterTask != null) {
            imageGetterTask.cancel(false);
        }
        if (topCommentsTask != null) {
            topCommentsTask.cancel(false);
        }
        if (chapterBlocksTask != null) {
            chapterBlocksTask.cancel(false);
        }
        if (allBlocksTask != null) {
            allBlocksTask.cancel(false);
        }
        destroyed = true;
        CacheCleaner.clean();
        // Stops and releases the last clap player if there is one; any exception from stop or
        // release is caught and logged.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    /**
     * Сохраняет хлопки, позицию чтения, черновик комментария и время чтения главы,
     * отключает слушатели и останавливает звук.
     */
    @Override
    protected void onPause() {
        // Runs on every pause, including the finish() during a chapter change, so claps, position,
        // draft and time are stored before the next chapter's screen reads them.
        super.onPause();
        syncClaps();
        saveScrollPosition();
        // The draft is saved trimmed, minus a leading @ParentName when a reply is selected. An
        // empty result removes the book's key.
        if (commentEditText != null) {
            String text = commentEditText.getText().toString().trim();
            if (commentsAdapter != null && commentsAdapter.getSelectedComment() != null) {
                currentComment = commentsAdapter.getSelectedComment();
                if (currentComment.getParentAuthorName().length() < text.length()
                        && currentComment.getParentAuthorName().length() != 0
                        && text.startsWith("@" + currentComment.getParentAuthorName())) {
                    text = text.substring(currentComment.getParentAuthorName().length() + 1, text.length());
                    text = text.trim();
                }
            }
            if (text.isEmpty()) {
                getSharedPreferences("saved_comments", Context.MODE_PRIVATE).edit()
                        .remove("sc_book_id_" + book.getBookId())
                        .apply();
            } else {
                getSharedPreferences("saved_comments", Context.MODE_PRIVATE).edit()
                        .putString("sc_book_id_" + book.getBookId(), text).apply();
            }
        }
        // These listeners come off here and are put back in onRestart.
        scrollView.setScrollViewCallbacks(null);
        for (int i = 0; i < chapterButtons.size(); i++) {
            chapterButtons.get(i).setOnClickListener(null);
        }
        // The drawer is closed so it is not still open on return.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }

        // add the reading time to the time spent in the chapter
        readEndNanos = System.nanoTime();
        // Whole seconds, truncated: 95.7 s of reading adds 95 under the key bookId:chapterId.
        long durationNanos = readEndNanos - readStartNanos;
        long durationSeconds = durationNanos / (1000 * 1000 * 1000);
        String timeInKey = book.getBookId() + ":" + book.getChapters().get(chapterIndex).getChapterId();
        long timeSoFar = getSharedPreferences("time_in_book", Context.MODE_PRIVATE)
                .getLong(timeInKey, 0);
        getSharedPreferences("time_in_book", Context.MODE_PRIVATE).edit()
                .putLong(timeInKey, timeSoFar + durationSeconds).apply();

        // Releases the last clap player; a later tap creates a new one.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Возвращает слушатели, снятые в onPause, и заново загружает комментарии.
     */
    @Override
    protected void onRestart() {
        // Runs when the activity comes back from the stopped state. It puts back the listeners
        // removed in onPause, then clears and refetches the comments.
        super.onRestart();
        ImageLoaderSetup.init(getApplicationContext());
        scrollView.setScrollViewCallbacks(scrollCallbacks);
        for (int i = 0; i < chapterButtons.size(); i++) {
            chapterButtons.get(i).setOnClickListener(chapterClickListener);
        }
        comments.clear();
        loadTopComments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageLoaderSetup.init(getApplicationContext());
        // After the editor, the cache flag is cleared and the blocks are fetched from the network
        // again.
        if (returningFromEdit) {
            // force re-fetch of content
            isFullLoadBook = false;
            loadChapterBlocks();
        }
        // Reading time starts at each resume and is added to the total at each pause.
        readStartNanos = System.nanoTime();
    }
}
