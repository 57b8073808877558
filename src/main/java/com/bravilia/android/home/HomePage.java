/*
 * Drives the home screen, filling horizontal rows of books, authors, poems and blogs from the
 * server and sending drawer and section clicks to other activities. checkConnectionAndLoad only
 * loads when there is an active network. It reruns the login check and, until popular books have
 * loaded once, calls startDataLoads, whose results start further rows in chains. Ended, updated
 * and more books wait until their titles scroll into view. Each AsyncTask turns a non-200 reply or
 * an I/O error into an empty string, which the result handlers treat as offline. showOfflineState
 * sets pendingReload so the connectivity receiver or the refresh button can retry, and
 * swipe-to-refresh clears the scroll flags and reloads.
 */
package com.bravilia.android.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.help.HelpMessage;
import com.bravilia.android.home.authorsList.UsersListActivity;
import com.bravilia.android.home.blogsList.BlogsList;
import com.bravilia.android.home.booksList.BooksList;
import com.bravilia.android.home.booksList.BooksListGenre;
import com.bravilia.android.home.poemsList.PoemsList;
import com.bravilia.android.messenger.DialogList;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.profile.bookmarks.BookmarksV2;
import com.bravilia.android.profile.downloaded.SavedList;
import com.bravilia.android.profile.notification.Notification;
import com.bravilia.android.profile.settings.LanguageContent;
import com.bravilia.android.profile.settings.SettingsList;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.ConnectionChangeReceiver;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.BlogsAdapter;
import unnamed.BookListAdapter;
import unnamed.DrawerStateViewModel;
import unnamed.GenreResolver;
import unnamed.GenreResolver2;
import unnamed.HomeBinding;
import unnamed.PagedBookLoader;
import unnamed.LikeListAdapter;
import unnamed.ProfileViewModel;
import unnamed.ResponseCallback;
import unnamed.TopReadingAdapter;

/**
 * The drawer handlers below start their screen from the application context and then close the
 * drawer. onClickHome is the exception: it only shakes the tapped view. All section data, task
 * handles and load flags live in fields of this activity, and the inner AsyncTask classes share
 * them.
 */
public class HomePage extends BaseActivity {

    /**
     * Drawer item handlers that need no login start their screen directly. The drawer is closed
     * afterwards, so it is not open when the user comes back to this page.
     */
    @Override
    public void onClickBooksList(View v) {
        startActivity(new Intent(getApplicationContext(), BooksList.class));
        closeDrawer();
    }

    @Override
    public void onClickPoemsList(View v) {
        startActivity(new Intent(getApplicationContext(), PoemsList.class));
        closeDrawer();
    }

    /**
     * Kept as a field so LoginUserTask can call refresh on it once the user data is saved. It is
     * null until onCreate has set it, which is why that call is guarded.
     */
    private DrawerStateViewModel drawerViewModel;

