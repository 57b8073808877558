/*
 * A drawer screen with three tabs (writers, poets and bloggers), each a paged list fragment.
 * onCreate binds the profile and drawer-state view models to the layout and marks this screen's
 * drawer entry as selected. It then builds the pager from the tab list and attaches the tab strip;
 * an optional "startTabTitleSlug" extra picks the tab shown first.
 */
package com.bravilia.android.home.authorsList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravilia.android.R;
import com.bravilia.android.search.ui.SearchWithFiltersActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;

import java.util.ArrayList;

import unnamed.ActivityUsersListDarawerBinding;
import unnamed.Page;
import unnamed.PoemsPagerAdapter;

public class UsersListActivity extends BaseActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    PoemsPagerAdapter pagerAdapter;
    ArrayList<Page> tabs = new ArrayList<>();


    /**
     * Opens the filtered search screen on top of this one.
     */
    public void onClickFilter(View view) {
        startActivity(new Intent(this, SearchWithFiltersActivity.class));
    }


    /**
     * The drawer's users-list entry leads to this screen itself, so choosing it only closes the
     * drawer.
     */
    @Override
    public void onClickUsersList(View view) {
        closeDrawer();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUsersListDarawerBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_users_list_darawer);
        unnamed.ProfileViewModel profileViewModel = ViewModelProviders.of(this).get(unnamed.ProfileViewModel.class);
        binding.setProfileViewModel(profileViewModel);
        setDrawerLayout(binding.drawerLayout);

        unnamed.DrawerStateViewModel drawerStateViewModel = ViewModelProviders.of(this).get(unnamed.DrawerStateViewModel.class);
        // Marks the users-list entry as the current one in the bound drawer.
        drawerStateViewModel.usersListSelected.set(true);
        binding.setDrawerStateViewModel(drawerStateViewModel);

        tabs.add(new Page(getString(R.string.writers), new WritersFragment(), ""));
        tabs.add(new Page(getString(R.string.poets), new PoetsFragment(), ""));
        tabs.add(new Page(getString(R.string.bloggers), new BloggersFragment(), ""));

        pagerAdapter = new PoemsPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager = findViewById(R.id.viewPager);
        // A limit of 4 is more than the three tabs, so no page's view is destroyed while swiping
        // between them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.listTabs);
        tabLayout.setupWithViewPager(viewPager);
        FontManager.applyTabFont(tabLayout);


        // Runs after the adapter and tab strip are attached, because it selects a tab in the
        // filled pager; without the extra, the first tab stays selected.
        if (getIntent().hasExtra("startTabTitleSlug"))
            Page.selectTabBySlug(viewPager, tabs, getIntent().getStringExtra("startTabTitleSlug"));

    }
}
