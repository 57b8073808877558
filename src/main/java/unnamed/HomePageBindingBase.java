/*
 * Holds final references to every view of the home screen content and one bindable drawer-state
 * model. The constructor takes each view already resolved, in a fixed order, and stores it
 * unchanged. Nothing else happens here. Subclasses implement setViewModel, and setDrawerState
 * forwards to it, so callers using either name set the same model.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.support.OnlyVerticalSwipeRefreshLayout;

import com.google.android.gms.ads.AdView;

/**
 * Binding of the home_page layout, the content of the home screen.
 */
public abstract class HomePageBindingBase extends ViewDataBinding {
  /**
   * An ad banner from the Google Mobile Ads library. It is held like any other view, so loading an
   * ad is left to the code using this binding.
   */
  @NonNull
  public final AdView adView;

  /**
   * Nine buttons ending in All follow. Their names do not line up one to one with the list fields:
   * for example, there is a NewBooksAll button but no NewBooks list.
   */
  @NonNull
  public final Button homePageContentBtnEditorsChoiceAll;

  @NonNull
  public final Button homePageContentBtnEndedBooksAll;

  @NonNull
  public final Button homePageContentBtnMoreBooksAll;

  @NonNull
  public final Button homePageContentBtnNewBooksAll;

  @NonNull
  public final Button homePageContentBtnNewPoemsAll;

  @NonNull
  public final Button homePageContentBtnPopularAuthorsAll;

  @NonNull
  public final Button homePageContentBtnPopularBooksAll;

  @NonNull
  public final Button homePageContentBtnTimeReadBooksAll;

  @NonNull
  public final Button homePageContentBtnUpdatedBooksAll;

  /**
   * Five image views numbered 1 to 5. No array holds them, so code filling them by index must map
   * each number to its field itself.
   */
  @NonNull
  public final ImageView homePageContentIvBlockPopularGenresGenre1;

  @NonNull
  public final ImageView homePageContentIvBlockPopularGenresGenre2;

  @NonNull
  public final ImageView homePageContentIvBlockPopularGenresGenre3;

  @NonNull
  public final ImageView homePageContentIvBlockPopularGenresGenre4;

  @NonNull
  public final ImageView homePageContentIvBlockPopularGenresGenre5;

  @NonNull
  public final LinearLayout homePageContentLlPromotionBooks;

  /**
   * Typed as LinearLayout even though its name contains Rl. Treat it by its declared type.
   */
  @NonNull
  public final LinearLayout homePageContentRlBlockPopularGenres;

  /**
   * Eleven RecyclerViews follow. None gets an adapter or layout manager here, and each needs both
   * before it can show rows.
   */
  @NonNull
  public final RecyclerView homePageContentRvEditorsChoice;

  @NonNull
  public final RecyclerView homePageContentRvEndedBooks;

  @NonNull
  public final RecyclerView homePageContentRvInterestingNew;

  @NonNull
  public final RecyclerView homePageContentRvMoreBooks;

  @NonNull
  public final RecyclerView homePageContentRvNewPoems;

  @NonNull
  public final RecyclerView homePageContentRvPopularBlog;

  @NonNull
  public final RecyclerView homePageContentRvPopularBooks;

  @NonNull
  public final RecyclerView homePageContentRvPopularUsers;

  /**
   * The promotion list. The LinearLayout on the same topic above is a separate field, so each
   * needs its own handling.
   */
  @NonNull
  public final RecyclerView homePageContentRvPromotionBooks;

  @NonNull
  public final RecyclerView homePageContentRvTimeReadBooks;

  @NonNull
  public final RecyclerView homePageContentRvUpdatedBooks;

  /**
   * The ScrollView of the content. It is a separate field from the swipe-refresh layout, so
   * scrolling and refreshing are handled through different references.
   */
  @NonNull
  public final ScrollView homePageContentSvMain;

  /**
   * Eleven section titles follow. The PopularGenres and PopularAuthors titles have no RecyclerView
   * of the same name.
   */
  @NonNull
  public final TextView homePageContentTvEditorsChoice;

  @NonNull
  public final TextView homePageContentTvEndedBooks;

  @NonNull
  public final TextView homePageContentTvInterestingNew;

  @NonNull
  public final TextView homePageContentTvMoreBooks;

  @NonNull
  public final TextView homePageContentTvNewPoems;

