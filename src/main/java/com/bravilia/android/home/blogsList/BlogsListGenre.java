/*
 * Shows blogs for one genre in two tabs, popular and new, with the genre name in a custom toolbar
 * title. onCreate binds the layout, then setupPager reads the "genre" intent extra into a Bundle,
 * builds both fragments and the adapter, and finds the views. applyStyling restyles those views
 * afterwards, so setupPager must run first. The adapter hands each fragment that same Bundle as
 * its arguments, and the activity holds two blog lists that the fragments read and replace through
 * the host getter/setter pairs.
 */
package com.bravilia.android.home.blogsList;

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
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.search.SearchActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.ImageLoaderSetup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.BlogsListGenreBinding;
import unnamed.GenreResolver;
import unnamed.ProfileViewModel;

public class BlogsListGenre extends BaseActivity implements BlogsListFragment2.BlogsHost, BlogsListFragment3.BlogsListHost {

    /**
     * Shared with the fragments via getBlogs/setBlogs; the setters replace the reference instead
     * of copying the contents.
     */
    ArrayList<BookDetail> blogs = new ArrayList<>();
    ArrayList<BookDetail> featuredBlogs = new ArrayList<>();
    BlogsListFragment3 popularFragment;
    BlogsListFragment2 newFragment;
    TabLayout tabLayout;
    Toolbar toolbar;
    String genre;
    TextView genreTitle;
    /**
     * One Bundle, holding only "genre", given to both fragments.
     */
    Bundle genreArgs;
    String serverName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlogsListGenreBinding binding = DataBindingUtil.setContentView(this, R.layout.blogs_list_genre);
        binding.setProfileViewModel((ViewModelProviders.of(this).get(ProfileViewModel.class)));

        ImageLoaderSetup.initImageLoader(this);

        setupPager();
        applyStyling();

    }

    private void setupPager() {
        // Without extras, genre stays null, and that null is what goes into genreArgs and to
        // GenreResolver.
        if (getIntent().getExtras() != null) {
            genre = getIntent().getStringExtra("genre");
        }
        serverName = getResources().getString(R.string.server_name);
        genreArgs = new Bundle();
        genreArgs.putString("genre", genre);
        popularFragment = new BlogsListFragment3();
        newFragment = new BlogsListFragment2();
        GenrePagerAdapter pagerAdapter = new GenrePagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.booksListGenreContainer);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.booksListGenreTabs);
        tabLayout.setupWithViewPager(viewPager);
        toolbar = findViewById(R.id.booksListGenreToolBar);
        // Clears the toolbar's own title so the genre name appears only through genreTitle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        genreTitle = findViewById(R.id.booksListGenreTitle);
        genreTitle.setText(GenreResolver.getInstance().getGenreName(genre));

    }

    private void applyStyling() {

        // Needs genreTitle and tabLayout, both assigned in setupPager.
        genreTitle.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
        FontManager.applyTabFont(tabLayout);
    }

    @Override
    public ArrayList<BookDetail> getBlogs2() {
        return featuredBlogs;
    }

    @Override
    public ArrayList<BookDetail> getBlogs() {
        return blogs;
    }

    /**
     * Handles only the back button; onClickBlogsListGenre handles both back and search.
     */
    public void onClickBlogListGenre(View v) {
        switch (v.getId()) {
            case R.id.booksListGenreBtnBack:
                this.onBackPressed();
                break;
        }
    }

    public void onClickBlogsListGenre(View v) {
        switch (v.getId()) {
            case R.id.booksListGenreBtnBack:
                onBackPressed();
                break;
            case R.id.booksListGenreBtnSearch:
                // Opens search with "blogs" as the "startTabTitleSlug" extra.
                startActivity(new Intent(this, SearchActivity.class).putExtra("startTabTitleSlug", "blogs"));
                break;
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ImageLoaderSetup.initImageLoader(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    @Override
    public void setBlogs2(ArrayList<BookDetail> blogs2) {
        featuredBlogs = blogs2;
    }

    @Override
    public void setBlogs(ArrayList<BookDetail> blogs1) {
        blogs = blogs1;
    }

    public class GenrePagerAdapter extends FragmentPagerAdapter {

        GenrePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the popular fragment and 1 the new one. Arguments are set here, when
            // the adapter first builds the page, so both fragments get the genre. Any other
            // position yields null.
            switch (position) {
                case 0:

                    popularFragment.setArguments(genreArgs);
                    return popularFragment;
                case 1:

                    newFragment.setArguments(genreArgs);
                    return newFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles mirror getItem: 0 popular, 1 new, null beyond.
            switch (position) {

                case 0:
                    return getString(R.string.bookListTabPopular);

                case 1:
                    return getString(R.string.bookListTabNew);


            }
            return null;
        }


        @Override
        public int getCount() {
            // Fixed at two, matching the two cases in getItem and getPageTitle.
            return 2;
        }
    }

}
