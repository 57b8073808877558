/*
 * Holds the views of the subscription screen and two independent bindable models, a profile model
 * and a subscription model. Concrete subclasses supply the two abstract setters. The other two
 * methods only forward to them under other names.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.profile.good.SubscriptionViewModel;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the good_description_play layout, the Pro subscription offer paid through Google Play.
 */
public abstract class GoodDescriptionPlayBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout restoreButton;

  @NonNull
  public final ImageButton goodDescriptionBtnBack;

  @NonNull
  public final CircleImageView avatarImage;

  @NonNull
  public final LinearLayout goodDescriptionYear;

  @NonNull
  public final LinearLayout plansLayout;

  /**
   * Stays null until set. The two models are independent and may be set in any order.
   */
  @Bindable
  protected ProfileViewModel viewModel;

  @Bindable
  protected SubscriptionViewModel good;

  protected GoodDescriptionPlayBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout restoreButton, ImageButton goodDescriptionBtnBack, CircleImageView avatarImage,
      LinearLayout goodDescriptionYear, LinearLayout plansLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.restoreButton = restoreButton;
    this.goodDescriptionBtnBack = goodDescriptionBtnBack;
    this.avatarImage = avatarImage;
    this.goodDescriptionYear = goodDescriptionYear;
    this.plansLayout = plansLayout;
  }

  public abstract void setViewModel(@Nullable ProfileViewModel viewModel);

  public abstract void setGood(@Nullable SubscriptionViewModel good);

  /** The same as setGood, under the name used by DescriptionPlay. */
  public void setViewModel(@Nullable SubscriptionViewModel value) {
    // setViewModel is overloaded on unrelated parameter types, so setViewModel(null) without a
    // cast does not compile.
    setGood(value);
  }

  /** The same as setViewModel, under the name used by DescriptionPlay. */
  public void setProfileViewModel(@Nullable ProfileViewModel value) {
    // Resolves to the ProfileViewModel overload through the argument's static type.
    setViewModel(value);
  }
}
