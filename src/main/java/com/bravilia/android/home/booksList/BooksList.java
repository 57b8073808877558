/*
 * An activity that holds book-list tabs in a ViewPager inside a drawer layout. onCreate binds the
 * layout and view models, then setupTabs builds the ordered tab list and wires TabsAdapter and the
 * TabLayout. It can also jump to the tab named by a "startTabTitleSlug" extra, and styleTabs then
 * applies the tab font. The tabs list is shared by TabsAdapter and selectTab, so tab positions
 * follow the order of the adds. The activity also keeps genre title and slug lists that other code
 * sets and reads through its public methods.
 */
package com.bravilia.android.home.booksList;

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

import java.util.ArrayList;
import java.util.Locale;

import unnamed.BooksListDrawerBinding;
import unnamed.DrawerStateViewModel;
import unnamed.ProfileViewModel;

public class BooksList extends BaseActivity {
    private ViewPager viewPager;
    private TabsAdapter pagerAdapter;
    ArrayList<TabItem> tabs;
    TabLayout tabLayout;
    Bundle tabOneArgs, tabTwoArgs, tabThreeArgs;
    Fragment currentFragment;
    String language;
    /**
     * Both start empty; setGenreLists replaces them with the caller's lists rather than copying
     * them.
     */
    ArrayList<String> genreTitles = new ArrayList<>();
    ArrayList<String> genreSlugs = new ArrayList<>();

    private void loadLanguage(){
        // Read from the default locale only once; later calls keep the stored value.
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
    }

    private void setupTabs(){
        tabOneArgs = new Bundle();
        tabTwoArgs = new Bundle();
        tabThreeArgs = new Bundle();
        tabs = new ArrayList<>();
        tabs.add(new TabItem(getString(R.string.bookListTabGenres), new BookTypeFragment(), "genres"));
        loadLanguage();
        // The best-books-of-the-year tab is only shown for Russian and Ukrainian locales
        if (language != null && (language.equals("ru") || language.equals("uk"))) {
            tabs.add(new TabItem(getString(R.string.bestBooksYear), new BestBooksYearFragment(), "best_books_year"));
        }
        tabs.add(new TabItem(getString(R.string.bookViewMenuAddEditorsChoice), new EditorsChoiceFragment(), "books_editors_choice"));
        tabs.add(new TabItem(getString(R.string.bookListTabPopular), new BooksListFragment4(), "books_popular"));
        tabs.add(new TabItem(getString(R.string.bookListTabNew), new BooksListFragment2(), "books_new"));
        // Created after all tabs are added, because getCount and getItem read the tabs list
        // directly.
        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.booksListContainer);
        // There are at most five tabs, so keeping five pages on each side keeps every tab's
        // fragment alive once created.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.booksListTabs);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after the pager and tab strip are linked, so the selected tab shows in both; an
        // unknown slug leaves the first tab.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("startTabTitleSlug")) {
                selectTab(getIntent().getStringExtra("startTabTitleSlug"));
            }
        }
    }

    private void styleTabs(){
        FontManager.applyTabFont(tabLayout);
    }

    public ArrayList<String> getGenreTitles() {
        return genreTitles;
    }

    public ArrayList<String> getGenreSlugs() {
        return genreSlugs;
    }

    public void setGenreLists(ArrayList<String> genreTitles, ArrayList<String> genreSlugs){
        this.genreTitles = genreTitles;
        this.genreSlugs = genreSlugs;
    }

    public void onClickBookList(View view) {
        // Only the search button is handled; it opens search on its "books" tab. Any other view id
        // does nothing.
        switch (view.getId()) {
            case R.id.booksListBtnSearch:
                startActivity(new Intent(this, SearchActivity.class).putExtra("startTabTitleSlug", "books"));
                break;
        }
    }

    @Override
    public void onClickBooksList(View v) {
        // This screen's own drawer entry only closes the drawer.
        closeDrawer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BooksListDrawerBinding binding = DataBindingUtil.setContentView(this, R.layout.books_list_drawer);
        ProfileViewModel profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel.class);
        binding.setProfileViewModel(profileViewModel);
        setDrawerLayout(binding.drawerLayout);
        DrawerStateViewModel drawerStateViewModel = ViewModelProviders.of(this).get(DrawerStateViewModel.class);
        drawerStateViewModel.enabled.set(true);
        binding.setDrawerState(drawerStateViewModel);
        // setupTabs needs the content view set first to find its views, and styleTabs needs the
        // tabLayout that setupTabs assigns.
        setupTabs();
        styleTabs();
    }

    private void selectTab(String titleSlug){
        // Every tab is checked, so if two share a slug the later one is selected; no match leaves
        // the current page.
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getSlug().equals(titleSlug)) {
                viewPager.setCurrentItem(i);
            }
        }
    }

    public class TabsAdapter extends FragmentPagerAdapter {
        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the single fragment instance made in setupTabs for that position.
            return tabs.get(position).getFragment();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return tabs.get(i).getTitle();
        }
    }

    /**
     * Pairs a tab title, its fragment, and the slug selectTab matches against.
     */
    private class TabItem {
        private Fragment fragment;
        private String slug;
        private String title;

        public TabItem(String title, Fragment fragment, String slug){
            this.title = title;
            this.fragment = fragment;
            this.slug = slug;
        }

        public Fragment getFragment() {
            return fragment;
        }

        public String getSlug() {
            return slug;
        }

        public String getTitle() {
            return title;
        }

        public void setFragment(Fragment fragment) {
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
