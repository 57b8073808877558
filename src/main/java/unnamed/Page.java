package unnamed;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * One tab of a pager: its title, its fragment and the slug a link can name it by.
 */
public class Page {

    private String title;
    private Fragment fragment;
    private String slug;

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
     * Shows the first page whose slug is the given one; without such a page the pager stays where
     * it is.
     */
    public static void selectTabBySlug(ViewPager viewPager, ArrayList<Page> pages, String slug) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).slug.equals(slug)) {
                viewPager.setCurrentItem(i);
                return;
            }
        }
    }
}
