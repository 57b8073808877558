/*
 * Bookmarks screen with three swipeable tabs for blogs, books and poems. Each tab is a fragment
 * that reads and hands back its list through this activity's listener interfaces. Each fragment
 * reports an empty result through its own callback, and once all three have reported with every
 * list empty, a shared empty-state view is shown. onCreate binds the layout and view model first,
 * then initViews creates the fragments and pager, and applyFontsAndTabs styles the views that
 * initViews found.
 */
package com.bravilia.android.profile.bookmarks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.ImageLoaderSetup;

import java.util.ArrayList;

import unnamed.BookmarksTabsBinding;
import unnamed.ProfileViewModel;

public class BookmarksV2 extends BaseActivity implements BookmarksFragment.BookListener,
        PoemBookmarksFragment.PoemListener,
    BlogsListFragment.BlogsListHost{

    /**
     * Positions map in fixed order to blogs, books and poems. pageCount limits how many pages the
     * ViewPager shows, and showBlogsOnly lowers it to 1 so only position 0, the blogs tab,
     * remains.
     */
    public class BookmarksPagerAdapter extends FragmentPagerAdapter {
        int pageCount = 3;
        BookmarksPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void showBlogsOnly(){
            pageCount = 1;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
         * Every tab receives the same fragmentArgs Bundle carrying the user id.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    blogsFragment.setArguments(fragmentArgs);
                    return blogsFragment;
                case 1:
                    booksFragment.setArguments(fragmentArgs);
                    return booksFragment;
                case 2:
                    poemsFragment.setArguments(fragmentArgs);
                    return poemsFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return getString(R.string.drawerBtnBlogs);
                case 1:
                    return getString(R.string.booksListTitle);
                case 2:
                    return getString(R.string.drawerBtnPoems);
                default:
                    return null;
            }
        }
    }

    /**
     * Each flag is set only by the matching empty callback, so it means the tab reported empty
     * rather than that loading finished.
     */
    boolean booksLoaded = false;
    boolean blogsLoaded = false;
    boolean poemsLoaded = false;
    ArrayList<Book> books = new ArrayList<>();
    ArrayList<BookSummary2> poems = new ArrayList<>();
    ArrayList<BookDetail> blogs = new ArrayList<>();

    BookmarksPagerAdapter pagerAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;
    String userId,serverName;
    Toolbar toolbar;
    TextView titleText;
    BookmarksFragment booksFragment;
    PoemBookmarksFragment poemsFragment;
    BlogsListFragment blogsFragment;
    Bundle fragmentArgs;


    /**
     * The empty view appears only after all three fragments have reported empty and all three
     * lists are still empty. If any tab never reports, it stays hidden.
     */
    private void showEmptyStateIfNone(){
        if(booksLoaded && blogsLoaded && poemsLoaded){
            if(books.size() == 0 && poems.size() == 0 && blogs.size() == 0)
                findViewById(R.id.bookmarksRlEmpty).setVisibility(View.VISIBLE);
        }
    }

    private void initViews(){
        getIntent().getExtras();

        fragmentArgs = new Bundle();
        // The user id comes from the private "settings" preferences, and a missing value becomes
        // an empty string.
        fragmentArgs.putString("userId",getSharedPreferences("settings", MODE_PRIVATE).getString("id",""));

        booksFragment = new BookmarksFragment();
        poemsFragment = new PoemBookmarksFragment();
        blogsFragment = new BlogsListFragment();

        pagerAdapter = new BookmarksPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.allListGenreContainer);
        // A limit of 2 with three pages keeps every page in range of any selected one. All three
        // fragments are created and load at once, so their empty reports can arrive without the
        // user visiting each tab.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.allListGenreTabs);
        // setupWithViewPager builds the tabs from getPageTitle, so it has to come after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        toolbar = findViewById(R.id.allListGenreToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.allListGenreTitle);
        titleText.setText(getString(R.string.bookmarksToolBarTitle));
    }

    private void applyFontsAndTabs(){
        titleText.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
        FontManager.applyTabFont(tabLayout);
    }

    @Override
    public ArrayList<Book> getBooks() {
        return books;
    }

    @Override
    public ArrayList<BookDetail> getBlogs() {
        return blogs;
    }

    @Override
    public void onPoemsLoaded(ArrayList<BookSummary2> poems) {
        // Replaces the held reference with the fragment's list, so later getPoems calls return
        // that same object.
        this.poems = poems;

    }

    @Override
    public void onBooksLoaded(ArrayList<Book> books) {
        this.books = books;
    }

    @Override
    public void setBlogs(ArrayList<BookDetail> blogs) {
        // BlogsListFragment passes back the list it got from getBlogs, so this normally reassigns
        // the same object.
        this.blogs = blogs;
    }


    @Override
    public ArrayList<BookSummary2> getPoems() {
        return poems;
    }

    @Override
    public void onEmptyPoems() {
        poemsLoaded = true;
        showEmptyStateIfNone();
    }

    @Override
    public void onEmptyBooks() {
        booksLoaded = true;
        showEmptyStateIfNone();
    }

    public void onClickAllBooksPoemsAndOther(View v){
        if(v.getId() == R.id.allListGenreBtnBack){
            onBackPressed();
        }
    }

    public void onClickBookListGenre(View v) {
        switch (v.getId()) {
            case R.id.booksListGenreBtnBack:
                onBackPressed();
                break;
            case R.id.booksListGenreBtnSearch:
                startActivity(new Intent(this,HomePage.class));
                break;
        }
    }

    @Override
    public void onClickBookmarks(View v) {
        shakeAnimation(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initViews, whose findViewById calls depend on it.
        BookmarksTabsBinding mBinding =  DataBindingUtil.setContentView(this, R.layout.bookmarks_tabs);
        ProfileViewModel viewModel = ViewModelProviders.of(this)
                .get(ProfileViewModel.class);
        viewModel.icon.set(R.drawable.ic_bookmark_on);
        mBinding.setViewModel(viewModel);

        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
        // Runs after initViews because it needs titleText and tabLayout, which initViews assigns.
        applyFontsAndTabs();

    }

    @Override
    public void onNoBlogs() {
        blogsLoaded = true;
        showEmptyStateIfNone();
    }
}
