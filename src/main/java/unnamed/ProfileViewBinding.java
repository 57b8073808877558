/*
 * Abstract data-binding class for the profile_view_v2 layout. It keeps each view the layout
 * exposes as a public final non-null field, from the app bar and toolbar to social rows, text
 * fields, buttons and three RecyclerViews. It carries two bindable variables: a ProfileViewModel
 * in profile and a DrawerStateViewModel in viewModel. A concrete subclass passes the views to the
 * constructor and implements setProfile and setViewModel(DrawerStateViewModel), while the getters
 * only read the fields. Two extra setters forward to those abstract ones under other names. The
 * static inflate and bind overloads all resolve to ViewDataBinding with this layout id.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.bravilia.android.R;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class ProfileViewBinding extends ViewDataBinding {
  /**
   * Typed as plain View, like coverOverlay and divider, so only View methods are available on it
   * without a cast.
   */
  @NonNull
  public final View statusBar;

  /**
   * AppBarLayout comes from the Material Components library, so the layout's view must be that
   * class or a subclass.
   */
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageButton shareButton;

  @NonNull
  public final ImageButton editButton;

  @NonNull
  public final Button followButton;

  @NonNull
  public final CircleImageView avatar;

  @NonNull
  public final View coverOverlay;

  @NonNull
  public final AppCompatImageView coverImage;

  @NonNull
  public final AppCompatImageView verifiedIcon;

  @NonNull
  public final AppCompatImageView genderIcon;

  /**
   * Nothing in this class links an icon to its RelativeLayout or TextView. Each is a separate view
   * reference that must be updated on its own.
   */
  @NonNull
  public final ImageView iconVk;

  @NonNull
  public final ImageView iconYoutube;

  @NonNull
  public final ImageView iconTwitter;

  @NonNull
  public final ImageView iconInstagram;

  /**
   * The four LinearLayout containers share one type, so their constructor arguments can be swapped
   * without a compile error.
   */
  @NonNull
  public final LinearLayout socialContainer;

  @NonNull
  public final LinearLayout statsContainer;

  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final LinearLayout linksContainer;

  /**
   * The six RelativeLayouts here, plus rootLayout further down, all share one type, so the order
   * of their constructor arguments must be exact.
   */
  @NonNull
  public final RelativeLayout vkLayout;

  @NonNull
  public final RelativeLayout youtubeLayout;

  @NonNull
  public final RelativeLayout twitterLayout;

  @NonNull
  public final RelativeLayout instagramLayout;

  @NonNull
  public final RelativeLayout siteLayout;

  @NonNull
  public final RelativeLayout emailLayout;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView usernameText;

  @NonNull
  public final TextView bioText;

  @NonNull
  public final TextView followersText;

  @NonNull
  public final TextView followingText;

  @NonNull
  public final TextView locationText;

  @NonNull
  public final TextView genderText;

  @NonNull
  public final TextView languagesText;

  /**
   * Import resolution makes this the androidx.appcompat Toolbar, not android.widget.Toolbar, so
   * the layout's view must be the appcompat class.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView readTimeText;

  @NonNull
  public final TextView booksText;

  @NonNull
  public final TextView websiteText;

  @NonNull
  public final TextView emailText;

  @NonNull
  public final TextView coinsTextView;

  @NonNull
  public final TextView youtubeText;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView twitterText;

  @NonNull
  public final TextView instagramText;

  /**
   * facebookText has no matching icon or RelativeLayout field in this class, unlike the vk,
   * youtube, twitter and instagram entries.
   */
  @NonNull
  public final TextView facebookText;

  /**
   * Three Buttons follow, and followButton is declared earlier. The constructor takes all of them
   * by position.
   */
  @NonNull
  public final Button messageButton;

  @NonNull
  public final Button subscribeButton;

  @NonNull
  public final Button shareProfileButton;

  @NonNull
  public final RelativeLayout rootLayout;

  /**
   * Nothing in this class attaches adapters or layout managers to these three RecyclerViews.
   */
  @NonNull
  public final RecyclerView recentBooksList;

  @NonNull
  public final RecyclerView followersList;

  @NonNull
  public final RecyclerView followingList;

  /**
   * Four status TextViews end both the field list and the constructor's parameter list.
   */
  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final TextView retryText;

  /**
   * A bindable field without the m prefix used elsewhere. getProfile returns it, and setProfile is
   * left to the concrete subclass.
   */
  @Bindable
  protected ProfileViewModel profile;

  /**
   * Holds the DrawerStateViewModel, even though setViewModel is also overloaded for
   * ProfileViewModel.
   */
  @Bindable
  protected DrawerStateViewModel viewModel;

  /**
   * Every view is passed by position, including over twenty TextView parameters. Swapping two of
   * the same type compiles and wires a field to the wrong view, so callers must keep exactly this
   * order.
   */
  protected ProfileViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View statusBar, AppBarLayout appBar, ImageButton backButton, ImageButton settingsButton,
      ImageButton shareButton, ImageButton editButton, Button followButton, CircleImageView avatar,
      View coverOverlay, AppCompatImageView coverImage, AppCompatImageView verifiedIcon,
      AppCompatImageView genderIcon, ImageView iconVk, ImageView iconYoutube, ImageView iconTwitter,
      ImageView iconInstagram, LinearLayout socialContainer, LinearLayout statsContainer,
      LinearLayout infoContainer, LinearLayout linksContainer, RelativeLayout vkLayout,
      RelativeLayout youtubeLayout, RelativeLayout twitterLayout, RelativeLayout instagramLayout,
      RelativeLayout siteLayout, RelativeLayout emailLayout, TextView nameText,
      TextView usernameText, TextView bioText, TextView followersText, TextView followingText,
      TextView locationText, TextView genderText, TextView languagesText, Toolbar toolbar,
      TextView readTimeText, TextView booksText, TextView websiteText, TextView emailText,
      TextView coinsTextView, TextView youtubeText, View divider, TextView twitterText,
      TextView instagramText, TextView facebookText, Button messageButton, Button subscribeButton,
      Button shareProfileButton, RelativeLayout rootLayout, RecyclerView recentBooksList,
      RecyclerView followersList, RecyclerView followingList, TextView emptyText,
      TextView errorText, TextView loadingText, TextView retryText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.statusBar = statusBar;
    this.appBar = appBar;
    this.backButton = backButton;
    this.settingsButton = settingsButton;
    this.shareButton = shareButton;
    this.editButton = editButton;
    this.followButton = followButton;
    this.avatar = avatar;
    this.coverOverlay = coverOverlay;
    this.coverImage = coverImage;
    this.verifiedIcon = verifiedIcon;
    this.genderIcon = genderIcon;
    this.iconVk = iconVk;
    this.iconYoutube = iconYoutube;
    this.iconTwitter = iconTwitter;
    this.iconInstagram = iconInstagram;
    this.socialContainer = socialContainer;
    this.statsContainer = statsContainer;
    this.infoContainer = infoContainer;
    this.linksContainer = linksContainer;
    this.vkLayout = vkLayout;
    this.youtubeLayout = youtubeLayout;
    this.twitterLayout = twitterLayout;
    this.instagramLayout = instagramLayout;
    this.siteLayout = siteLayout;
    this.emailLayout = emailLayout;
    this.nameText = nameText;
    this.usernameText = usernameText;
    this.bioText = bioText;
    this.followersText = followersText;
    this.followingText = followingText;
    this.locationText = locationText;
    this.genderText = genderText;
    this.languagesText = languagesText;
    this.toolbar = toolbar;
    this.readTimeText = readTimeText;
    this.booksText = booksText;
    this.websiteText = websiteText;
    this.emailText = emailText;
    this.coinsTextView = coinsTextView;
    this.youtubeText = youtubeText;
    this.divider = divider;
    this.twitterText = twitterText;
    this.instagramText = instagramText;
    this.facebookText = facebookText;
    this.messageButton = messageButton;
    this.subscribeButton = subscribeButton;
    this.shareProfileButton = shareProfileButton;
    this.rootLayout = rootLayout;
    this.recentBooksList = recentBooksList;
    this.followersList = followersList;
    this.followingList = followingList;
    this.emptyText = emptyText;
    this.errorText = errorText;
    this.loadingText = loadingText;
    this.retryText = retryText;
  }

  public abstract void setProfile(@Nullable ProfileViewModel profile);

  @Nullable
  public ProfileViewModel getProfile() {
    return profile;
  }

  public abstract void setViewModel(@Nullable DrawerStateViewModel viewModel);

  @Nullable
  public DrawerStateViewModel getViewModel() {
    return viewModel;
  }

  /** The same as setViewModel(DrawerStateViewModel), under the name used by ProfileViewV2. */
  public void setDrawerViewModel(@Nullable DrawerStateViewModel value) {
    // Forwards to the abstract setViewModel(DrawerStateViewModel), so the behaviour is whatever
    // the subclass implements there.
    setViewModel(value);
  }

  /** The same as setProfile, under the name used by ProfileViewV2. */
  public void setViewModel(@Nullable ProfileViewModel value) {
    // The static type of the argument picks the overload. A ProfileViewModel goes to setProfile
    // and the profile field, while a DrawerStateViewModel goes to the abstract setter for
    // viewModel.
    setProfile(value);
  }

  @NonNull
  public static ProfileViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the deprecated component overload, which inflates with no parent and
    // attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ProfileViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Pass the parent with attachToRoot false to keep the root's XML layout params without
    // attaching the view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProfileViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both four- and two-argument forms pass R.layout.profile_view_v2 to inflateInternal.
    return ViewDataBinding.<ProfileViewBinding>inflateInternal(inflater, R.layout.profile_view_v2, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ProfileViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ProfileViewBinding>inflateInternal(inflater, R.layout.profile_view_v2, null, false, component);
  }

  public static ProfileViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProfileViewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires that the view was inflated from profile_view_v2.
    return (ProfileViewBinding)bind(component, view, R.layout.profile_view_v2);
  }
}
