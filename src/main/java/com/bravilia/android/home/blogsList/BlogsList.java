/*
 * Shows the blog browsing screen: a drawer layout with a tabbed ViewPager of blog list fragments,
 * where the set of tabs depends on a stored login flag. onCreate binds the layout and view models.
 * It then calls setupPager, which builds the fragments and the adapter, and then styleTabs, which
 * restyles the tabs that setupPager created, so that order must hold. The nested adapter maps each
 * page to a prebuilt fragment and a title, reading the same "is_login" preference every time so
 * the count, pages and titles line up. The activity also keeps two blog lists that hosted
 * fragments read and replace through the getter/setter pairs of their host interfaces.
 */
package com.bravilia.android.home.blogsList;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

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

import java.util.ArrayList;

import unnamed.BlogsListDrawerBinding;
import unnamed.DrawerStateViewModel;
import unnamed.ProfileViewModel;

public class BlogsList extends BaseActivity implements BlogsListFragment2.BlogsHost,
        BlogsListFragment3.BlogsListHost {

    /**
     * Shared with the hosted fragments through getBlogs/setBlogs; the setter swaps in the caller's
     * list reference rather than copying its contents.
     */
    ArrayList<BookDetail> blogs = new ArrayList<>();
    /**
     * Second list, exposed through getBlogs2/setBlogs2 under the same rule.
     */
    ArrayList<BookDetail> featuredBlogs = new ArrayList<>();

    TabLayout tabLayout;
    BlogTypeListFragment genresFragment;
    BlogsListFragment editorsChoiceFragment;
    BlogsListFragment2 newFragment;
    BlogsListFragment3 popularFragment;
    BlogsListFragment4 subscriptionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlogsListDrawerBinding binding = DataBindingUtil.setContentView(this, R.layout.blogs_list_drawer);
        binding.setProfileViewModel((ViewModelProviders.of(this).get(ProfileViewModel.class)));

        setDrawerLayout(binding.drawerLayout);

        DrawerStateViewModel drawerStateViewModel =
                ViewModelProviders.of(this).get(DrawerStateViewModel.class);
        // Marks the blogs entry as the current one in the drawer state before that state is bound
        // to the layout.
        drawerStateViewModel.blogsSelected.set(true);
        binding.setDrawerStateViewModel(drawerStateViewModel);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // setupPager must run first, because it assigns tabLayout, which styleTabs reads.
        setupPager();
        styleTabs();

    }

    private void setupPager() {
        genresFragment = new BlogTypeListFragment();
        popularFragment = new BlogsListFragment3();
        newFragment = new BlogsListFragment2();
        editorsChoiceFragment = new BlogsListFragment();

        // The subscription tab exists only for logged-in users
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("is_login", false);
        // When logged out, subscriptionFragment stays null; the adapter reads the same flag and
        // leaves that tab out, so it does not return this fragment.
        if (isLoggedIn) {
            subscriptionFragment = new BlogsListFragment4();
        }

        BlogsPagerAdapter pagerAdapter = new BlogsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.blogsListContainer);
        // Keeps up to four pages alive on each side of the current one, so with at most five tabs
        // every fragment stays created wherever the user is.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.blogsListTabs);

        tabLayout.setupWithViewPager(viewPager);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            // getInt yields 0 when the key is absent, so extras without "startTab" open the first
            // tab. The index follows the layout chosen above: for example, 2 is editors' choice
            // when logged in but popular when logged out.
            int tab = args.getInt("startTab");
            viewPager.setCurrentItem(tab);
        }
    }

    private void styleTabs() {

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

    public void onClickBlogList(View v) {
        switch (v.getId()) {
            case R.id.blogsListBtnSearch:
                // Passes "blogs" as the "startTabTitleSlug" extra to SearchActivity.
                startActivity(new Intent(this, SearchActivity.class).putExtra("startTabTitleSlug", "blogs"));
                break;
        }

    }

    @Override
    public void onClickBlogsList(View v) {
        closeDrawer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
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

    /**
     * Returns the fragment instances built in setupPager; FragmentPagerAdapter calls getItem only
     * when a page is not already held by the FragmentManager.
     */
    public class BlogsPagerAdapter extends FragmentPagerAdapter {

        public BlogsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Five tabs when logged in, with subscription added at position 1; four otherwise.
            SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean isLoggedIn = prefs.getBoolean("is_login", false);
            if (isLoggedIn) {
                return 5;
            } else {
                return 4;
            }
        }

        @Override
        public Fragment getItem(int position) {
            SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean isLoggedIn = prefs.getBoolean("is_login", false);
            // Logged in: 0 genres, 1 subscription, 2 editors' choice, 3 popular, 4 new. Logged
            // out, the subscription slot is dropped and each later tab moves down one; for
            // example, popular is 3 in this branch but 2 in the other.
            if (isLoggedIn) {
                if (position == 0) {
                    return genresFragment;
                } else if (position == 1) {
                    return subscriptionFragment;
                } else if (position == 2) {
                    return editorsChoiceFragment;
                } else if (position == 3) {
                    return popularFragment;
                } else if (position == 4) {
                    return newFragment;
                } else {
                    return null;
                }
            } else {
                if (position == 0) {
                    return genresFragment;
                } else if (position == 1) {
                    return editorsChoiceFragment;
                } else if (position == 2) {
                    return popularFragment;
                } else if (position == 3) {
                    return newFragment;
                } else {
                    return null;
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            boolean isLoggedIn = prefs.getBoolean("is_login", false);
            // Titles follow the same position order as getItem, so both branches here and there
            // must change together or tabs get the wrong labels.
            if (isLoggedIn) {
                if (position == 0) {
                    return getString(R.string.blogsListGenres);
                } else if (position == 1) {
                    return getString(R.string.subscriptionContent);
                } else if (position == 2) {
                    return getString(R.string.bookViewMenuAddEditorsChoice);
                } else if (position == 3) {
                    return getString(R.string.bookListTabPopular);
                } else if (position == 4) {
                    return getString(R.string.bookListTabNew);
                } else {
                    return null;
                }
            } else {
                if (position == 0) {
                    return getString(R.string.blogsListGenres);
                } else if (position == 1) {
                    return getString(R.string.bookViewMenuAddEditorsChoice);
                } else if (position == 2) {
                    return getString(R.string.bookListTabPopular);
                } else if (position == 3) {
                    return getString(R.string.bookListTabNew);
                } else {
                    return null;
                }
            }
        }
    }

}
