/*
 * Abstract data-binding class that pins the views of activity_choice_type_pay in public final
 * fields, nests the binding of an included layout, and carries one bindable CardsViewModel. A
 * concrete subclass passes every view to the constructor in a fixed order and implements
 * setViewModel, while getModel reads the protected mModel field. The static inflate and bind
 * overloads all resolve to ViewDataBinding with this layout id. They fill in DataBindingUtil's
 * default component when the caller gives none.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.bravilia.android.R;
import com.bravilia.android.support.custom.CustomFontCheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding for the activity_choice_type_pay layout. It keeps one final, non-null reference per view
 * plus the nested cardsLayout binding, so the layout must contain every one of these views.
 */
public abstract class ChoiceTypePayBinding extends ViewDataBinding {
  /**
   * This is the binding of an included layout, not a view. The constructor registers it as
   * contained in this binding.
   */
  @NonNull
  public final PayCardNavigationBinding cardsLayout;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final CustomFontCheckBox checkBox;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final RoundedImageView cardImage;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout content;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final CircleImageView avatar;

  @NonNull
  public final TextView label;

  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView textFirst;

  @NonNull
  public final TextView textSecond;

  @NonNull
  public final TextView textThird;

  @NonNull
  public final TextView textFourth;

  /**
   * getModel returns this field. setViewModel is the only setter declared here for the
   * CardsViewModel variable, and it is left to the concrete subclass.
   */
  @Bindable
  protected CardsViewModel mModel;

  /**
   * Views arrive by position, and several parameters share a type: seven TextViews and two
   * LinearLayouts. Swapping two of the same type compiles but wires the wrong view to a field.
   */
  protected ChoiceTypePayBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PayCardNavigationBinding cardsLayout, AppCompatImageView icon,
      ImageButton closeButton, CustomFontCheckBox checkBox, ImageView image, LinearLayout container,
      RoundedImageView cardImage, TextView title, LinearLayout content, TextView subtitle,
      CircleImageView avatar, TextView label, RelativeLayout layout, RecyclerView recyclerView,
      TextView textFirst, TextView textSecond, TextView textThird, TextView textFourth) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardsLayout = cardsLayout;
    // Registers the included binding as a child of this one right after it is stored.
    // ViewDataBinding then routes that child's rebind requests through this binding instead of
    // treating it as standalone.
    setContainedBinding(this.cardsLayout);
    this.icon = icon;
    this.closeButton = closeButton;
    this.checkBox = checkBox;
    this.image = image;
    this.container = container;
    this.cardImage = cardImage;
    this.title = title;
    this.content = content;
    this.subtitle = subtitle;
    this.avatar = avatar;
    this.label = label;
    this.layout = layout;
    this.recyclerView = recyclerView;
    this.textFirst = textFirst;
    this.textSecond = textSecond;
    this.textThird = textThird;
    this.textFourth = textFourth;
  }

  public abstract void setViewModel(@Nullable CardsViewModel model);

  @Nullable
  public CardsViewModel getModel() {
    return mModel;
  }

  @NonNull
  public static ChoiceTypePayBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the deprecated component overload, which inflates with no parent and
    // attachToRoot false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ChoiceTypePayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component, so callers never handle the component object themselves.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChoiceTypePayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Both four- and two-argument forms pass the same layout id, which ties every inflated
    // instance to activity_choice_type_pay.
    return ViewDataBinding.<ChoiceTypePayBinding>inflateInternal(inflater, R.layout.activity_choice_type_pay, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ChoiceTypePayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChoiceTypePayBinding>inflateInternal(inflater, R.layout.activity_choice_type_pay, null, false, component);
  }

  public static ChoiceTypePayBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChoiceTypePayBinding bind(@NonNull View view, @Nullable Object component) {
    // The binding returned for the view is cast to this class, so the view must come from this
    // layout.
    return (ChoiceTypePayBinding)bind(component, view, R.layout.activity_choice_type_pay);
  }
}
