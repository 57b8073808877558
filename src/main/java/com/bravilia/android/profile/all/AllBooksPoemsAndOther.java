/*
 * Shows one user's blogs, books and poems as three swipeable tabs, for the user whose id and name
 * come from the launching intent. It builds the three list fragments once, gives each the same
 * argument bundle holding the user id, and serves them from TabPagerAdapter in the order blogs,
 * books, poems. The activity also acts as host for those fragments: it keeps their loaded lists in
 * its own fields, and the fragments read and replace those lists through the host interfaces.
 * Because the lists live here, rows a fragment has loaded are still there when it rebuilds its
 * view.
 */
package com.bravilia.android.profile.all;

import android.content.Context;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ProfileViewModel;
import unnamed.UserAllTabsBinding;

/**
 * Implements the three fragment host interfaces; UserBlogsFragment casts its activity to
 * BlogsHolder, so every activity hosting these tabs must implement them.
 */
public class AllBooksPoemsAndOther extends BaseActivity implements PoemListFragment.PoemsHost, BookListFragment.BooksHost, UserBlogsFragment.BlogsHolder {

    Toolbar toolbar;
    TextView titleView;
    TabLayout tabLayout;

    UserBlogsFragment blogsFragment;
    BookListFragment booksFragment;
    PoemListFragment poemsFragment;

    /**
     * Start empty; the fragments replace them through onBooksChanged, onPoemsChanged and setBlogs.
     */
    ArrayList<Book> books = new ArrayList<>();
    ArrayList<BookSummary2> poems = new ArrayList<>();
    ArrayList<BookDetail> blogs = new ArrayList<>();

    String userId;
    String userName;
    String serverName;

    /**
     * A single bundle instance shared by all three fragments; it only carries "userId".
     */
    Bundle tabArguments;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_all_tabs);
        UserAllTabsBinding binding = DataBindingUtil.setContentView(this, R.layout.user_all_tabs);
        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);
        binding.setViewModel(model);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
        applyFonts();
    }

    private void applyFonts() {
        WeakReference<Context> contextWeakReference = new WeakReference<>(getApplicationContext());
        titleView.setTypeface(FontManager.getRegularTypeface(contextWeakReference.get()));
        FontManager.applyTabFont(tabLayout);
    }

    private void initViews() {

        /* get user id and name from intent */
        Bundle b = getIntent().getExtras();
        // With no extras, userId and userName stay null, and the bundle then carries a null id.
        if (b != null) {
            userId = getIntent().getStringExtra("userId");
            userName = getIntent().getStringExtra("userName");
        }
        // server name from resources
        serverName = getResources().getString(R.string.server_name);

        tabArguments = new Bundle();
        tabArguments.putString("userId", userId);

        booksFragment = new BookListFragment();
        poemsFragment = new PoemListFragment();
        blogsFragment = new UserBlogsFragment();
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());


        ViewPager viewPager = findViewById(R.id.allListGenreContainer);
        // A limit of 2 with three pages keeps every tab's fragment attached, so switching tabs
        // does not rebuild their views.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.allListGenreTabs);
        tabLayout.setupWithViewPager(viewPager);
        if (b != null){
            // Bundle.getInt returns 0 when "startTab" is absent, which opens the blogs tab.
            viewPager.setCurrentItem(b.getInt("startTab"));
        }
        toolbar = findViewById(R.id.allListGenreToolBar);
        // Blanks the toolbar's own title so only titleView shows the user name.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.allListGenreTitle);
        titleView.setText(userName);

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
    public void onPoemsChanged(ArrayList<BookSummary2> poems) {
        this.poems = poems;
    }

    @Override
    public void onBooksChanged(ArrayList<Book> books) {
        this.books = books;
    }

    @Override
    public void setBlogs(ArrayList<BookDetail> blogs) {
        this.blogs = blogs;
    }

    @Override
    public ArrayList<BookSummary2> getPoems() {
        return poems;
    }

    /**
     * The back button calls onBackPressed; other view ids do nothing.
     */
    public void onClickAllBooksPoemsAndOther(View view) {
        switch (view.getId()) {
            case R.id.allListGenreBtnBack:
                onBackPressed();
                break;

        }
    }

    public void onClickBookListGenre(View view) {
        switch (view.getId()) {
            case R.id.booksListGenreBtnBack:
                onBackPressed();
                break;
            case R.id.booksListGenreBtnSearch:
                // The search button opens HomePage without finishing this activity.
                startActivity(new Intent(this, HomePage.class));
                break;
        }
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    blogsFragment.setArguments(tabArguments);
                    return blogsFragment;

                case 1:
                    booksFragment.setArguments(tabArguments);
                    return booksFragment;

                case 2:
                    poemsFragment.setArguments(tabArguments);
                    return poemsFragment;

            }
            // Only reached for positions outside 0 to 2, which getCount keeps the pager from
            // asking for.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles must stay in the same order as getItem: blogs, books, poems.
            switch (position) {
                case 0:
                    return getString(R.string.profileViewStatsBlockTvBlog);
                case 1:
                    return getString(R.string.booksListTitle);
                case 2:
                    return getString(R.string.drawerBtnPoems);
                default:
                    return null;
            }
        }
    }


}
