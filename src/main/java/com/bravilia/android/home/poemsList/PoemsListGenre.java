/*
 * Shows the poems of one genre, taken from the "genre" intent extra, in two tabs: popular and new.
 * The genre is placed in a single Bundle that both fragments receive as their arguments, and the
 * toolbar title is the genre title from GenreResolver2. The activity also holds a list of popular
 * poems and a list of new poems, exposed through getters and setters that nothing in this class
 * calls. onCreate binds the profile model, sets up the image loader and then builds the views and
 * styles them, and onRestart sets up the image loader again.
 */
package com.bravilia.android.home.poemsList;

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
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.search.SearchActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.ImageLoaderSetup;

import java.util.ArrayList;

import unnamed.GenreResolver2;
import unnamed.PoemsListGenreBinding;
import unnamed.ProfileViewModel;

public class PoemsListGenre extends BaseActivity {

    PoemsListFragment3 popularFragment;
    PoemsListFragment2 newFragment;
    String genre;
    Toolbar toolbar;
    TextView titleView;
    Bundle arguments;
    TabLayout tabLayout;
    /**
     * Start as empty lists and are replaced only through the setters.
     */
    ArrayList<BookSummary2> popularPoems = new ArrayList<>();
    ArrayList<BookSummary2> newPoems = new ArrayList<>();
    String serverUrl;

    private void initViews() {

        // Without extras, genre stays null and the Bundle then carries a null genre.
        if (getIntent().getExtras() != null) genre = getIntent().getStringExtra("genre");

        serverUrl = getResources().getString(R.string.server_name);

        // One Bundle object is shared by both fragments, so both see the same genre.
        arguments = new Bundle();
        arguments.putString("genre", genre);

        popularFragment = new PoemsListFragment3();
        newFragment = new PoemsListFragment2();

        GenrePagerAdapter adapter = new GenrePagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = findViewById(R.id.booksListGenreContainer);
        mViewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.booksListGenreTabs);
        tabLayout.setupWithViewPager(mViewPager);

        toolbar = findViewById(R.id.booksListGenreToolBar);
        // Clears the toolbar's own title; the genre title is shown in titleView instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        titleView = findViewById(R.id.booksListGenreTitle);
        titleView.setText(GenreResolver2.getGenreTitle(genre));
    }

    /**
     * Must run after initViews, which assigns titleView and tabLayout.
     */
    private void setupTitleAndTabs() {
        titleView.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
        FontManager.applyTabFont(tabLayout);
    }

    public class GenrePagerAdapter extends FragmentPagerAdapter {

        GenrePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Arguments are attached here, in getItem, which FragmentPagerAdapter calls
                    // only when it needs to create the page's fragment.
                    popularFragment.setArguments(arguments);
                    return popularFragment;
                case 1:
                    newFragment.setArguments(arguments);
                    return newFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.bookListTabPopular);
                case 1:
                    return getString(R.string.bookListTabNew);
                default:
                    return null;
            }
        }
    }

    /**
     * These four accessors read and replace the two poem lists held by the activity.
     */
    public ArrayList<BookSummary2> getNewPoems() {
        return newPoems;
    }

    public ArrayList<BookSummary2> getPopularPoems() {
        return popularPoems;
    }

    public void setNewPoems(ArrayList<BookSummary2> newPoems) {
        this.newPoems = newPoems;
    }

    public void setPopularPoems(ArrayList<BookSummary2> popularPoems) {
        this.popularPoems = popularPoems;
    }

    /**
     * The back button acts like the system back key, and the search button opens SearchActivity on
     * its poems tab.
     */
    public void onClickPoemsListGenre(View v) {
        switch (v.getId()) {
            case R.id.booksListGenreBtnBack:
                onBackPressed();
                break;
            case R.id.booksListGenreBtnSearch:
                startActivity(new Intent(PoemsListGenre.this, SearchActivity.class).putExtra("startTabTitleSlug", "poems"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poems_list_genre);

        // The layout is set again here through data binding, and the binding returned is what the
        // profile model is attached to.
        PoemsListGenreBinding binding = DataBindingUtil.setContentView(this, R.layout.poems_list_genre);

        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);
        binding.setProfileModel(model);

        // The image loader is set up with this activity before the views are built.
        ImageLoaderSetup.initImageLoader(PoemsListGenre.this);

        // initViews must come before setupTitleAndTabs, which styles the views it finds.
        initViews();
        setupTitleAndTabs();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ImageLoaderSetup.initImageLoader(PoemsListGenre.this);
    }
}