  @NonNull
  public final TextView homePageContentTvPopularAuthors;

  @NonNull
  public final TextView homePageContentTvPopularBlog;

  @NonNull
  public final TextView homePageContentTvPopularBooks;

  @NonNull
  public final TextView homePageContentTvPopularGenres;

  @NonNull
  public final TextView homePageContentTvTimeReadBooks;

  @NonNull
  public final TextView homePageContentTvUpdatedBooks;

  /**
   * A custom refresh layout from the app's support package. It is held by its concrete type, so
   * its own methods can be reached without a cast.
   */
  @NonNull
  public final OnlyVerticalSwipeRefreshLayout homePageSwipeRefresh;

  @NonNull
  public final AppCompatImageView imageN;

  /**
   * Refresh button of the no-connection group. No click handler is set here, so the code using
   * this binding has to attach one.
   */
  @NonNull
  public final Button noConnectBtnRefresh;

  @NonNull
  public final RelativeLayout noConnectRl;

  /**
   * Two text views of the no-connection group, kept as separate fields so each can get its own
   * text.
   */
  @NonNull
  public final TextView noConnectText1N;

  @NonNull
  public final TextView noConnectText2N;

  /**
   * Search button of the toolbar. No listener is attached here.
   */
  @NonNull
  public final ImageButton toolbarBtnSearch;

  /**
   * Null until setViewModel or setDrawerState is called. It is protected so the implementing
   * subclass can read it during bindings.
   */
  @Bindable
  protected DrawerStateViewModel mViewModel;

