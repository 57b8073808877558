/*
 * Hosts the poems section: a drawer layout bound to profile and drawer-state view models, and four
 * tabs in a ViewPager. The tabs are genres, editors' choice, popular and new, backed by fragments
 * that are created once in initViews. The pager adapter returns those instances by position and
 * labels them with matching strings. An optional "startTab" extra picks the first page shown, and
 * the search button opens SearchActivity on its poems tab.
 */
package com.bravilia.android.home.poemsList;

import android.content.Intent;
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
import com.bravilia.android.search.SearchActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.FontManager;

import unnamed.DrawerStateViewModel;
import unnamed.PoemsListBinding;
import unnamed.ProfileViewModel;

public class PoemsList extends BaseActivity {

    PoemsListFragment3 popularFragment;
    PoemsListFragment2 newFragment;
    EditorsChoicePoemsFragment editorsChoiceFragment;
    TabLayout tabLayout;
    BooksListFragment genresFragment;

    @Override
    public void onClickPoemsList(View v) {
        switch (v.getId()) {
            case R.id.poemsListBtnSearch:
                startActivity(new Intent(PoemsList.this, SearchActivity.class).putExtra("startTabTitleSlug", "poems"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PoemsListBinding binding = DataBindingUtil.setContentView(this, R.layout.poems_list_drawer);

        ProfileViewModel model = ViewModelProviders.of(this).get(ProfileViewModel.class);
        binding.setProfileModel(model);

        setDrawerLayout(binding.drawerLayout);

        DrawerStateViewModel drawerStateViewModel = ViewModelProviders.of(this).get(DrawerStateViewModel.class);
        // Marks the poems entry as selected in the drawer before the drawer-state model is bound.
        drawerStateViewModel.poemsSelected.set(true);
        binding.setDrawerStateModel(drawerStateViewModel);

        initViewPager();
        styleTabs();
    }

    private void initViewPager() {
        // The four fragments are made here and kept in fields, so getItem hands out these same
        // instances rather than creating new ones.
        genresFragment = new BooksListFragment();
        popularFragment = new PoemsListFragment3();
        newFragment = new PoemsListFragment2();
        editorsChoiceFragment = new EditorsChoicePoemsFragment();

        PoemsPagerAdapter adapter = new PoemsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = findViewById(R.id.poemsListContainer);
        // Keeps up to two pages on each side of the current one alive, so neighbouring tabs are
        // not recreated on every swipe.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.poemsListTabs);
        tabLayout.setupWithViewPager(mViewPager);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If extras exist but have no "startTab", getInt returns 0 and the genres tab is
            // shown.
            mViewPager.setCurrentItem(extras.getInt("startTab"));
        }
    }

    private void styleTabs() {
        FontManager.applyTabFont(tabLayout);
    }

    public class PoemsPagerAdapter extends FragmentPagerAdapter {

        public PoemsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The positions here must match getPageTitle and the count of 4; any other position
            // gives null.
            switch (position) {
                case 0:
                    return genresFragment;
                case 1:
                    return editorsChoiceFragment;
                case 2:
                    return popularFragment;
                case 3:
                    return newFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.bookListTabGenres);
                case 1:
                    return getString(R.string.bookViewMenuAddEditorsChoice);
                case 2:
                    return getString(R.string.bookListTabPopular);
                case 3:
                    return getString(R.string.bookListTabNew);
                default:
                    return null;
            }
        }
    }
}
