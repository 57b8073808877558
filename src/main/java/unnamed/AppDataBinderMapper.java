/*
 * Maps this app's 50 data-bound layouts to their binding classes and turns binding ids into
 * variable names. A caller holding a tagged root view first gets its R.layout id from getLayoutId,
 * which looks the tag up in LayoutIdMap. That id and the view then go to getDataBinder.
 * getDataBinder translates the id through LAYOUT_CODES into a compact code from 1 to 50, checks
 * the view's tag against the one exact string for that code, and constructs the matching binding.
 * All three tables are static and filled once when their class initialises, so every instance
 * shares them and no method changes them afterwards.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.bravilia.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

 /**
  * Holds no instance state; every override reads only the static tables, so any number of
  * instances behave identically.
  */
 public class AppDataBinderMapper extends DataBinderMapper {
  /**
   * Local layout codes run from 1 through 50, one per layout, with no gaps or repeats. They must
   * stay above zero because getDataBinder treats 0 as "not one of this class's layouts". Codes 27
   * and up are declared first and 1 to 26 follow, so reading order is not numeric order.
   */
  private static final int LAYOUT_DRAWER_NAVIGATION_BINDING = 27;

  private static final int LAYOUT_FRAGMENT_USERS_LIST_BINDING = 28;

  private static final int LAYOUT_GOOD_DESCRIPTION = 29;

  private static final int LAYOUT_GOOD_DESCRIPTION_GIFT = 30;

  private static final int LAYOUT_GOOD_DESCRIPTION_PLAY = 31;

  private static final int LAYOUT_HOME_PAGE = 32;

  private static final int LAYOUT_HOME_PAGE_DRAWER = 33;

  private static final int LAYOUT_NOTIFICATION = 34;

  private static final int LAYOUT_PAY_CARD_NAVIGATION_BINDING = 35;

  private static final int LAYOUT_POEMS_LIST = 36;

  private static final int LAYOUT_POEMS_LIST_DRAWER = 37;

  private static final int LAYOUT_POEMS_LIST_GENRE = 38;

  private static final int LAYOUT_PROFILE_FOLLOW = 39;

  private static final int LAYOUT_PROFILE_FOLLOWERS = 40;

  private static final int LAYOUT_PROFILE_VIEW_V2 = 41;

  private static final int LAYOUT_RADIO_BUTTON_LIST_ITEM = 42;

  private static final int LAYOUT_SEARCH_ACTIVITY = 43;

  private static final int LAYOUT_SEARCH_BLOGS_FRAGMENT = 44;

  private static final int LAYOUT_SEARCH_BOOKS_FRAGMENT = 45;

  private static final int LAYOUT_SEARCH_POEMS_FRAGMENT = 46;

  private static final int LAYOUT_SEARCH_USERS_FRAGMENT = 47;

  private static final int LAYOUT_SETTING_BLACK_LIST = 48;

  private static final int LAYOUT_USER_ALL_TABS = 49;

  private static final int LAYOUT_WRITERS_LIST_FRAGMENT = 50;

  /**
   * Start of codes 1 to 26. Together with the block above, these cover 1 to 50 exactly once,
   * matching the 50 puts into LAYOUT_CODES below.
   */
  private static final int LAYOUT_ACTIVITY_CARDS = 1;

  private static final int LAYOUT_ACTIVITY_CHOICE_TYPE_PAY = 2;

  private static final int LAYOUT_ACTIVITY_CHOICE_TYPE_PAY_POEM = 3;

  private static final int LAYOUT_ACTIVITY_DOCUMENTATION_WITH_LIST = 4;

  private static final int LAYOUT_ACTIVITY_SEARCH_WITH_FILTRES = 5;

  private static final int LAYOUT_ACTIVITY_USERS_LIST = 6;

  private static final int LAYOUT_ACTIVITY_USERS_LIST_DARAWER = 7;

  private static final int LAYOUT_ADAPTER_BLOGS_LIST_BINDING = 8;

  private static final int LAYOUT_ADAPTER_BOOKS_LIST_BINDING = 9;

  private static final int LAYOUT_ADAPTER_CARD_LIST_BINDING = 10;

  private static final int LAYOUT_ADAPTER_CHOICE_CARD_LIST_BINDING = 11;

  private static final int LAYOUT_ADAPTER_DOCUMENTATION_WITH_LIST_BINDING = 12;

  private static final int LAYOUT_ADAPTER_POEMS_LIST_BINDING = 13;

  private static final int LAYOUT_ADAPTER_USERS_LIST_BINDING = 14;

  private static final int LAYOUT_ADAPTER_USERS_LIST_HORIZONTAL_BINDING = 15;

  private static final int LAYOUT_ADAPTER_USERS_TIME_LIST_BINDING = 16;

  private static final int LAYOUT_BLOGS_LIST = 17;

  private static final int LAYOUT_BLOGS_LIST_DRAWER = 18;

  private static final int LAYOUT_BLOGS_LIST_GENRE = 19;

  private static final int LAYOUT_BOOK_VIEW = 20;

  private static final int LAYOUT_BOOK_VIEW_LIKE_LIST = 21;

  private static final int LAYOUT_BOOKMARKS_TABS = 22;

  private static final int LAYOUT_BOOKS_LIST = 23;

  private static final int LAYOUT_BOOKS_LIST_DRAWER = 24;

  private static final int LAYOUT_BOOKS_LIST_GENRE = 25;

  private static final int LAYOUT_BOTTOM_NAVIGATION_BINDING = 26;

  /**
   * Translates R.layout ids, which are large resource integers, into the dense codes above so
   * getDataBinder can switch over a compact range. SparseIntArray.get returns 0 for a key that was
   * never put, and that 0 is how a foreign layout is recognised. The capacity of 50 equals the
   * number of entries added in the static block.
   */
  private static final SparseIntArray LAYOUT_CODES = new SparseIntArray(50);

  static {
    // Each layout resource is paired with exactly one code. If two puts shared an R.layout key,
    // the later value would replace the earlier. Pairing a layout with the wrong constant would
    // send getDataBinder into a case whose tag check then throws IllegalArgumentException for that
    // layout.
    LAYOUT_CODES.put(R.layout.activity_cards, LAYOUT_ACTIVITY_CARDS);
    LAYOUT_CODES.put(R.layout.activity_choice_type_pay, LAYOUT_ACTIVITY_CHOICE_TYPE_PAY);
    LAYOUT_CODES.put(R.layout.activity_choice_type_pay_poem, LAYOUT_ACTIVITY_CHOICE_TYPE_PAY_POEM);
    LAYOUT_CODES.put(R.layout.activity_documentation_with_list, LAYOUT_ACTIVITY_DOCUMENTATION_WITH_LIST);
    LAYOUT_CODES.put(R.layout.activity_search_with_filtres, LAYOUT_ACTIVITY_SEARCH_WITH_FILTRES);
    LAYOUT_CODES.put(R.layout.activity_users_list, LAYOUT_ACTIVITY_USERS_LIST);
    LAYOUT_CODES.put(R.layout.activity_users_list_darawer, LAYOUT_ACTIVITY_USERS_LIST_DARAWER);
    LAYOUT_CODES.put(R.layout.adapter_blogs_list_binding, LAYOUT_ADAPTER_BLOGS_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_books_list_binding, LAYOUT_ADAPTER_BOOKS_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_card_list_binding, LAYOUT_ADAPTER_CARD_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_choice_card_list_binding, LAYOUT_ADAPTER_CHOICE_CARD_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_documentation_with_list_binding, LAYOUT_ADAPTER_DOCUMENTATION_WITH_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_poems_list_binding, LAYOUT_ADAPTER_POEMS_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_users_list_binding, LAYOUT_ADAPTER_USERS_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_users_list_horizontal_binding, LAYOUT_ADAPTER_USERS_LIST_HORIZONTAL_BINDING);
    LAYOUT_CODES.put(R.layout.adapter_users_time_list_binding, LAYOUT_ADAPTER_USERS_TIME_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.blogs_list, LAYOUT_BLOGS_LIST);
    LAYOUT_CODES.put(R.layout.blogs_list_drawer, LAYOUT_BLOGS_LIST_DRAWER);
    LAYOUT_CODES.put(R.layout.blogs_list_genre, LAYOUT_BLOGS_LIST_GENRE);
    LAYOUT_CODES.put(R.layout.book_view, LAYOUT_BOOK_VIEW);
    LAYOUT_CODES.put(R.layout.book_view_like_list, LAYOUT_BOOK_VIEW_LIKE_LIST);
    LAYOUT_CODES.put(R.layout.bookmarks_tabs, LAYOUT_BOOKMARKS_TABS);
    LAYOUT_CODES.put(R.layout.books_list, LAYOUT_BOOKS_LIST);
    LAYOUT_CODES.put(R.layout.books_list_drawer, LAYOUT_BOOKS_LIST_DRAWER);
    LAYOUT_CODES.put(R.layout.books_list_genre, LAYOUT_BOOKS_LIST_GENRE);
    LAYOUT_CODES.put(R.layout.bottom_navigation_binding, LAYOUT_BOTTOM_NAVIGATION_BINDING);
    LAYOUT_CODES.put(R.layout.drawer_navigation_binding, LAYOUT_DRAWER_NAVIGATION_BINDING);
    LAYOUT_CODES.put(R.layout.fragment_users_list_binding, LAYOUT_FRAGMENT_USERS_LIST_BINDING);
    LAYOUT_CODES.put(R.layout.good_description, LAYOUT_GOOD_DESCRIPTION);
    LAYOUT_CODES.put(R.layout.good_description_gift, LAYOUT_GOOD_DESCRIPTION_GIFT);
    LAYOUT_CODES.put(R.layout.good_description_play, LAYOUT_GOOD_DESCRIPTION_PLAY);
    LAYOUT_CODES.put(R.layout.home_page, LAYOUT_HOME_PAGE);
    LAYOUT_CODES.put(R.layout.home_page_drawer, LAYOUT_HOME_PAGE_DRAWER);
    LAYOUT_CODES.put(R.layout.notification, LAYOUT_NOTIFICATION);
    LAYOUT_CODES.put(R.layout.pay_card_navigation_binding, LAYOUT_PAY_CARD_NAVIGATION_BINDING);
    LAYOUT_CODES.put(R.layout.poems_list, LAYOUT_POEMS_LIST);
    LAYOUT_CODES.put(R.layout.poems_list_drawer, LAYOUT_POEMS_LIST_DRAWER);
    LAYOUT_CODES.put(R.layout.poems_list_genre, LAYOUT_POEMS_LIST_GENRE);
    LAYOUT_CODES.put(R.layout.profile_follow, LAYOUT_PROFILE_FOLLOW);
    LAYOUT_CODES.put(R.layout.profile_followers, LAYOUT_PROFILE_FOLLOWERS);
    LAYOUT_CODES.put(R.layout.profile_view_v2, LAYOUT_PROFILE_VIEW_V2);
    LAYOUT_CODES.put(R.layout.radio_button_list_item, LAYOUT_RADIO_BUTTON_LIST_ITEM);
    LAYOUT_CODES.put(R.layout.search_activity, LAYOUT_SEARCH_ACTIVITY);
    LAYOUT_CODES.put(R.layout.search_blogs_fragment, LAYOUT_SEARCH_BLOGS_FRAGMENT);
    LAYOUT_CODES.put(R.layout.search_books_fragment, LAYOUT_SEARCH_BOOKS_FRAGMENT);
    LAYOUT_CODES.put(R.layout.search_poems_fragment, LAYOUT_SEARCH_POEMS_FRAGMENT);
    LAYOUT_CODES.put(R.layout.search_users_fragment, LAYOUT_SEARCH_USERS_FRAGMENT);
    LAYOUT_CODES.put(R.layout.setting_black_list, LAYOUT_SETTING_BLACK_LIST);
    LAYOUT_CODES.put(R.layout.user_all_tabs, LAYOUT_USER_ALL_TABS);
    // Last of the 50 entries. Adding a layout takes four matching edits: a new constant, a put
    // here, a case in getDataBinder, and a tag in LayoutIdMap. Without the put, the id resolves to
    // 0 and getDataBinder returns null for it.
    LAYOUT_CODES.put(R.layout.writers_list_fragment, LAYOUT_WRITERS_LIST_FRAGMENT);
  }

  /**
   * Lists the other mappers to be consulted alongside this one. Here that is a single-element list
   * holding the androidx base-adapters mapper.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Sized 1 because exactly one dependency is added; a new list and a new mapper are built on
    // every call.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new DataBinderMapperImpl());
    return result;
  }

  /**
   * Resolves a binding id to its variable name through BrIdNames. Ids 0 to 28 have names; any
   * other id yields null, because SparseArray.get returns null for a missing key. For example, 15
   * gives "item" and 28 gives "viewModel".
   */
  @Override
  public String convertBrIdToString(int id) {
    return BrIdNames.namesById.get(id);
  }

  /**
   * Builds the binding for a single root view; layoutId is an R.layout resource id, not a local
   * code. There are three outcomes: null when the layout is not in LAYOUT_CODES, RuntimeException
   * when the view has no tag, and IllegalArgumentException when the tag differs from the expected
   * string. Traced example: R.layout.home_page maps to code 32. Case LAYOUT_HOME_PAGE compares the
   * tag with "layout/home_page_0" and, on a match, returns a new HomePageBinding wrapping the
   * view.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // An id never put into LAYOUT_CODES comes back as 0, so it skips the whole block below and
    // reaches the final return.
    int localizedLayoutId = LAYOUT_CODES.get(layoutId);
    // Only codes 1 to 50 are handled; 0 leads to null rather than an exception, and the view's tag
    // is not read at all in that case.
    if(localizedLayoutId > 0) {
      // Read once before the switch so a single null check serves every case. The tag is typed
      // Object and compared with String.equals, so a tag that is not a String never matches and
      // reaches its case's throw.
      final Object tag = view.getTag();
      // Every layout handled here needs a tag on its root view. A missing tag is reported before
      // any case is chosen, so the message does not name the layout.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts one exact, case-sensitive tag of the form "layout/<layout name>_0" and
      // constructs one binding class from bindingComponent and view. The switch has no default
      // branch.
      switch(localizedLayoutId) {
        // Code 1. The string literal is the receiver of equals, so the comparison is null-tolerant
        // even though tag was already checked.
        case  LAYOUT_ACTIVITY_CARDS: {
          if ("layout/activity_cards_0".equals(tag)) {
            return new ActivityCardsBindingImpl(bindingComponent, view);
          }
          // Reached when the view is tagged but with a different layout's tag. The received tag is
          // appended to the message to show what was found instead.
          throw new IllegalArgumentException("The tag for activity_cards is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_CHOICE_TYPE_PAY: {
          if ("layout/activity_choice_type_pay_0".equals(tag)) {
            return new ChoiceTypePayBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_choice_type_pay is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_CHOICE_TYPE_PAY_POEM: {
          if ("layout/activity_choice_type_pay_poem_0".equals(tag)) {
            return new PromoChoiceTypeBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_choice_type_pay_poem is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_DOCUMENTATION_WITH_LIST: {
          if ("layout/activity_documentation_with_list_0".equals(tag)) {
            return new DocumentationBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_documentation_with_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_SEARCH_WITH_FILTRES: {
          if ("layout/activity_search_with_filtres_0".equals(tag)) {
            return new ActivitySearchWithFiltersBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_search_with_filtres is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_USERS_LIST: {
          if ("layout/activity_users_list_0".equals(tag)) {
            return new ActivityUsersListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_users_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_USERS_LIST_DARAWER: {
          if ("layout/activity_users_list_darawer_0".equals(tag)) {
            return new UsersDrawerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_users_list_darawer is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_BLOGS_LIST_BINDING: {
          if ("layout/adapter_blogs_list_binding_0".equals(tag)) {
            return new BlogsListItemBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_blogs_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_BOOKS_LIST_BINDING: {
          if ("layout/adapter_books_list_binding_0".equals(tag)) {
            return new AdapterBooksListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_books_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_CARD_LIST_BINDING: {
          if ("layout/adapter_card_list_binding_0".equals(tag)) {
            return new CardListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_card_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_CHOICE_CARD_LIST_BINDING: {
          if ("layout/adapter_choice_card_list_binding_0".equals(tag)) {
            return new AdapterChoiceCardListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_choice_card_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_DOCUMENTATION_WITH_LIST_BINDING: {
          if ("layout/adapter_documentation_with_list_binding_0".equals(tag)) {
            return new DocumentationWithListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_documentation_with_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_POEMS_LIST_BINDING: {
          if ("layout/adapter_poems_list_binding_0".equals(tag)) {
            return new AdapterPoemsListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_poems_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_USERS_LIST_BINDING: {
          if ("layout/adapter_users_list_binding_0".equals(tag)) {
            return new AdapterUsersListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_users_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_USERS_LIST_HORIZONTAL_BINDING: {
          if ("layout/adapter_users_list_horizontal_binding_0".equals(tag)) {
            return new AdapterUsersListHorizontalBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_users_list_horizontal_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTER_USERS_TIME_LIST_BINDING: {
          if ("layout/adapter_users_time_list_binding_0".equals(tag)) {
            return new AdapterUsersTimeListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for adapter_users_time_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_BLOGS_LIST: {
          if ("layout/blogs_list_0".equals(tag)) {
            return new BlogsListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for blogs_list is invalid. Received: " + tag);
        }
        case  LAYOUT_BLOGS_LIST_DRAWER: {
          if ("layout/blogs_list_drawer_0".equals(tag)) {
            return new BlogsListDrawerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for blogs_list_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_BLOGS_LIST_GENRE: {
          if ("layout/blogs_list_genre_0".equals(tag)) {
            return new BlogsListGenreBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for blogs_list_genre is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOK_VIEW: {
          if ("layout/book_view_0".equals(tag)) {
            return new BookViewBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for book_view is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOK_VIEW_LIKE_LIST: {
          if ("layout/book_view_like_list_0".equals(tag)) {
            return new LikeListBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for book_view_like_list is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKMARKS_TABS: {
          if ("layout/bookmarks_tabs_0".equals(tag)) {
            return new BookmarksTabsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for bookmarks_tabs is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKS_LIST: {
          if ("layout/books_list_0".equals(tag)) {
            return new BooksListBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for books_list is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKS_LIST_DRAWER: {
          if ("layout/books_list_drawer_0".equals(tag)) {
            return new BooksListDrawerBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for books_list_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKS_LIST_GENRE: {
          if ("layout/books_list_genre_0".equals(tag)) {
            return new BooksListGenreBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for books_list_genre is invalid. Received: " + tag);
        }
        case  LAYOUT_BOTTOM_NAVIGATION_BINDING: {
          if ("layout/bottom_navigation_binding_0".equals(tag)) {
            return new BottomNavigationBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for bottom_navigation_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_DRAWER_NAVIGATION_BINDING: {
          if ("layout/drawer_navigation_binding_0".equals(tag)) {
            return new ProfileDetailBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for drawer_navigation_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENT_USERS_LIST_BINDING: {
          if ("layout/fragment_users_list_binding_0".equals(tag)) {
            return new FragmentUsersListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_users_list_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_GOOD_DESCRIPTION: {
          if ("layout/good_description_0".equals(tag)) {
            return new GoodDescriptionBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for good_description is invalid. Received: " + tag);
        }
        case  LAYOUT_GOOD_DESCRIPTION_GIFT: {
          if ("layout/good_description_gift_0".equals(tag)) {
            return new GoodDescriptionGiftBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for good_description_gift is invalid. Received: " + tag);
        }
        case  LAYOUT_GOOD_DESCRIPTION_PLAY: {
          if ("layout/good_description_play_0".equals(tag)) {
            return new ProductBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for good_description_play is invalid. Received: " + tag);
        }
        case  LAYOUT_HOME_PAGE: {
          if ("layout/home_page_0".equals(tag)) {
            return new HomePageBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for home_page is invalid. Received: " + tag);
        }
        case  LAYOUT_HOME_PAGE_DRAWER: {
          if ("layout/home_page_drawer_0".equals(tag)) {
            return new HomePageDrawerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for home_page_drawer is invalid. Received: " + tag);
        }
        case  LAYOUT_NOTIFICATION: {
          if ("layout/notification_0".equals(tag)) {
            return new NotificationBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for notification is invalid. Received: " + tag);
        }
        case  LAYOUT_PAY_CARD_NAVIGATION_BINDING: {
          if ("layout/pay_card_navigation_binding_0".equals(tag)) {
            return new PayCardNavigationBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for pay_card_navigation_binding is invalid. Received: " + tag);
        }
        case  LAYOUT_POEMS_LIST: {
          if ("layout/poems_list_0".equals(tag)) {
            return new PoemsListBinding3(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for poems_list is invalid. Received: " + tag);
        }
        case  LAYOUT_POEMS_LIST_DRAWER: {
          if ("layout/poems_list_drawer_0".equals(tag)) {
            return new PoemsListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for poems_list_drawer is invalid. Received: " + tag);
        }
        // Code 38. The constructed class is the same one built for books_list_genre at code 25;
        // the two cases differ only in the tag they accept.
        case  LAYOUT_POEMS_LIST_GENRE: {
          if ("layout/poems_list_genre_0".equals(tag)) {
            return new BooksListGenreBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for poems_list_genre is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILE_FOLLOW: {
          if ("layout/profile_follow_0".equals(tag)) {
            return new ProfileFollowBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for profile_follow is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILE_FOLLOWERS: {
          if ("layout/profile_followers_0".equals(tag)) {
            return new FollowersActivityBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for profile_followers is invalid. Received: " + tag);
        }
        case  LAYOUT_PROFILE_VIEW_V2: {
          if ("layout/profile_view_v2_0".equals(tag)) {
            return new ProfileViewBinding2(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for profile_view_v2 is invalid. Received: " + tag);
        }
        case  LAYOUT_RADIO_BUTTON_LIST_ITEM: {
          if ("layout/radio_button_list_item_0".equals(tag)) {
            return new SkuRadioButtonBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for radio_button_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_SEARCH_ACTIVITY: {
          if ("layout/search_activity_0".equals(tag)) {
            return new SearchBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for search_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_SEARCH_BLOGS_FRAGMENT: {
          if ("layout/search_blogs_fragment_0".equals(tag)) {
            return new FragmentPromoBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for search_blogs_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SEARCH_BOOKS_FRAGMENT: {
          if ("layout/search_books_fragment_0".equals(tag)) {
            return new FragmentPromoListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for search_books_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SEARCH_POEMS_FRAGMENT: {
          if ("layout/search_poems_fragment_0".equals(tag)) {
            return new PromoteHeaderBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for search_poems_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SEARCH_USERS_FRAGMENT: {
          if ("layout/search_users_fragment_0".equals(tag)) {
            return new PromotionBooksBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for search_users_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SETTING_BLACK_LIST: {
          if ("layout/setting_black_list_0".equals(tag)) {
            return new SettingBlackListBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for setting_black_list is invalid. Received: " + tag);
        }
        case  LAYOUT_USER_ALL_TABS: {
          if ("layout/user_all_tabs_0".equals(tag)) {
            return new AllListGenreBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for user_all_tabs is invalid. Received: " + tag);
        }
        // Code 50, the highest. Because the switch has no default, a positive code in LAYOUT_CODES
        // that lacked a case would leave the switch silently and return null.
        case  LAYOUT_WRITERS_LIST_FRAGMENT: {
          if ("layout/writers_list_fragment_0".equals(tag)) {
            return new UsersListFragmentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for writers_list_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Reached for ids missing from LAYOUT_CODES and for any positive code without a case. Every
    // successful match returns earlier, and every failed tag check throws earlier.
    return null;
  }

  /**
   * Converts a root-view tag back into its R.layout id via LayoutIdMap; null and unknown tags both
   * give 0. For example, "layout/books_list_0" returns R.layout.books_list, which getDataBinder
   * then translates to code 23.
   */
  @Override
  public int getLayoutId(String tag) {
    // Handled before the lookup so a null tag gets the same 0 result as an unknown one.
    if (tag == null) {
      return 0;
    }
    // An exact string lookup: the key must include both the "layout/" prefix and the "_0" suffix,
    // so "books_list" alone returns null here.
    Integer tmpVal = LayoutIdMap.idsByTag.get(tag);
    // The Integer is unboxed only after the null test; returning a missing entry directly as an
    // int would throw NullPointerException on unboxing.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Overload for a layout supplied as several root views. It returns null for a null or empty
   * array and for a layoutId outside LAYOUT_CODES. It throws RuntimeException when the first view
   * of a known layout is untagged, and returns null when that view is tagged.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Guards the views[0] access below against both a null array and a zero-length one.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same translation as the single-view overload, with 0 again meaning the layout is not one of
    // this class's 50.
    int localizedLayoutId = LAYOUT_CODES.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is read; the remaining array elements are never touched.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Table of binding ids to variable names, used by convertBrIdToString. As a nested static class
   * it is initialised on first access, so the names are built only when the first lookup happens.
   */
  private static class BrIdNames {
    /**
     * Capacity 29 matches the contiguous ids 0 through 28 put below.
     */
    static final SparseArray<String> namesById = new SparseArray<String>(29);
    static {
      // Id 0 is "_all". Ids 1 to 28 follow in ASCII order of their names, which is why
      // "isLikedCount" at 13 precedes "is_bookmarked_count" at 14.
      namesById.put(0, "_all");
      namesById.put(1, "ageStatus");
      namesById.put(2, "blog");
      namesById.put(3, "blogViewModel");
      namesById.put(4, "book2");
      namesById.put(5, "book2ViewModel");
      namesById.put(6, "bottomMenuViewModel");
      namesById.put(7, "cardViewModel");
      namesById.put(8, "defaultPay");
      namesById.put(9, "drawerViewModel");
      namesById.put(10, "followersCount");
      namesById.put(11, "isBookmarkedCount");
      namesById.put(12, "isFollowerCount");
      namesById.put(13, "isLikedCount");
      // Both "isBookmarkedCount" at 11 and "is_bookmarked_count" here are registered, so each
      // spelling resolves to its own id.
      namesById.put(14, "is_bookmarked_count");
      namesById.put(15, "item");
      namesById.put(16, "likesCount");
      namesById.put(17, "maxLines");
      namesById.put(18, "poem");
      namesById.put(19, "poemPojoViewModel");
      namesById.put(20, "poemViewModel");
      namesById.put(21, "searchViewModel");
      namesById.put(22, "searchWithFilterViewModel");
      namesById.put(23, "skuDetails");
      namesById.put(24, "subscribeViewModel");
      namesById.put(25, "textPreview");
      namesById.put(26, "user2");
      namesById.put(27, "user2ViewModel");
      namesById.put(28, "viewModel");
    }
  }

  /**
   * Tag-to-layout table used by getLayoutId, also initialised lazily on first access. Each key is
   * the exact string the matching case in getDataBinder accepts, so an entry here and its case
   * must be changed together.
   */
  private static class LayoutIdMap {
    static final HashMap<String, Integer> idsByTag = new HashMap<String, Integer>(50);
    static {
      // Values are the same R.layout ids used as keys in LAYOUT_CODES, so an id resolved here
      // feeds straight into getDataBinder. For example, this tag gives R.layout.activity_cards,
      // which maps to code 1.
      idsByTag.put("layout/activity_cards_0", R.layout.activity_cards);
      idsByTag.put("layout/activity_choice_type_pay_0", R.layout.activity_choice_type_pay);
      idsByTag.put("layout/activity_choice_type_pay_poem_0", R.layout.activity_choice_type_pay_poem);
      idsByTag.put("layout/activity_documentation_with_list_0", R.layout.activity_documentation_with_list);
      idsByTag.put("layout/activity_search_with_filtres_0", R.layout.activity_search_with_filtres);
      idsByTag.put("layout/activity_users_list_0", R.layout.activity_users_list);
      idsByTag.put("layout/activity_users_list_darawer_0", R.layout.activity_users_list_darawer);
      idsByTag.put("layout/adapter_blogs_list_binding_0", R.layout.adapter_blogs_list_binding);
      idsByTag.put("layout/adapter_books_list_binding_0", R.layout.adapter_books_list_binding);
      idsByTag.put("layout/adapter_card_list_binding_0", R.layout.adapter_card_list_binding);
      idsByTag.put("layout/adapter_choice_card_list_binding_0", R.layout.adapter_choice_card_list_binding);
      idsByTag.put("layout/adapter_documentation_with_list_binding_0", R.layout.adapter_documentation_with_list_binding);
      idsByTag.put("layout/adapter_poems_list_binding_0", R.layout.adapter_poems_list_binding);
      idsByTag.put("layout/adapter_users_list_binding_0", R.layout.adapter_users_list_binding);
      idsByTag.put("layout/adapter_users_list_horizontal_binding_0", R.layout.adapter_users_list_horizontal_binding);
      idsByTag.put("layout/adapter_users_time_list_binding_0", R.layout.adapter_users_time_list_binding);
      idsByTag.put("layout/blogs_list_0", R.layout.blogs_list);
      idsByTag.put("layout/blogs_list_drawer_0", R.layout.blogs_list_drawer);
      idsByTag.put("layout/blogs_list_genre_0", R.layout.blogs_list_genre);
      idsByTag.put("layout/book_view_0", R.layout.book_view);
      idsByTag.put("layout/book_view_like_list_0", R.layout.book_view_like_list);
      idsByTag.put("layout/bookmarks_tabs_0", R.layout.bookmarks_tabs);
      idsByTag.put("layout/books_list_0", R.layout.books_list);
      idsByTag.put("layout/books_list_drawer_0", R.layout.books_list_drawer);
      idsByTag.put("layout/books_list_genre_0", R.layout.books_list_genre);
      idsByTag.put("layout/bottom_navigation_binding_0", R.layout.bottom_navigation_binding);
      idsByTag.put("layout/drawer_navigation_binding_0", R.layout.drawer_navigation_binding);
      idsByTag.put("layout/fragment_users_list_binding_0", R.layout.fragment_users_list_binding);
      idsByTag.put("layout/good_description_0", R.layout.good_description);
      idsByTag.put("layout/good_description_gift_0", R.layout.good_description_gift);
      idsByTag.put("layout/good_description_play_0", R.layout.good_description_play);
      idsByTag.put("layout/home_page_0", R.layout.home_page);
      idsByTag.put("layout/home_page_drawer_0", R.layout.home_page_drawer);
      idsByTag.put("layout/notification_0", R.layout.notification);
      idsByTag.put("layout/pay_card_navigation_binding_0", R.layout.pay_card_navigation_binding);
      idsByTag.put("layout/poems_list_0", R.layout.poems_list);
      idsByTag.put("layout/poems_list_drawer_0", R.layout.poems_list_drawer);
      idsByTag.put("layout/poems_list_genre_0", R.layout.poems_list_genre);
      idsByTag.put("layout/profile_follow_0", R.layout.profile_follow);
      idsByTag.put("layout/profile_followers_0", R.layout.profile_followers);
      idsByTag.put("layout/profile_view_v2_0", R.layout.profile_view_v2);
      idsByTag.put("layout/radio_button_list_item_0", R.layout.radio_button_list_item);
      idsByTag.put("layout/search_activity_0", R.layout.search_activity);
      idsByTag.put("layout/search_blogs_fragment_0", R.layout.search_blogs_fragment);
      idsByTag.put("layout/search_books_fragment_0", R.layout.search_books_fragment);
      idsByTag.put("layout/search_poems_fragment_0", R.layout.search_poems_fragment);
      idsByTag.put("layout/search_users_fragment_0", R.layout.search_users_fragment);
      idsByTag.put("layout/setting_black_list_0", R.layout.setting_black_list);
      idsByTag.put("layout/user_all_tabs_0", R.layout.user_all_tabs);
      // Last of the 50 tags, one per layout in LAYOUT_CODES. A layout missing here still binds
      // through getDataBinder when given its R.layout id, but getLayoutId returns 0 for its tag.
      idsByTag.put("layout/writers_list_fragment_0", R.layout.writers_list_fragment);
    }
  }
}
