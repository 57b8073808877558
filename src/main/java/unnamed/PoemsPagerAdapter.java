/*
 * Serves a ViewPager's pages from a list of Page entries, each position giving that entry's
 * fragment and title.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class PoemsPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Page> pages;

    public PoemsPagerAdapter(FragmentManager fragmentManager, ArrayList<Page> pages) {
        super(fragmentManager);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        // The list is held by reference and read on each call, so the count tracks the caller's
        // list.
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position).getFragment();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTitle();
    }
}
