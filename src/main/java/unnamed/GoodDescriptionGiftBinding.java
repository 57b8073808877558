/*
 * Holds typed references to the views of the gift offer screen and the cards view model that feeds
 * its included card list. The constructor receives every view already resolved and keeps each one
 * in a final field. It also marks the included card binding as contained, so that binding's
 * rebinds are driven from this one. A subclass implements setListViewModel to store the model and
 * schedule a pass.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the good_description_gift layout, Pro given as a gift and paid by card.
 */
public abstract class GoodDescriptionGiftBinding extends ViewDataBinding {
  /**
   * A binding of the included card layout, not a view. The constructor registers it as a child
   * binding.
   */
  @NonNull
  public final PayCardNavigationBinding cardsLayout;

  @NonNull
  public final ImageButton goodDescriptionGiftBtnBack;

  @NonNull
  public final Button goodDescriptionGiftBtnBuyMonth;

  /**
   * The two shadow images pair with the month and year buy buttons by name only. Nothing here
   * links them.
   */
  @NonNull
  public final AppCompatImageView goodDescriptionGiftBtnBuyShadowMonth;

  @NonNull
  public final AppCompatImageView goodDescriptionGiftBtnBuyShadowYear;

  @NonNull
  public final Button goodDescriptionGiftBtnBuyYear;

  /**
   * Three separate avatar views. Setting an image on one does not affect the others.
   */
  @NonNull
  public final CircleImageView goodDescriptionGiftCiMainUserAvatarMonth;

  @NonNull
  public final CircleImageView goodDescriptionGiftCiMainUserAvatarMsg;

  @NonNull
  public final CircleImageView goodDescriptionGiftCiMainUserAvatarYear;

  @NonNull
  public final FrameLayout goodDescriptionGiftFlMessage;

  @NonNull
  public final Button goodDescriptionGiftGiftBtnBuy;

  /**
   * Editable text. Reading it gives whatever the user typed, which may be empty.
   */
  @NonNull
  public final EditText goodDescriptionGiftGiftEtMsg;

  @NonNull
  public final TextView goodDescriptionGiftGiftTvTitle;

  @NonNull
  public final ScrollView goodDescriptionGiftSvDescription;

  /**
   * Bindable and protected, so the implementing subclass reads it when running bindings. It stays
   * null until a setter is called.
   */
  @Bindable
  protected CardsViewModel listViewModel;

  /**
   * The parameter order is a positional contract with subclass calls. Two Buttons or two image
   * views swapped in a call still compile but end up in each other's fields.
   */
  protected GoodDescriptionGiftBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PayCardNavigationBinding cardsLayout, ImageButton goodDescriptionGiftBtnBack,
      Button goodDescriptionGiftBtnBuyMonth,
      AppCompatImageView goodDescriptionGiftBtnBuyShadowMonth,
      AppCompatImageView goodDescriptionGiftBtnBuyShadowYear, Button goodDescriptionGiftBtnBuyYear,
      CircleImageView goodDescriptionGiftCiMainUserAvatarMonth,
      CircleImageView goodDescriptionGiftCiMainUserAvatarMsg,
      CircleImageView goodDescriptionGiftCiMainUserAvatarYear,
      FrameLayout goodDescriptionGiftFlMessage, Button goodDescriptionGiftGiftBtnBuy,
      EditText goodDescriptionGiftGiftEtMsg, TextView goodDescriptionGiftGiftTvTitle,
      ScrollView goodDescriptionGiftSvDescription) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardsLayout = cardsLayout;
    // Must come after the field assignment because it registers the stored child binding. Called
    // before it, it would receive null.
    setContainedBinding(this.cardsLayout);
    this.goodDescriptionGiftBtnBack = goodDescriptionGiftBtnBack;
    this.goodDescriptionGiftBtnBuyMonth = goodDescriptionGiftBtnBuyMonth;
    this.goodDescriptionGiftBtnBuyShadowMonth = goodDescriptionGiftBtnBuyShadowMonth;
    this.goodDescriptionGiftBtnBuyShadowYear = goodDescriptionGiftBtnBuyShadowYear;
    this.goodDescriptionGiftBtnBuyYear = goodDescriptionGiftBtnBuyYear;
    this.goodDescriptionGiftCiMainUserAvatarMonth = goodDescriptionGiftCiMainUserAvatarMonth;
    this.goodDescriptionGiftCiMainUserAvatarMsg = goodDescriptionGiftCiMainUserAvatarMsg;
    this.goodDescriptionGiftCiMainUserAvatarYear = goodDescriptionGiftCiMainUserAvatarYear;
    this.goodDescriptionGiftFlMessage = goodDescriptionGiftFlMessage;
    this.goodDescriptionGiftGiftBtnBuy = goodDescriptionGiftGiftBtnBuy;
    this.goodDescriptionGiftGiftEtMsg = goodDescriptionGiftGiftEtMsg;
    this.goodDescriptionGiftGiftTvTitle = goodDescriptionGiftGiftTvTitle;
    this.goodDescriptionGiftSvDescription = goodDescriptionGiftSvDescription;
  }

  /**
   * Null is accepted. The implementation passes the value on to the card binding at the next
   * binding pass.
   */
  public abstract void setListViewModel(@Nullable CardsViewModel listViewModel);
}
