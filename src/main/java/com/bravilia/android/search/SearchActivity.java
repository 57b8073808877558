/*
 * Tabbed search screen: a ViewPager holds four fixed search fragments, each paired in a TabItem
 * with a title and a slug. Every text change is forwarded to the shared SearchViewModel together
 * with the index of the page in view. The layout is bound through data binding to SearchViewModel
 * and ProfileViewModel, both scoped to this activity. Intent extras can pick the starting tab by
 * slug and prefill the search text, which runs a search at once.
 */
package com.bravilia.android.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravilia.android.R;
import com.bravilia.android.search.ui.PromoCategoryFragment;
import com.bravilia.android.search.ui.PromoFragment;
import com.bravilia.android.search.ui.PromoListFragment;
import com.bravilia.android.search.ui.SearchPreviewFragment;
import com.bravilia.android.search.ui.SearchTermFragment;
import com.bravilia.android.search.ui.SearchViewModel;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.GlobalApplication;

import java.util.ArrayList;

import unnamed.ProfileViewModel;
import unnamed.SearchBinding;

public class SearchActivity extends BaseActivity
{
    ViewPager viewPager;
    TabLayout tabLayout;
    EditText searchInput;
    SearchPagerAdapter pagerAdapter;
    /**
     * List order defines page positions: users 0, books 1, poems 2, blogs 3. The pager, the tab
     * titles and the slug lookup all index this list.
     */
    ArrayList<TabItem> tabItems;
    SearchViewModel viewModel;

    /**
     * Scans every item and jumps to each match, so with duplicate slugs the last one wins. An
     * unknown slug leaves the current page unchanged.
     */
    private void selectTab(String tabTitleSlug) {
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i).getSlug().equals(tabTitleSlug)) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.searchBtnBack:
                onBackPressed();
                break;
            case R.id.searchBtnClear:
                searchInput.setText("");
                // setText("") already triggers afterTextChanged, which turns loading off and
                // searches with the current page. This call then searches again with page 0.
                viewModel.search("", 0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SearchBinding binding = DataBindingUtil.setContentView(this, R.layout.search_activity);
        binding.setLifecycleOwner(this);
        // Assigning viewModel inside the call keeps the field and the binding on the same
        // activity-scoped instance.
        binding.setViewModel(viewModel = ViewModelProviders.of(this).get(SearchViewModel.class));
        binding.setProfileViewModel(ViewModelProviders.of(this).get(ProfileViewModel.class));

        tabItems = new ArrayList<>();
        tabItems.add(new TabItem(GlobalApplication.getAppContext().getString(R.string.people), new SearchPreviewFragment(), "users"));
        tabItems.add(new TabItem(GlobalApplication.getAppContext().getString(R.string.booksListTitle), new PromoListFragment(), "books"));
        tabItems.add(new TabItem(GlobalApplication.getAppContext().getString(R.string.drawerBtnPoems), new PromoCategoryFragment(), "poems"));
        tabItems.add(new TabItem(GlobalApplication.getAppContext().getString(R.string.drawerBtnBlogs), new PromoFragment(), "blogs"));

        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        // With four tabs, a limit of 4 covers all other pages, so every fragment stays alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.listTabs);
        tabLayout.setupWithViewPager(viewPager);

        FontManager.applyTabFont(tabLayout);


        searchInput = findViewById(R.id.searchEt);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e("position", "position page" + viewPager.getCurrentItem());
                // loading is raised only for non-empty text. An empty query still goes to search,
                // with loading off.
                if (s.length() > 0) {
                    viewModel.loading.set(true);
                } else {
                    viewModel.loading.set(false);
                }
                viewModel.search(s.toString(), viewPager.getCurrentItem());
            }
        });

        // The tab is selected before the search extra is applied, so the search fired by setText
        // carries the chosen page index. For example, slug "poems" leads to search(text, 2).
        if (getIntent().hasExtra("startTabTitleSlug")) {
            String tabTitleSlug = getIntent().getStringExtra("startTabTitleSlug");
            selectTab(tabTitleSlug);
        }

        if (getIntent().hasExtra("search")) {
            searchInput.setText(getIntent().getStringExtra("search"));
            searchInput.setSelection(searchInput.length());
        }
    }

    /**
     * Inner class so it can read tabItems. Each page returns the fragment instance created in
     * onCreate rather than a new one.
     */
    public class SearchPagerAdapter extends FragmentPagerAdapter {

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }

        @Override
        public Fragment getItem(int pos) {
            return tabItems.get(pos).getFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).getTitle();
        }

    }

    /**
     * Pairs a tab title and its fragment with the slug that selectTab matches against.
     */
    private class TabItem {
        private String title;
        private SearchTermFragment fragment;
        private String slug;

        public TabItem(String title, SearchTermFragment fragment, String slug) {
            this.title = title;
            this.fragment = fragment;
            this.slug = slug;
        }

        public SearchTermFragment getFragment() {
            return fragment;
        }

        public String getSlug() {
            return slug;
        }

        public String getTitle() {
            return title;
        }

        public void setFragment(SearchTermFragment fragment) {
            this.fragment = fragment;
        }

        public void setSlug(String slug) {
            this.slug = slug;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
