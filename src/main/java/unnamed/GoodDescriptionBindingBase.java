/*
 * Abstract binding for a screen that offers a monthly and a yearly purchase. Each has its own
 * block, buy button, button shadow and avatar, and the screen adds a back button, savings and
 * yearly price texts, and two titles. It embeds a PayCardNavigationBinding, registered with
 * setContainedBinding, and exposes it under two names, nav and content. The CardsViewModel is
 * stored as navigationState; subclasses implement setNavigationState, and setViewModel only
 * forwards to it.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the good_description layout, the Pro subscription offer paid by card.
 */
public abstract class GoodDescriptionBindingBase extends ViewDataBinding {
  @NonNull
  public final ImageButton goodDescriptionBtnBack;

  @NonNull
  public final Button goodDescriptionBtnBuyMonth;

  @NonNull
  public final AppCompatImageView goodDescriptionBtnBuyShadowMonth;

  @NonNull
  public final AppCompatImageView goodDescriptionBtnBuyShadowYear;

  @NonNull
  public final Button goodDescriptionBtnBuyYear;

  @NonNull
  public final CircleImageView goodDescriptionCiMainUserAvatarMonth;

  @NonNull
  public final CircleImageView goodDescriptionCiMainUserAvatarYear;

  @NonNull
  public final LinearLayout goodDescriptionMonth;

  @NonNull
  public final TextView goodDescriptionTvEconomy;

  @NonNull
  public final TextView goodDescriptionTvRealPriceYear;

  @NonNull
  public final LinearLayout goodDescriptionYear;

  /**
   * Binding of the included navigation layout; content refers to the same object.
   */
  @NonNull
  public final PayCardNavigationBinding nav;

  @NonNull
  public final TextView proDescriptionTitle1;

  @NonNull
  public final TextView proDescriptionTitle2;

  /** The same as nav, under the name the screens use. */
  @NonNull
  public final PayCardNavigationBinding content;

  /**
   * Subclasses read this when binding. It is set through setNavigationState or setViewModel, never
   * directly by callers.
   */
  @Bindable
  protected CardsViewModel navigationState;

  /**
   * Every view arrives already found by the subclass; this constructor only stores them.
   */
  protected GoodDescriptionBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton goodDescriptionBtnBack, Button goodDescriptionBtnBuyMonth,
      AppCompatImageView goodDescriptionBtnBuyShadowMonth,
      AppCompatImageView goodDescriptionBtnBuyShadowYear, Button goodDescriptionBtnBuyYear,
      CircleImageView goodDescriptionCiMainUserAvatarMonth,
      CircleImageView goodDescriptionCiMainUserAvatarYear, LinearLayout goodDescriptionMonth,
      TextView goodDescriptionTvEconomy, TextView goodDescriptionTvRealPriceYear,
      LinearLayout goodDescriptionYear, PayCardNavigationBinding nav, TextView proDescriptionTitle1,
      TextView proDescriptionTitle2) {
    super(_bindingComponent, _root, _localFieldCount);
    this.goodDescriptionBtnBack = goodDescriptionBtnBack;
    this.goodDescriptionBtnBuyMonth = goodDescriptionBtnBuyMonth;
    this.goodDescriptionBtnBuyShadowMonth = goodDescriptionBtnBuyShadowMonth;
    this.goodDescriptionBtnBuyShadowYear = goodDescriptionBtnBuyShadowYear;
    this.goodDescriptionBtnBuyYear = goodDescriptionBtnBuyYear;
    this.goodDescriptionCiMainUserAvatarMonth = goodDescriptionCiMainUserAvatarMonth;
    this.goodDescriptionCiMainUserAvatarYear = goodDescriptionCiMainUserAvatarYear;
    this.goodDescriptionMonth = goodDescriptionMonth;
    this.goodDescriptionTvEconomy = goodDescriptionTvEconomy;
    this.goodDescriptionTvRealPriceYear = goodDescriptionTvRealPriceYear;
    this.goodDescriptionYear = goodDescriptionYear;
    this.nav = nav;
    // Registers the nav binding as part of this one, so it has to come after nav is assigned.
    setContainedBinding(this.nav);
    this.proDescriptionTitle1 = proDescriptionTitle1;
    this.proDescriptionTitle2 = proDescriptionTitle2;
    // Assigned from the same argument as nav. Both fields are final, so they can never refer to
    // different bindings.
    this.content = nav;
  }

  public abstract void setNavigationState(@Nullable CardsViewModel navigationState);

  /** The same as setNavigationState, under the name used by Description. */
  public void setViewModel(@Nullable CardsViewModel value) {
    // Adds nothing of its own; the behaviour is whatever the subclass's setNavigationState does.
    setNavigationState(value);
  }
}