    /**
     * The order of steps matters. The language check runs before any layout is built. The binding
     * must exist before initViews looks views up. initViews both creates the connectivity receiver
     * that onResume registers and starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() inside this call does not return from onCreate, so the rest of setup still runs
        // on this instance even when the language screen has been opened.
        redirectToLanguageIfUnset();
        HomeBinding binding = DataBindingUtil.setContentView(this, R.layout.home_page_drawer);
        // The action-bar view model comes from ViewModelProviders and is scoped to this activity.
        // Setting its icon to the home drawable before binding means the layout shows it from the
        // first frame.
        ProfileViewModel viewModelActionBar = ViewModelProviders.of(this).get(ProfileViewModel.class);
        viewModelActionBar.icon.set(R.drawable.ic_home_on);
        binding.setViewModelActionBar(viewModelActionBar);
        setDrawerLayout(binding.drawerLayout);

        // Also activity-scoped, so it outlives configuration changes. It is bound into the drawer
        // layout and later refreshed by LoginUserTask.
        drawerViewModel = ViewModelProviders.of(this).get(DrawerStateViewModel.class);
        binding.setDrawerViewModel(drawerViewModel);

        // The image loader is set up here and again in onRestart and onResume. The adapters call
        // ImageLoader.getInstance().displayImage, and Universal Image Loader requires init before
        // display.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();

        intAd(findViewById(R.id.adView));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        // popularLoaded, set by the first successful popular-books load, stops
        // checkConnectionAndLoad from reloading all sections when the user returns. Only the
        // login check runs again.

        checkConnectionAndLoad();
    }

    /**
     * Created in initViews, registered for CONNECTIVITY_ACTION in onResume and unregistered in
     * onPause and onDestroy. Its listener only acts while pendingReload is set.
     */
    ConnectionChangeReceiver connectionReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popularBooksTask != null)
            popularBooksTask.cancel(false);
        if (popularAuthorsTask != null)
            popularAuthorsTask.cancel(false);
        if (endedBooksTask != null)
            endedBooksTask.cancel(false);
        if (moreBooksTask != null)
            moreBooksTask.cancel(false);
        if (loginUserTask != null)
            loginUserTask.cancel(false);
        if (versionCheckTask != null)
            versionCheckTask.cancel(false);
        if (topReadingTask != null)
            topReadingTask.cancel(false);
        if (editorsChoiceTask != null)
            editorsChoiceTask.cancel(false);
        if (topBlogsTask != null)
            topBlogsTask.cancel(false);
        if (interestingNewTask != null)
            interestingNewTask.cancel(false);
        if (newPoemsTask != null)
            newPoemsTask.cancel(false);
        if (topReadingTask != null)
            topReadingTask.cancel(false);
        if (updatedBooksTask != null)
            updatedBooksTask.cancel(false);
        // By this point onPause has normally unregistered the receiver already. unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered, so the exception
        // is caught and only printed.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The try also covers a pause that follows a
        // resume where registration was skipped because the receiver was still null.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        // connectionReceiver only exists once initViews has run, so registration is skipped before
        // that.
        if (connectionReceiver != null) {
            registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Every read of the "settings" and "time_in_book" preferences in this class uses this private
     * mode or Context.MODE_PRIVATE directly.
     */
    private static final int prefsMode = Context.MODE_PRIVATE;

    /**
     * The empty default makes a missing key and a stored empty string count the same: in both
     * cases no content language has been chosen, and LanguageContent is opened with the extra
     * from=home.
     */
    private void redirectToLanguageIfUnset() {
        SharedPreferences settings = getSharedPreferences("settings", prefsMode);
        if (settings.getString("languages_content", "").equals("")) {
            startActivity(new Intent(getApplicationContext(), LanguageContent.class).putExtra("from", "home"));
            finish();
        }
    }

    /**
     * Read from string resources in initViews. serverName is the prefix that the book rows, poems
     * and authors put before relative cover and avatar file names. moreBooksPhpFile is the path
     * that MoreBooksTask posts to.
     */
    String serverName, popularAuthorPhpFile, newBooksPhpFile, moreBooksPhpFile;

    LinearLayout promotionLayout;
    TextView endedBooksTitle, moreBooksTitle, updatedBooksTitle, editorsChoiceTitle;
    RelativeLayout noConnectLayout;
    ImageView genre1Image, genre2Image, genre3Image, genre4Image, genre5Image;

    Button refreshButton;

    RecyclerView promotionRv, popularBooksRv, popularUsersRv, timeReadBooksRv, editorsChoiceRv,
            interestingNewRv, popularBlogRv, endedBooksRv, newPoemsRv, updatedBooksRv, moreBooksRv;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Section data lives in these fields, not only in the adapters. Each task clears its list and
     * refills it in onPostExecute before setting a new adapter. PoemsAdapter reads poems from its
     * field directly.
     */
    private ArrayList<Book> popularBooks = new ArrayList<>();
    private ArrayList<Book> topReadingBooks = new ArrayList<>();
    private ArrayList<Book> editorsChoiceBooks = new ArrayList<>();
    private ArrayList<UserAccount> popularUsers = new ArrayList<>();
    private ArrayList<Book> endedBooks = new ArrayList<>();
    private ArrayList<BookSummary2> poems = new ArrayList<>();
    private ArrayList<Book> interestingNewBooks = new ArrayList<>();
    private ArrayList<Book> updatedBooks = new ArrayList<>();
    private ArrayList<Book> moreBooks = new ArrayList<>();

    /**
     * updatedLoaded, endedLoaded and moreLoaded make each lazy section load once per page build,
     * and reloadAll clears them. popularLoaded only ever goes from false to true, so after the
     * first parsed popular list, later connection checks skip startDataLoads.
     */
    private boolean updatedLoaded = false, endedLoaded = false, moreLoaded = false, popularLoaded = false;

    /**
     * Starts as false. Any list parsed before LoginUserTask finishes, or while no user is logged
     * in, therefore keeps its age-marked items.
     */
    private boolean hideAgeRestricted = false;
    /**
     * Set by showOfflineState and cleared when checkConnectionAndLoad finds a network. The
     * connectivity listener only reloads while it is true, so ordinary network changes do not
     * reload a page that has already loaded.
     */
    private boolean pendingReload = false;
    /**
     * resetPromotionList replaces this with a random number. It is sent as the order parameter on
     * every promotion page request, so all pages of one list share the same value.
     */
    private String promotionOrder = "1";

    /**
     * Caches views and sets horizontal layout managers, then wires the lazy-loading scroll
     * listener, swipe refresh and connectivity listener. It calls checkConnectionAndLoad last,
     * because the task results write into the views cached here.
     */
    private void initViews() {
        serverName = getResources().getString(R.string.server_name);
        popularAuthorPhpFile = getResources().getString(R.string.home_page_popular_author_php_file);
        newBooksPhpFile = getResources().getString(R.string.home_page_new_books_php_file);
        moreBooksPhpFile = getResources().getString(R.string.home_page_more_books_php_file);

        promotionLayout = findViewById(R.id.homePageContentLlPromotionBooks);
        endedBooksTitle = findViewById(R.id.homePageContentTvEndedBooks);
        moreBooksTitle = findViewById(R.id.homePageContentTvMoreBooks);
        updatedBooksTitle = findViewById(R.id.homePageContentTvUpdatedBooks);
        editorsChoiceTitle = findViewById(R.id.homePageContentTvEditorsChoice);
        noConnectLayout = findViewById(R.id.noConnectRl);

        refreshButton = findViewById(R.id.noConnectBtnRefresh);

        Log.e("lang", Locale.getDefault().getLanguage());
        String lang = Locale.getDefault().getLanguage();
        // The five genre banners get images and the genre block is made visible only when the
        // device's default language is "ru". For any other language this block keeps the
        // visibility set in the layout.
        if (lang != null && lang.equals("ru")) {
            genre1Image = findViewById(R.id.homePageContentIvBlockPopularGenresGenre1);
            genre2Image = findViewById(R.id.homePageContentIvBlockPopularGenresGenre2);
            genre3Image = findViewById(R.id.homePageContentIvBlockPopularGenresGenre3);
            genre4Image = findViewById(R.id.homePageContentIvBlockPopularGenresGenre4);
            genre5Image = findViewById(R.id.homePageContentIvBlockPopularGenresGenre5);
            genre1Image.setImageResource(R.drawable.banner_story_2_x);
            genre2Image.setImageResource(R.drawable.banner_fantastic_2_x);
            genre3Image.setImageResource(R.drawable.banner_romain_2_x);
            genre4Image.setImageResource(R.drawable.banner_mistics_2_x);
            genre5Image.setImageResource(R.drawable.banner_young_people);
            findViewById(R.id.homePageContentTvPopularGenres).setVisibility(View.VISIBLE);
            findViewById(R.id.homePageContentRlBlockPopularGenres).setVisibility(View.VISIBLE);
        }

        promotionRv = findViewById(R.id.homePageContentRvPromotionBooks);
        popularBooksRv = findViewById(R.id.homePageContentRvPopularBooks);
        popularUsersRv = findViewById(R.id.homePageContentRvPopularUsers);
        // With nested scrolling off, scrolls in the authors row are not passed on to a
        // nested-scrolling parent.
        popularUsersRv.setNestedScrollingEnabled(false);
        timeReadBooksRv = findViewById(R.id.homePageContentRvTimeReadBooks);
        editorsChoiceRv = findViewById(R.id.homePageContentRvEditorsChoice);
        endedBooksRv = findViewById(R.id.homePageContentRvEndedBooks);
        newPoemsRv = findViewById(R.id.homePageContentRvNewPoems);
        interestingNewRv = findViewById(R.id.homePageContentRvInterestingNew);
        popularBlogRv = findViewById(R.id.homePageContentRvPopularBlog);
        updatedBooksRv = findViewById(R.id.homePageContentRvUpdatedBooks);
        moreBooksRv = findViewById(R.id.homePageContentRvMoreBooks);
        // Every section row scrolls horizontally. promotionRv is not set here, because
        // resetPromotionList gives it a new layout manager on every reset.
        popularBooksRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        popularUsersRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        timeReadBooksRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        editorsChoiceRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        popularBlogRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        interestingNewRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        endedBooksRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        newPoemsRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        moreBooksRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        updatedBooksRv.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));

        mainScroll = findViewById(R.id.homePageContentSvMain);

        // scrollBounds is filled once with the ScrollView's hit rect and then reused as an out
        // parameter. getLocalVisibleRect overwrites it with each title's visible part and returns
        // whether any of that title is on screen.
        final Rect scrollBounds = new Rect();
        mainScroll.getHitRect(scrollBounds);
        // Lazy loading: each of the three lower sections starts its request the first time its
        // title becomes visible. The flag is set before the start, so the scroll events that keep
        // arriving do not start it again.
        mainScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (endedBooksTitle.getLocalVisibleRect(scrollBounds)) {
                    if (!endedLoaded) {
                        endedLoaded = true;
                        if (endedBooksTask != null)
                            endedBooksTask.cancel(false);
                        // EndedBooksTask starts new poems when it succeeds, new poems start
                        // interesting new books, and those start top blogs. All of these sections
                        // therefore wait until this title has been scrolled to.
                        endedBooksTask = new EndedBooksTask();
                        endedBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                if (updatedBooksTitle.getLocalVisibleRect(scrollBounds)) {
                    if (!updatedLoaded) {
                        updatedLoaded = true;
                        // Updated books start nothing further, so this row loads on its own.
                        startUpdatedBooks();
                    }
                }
                if (moreBooksTitle.getLocalVisibleRect(scrollBounds)) {
                    if (!moreLoaded) {
                        moreLoaded = true;
                        if (moreBooksTask != null)
                            moreBooksTask.cancel(false);
                        moreBooksTask = new MoreBooksTask();
                        moreBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        swipeRefresh = findViewById(R.id.homePageSwipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull calls reloadAll, which runs startDataLoads directly, so it reloads even
                // though popularLoaded is already true. The spinner is stopped by PopularBooksTask
                // or by showOfflineState.
                reloadAll();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.drawer_background, R.color.authorization_btn_reg_color, R.color.drawer_background, R.color.authorization_btn_reg_color);
        connectionReceiver = new ConnectionChangeReceiver();
        connectionReceiver.setListener(new ConnectionChangeReceiver.ConnectivityListener() {
            @Override
            public void onConnectionChanged(boolean isConnected) {
                // isConnected is not read here. checkConnectionAndLoad queries the network itself
                // and shows the offline block again if the network is still down.
                if (pendingReload) {
                    checkConnectionAndLoad();
                }
            }
        });
        // First load. When a user is stored as logged in, this also starts the login task that
        // sets hideAgeRestricted.
        checkConnectionAndLoad();
    }

    //***************************************************************
    //********************Block Promotion queue**********************
    //***************************************************************
    private LinearLayoutManager layoutManager;
    /**
     * promotionPager holds the paging state (next page, loading and has-more flags) and the
     * accumulated items. resetPromotionList replaces it, so a refresh starts again from the first
     * page with no items.
     */
    private PagedBookLoader promotionPager;
    private ApiRequest promotionLoader;

    /**
     * Random().nextInt(99999) gives the new order a value from 0 to 99998. The adapter is removed
     * so old items are not shown during the reload. isLoading is set to true before the first
     * request, so the scroll listener cannot ask for the same page a second time.
     */
    private void resetPromotionList() {
        promotionOrder = String.valueOf(new Random().nextInt(99999));
        promotionPager = new PagedBookLoader();

        layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);

        promotionRv.setAdapter(null);
        promotionRv.setLayoutManager(layoutManager);
        promotionPager.getPaging().setIsLoading(true);
        loadPromotionBooks(promotionRv);
        // The listener reads the layoutManager and promotionPager fields at scroll time, so it
        // works on the list made by the most recent reset.
        promotionRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (!promotionPager.getPaging().isLoading()) {
                    // Example: with 3 items visible from position 7 and 10 loaded, 3 + 7 >= 10, so
                    // the next page is requested if the last reply reported more pages. From
                    // position 5 it waits.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && promotionPager.getPaging().isHasMore()) {
                        promotionPager.getPaging().setIsLoading(true);
                        // Later pages pass null instead of the RecyclerView. Only the first call
                        // of a reset hands promotionRv to bindRecyclerView.
                        loadPromotionBooks(null);
                    }
                }
            }
        });
    }

    /**
     * Requests one page of promoted books. On success it reads the paging data, shuffles only the
     * new page and appends it to the pager's items, then shows or hides the whole promotion block
     * depending on whether any items exist.
     */
    private void loadPromotionBooks(RecyclerView rv) {
        promotionLoader = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse request, Call call, String response) {
                // Clearing isLoading on failure lets the scroll listener try the same page again
                // on the next scroll that reaches the end.
                promotionPager.getPaging().setIsLoading(false);
            }

            @Override
            public void onSuccess(JSONObject success, ApiResponse request, Call call, String response) {
                try {
                    JsonObject respObj = new JsonParser().parse(response).getAsJsonObject();
                    JsonObject data = respObj.getAsJsonObject("data");
                    // readJson updates the paging state from the reply before isLoading is
                    // cleared. The next scroll check therefore sees the new next page and has-more
                    // value.
                    promotionPager.getPaging().readJson(data);
                    promotionPager.getPaging().setIsLoading(false);
                    JsonArray booksList = data.getAsJsonArray("books");
                    ArrayList<BookSummary> temp = new ArrayList<>();
                    for (int i = 0; i < booksList.size(); i++) {
                        temp.add(new BookSummary(booksList.get(i).getAsJsonObject()));
                    }
                    // Only the new page is shuffled and then appended, so items already shown keep
                    // their positions and only the order within each page varies.
                    Collections.shuffle(temp);
                    for (int i = 0; i < temp.size(); i++) {
                        promotionPager.getItems().add(temp.get(i));
                    }
                    promotionPager.bindRecyclerView(rv);
                    // When the pager holds no items at all, the promotion block is hidden.
                    if (promotionPager.getItems().size() != 0) {
                        promotionLayout.setVisibility(View.VISIBLE);
                        promotionPager.notifyDataChanged();
                    } else
                        promotionLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // The content language is sent only when one is stored. promotion_place and order are
        // always sent.
        if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals("")) {
            promotionLoader.addParam("lang", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
        }
        promotionLoader.addParam("promotion_place", "main_page_slider");
        promotionLoader.addParam("order", promotionOrder);
        // getNextPage supplies the page number, so the first request after a reset asks for the
        // first page of the new pager.
        promotionLoader.execute("https://www.reading.example/api/get_promotion_books?page=" + promotionPager.getPaging().getNextPage(), popularBooksRv, this);
    }

    /**
     * The offline state is shown if the connectivity service is missing, if there is no active
     * network, or if the network is neither connected nor connecting. With a network, the login
     * task is restarted for a stored login, the section loads run only until popular books have
     * loaded once, and the content replaces the offline block.
     */
    private void checkConnectionAndLoad() {
        ConnectivityManager connebctivityMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connebctivityMgr != null) {
            NetworkInfo activeNetwork = connebctivityMgr.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.isConnectedOrConnecting()) {
                    if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false)) {
                        // The previous login task is cancelled first, so a result it has not yet
                        // delivered is dropped and only the newest one is applied.
                        if (loginUserTask != null)
                            loginUserTask.cancel(false);
                        loginUserTask = new LoginUserTask();
                        loginUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    if (!popularLoaded) {
                        startDataLoads();
                    }
                    pendingReload = false;
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noConnectLayout.setVisibility(View.GONE);
                } else
                    showOfflineState();
            } else
                showOfflineState();
        } else
            showOfflineState();
    }

    /**
     * Clears the lazy-section flags so those rows load again the next time their titles are
     * visible during a scroll. Then it restarts the two root loads and passes the ad view to intAd
     * again.
     */
    private void reloadAll() {
        updatedLoaded = false;
        endedLoaded = false;
        moreLoaded = false;
        startDataLoads();
        intAd(findViewById(R.id.adView));
    }

    /**
     * Starts the two root requests in parallel. The other non-lazy rows follow from their results:
     * popular books lead to sendTimeReadData, and popular authors lead to the version check and to
     * top reading, which then starts editors' choice.
     */
    private void startDataLoads() {
        resetPromotionList();
        if (popularBooksTask != null)
            popularBooksTask.cancel(false);
        popularBooksTask = new PopularBooksTask();
        popularBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (popularAuthorsTask != null)
            popularAuthorsTask.cancel(false);
        popularAuthorsTask = new PopularAuthorsTask();
        popularAuthorsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Assigned by LoginUserTask from the first object in its reply.
     */
    UserAccount currentUser;

    private LoginUserTask loginUserTask;

    /**
     * Refreshes the logged-in user. It posts the stored id and id2, plus the push token when there
     * is one, and then either clears the session or saves the returned user.
     */
    private class LoginUserTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            // An empty result means doInBackground got a non-200 reply or an I/O error. It is
            // shown as offline, and nothing about the user changes.
            if (result.isEmpty()) {
                onEmptyResponse();
                return;
            }
            Log.e("Вход.", result);
            // A reply of exactly "0" clears the stored session through SessionCleaner and opens
            // Authorization with NEW_TASK and CLEAR_TASK. Those flags remove this activity and the
            // rest of its task from the back stack.
            if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                Intent intent = new Intent(getApplicationContext(), Authorization.class);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    // Only the first element of the array is used, with save and
                    // redirectIfRestricted chained on it. If this line throws, currentUser and
                    // hideAgeRestricted keep their previous values.
                    currentUser = new UserAccount(jsonArray.getJSONObject(0)).save().redirectIfRestricted();
                    // hideAgeRestricted is set from the user's age once a valid user arrives. The
                    // list handlers read it to decide whether age-marked items are shown.
                    hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<>(getApplicationContext()));
                    if (drawerViewModel != null)
                        drawerViewModel.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // id and id2 come from the stored settings and default to empty strings when absent.
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", prefsMode).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", prefsMode).getString("id2", ""));

            String newToken = "";

            // The token part is added only when getToken returns a value. Firebase's getToken can
            // return null before a token has been generated.
            if (FirebaseInstanceId.getInstance() != null) {
                newToken = FirebaseInstanceId.getInstance().getToken();
                if (newToken != null)
                    builderFormHeaders.addFormDataPart("token_fcm", newToken);
            }

            String loginUser = "/api/get_login_user.php";
            String serverUrl = "https://www.reading.example" + loginUser;
            // method() first sets POST with an empty body, then post() replaces it with the
            // multipart form, so the form is the body actually sent. The list tasks below build
            // their requests the same way.
            Request request = new Request.Builder().url(serverUrl).method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            try {
                // Any status other than 200 closes the body and yields "", and so does an
                // IOException. A 200 reply without a body also yields "". Callers therefore see
                // one empty-string failure value. The body is read fully and closed, which
                // releases the connection.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    /**
     * Looked up in initViews. Its scroll changes drive the lazy loading of the ended, updated and
     * more rows.
     */
    ScrollView mainScroll;

    /**
     * Loads the more-books row. It starts once per page build, when its title first scrolls into
     * view, and it starts no further task.
     */
    private class MoreBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            // After onEmptyResponse the handler goes on to parse. new JSONArray("") throws, the
            // catch prints the error, and moreBooks and its adapter stay as they were.
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            Log.e("книги Еще", result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                // The list is cleared only after the reply has parsed as an array, so a reply that
                // is not an array leaves the old books in place.
                moreBooks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Author name: the trimmed first name plus a space, then the trimmed last
                    // name, skipping either one when the server sends the text "null". For example
                    // "X" and "Y" give "X Y", and "X" with "null" gives "X " with the space kept.
                    // "null" with "null" gives "", and "" with "" gives " "; both fall back to the
                    // username.
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    // user_id and id arrive as strings and are parsed. A non-numeric value throws
                    // NumberFormatException into the outer catch, which leaves the list holding
                    // only the books before it and does not set a new adapter.
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    // Cover URL: cover_thumb is preferred and cover is the fallback. null is
                    // stored when both are "null", empty or a single space. Example: user 42 with
                    // cover_thumb "t.jpg" gives serverName + "uploads/user_42/covers/t.jpg".
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    // The avatar goes through the same emptiness test. A usable file name becomes
                    // serverName + "uploads/user_<id>/avatar/" + name, and anything else becomes
                    // null.
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    // Example with hideAgeRestricted true and a stored id of "7": an age_status of
                    // "0" is kept, "1" from user 7 is kept, and "1" from user 8 is dropped. The
                    // user id is turned into a string so it can be compared with the stored id.
                    modelBook.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    // An age_status of "0" is always shown. Other values are shown when
                    // hideAgeRestricted is false, or when they pass the id comparison below.
                    if (modelBook.getAgeStatus().equals("0")) {
                        moreBooks.add(modelBook);
                    } else if (!hideAgeRestricted) {
                        moreBooks.add(modelBook);
                    } else if (String.valueOf(modelBook.getUserId()).equals(getSharedPreferences("settings", prefsMode).getString("id", "")))
                        moreBooks.add(modelBook);
                }
                // A new adapter over the refilled list is set on each load, rather than notifying
                // the previous adapter.
                moreBooksRv.setAdapter(new BookListAdapter(moreBooks));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // The form always carries a fixed "from" part of "0". The login id and content
            // languages are added only when they are set.
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", "0");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            // The path comes from a string resource here, while the other list tasks write their
            // endpoint out in full.
            String serverUrl = "https://www.reading.example/" + moreBooksPhpFile;
            Request request = new Request.Builder().url(serverUrl).method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    private MoreBooksTask moreBooksTask;

    /**
     * Loads the updated-books row when its title first scrolls into view. It records age_status on
     * each Book but adds every book without the age check, and it starts nothing after it.
     */
    private class UpdatedBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            // As in MoreBooksTask, the parse still runs after an empty result, fails, and leaves
            // updatedBooks unchanged.
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            try {
                Log.e("UPDAT BOOKS", result);
                JSONArray jsonArray = new JSONArray(result);
                updatedBooks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    modelBook.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    updatedBooks.add(modelBook);
                }
                updatedBooksRv.setAdapter(new BookListAdapter(updatedBooks));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // This form starts with a fixed "q" part. The login id and languages follow the same
            // optional rule as in the other tasks.
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("q", "q");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_updated_books.php").method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    private UpdatedBooksTask updatedBooksTask;

    /**
     * Reads the poems field by position rather than a list passed in, so it shows whatever poems
     * holds at bind time. The holder layout is the profile poems item.
     */
    private class PoemsAdapter extends RecyclerView.Adapter<PoemsAdapter.PoemViewHolder> {

        @Override
        public PoemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PoemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_view_adapter_poems, parent, false));
        }

        @Override
        public void onBindViewHolder(PoemViewHolder holder, int position) {
            // Both branches set visibility and text colour, since a recycled holder may still
            // carry the other state. With a cover, the cover and its mask show and the text turns
            // white. Without one, both are gone and the text is charcoal grey. getCoverUrl must
            // not be null here, which NewPoemsTask ensures by storing "" for missing covers.
            if (!poems.get(position).getCoverUrl().isEmpty()) {
                // Clearing the bitmap first keeps a recycled holder from showing the previous
                // poem's cover while the new one loads.
                holder.cover.setImageBitmap(null);
                // Covers are cached on disk only, decoded as RGB_565 to halve the memory per
                // pixel, and faded in over 300 ms. An empty URI shows the white preload cover.
                ImageLoader.getInstance().displayImage(poems.get(position).getCoverUrl(), holder.cover,
                        new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.cover_preload_white).cacheInMemory(false).cacheOnDisk(true)
                                .displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(Bitmap.Config.RGB_565).build());

                holder.cover.setVisibility(View.VISIBLE);
                holder.coverMask.setVisibility(View.VISIBLE);

                holder.title.setTextColor(getResources().getColor(R.color.white));
                holder.text.setTextColor(getResources().getColor(R.color.white));
                holder.authorName.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.cover.setVisibility(View.GONE);
                holder.coverMask.setVisibility(View.GONE);

                holder.title.setTextColor(getResources().getColor(R.color.charcoal_grey));
                holder.text.setTextColor(getResources().getColor(R.color.charcoal_grey));
                holder.authorName.setTextColor(getResources().getColor(R.color.charcoal_grey));
            }

            holder.title.setText(poems.get(position).getTitle());
            holder.text.setText(poems.get(position).getText());
            // The shown author comes from getUserLastName, which NewPoemsTask fills with the full
            // display name built from first name, last name and username.
            holder.authorName.setText(poems.get(position).getUserLastName());
            // Avatars are loaded the same way as covers, but without the fade. An empty string
            // from NewPoemsTask shows the empty-avatar drawable.
            ImageLoader.getInstance().displayImage(poems.get(position).getUserAvatar(), holder.authorAvatar,
                    new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565).build());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener uses the position captured at bind time and passes the poem id
                    // and its user id as extras to PoemView.
                    startActivity(new Intent(getApplicationContext(), PoemView.class).putExtra("poemId", poems.get(position).getId()).putExtra("poemUserId", poems.get(position).getUserId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return poems == null ? 0 : poems.size();
        }

        class PoemViewHolder extends RecyclerView.ViewHolder {
            ImageView cover;
            TextView coverMask, title, text, authorName;
            CircleImageView authorAvatar;

            PoemViewHolder(View v) {
                super(v);
                cover = v.findViewById(R.id.adapterPoemsProfileCover);
                coverMask = v.findViewById(R.id.adapterPoemsProfileCoverMask);
                title = v.findViewById(R.id.adapterPoemsProfileTvTitle);
                text = v.findViewById(R.id.adapterPoemsProfileTvText);
                authorAvatar = v.findViewById(R.id.adapterPoemsProfileCvAuthorAvatar);
                authorName = v.findViewById(R.id.adapterPoemsProfileTvAuthorName);
            }
        }
    }

    /**
     * Started by EndedBooksTask. It fills poems with the age rule applied, shuffles them, sets a
     * fresh PoemsAdapter and then starts interesting new books. A failure here also stops
     * interesting new books and top blogs.
     */
    private class NewPoemsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            // Unlike most handlers this one returns on an empty result. poems stays untouched, and
            // the chain to interesting new books and top blogs stops here.
            if (result.isEmpty()) {
                onEmptyResponse();
                return;
            }
            poems.clear();
            Log.e("Get стихи", result);

            try {
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Server keys go into BookSummary2 fields whose setter names do not all match
                    // them. genres goes to setCoverThumb, updated_at to setSortOrder, date_publish
                    // to setUpdatedAt and username to setUserFirstName, and the built display name
                    // later goes to setUserLastName.
                    BookSummary2 item = new BookSummary2();
                    item.setId(jsonArray.getJSONObject(i).getString("id"));
                    item.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    item.setViews(jsonArray.getJSONObject(i).getString("views"));
                    item.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    item.setText(jsonArray.getJSONObject(i).getString("text"));
                    item.setStatus(jsonArray.getJSONObject(i).getString("status"));
                    item.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                    item.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                    item.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    item.setSortOrder(jsonArray.getJSONObject(i).getString("updated_at"));
                    item.setUpdatedAt(jsonArray.getJSONObject(i).getString("date_publish"));
                    item.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    item.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                    item.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    item.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    item.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    item.setUserLastName(authorName);
                    // Обложка.
                    String cover_path = item.getCoverUrl();
                    // Missing covers become "" rather than null, because PoemsAdapter calls
                    // isEmpty on the cover URL to choose its layout.
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = "";
                    } else
                        cover_path = serverName + "uploads/user_" + item.getUserId() + "/covers/" + cover_path;
                    item.setCoverUrl(cover_path);
                    // Аватар.
                    String avatar_path = item.getUserAvatar();
                    // A missing avatar becomes "" as well, which the image loader treats as an
                    // empty URI.
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = "";
                    else
                        avatar_path = serverName + "uploads/user_" + item.getUserId() + "/avatar/" + avatar_path;
                    item.setUserAvatar(avatar_path);
                    // The genres string is split on ";" and index 0 is skipped. ";3;7" gives ["",
                    // "3", "7"], and the names for 3 and 7 are joined with ", ".
                    // GenreResolver2.getNameRes maps each id to a string resource.
                    String[] genrePhp = item.getCoverThumb().split(";");
                    for (int i1 = 1; i1 < genrePhp.length; i1++) {
                        if (i1 == 1)
                            item.setGenreNames(getResources().getString(GenreResolver2.getNameRes(genrePhp[i1])));
                        else
                            item.setGenreNames(item.getGenreNames() + ", " + getResources().getString(GenreResolver2.getNameRes(genrePhp[i1])));
                    }
                    // Same age rule as the book rows. Poem user ids are already strings, so they
                    // are compared with the stored id directly.
                    if (item.getAgeStatus().equals("0")) {
                        poems.add(item);
                    } else if (!hideAgeRestricted) {
                        poems.add(item);
                    } else if (item.getUserId().equals(getSharedPreferences("settings", prefsMode).getString("id", "")))
                        poems.add(item);
                }

                // Shuffled after filtering, so each load shows the kept poems in a new order.
                Collections.shuffle(poems);
                newPoemsRv.setAdapter(new PoemsAdapter());
                // Interesting new books start only after the poems have parsed.
                startInterestingNew();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", "0");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_new_poems_list.php").method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    private NewPoemsTask newPoemsTask;

    /**
     * Started from NewPoemsTask. It fills interestingNewBooks with the same author, cover, avatar
     * and age rules as the other book rows, and on success starts the top blogs request.
     */
    private class InterestingNewBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("from", "0");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_intr_new_books_home.php").method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
        protected void onPostExecute(String result) {
            // An empty result shows the offline block. The parse that follows then fails, so the
            // row is not replaced and top blogs is not started.
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            try {
                JSONArray jsonArray = new JSONArray(result);
                interestingNewBooks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    modelBook.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    if (modelBook.getAgeStatus().equals("0")) {
                        interestingNewBooks.add(modelBook);
                    } else if (!hideAgeRestricted) {
                        interestingNewBooks.add(modelBook);
                    } else if (String.valueOf(modelBook.getUserId()).equals(getSharedPreferences("settings", prefsMode).getString("id", "")))
                        interestingNewBooks.add(modelBook);
                }
                interestingNewRv.setAdapter(new BookListAdapter(interestingNewBooks));
                // Top blogs is the last link of the chain that began when the ended-books title
                // became visible.
                startTopBlogs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Kept as fields so each start method can cancel the previous run of its kind and onDestroy
     * can cancel whatever is still in flight.
     */
    private TopReadingBooksTask topReadingTask;
    private EditorsChoiceTask editorsChoiceTask;
    private TopBlogsTask topBlogsTask;
    private InterestingNewBooksTask interestingNewTask;

    private PopularBooksTask popularBooksTask;

    /**
     * Root task of startDataLoads. Its result stops the swipe spinner, marks popularLoaded, fills
     * and shuffles popularBooks, and then sends any stored reading time.
     */
    private class PopularBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("from", "0");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_popular_books_list_home.php").
                    method("POST", RequestBody.create(null, new byte[0])).post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
        protected void onPostExecute(String result) {
            // The spinner is stopped first, so it ends even when the reply is empty or fails to
            // parse.
            swipeRefresh.setRefreshing(false);
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            Log.e("книги ПОПУЛЯРНЫЕ", result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                popularBooks.clear();
                // Set right after the reply parses as an array and before any book is read. A
                // reply that is an array therefore counts as loaded even if a later item throws.
                popularLoaded = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    modelBook.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    if (modelBook.getAgeStatus().equals("0")) {
                        popularBooks.add(modelBook);
                    } else if (!hideAgeRestricted) {
                        popularBooks.add(modelBook);
                    } else if (String.valueOf(modelBook.getUserId()).equals(getSharedPreferences("settings", prefsMode).getString("id", "")))
                        popularBooks.add(modelBook);
                }
                // Shuffled before display, so the row order varies between loads.
                Collections.shuffle(popularBooks);
                popularBooksRv.setAdapter(new BookListAdapter(popularBooks));
                // Reading time is sent only after popular books have parsed, and sendTimeReadData
                // checks the network again itself.
                sendTimeReadData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private PopularAuthorsTask popularAuthorsTask;
    private VersionCheckTask versionCheckTask;
    private EndedBooksTask endedBooksTask;

    private void showSnackbar(String message, int color) {
        Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));
        snackbarText.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
        snackbarText.setTextColor(getResources().getColor(color));
        snackbar.show();
    }

    private void hideNavigationScrollbar(NavigationView navView) {
        if (navView != null) {
            NavigationMenuView navMenuView = (NavigationMenuView) navView.getChildAt(0);
            if (navMenuView != null) {
                navMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * The AsyncTask result handlers send every empty result through here, so all of those failures
     * end in the same offline view.
     */
    private void onEmptyResponse() {
        showOfflineState();
    }

    /**
     * Hides the content and shows the no-connection block, lets its refresh button be pressed
     * again and marks a reload as pending for the connectivity listener.
     */
    private void showOfflineState() {
        swipeRefresh.setVisibility(View.GONE);
        noConnectLayout.setVisibility(View.VISIBLE);
        // Re-enables the refresh button that onClickHomePage disabled when it was tapped, so
        // another retry is possible.
        refreshButton.setClickable(true);
        // Stops a swipe refresh whose PopularBooksTask may never succeed and so would otherwise
        // keep spinning.
        swipeRefresh.setRefreshing(false);
        pendingReload = true;
    }

    /**
     * Each start method cancels any earlier task of its kind before starting a new one on
     * THREAD_POOL_EXECUTOR. That executor runs tasks in parallel, while plain execute() would
     * queue them one after another. Cancelling means a replaced task's result is not applied.
     */
    private void startTopReadingBooks() {
        if (topReadingTask != null)
            topReadingTask.cancel(false);
        topReadingTask = new TopReadingBooksTask();
        topReadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startEditorsChoice() {
        if (editorsChoiceTask != null)
            editorsChoiceTask.cancel(false);
        editorsChoiceTask = new EditorsChoiceTask();
        editorsChoiceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startTopBlogs() {
        if (topBlogsTask != null)
            topBlogsTask.cancel(false);
        topBlogsTask = new TopBlogsTask();
        topBlogsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startInterestingNew() {
        if (interestingNewTask != null)
            interestingNewTask.cancel(false);
        interestingNewTask = new InterestingNewBooksTask();
        interestingNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from PopularAuthorsTask, so the update prompt can only appear after popular authors
     * have loaded.
     */
    private void startVersionCheck() {
        if (versionCheckTask != null)
            versionCheckTask.cancel(false);
        versionCheckTask = new VersionCheckTask();
        versionCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startUpdatedBooks() {
        if (updatedBooksTask != null)
            updatedBooksTask.cancel(false);
        updatedBooksTask = new UpdatedBooksTask();
        updatedBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only for a logged-in user. Every entry of the time_in_book preferences becomes key:minutes,
     * the pieces are joined by ";", and the string is posted when a network is active. Minutes are
     * the stored value divided by 60 and rounded: 150 gives 2.5, which rounds to 3; 29 gives 0 and
     * is left out. Example result: "12:3;15:1".
     */
    private void sendTimeReadData() {
        if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false)) {
            Map<String, ?> timeInBook = getSharedPreferences("time_in_book", Context.MODE_PRIVATE).getAll();
            timeInBook.entrySet();
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, ?> entry : timeInBook.entrySet()) {
                try {
                    // A value whose text is not an integer throws here. The catch skips that entry
                    // and keeps the others.
                    int min = Math.round(Integer.parseInt(entry.getValue().toString()) / 60f);
                    if (min > 0) {
                        // A ";" is placed before every entry except the first, so the string has
                        // no leading or trailing separator.
                        if (data.length() > 0) {
                            data.append(";");
                        }
                        data.append(entry.getKey())
                                .append(":")
                                .append(min);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            // Nothing is sent when no entry reaches a rounded minute, and the stored times are
            // then left as they are.
            if (data.length() > 0) {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null) {
                    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        new TimeReadSaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.toString());
                    }
                }
            }
        }
    }

    @Override
    public void onClickBookmarksDrawer(View v) {
        // Logged-out users get the shared not-logged-in snackbar instead of the bookmarks screen.
        if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
            startActivity(new Intent(getApplicationContext(), BookmarksV2.class));
        else
            SnackbarHelper.getInstance().showNotLoginSnackbar(null);
        closeDrawer();
    }

    @Override
    public void onClickSavedDrawer(View v) {
        if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false)) {
            // A logged-in user reaches SavedList only when login_profit is stored as "1".
            // Otherwise nothing opens and the drawer just closes. The default of "0" keeps a
            // missing key on the closed path.
            if ("1".equals(getSharedPreferences("settings", prefsMode).getString("login_profit", "0"))) {
                startActivity(new Intent(getApplicationContext(), SavedList.class));
            }
        } else
            SnackbarHelper.getInstance().showNotLoginSnackbar(null);
        closeDrawer();
    }

    @Override
    public void onClickProfileDrawer(View v) {
        // The stored user id is passed as userId. Logged-out users are sent to Authorization
        // instead of getting a snackbar.
        if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false)) {
            Intent intent = new Intent(getApplicationContext(), ProfileViewV2.class);
            intent.putExtra("userId", getSharedPreferences("settings", prefsMode).getString("id", ""));
            startActivity(intent);
        } else {
            startActivity(new Intent(getApplicationContext(), Authorization.class));
        }
        closeDrawer();
    }

    @Override
    public void onClickMessages(View v) {
        // Messages and notifications also require a login. Otherwise the not-logged-in snackbar is
        // shown, and the drawer closes in both cases.
        if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false)) {
            startActivity(new Intent(getApplicationContext(), DialogList.class));
        } else {
            SnackbarHelper.getInstance().showNotLoginSnackbar(null);
        }
        closeDrawer();
    }

    @Override
    public void onClickNotifications(View v) {
        if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false)) {
            startActivity(new Intent(getApplicationContext(), Notification.class));
        } else {
            SnackbarHelper.getInstance().showNotLoginSnackbar(null);
        }
        closeDrawer();
    }

    @Override
    public void onClickSettingsDrawer(View v) {
        startActivity(new Intent(getApplicationContext(), SettingsList.class));
        closeDrawer();
    }

    @Override
    public void onClickHelpDrawer(View v) {
        startActivity(new Intent(getApplicationContext(), HelpMessage.class));
        closeDrawer();
    }

    @Override
    public void onClickEnterDrawer(View v) {
        startActivity(new Intent(getApplicationContext(), Authorization.class));
        closeDrawer();
    }

    /**
     * Shared click handler, chosen by view id, for the section "all" buttons, the genre banners
     * and the refresh button. The genre banners pass fixed genre ids to BooksListGenre. The list
     * screens receive either a type, a start-tab slug or a tab index.
     */
    public void onClickHomePage(View v) {
        switch (v.getId()) {
            case R.id.homePageContentBtnEndedBooksAll:
                startActivity(new Intent(getApplicationContext(), AllHolderFragments.class).putExtra("type", "ended_books"));
                break;
            case R.id.homePageContentBtnTimeReadBooksAll:
                startActivity(new Intent(getApplicationContext(), AllHolderFragments.class).putExtra("type", "top_reading_books"));
                break;
            case R.id.homePageContentBtnUpdatedBooksAll:
                startActivity(new Intent(getApplicationContext(), AllHolderFragments.class).putExtra("type", "updated_books"));
                break;
            case R.id.homePageContentIvBlockPopularGenresGenre1:
                startActivity(new Intent(this, BooksListGenre.class).putExtra("genre", "39"));
                break;
            case R.id.homePageContentIvBlockPopularGenresGenre2:
                startActivity(new Intent(this, BooksListGenre.class).putExtra("genre", "29"));
                break;
            case R.id.homePageContentIvBlockPopularGenresGenre3:
                startActivity(new Intent(this, BooksListGenre.class).putExtra("genre", "23"));
                break;
            case R.id.homePageContentIvBlockPopularGenresGenre4:
                startActivity(new Intent(this, BooksListGenre.class).putExtra("genre", "18"));
                break;
            case R.id.homePageContentIvBlockPopularGenresGenre5:
                startActivity(new Intent(this, BooksListGenre.class).putExtra("genre", "28"));
                break;
            case R.id.homePageContentBtnMoreBooksAll:
                startActivity(new Intent(this, BooksList.class));
                break;
            case R.id.homePageContentBtnNewBooksAll:
                startActivity(new Intent(this, BooksList.class).putExtra("startTabTitleSlug", "books_new"));
                break;
            case R.id.homePageContentBtnNewPoemsAll:
                startActivity(new Intent(this, PoemsList.class).putExtra("startTab", 2));
                break;
            case R.id.homePageContentBtnEditorsChoiceAll:
                startActivity(new Intent(this, BooksList.class).putExtra("startTabTitleSlug", "books_editors_choice"));
                break;
            case R.id.homePageContentBtnPopularBooksAll:
                startActivity(new Intent(this, BooksList.class).putExtra("startTabTitleSlug", "books_popular"));
                break;
            case R.id.homePageContentBtnPopularAuthorsAll:
                startActivity(new Intent(this, UsersListActivity.class));
                break;
            case R.id.noConnectBtnRefresh:
                // The button stays disabled until showOfflineState enables it again, so repeated
                // taps do not start overlapping checks. A successful check hides the button
                // together with its block.
                refreshButton.setClickable(false);
                checkConnectionAndLoad();
        }
    }

    @Override
    public void onClickBlogsList(View v) {
        startActivity(new Intent(getApplicationContext(), BlogsList.class));
        closeDrawer();
    }

    @Override
    public void onClickUsersList(View v) {
        startActivity(new Intent(getApplicationContext(), UsersListActivity.class));
        closeDrawer();
    }

    @Override
    public void onClickHome(View v) {
        // Home is the current screen, so its drawer item only animates the tapped view and leaves
        // the drawer as it is.
        shakeAnimation(v);
    }

    /**
     * Started from TopReadingBooksTask. A reply of the text "null" hides the row and its title,
     * and any other reply shows them before parsing. These books get no age status and are not
     * filtered.
     */
    @SuppressLint("StaticFieldLeak")
    private class EditorsChoiceTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            Log.e("книги editor choice", result);
            // An empty reply is not "null", so after the offline block is shown the row is still
            // made visible, and the failed parse leaves its previous books.
            if (result.equals("null")) {
                editorsChoiceRv.setVisibility(View.GONE);
                editorsChoiceTitle.setVisibility(View.GONE);
            } else {
                editorsChoiceRv.setVisibility(View.VISIBLE);
                editorsChoiceTitle.setVisibility(View.VISIBLE);
            }
            try {
                // For "null", new JSONArray throws, so the list and adapter stay as they were
                // while the row is hidden.
                JSONArray jsonArray = new JSONArray(result);
                editorsChoiceBooks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    editorsChoiceBooks.add(modelBook);
                }
                editorsChoiceRv.setAdapter(new BookListAdapter(editorsChoiceBooks));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("q", "q");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_editors_choice.php").
                    method("POST", RequestBody.create(null, new byte[0])).post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    /**
     * Started from PopularAuthorsTask. It stores the description as each book's summary, uses
     * TopReadingAdapter instead of BookListAdapter, applies no age filter, and on success starts
     * editors' choice.
     */
    @SuppressLint("StaticFieldLeak")
    private class TopReadingBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            Log.e("книги top reading", result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                topReadingBooks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    modelBook.setSummary(jsonArray.getJSONObject(i).getString("description"));
                    topReadingBooks.add(modelBook);
                }
                // Editors' choice starts only after this row has been set, so a failed parse here
                // leaves that row unloaded too.
                timeReadBooksRv.setAdapter(new TopReadingAdapter(topReadingBooks));
                startEditorsChoice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("i", "i");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_top_books_reading_time_home.php").
                    method("POST", RequestBody.create(null, new byte[0])).post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    /**
     * Root task of startDataLoads for the authors row. Unlike the book tasks it sends no content
     * languages. On success it shuffles the users, sets a LikeListAdapter, and starts both the
     * version check and top reading books.
     */
    private class PopularAuthorsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("q", "q");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_popular_authors_home_new_v2.php").method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                onEmptyResponse();
                return;
            }
            Log.e("авторы ПОПУЛЯРНЫЕ", result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                popularUsers.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    UserAccount item = new UserAccount();
                    item.setId(jsonArray.getJSONObject(i).getString("id"));
                    item.setUsername(jsonArray.getJSONObject(i).getString("username"));
                    // The display name starts empty and takes the trimmed first name unless that
                    // is "null". The last name is added on a new line unless it is "null" or
                    // empty. The username is used when only spaces remain. Example: "X" and "Y"
                    // give "X\nY", while "null" and "" give the username.
                    item.setName("");
                    item.setFollowers(jsonArray.getJSONObject(i).getString("followers"));
                    item.setLastLogin(jsonArray.getJSONObject(i).getString("last_login"));
                    item.setDoUserFollow(jsonArray.getJSONObject(i).getString("do_user_follow"));
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null"))
                        item.setName(jsonArray.getJSONObject(i).getString("first_name").trim());
                    if (!(jsonArray.getJSONObject(i).getString("last_name").equals("null") || jsonArray.getJSONObject(i).getString("last_name").isEmpty()))
                        item.setName(item.getName() + "\n" + jsonArray.getJSONObject(i).getString("last_name").trim());
                    if (item.getName().trim().equals(" ") || item.getName().trim().isEmpty())
                        item.setName(item.getName() + item.getUsername());
                    // A non-empty avatar value becomes a full URL under the user's avatar folder.
                    // An empty one leaves the avatar unset.
                    if (!jsonArray.getJSONObject(i).getString("avatar").isEmpty())
                        item.setAvatar(serverName + "uploads/user_" + item.getId() + "/avatar/" + jsonArray.getJSONObject(i).getString("avatar"));
                    popularUsers.add(item);
                }
                Collections.shuffle(popularUsers);
                popularUsersRv.setAdapter(new LikeListAdapter(popularUsers));
                // The version check and top reading start together once the authors are shown, and
                // a failed parse here skips both.
                startVersionCheck();
                startTopReadingBooks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the joined time string as its only argument and posts it with the stored id and id2.
     * No onPostExecute is defined, so the reply is not used.
     */
    private class TimeReadSaveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", prefsMode).getString("id", ""))
                    .addFormDataPart("time_data", f_url[0])
                    .addFormDataPart("id2", getSharedPreferences("settings", prefsMode).getString("id2", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/set_time_read_min.php").method("POST", RequestBody.create(null, new byte[0]))
                    .post(builderFormHeaders.build()).build();
            // The stored times are cleared before the request runs, whatever its outcome, so each
            // recorded time is sent at most once.
            getSharedPreferences("time_in_book", Context.MODE_PRIVATE).edit().clear().apply();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
    }

    /**
     * Last task of the ended-books chain. It builds blog entries with a relative publish date,
     * genre names and an excerpt of up to 360 characters, and connects the BlogsAdapter clicks to
     * the blog, profile and comments screens.
     */
    private class TopBlogsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("i", "i");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_top_blog_last_day.php").
                    method("POST", RequestBody.create(null, new byte[0])).post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
        protected void onPostExecute(String result) {
            // As in the other rows, an empty result shows the offline block and then fails to
            // parse, so no new adapter is set.
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            Log.e("top blog", result);
            try {
                JSONArray jsonArray = new JSONArray(result);
                // Blogs go into a local list rather than a field, so each load hands the adapter a
                // list of its own.
                ArrayList<BookDetail> tempBlogs = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    BookDetail item = new BookDetail();
                    item.setId(jsonArray.getJSONObject(i).getString("id"));
                    item.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    item.setViews(jsonArray.getJSONObject(i).getString("views"));
                    item.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    item.setText(jsonArray.getJSONObject(i).getString("text"));
                    // Runs of three or more newlines collapse to one blank line: "a\n\n\n\nb"
                    // becomes "a\n\nb".
                    item.setText(item.getText().replaceAll("\n\n\n+", "\n\n"));

                    item.setGenresRaw(jsonArray.getJSONObject(i).getString("genres"));
                    item.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    item.setUpdatedAt(jsonArray.getJSONObject(i).getString("updated_at"));
                    item.setDatePublish(jsonArray.getJSONObject(i).getString("date_publish"));
                    // date_publish is stored as received and then replaced by DateFormatter's
                    // relative form of it.
                    item.setDatePublish(DateFormatter.getInstance().formatTimeAgo(item.getDatePublish(), getApplicationContext()));
                    // Several values land in fields named for something else: avatar in url,
                    // username in genre, likes in coverUrl, comments in link and
                    // is_add_as_bookmark in sortOrder. Any code reading them has to use these same
                    // fields.
                    item.setUrl(jsonArray.getJSONObject(i).getString("avatar"));
                    item.setGenre(jsonArray.getJSONObject(i).getString("username"));
                    item.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    item.setCoverUrl(jsonArray.getJSONObject(i).getString("likes"));
                    item.setLink(jsonArray.getJSONObject(i).getString("comments"));
                    item.setDoUserLikeIt(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    item.setSortOrder(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));

                    String firstName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        firstName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        firstName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (firstName.equals(" ") || firstName.isEmpty()) {
                        firstName = jsonArray.getJSONObject(i).getString("username");
                    }
                    item.setSubtitle(firstName);
                    // Аватар.
                    String avatar_path = item.getUrl();
                    // The avatar URL here is built from a fixed host prefix rather than
                    // serverName, and a missing avatar becomes an empty string, not null.
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" ")) {
                        avatar_path = "";
                    } else
                        avatar_path = "https://www.reading.example/uploads/user_" + item.getUserId() + "/avatar/" + avatar_path;
                    item.setUrl(avatar_path);

                    // The same split as for poems, skipping the first piece, but resolved through
                    // the GenreResolver singleton instead of GenreResolver2.
                    String[] genresRaw = item.getGenresRaw().split(";");
                    for (int i2 = 1; i2 < genresRaw.length; i2++) {
                        if (i2 == 1)
                            item.setGenreNames(getResources().getString(GenreResolver.getInstance().getNameRes(genresRaw[i2])));
                        else
                            item.setGenreNames(item.getGenreNames() + ", " + getResources().getString(GenreResolver.getInstance().getNameRes(genresRaw[i2])));
                    }
                    // Texts over 360 characters get their first 360 plus "..." as the excerpt,
                    // with truncated set to false. Shorter texts get no excerpt and truncated set
                    // to true. Example: a 500-character text gives a 363-character excerpt.
                    if (item.getText().length() > 360) {
                        item.setExcerpt(item.getText().substring(0, 360) + "...");
                        item.setTruncated(false);
                    } else
                        item.setTruncated(true);
                    tempBlogs.add(item);
                }
                // A plain blog click and the Blog action both open BlogView with the blog and user
                // ids. Profile opens the author's profile, Comments opens the comment list, and
                // any other action does nothing.
                popularBlogRv.setAdapter(new BlogsAdapter(tempBlogs, new BlogsAdapter.BlogClickListener() {
                    @Override
                    public void onBlogClick(BookDetail blog, int position) {
                        startActivity(new Intent(getApplicationContext(), BlogView.class)
                                .putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                    }

                    @Override
                    public void onBlogAction(BookDetail blog, int position, BlogsAdapter.BlogAction target) {
                        switch (target) {
                            case Blog:
                                startActivity(new Intent(getApplicationContext(), BlogView.class)
                                        .putExtra("blogId", blog.getId()).putExtra("blogUserId", blog.getUserId()));
                                break;
                            case Profile:
                                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                                        .putExtra("userId", blog.getUserId()));
                                break;
                            case Comments:
                                startActivity(new Intent(getApplicationContext(), BlogShowAllComments.class)
                                        .putExtra("blogId", blog.getId()));
                                break;
                            default:
                                break;
                        }
                    }
                }));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Started when the ended-books title first scrolls into view. On success it starts
     * NewPoemsTask, which continues the chain through interesting new books to top blogs.
     */
    private class EndedBooksTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... f_url) {
            MultipartBody.Builder builderFormHeaders = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("q", "q");
            if (getSharedPreferences("settings", prefsMode).getBoolean("is_login", false))
                builderFormHeaders.addFormDataPart("login_user_id", getSharedPreferences("settings", prefsMode).getString("id", ""));
            if (!getSharedPreferences("settings", prefsMode).getString("languages_content", "").equals(""))
                builderFormHeaders.addFormDataPart("languages", getSharedPreferences("settings", prefsMode).getString("languages_content", ""));
            Request request = new Request.Builder().url("https://www.reading.example/api/get_ended_books.php").
                    method("POST", RequestBody.create(null, new byte[0])).post(builderFormHeaders.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
        protected void onPostExecute(String result) {
            // An empty result shows the offline block. The parse then fails, so endedBooks is
            // unchanged and new poems are not started.
            if (result.isEmpty()) {
                onEmptyResponse();
            }
            try {
                JSONArray jsonArray = new JSONArray(result);
                endedBooks.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String authorName = "";
                    if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                        authorName = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                        authorName += jsonArray.getJSONObject(i).getString("last_name").trim();
                    }
                    if (authorName.equals(" ") || authorName.isEmpty()) {
                        authorName = jsonArray.getJSONObject(i).getString("username");
                    }
                    int userId = Integer.parseInt(jsonArray.getJSONObject(i).getString("user_id"));
                    int bookId = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));
                    String bookName = jsonArray.getJSONObject(i).getString("title");
                    String cover_path = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                        cover_path = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_path.equals("null") || cover_path.isEmpty() || cover_path.equals(" ")) {
                            cover_path = null;
                        } else
                            cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    } else
                        cover_path = serverName + "uploads/user_" + userId + "/covers/" + cover_path;
                    String avatar_path = jsonArray.getJSONObject(i).getString("avatar");
                    if (avatar_path.equals("null") || avatar_path.isEmpty() || avatar_path.equals(" "))
                        avatar_path = null;
                    else
                        avatar_path = serverName + "uploads/user_" + userId + "/avatar/" + avatar_path;
                    String username = jsonArray.getJSONObject(i).getString("username");
                    Book modelBook = new Book(bookId, userId, bookName, authorName, username, avatar_path, cover_path);
                    modelBook.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    if (modelBook.getAgeStatus().equals("0")) {
                        endedBooks.add(modelBook);
                    } else if (!hideAgeRestricted) {
                        endedBooks.add(modelBook);
                    } else if (String.valueOf(modelBook.getUserId()).equals(getSharedPreferences("settings", prefsMode).getString("id", "")))
                        endedBooks.add(modelBook);
                }
                endedBooksRv.setAdapter(new BookListAdapter(endedBooks));
                // Any earlier poems task is cancelled, so only the newest result fills poems.
                if (newPoemsTask != null)
                    newPoemsTask.cancel(false);
                newPoemsTask = new NewPoemsTask();
                newPoemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts an empty body and compares the installed versionCode with version_code from the first
     * object of the reply. When the installed one is lower, an update dialog offers to open the
     * store page. Example: installed 120 with server "121" shows the dialog, while "120" or higher
     * shows nothing.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... f_url) {
            String url = "https://www.reading.example/api/check_version.php";
            Request request = new Request.Builder().url(url).method("POST", RequestBody.create(null, new byte[0])).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                String resp = "";
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                        response.body().close();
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
        protected void onPostExecute(String result) {
            Log.e("version", result);
            // An empty reply counts as offline here too, so a failed version check on its own can
            // bring up the no-connection block.
            if (result.isEmpty()) {
                onEmptyResponse();
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    int currentVersionCode = 0;
                    try {
                        // The installed app's integer version is read through PackageManager. A
                        // NameNotFoundException for the app's own package skips the comparison.
                        currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        try {
                            // A version_code that is not an integer is printed and no dialog is
                            // shown.
                            int versionCode = Integer.parseInt(jsonArray.getJSONObject(0).getString("version_code"));
                            if (currentVersionCode < versionCode) {
                                // HomePage.this is used rather than the application context,
                                // because an AlertDialog needs an activity window and theme to
                                // show.
                                AlertDialog.Builder alertbox = new AlertDialog.Builder(HomePage.this);
                                alertbox.setMessage(R.string.newVersion).setCancelable(true).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        String url = "https://play.google.com/store/apps/details?id=com.bravilia.android";
                                        // The positive button only opens the store listing. The
                                        // dialog is cancelable, so the user can dismiss it and
                                        // keep using the page.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    }
                                });
                                alertbox.create().show();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