  /**
   * Parameters arrive in a fixed order that calls must match. Many neighbours share a type, so
   * swapping two Buttons, two TextViews or two RecyclerViews still compiles but wires each field
   * to the other's view.
   */
  protected HomePageBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      AdView adView, Button homePageContentBtnEditorsChoiceAll,
      Button homePageContentBtnEndedBooksAll, Button homePageContentBtnMoreBooksAll,
      Button homePageContentBtnNewBooksAll, Button homePageContentBtnNewPoemsAll,
      Button homePageContentBtnPopularAuthorsAll, Button homePageContentBtnPopularBooksAll,
      Button homePageContentBtnTimeReadBooksAll, Button homePageContentBtnUpdatedBooksAll,
      ImageView homePageContentIvBlockPopularGenresGenre1,
      ImageView homePageContentIvBlockPopularGenresGenre2,
      ImageView homePageContentIvBlockPopularGenresGenre3,
      ImageView homePageContentIvBlockPopularGenresGenre4,
      ImageView homePageContentIvBlockPopularGenresGenre5,
      LinearLayout homePageContentLlPromotionBooks,
      LinearLayout homePageContentRlBlockPopularGenres, RecyclerView homePageContentRvEditorsChoice,
      RecyclerView homePageContentRvEndedBooks, RecyclerView homePageContentRvInterestingNew,
      RecyclerView homePageContentRvMoreBooks, RecyclerView homePageContentRvNewPoems,
      RecyclerView homePageContentRvPopularBlog, RecyclerView homePageContentRvPopularBooks,
      RecyclerView homePageContentRvPopularUsers, RecyclerView homePageContentRvPromotionBooks,
      RecyclerView homePageContentRvTimeReadBooks, RecyclerView homePageContentRvUpdatedBooks,
      ScrollView homePageContentSvMain, TextView homePageContentTvEditorsChoice,
      TextView homePageContentTvEndedBooks, TextView homePageContentTvInterestingNew,
      TextView homePageContentTvMoreBooks, TextView homePageContentTvNewPoems,
      TextView homePageContentTvPopularAuthors, TextView homePageContentTvPopularBlog,
      TextView homePageContentTvPopularBooks, TextView homePageContentTvPopularGenres,
      TextView homePageContentTvTimeReadBooks, TextView homePageContentTvUpdatedBooks,
      OnlyVerticalSwipeRefreshLayout homePageSwipeRefresh, AppCompatImageView imageN,
      Button noConnectBtnRefresh, RelativeLayout noConnectRl, TextView noConnectText1N,
      TextView noConnectText2N, ImageButton toolbarBtnSearch) {
    // The base class receives only the component, root and local field count. The views are stored
    // in this class afterwards.
    super(_bindingComponent, _root, _localFieldCount);
    this.adView = adView;
    this.homePageContentBtnEditorsChoiceAll = homePageContentBtnEditorsChoiceAll;
    this.homePageContentBtnEndedBooksAll = homePageContentBtnEndedBooksAll;
    this.homePageContentBtnMoreBooksAll = homePageContentBtnMoreBooksAll;
    this.homePageContentBtnNewBooksAll = homePageContentBtnNewBooksAll;
    this.homePageContentBtnNewPoemsAll = homePageContentBtnNewPoemsAll;
    this.homePageContentBtnPopularAuthorsAll = homePageContentBtnPopularAuthorsAll;
    this.homePageContentBtnPopularBooksAll = homePageContentBtnPopularBooksAll;
    this.homePageContentBtnTimeReadBooksAll = homePageContentBtnTimeReadBooksAll;
    this.homePageContentBtnUpdatedBooksAll = homePageContentBtnUpdatedBooksAll;
    this.homePageContentIvBlockPopularGenresGenre1 = homePageContentIvBlockPopularGenresGenre1;
    this.homePageContentIvBlockPopularGenresGenre2 = homePageContentIvBlockPopularGenresGenre2;
    this.homePageContentIvBlockPopularGenresGenre3 = homePageContentIvBlockPopularGenresGenre3;
    this.homePageContentIvBlockPopularGenresGenre4 = homePageContentIvBlockPopularGenresGenre4;
    this.homePageContentIvBlockPopularGenresGenre5 = homePageContentIvBlockPopularGenresGenre5;
    this.homePageContentLlPromotionBooks = homePageContentLlPromotionBooks;
    this.homePageContentRlBlockPopularGenres = homePageContentRlBlockPopularGenres;
    this.homePageContentRvEditorsChoice = homePageContentRvEditorsChoice;
    this.homePageContentRvEndedBooks = homePageContentRvEndedBooks;
    this.homePageContentRvInterestingNew = homePageContentRvInterestingNew;
    this.homePageContentRvMoreBooks = homePageContentRvMoreBooks;
    this.homePageContentRvNewPoems = homePageContentRvNewPoems;
    this.homePageContentRvPopularBlog = homePageContentRvPopularBlog;
    this.homePageContentRvPopularBooks = homePageContentRvPopularBooks;
    this.homePageContentRvPopularUsers = homePageContentRvPopularUsers;
    this.homePageContentRvPromotionBooks = homePageContentRvPromotionBooks;
    this.homePageContentRvTimeReadBooks = homePageContentRvTimeReadBooks;
    this.homePageContentRvUpdatedBooks = homePageContentRvUpdatedBooks;
    this.homePageContentSvMain = homePageContentSvMain;
    this.homePageContentTvEditorsChoice = homePageContentTvEditorsChoice;
    this.homePageContentTvEndedBooks = homePageContentTvEndedBooks;
    this.homePageContentTvInterestingNew = homePageContentTvInterestingNew;
    this.homePageContentTvMoreBooks = homePageContentTvMoreBooks;
    this.homePageContentTvNewPoems = homePageContentTvNewPoems;
    this.homePageContentTvPopularAuthors = homePageContentTvPopularAuthors;
    this.homePageContentTvPopularBlog = homePageContentTvPopularBlog;
    this.homePageContentTvPopularBooks = homePageContentTvPopularBooks;
    this.homePageContentTvPopularGenres = homePageContentTvPopularGenres;
    this.homePageContentTvTimeReadBooks = homePageContentTvTimeReadBooks;
    this.homePageContentTvUpdatedBooks = homePageContentTvUpdatedBooks;
    this.homePageSwipeRefresh = homePageSwipeRefresh;
    this.imageN = imageN;
    this.noConnectBtnRefresh = noConnectBtnRefresh;
    this.noConnectRl = noConnectRl;
    this.noConnectText1N = noConnectText1N;
    this.noConnectText2N = noConnectText2N;
    this.toolbarBtnSearch = toolbarBtnSearch;
  }

  /**
   * Abstract. The implementing subclass decides which views react to the model.
   */
  public abstract void setViewModel(@Nullable DrawerStateViewModel mViewModel);

  /** The same as setViewModel, under the name used by HomePageDrawerBinding. */
  public void setDrawerState(@Nullable DrawerStateViewModel value) {
    // A plain forward, so overriding setViewModel in a subclass also changes this path.
    setViewModel(value);
  }
}
