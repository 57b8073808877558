package unnamed;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * One tab of a pager: its title, fragment and slug.
 */
public class Page {

    private final String title;
    private final Fragment fragment;
    private final String slug;

    public Page(String title, Fragment fragment, String slug) {
        this.title = title;
        this.fragment = fragment;
        this.slug = slug;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Shows the tab whose slug matches; an unknown slug leaves the current tab.
     */
    public static void selectTabBySlug(ViewPager viewPager, ArrayList<Page> pages, String slug) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).slug.equals(slug)) {
                viewPager.setCurrentItem(i);
            }
        }
    }
}
