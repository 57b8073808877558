/*
 * An activity that shows the popular and new book lists for one genre, named by the "genre" intent
 * extra. setupViews reads the extra into a shared argument bundle and creates both fragments. It
 * then wires GenreTabsAdapter into the ViewPager and TabLayout and sets the heading from the
 * genre; applyFontAndTabs then applies fonts. The adapter attaches the same bundle to whichever
 * fragment the pager asks for. The image loader is set up in onCreate and again on every restart.
 */
package com.bravilia.android.home.booksList;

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
import com.bravilia.android.search.SearchActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.ImageLoaderSetup;

import java.lang.ref.WeakReference;

import unnamed.BookGenreResolver;
import unnamed.BooksListGenreBinding;
import unnamed.ProfileViewModel;

public class BooksListGenre extends BaseActivity {
    Bundle genreArgs;
    String genre, serverName;
    private ViewPager viewPager;
    private GenreTabsAdapter pagerAdapter;
    BooksListFragment4 popularFragment;
    BooksListFragment2 newFragment;
    TabLayout tabLayout;
    TextView titleView;
    Toolbar toolbar;

    private void setupViews(){
        // Without extras genre stays null, and that null goes into the bundle and into the title
        // lookup.
        if (getIntent().getExtras() != null) {
            genre = getIntent().getStringExtra("genre");
        }
        serverName = getResources().getString(R.string.server_name);
        genreArgs = new Bundle();
        // One bundle is shared by both fragments, so each sees the same genre.
        genreArgs.putString("genre", genre);
        popularFragment = new BooksListFragment4();
        newFragment = new BooksListFragment2();
        pagerAdapter = new GenreTabsAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.booksListGenreContainer);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.booksListGenreTabs);
        tabLayout.setupWithViewPager(viewPager);
        toolbar = findViewById(R.id.booksListGenreToolBar);
        // An empty toolbar title leaves the heading to titleView.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        titleView = findViewById(R.id.booksListGenreTitle);
        // resolve returns a resource id, as in the getString calls elsewhere, so setText shows
        // that string resource.
        titleView.setText(BookGenreResolver.resolve(genre));
    }

    private void applyFontAndTabs(){
        WeakReference <Context> context = new WeakReference<>(getApplicationContext());
        titleView.setTypeface(FontManager.getRegularTypeface(context.get()));
        FontManager.applyTabFont(tabLayout);
    }

    public void onClickBookListGenre(View view) {
        switch (view.getId()) {
            case R.id.booksListGenreBtnBack:
                onBackPressed();
                break;
            case R.id.booksListGenreBtnSearch:
                startActivity(new Intent(this, SearchActivity.class).putExtra("startTabTitleSlug", "books"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BooksListGenreBinding binding = DataBindingUtil.setContentView(this, R.layout.books_list_genre);
        ProfileViewModel profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        binding.setProfileViewModel(profileViewModel);
        // The image loader is set up before the views and fragments that may load images.
        ImageLoaderSetup.initImageLoader(this);
        setupViews();
        applyFontAndTabs();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sets up the image loader again each time the activity comes back from being stopped.
        ImageLoaderSetup.initImageLoader(this);
    }

    public class GenreTabsAdapter extends FragmentPagerAdapter {
        public GenreTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, matching the two cases in getItem and getPageTitle.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position){
                case 0:
                    // Arguments are attached when the pager asks for the fragment, not when it is
                    // created.
                    popularFragment.setArguments(genreArgs);
                    return popularFragment;
                case 1:
                    newFragment.setArguments(genreArgs);
                    return newFragment;
            }
            // With a count of two this null return is never reached.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int i) {
            switch (i){
                case 0:
                    return getString(R.string.bookListTabPopular);
                case 1:
                    return getString(R.string.bookListTabNew);
            }
            return null;
        }
    }
}
