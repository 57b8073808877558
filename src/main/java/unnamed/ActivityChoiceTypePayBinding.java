/*
 * Holds the views of the poem promotion payment screen and the CardsViewModel bound to them, as an
 * abstract base that a subclass fills. The constructor receives each view already found in the
 * layout, stores it in a public final field, and registers the included card picker as a contained
 * binding. navigation and cardPicker hold the same included binding, and setViewModel forwards to
 * setNavigationState. Either name therefore reaches the one abstract setter.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.support.custom.CustomFontCheckBox;

import com.makeramen.roundedimageview.RoundedImageView;
import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the activity_choice_type_pay_poem layout, the payment for a poem's promotion.
 */
public abstract class ActivityChoiceTypePayBinding extends ViewDataBinding {
  /**
   * The included pay card picker layout, with its own binding.
   */
  @NonNull
  public final PayCardNavigationBinding navigation;

  @NonNull
  public final ImageButton promoChoiceTypeBtnBack;

  @NonNull
  public final CustomFontCheckBox promoChoiceTypeCbOffer;

  @NonNull
  public final ImageView promoChoiceTypeIvPromoIcon;

  @NonNull
  public final LinearLayout promoChoiceTypeLlSelectPromo;

  @NonNull
  public final RelativeLayout promoChoiceTypeRlPayBankCard;

  @NonNull
  public final RecyclerView promoChoiceTypeRvHavePromotion;

  @NonNull
  public final TextView promoChoiceTypeTvBtnPromoChange;

  @NonNull
  public final TextView promoChoiceTypeTvOfferLegacy;

  @NonNull
  public final TextView promoChoiceTypeTvPromoDays;

  @NonNull
  public final TextView promoChoiceTypeTvPromoName;

  @NonNull
  public final RelativeLayout promoPoemChoiceRlMainPoem;

  @NonNull
  public final RoundedImageView promoPoemCover;

  @NonNull
  public final View promoPoemCoverMask;

  @NonNull
  public final CircleImageView promoPoemCvAuthorAvatar;

  @NonNull
  public final RelativeLayout promoPoemRlAuthor;

  @NonNull
  public final TextView promoPoemTvAuthorName;

  @NonNull
  public final TextView promoPoemTvText;

  @NonNull
  public final TextView promoPoemTvTitle;

  /** The same as navigation, under the name the screens use. */
  @NonNull
  public final PayCardNavigationBinding cardPicker;

  @Bindable
  protected CardsViewModel navigationState;

  protected ActivityChoiceTypePayBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PayCardNavigationBinding navigation, ImageButton promoChoiceTypeBtnBack,
      CustomFontCheckBox promoChoiceTypeCbOffer, ImageView promoChoiceTypeIvPromoIcon,
      LinearLayout promoChoiceTypeLlSelectPromo, RelativeLayout promoChoiceTypeRlPayBankCard,
      RecyclerView promoChoiceTypeRvHavePromotion, TextView promoChoiceTypeTvBtnPromoChange,
      TextView promoChoiceTypeTvOfferLegacy, TextView promoChoiceTypeTvPromoDays,
      TextView promoChoiceTypeTvPromoName, RelativeLayout promoPoemChoiceRlMainPoem,
      RoundedImageView promoPoemCover, View promoPoemCoverMask,
      CircleImageView promoPoemCvAuthorAvatar, RelativeLayout promoPoemRlAuthor,
      TextView promoPoemTvAuthorName, TextView promoPoemTvText, TextView promoPoemTvTitle) {
    // _localFieldCount sets how many observable fields the subclass may register.
    super(_bindingComponent, _root, _localFieldCount);
    this.navigation = navigation;
    // Marks the included binding as contained by this one, so its rebinds run through this binding
    // rather than being scheduled on their own.
    setContainedBinding(this.navigation);
    this.promoChoiceTypeBtnBack = promoChoiceTypeBtnBack;
    this.promoChoiceTypeCbOffer = promoChoiceTypeCbOffer;
    this.promoChoiceTypeIvPromoIcon = promoChoiceTypeIvPromoIcon;
    this.promoChoiceTypeLlSelectPromo = promoChoiceTypeLlSelectPromo;
    this.promoChoiceTypeRlPayBankCard = promoChoiceTypeRlPayBankCard;
    this.promoChoiceTypeRvHavePromotion = promoChoiceTypeRvHavePromotion;
    this.promoChoiceTypeTvBtnPromoChange = promoChoiceTypeTvBtnPromoChange;
    this.promoChoiceTypeTvOfferLegacy = promoChoiceTypeTvOfferLegacy;
    this.promoChoiceTypeTvPromoDays = promoChoiceTypeTvPromoDays;
    this.promoChoiceTypeTvPromoName = promoChoiceTypeTvPromoName;
    this.promoPoemChoiceRlMainPoem = promoPoemChoiceRlMainPoem;
    this.promoPoemCover = promoPoemCover;
    this.promoPoemCoverMask = promoPoemCoverMask;
    this.promoPoemCvAuthorAvatar = promoPoemCvAuthorAvatar;
    this.promoPoemRlAuthor = promoPoemRlAuthor;
    this.promoPoemTvAuthorName = promoPoemTvAuthorName;
    this.promoPoemTvText = promoPoemTvText;
    this.promoPoemTvTitle = promoPoemTvTitle;
    // Set from the same argument as navigation, so both fields always hold the same binding.
    this.cardPicker = navigation;
  }

  /**
   * Abstract; the subclass decides how the model is stored and which views it drives.
   */
  public abstract void setNavigationState(@Nullable CardsViewModel navigationState);

  /** The same as setNavigationState, under the name used by the poem ChoiceTypePay. */
  public void setViewModel(@Nullable CardsViewModel value) {
    // Null is passed through as is.
    setNavigationState(value);
  }
}
