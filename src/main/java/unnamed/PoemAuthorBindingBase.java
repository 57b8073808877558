/*
 * Binds a poem's author row: a round avatar and two texts. It holds a UserProfile2 and a
 * PoemViewModel as layout variables, which subclasses set through the two abstract setters.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.objects.UserProfile2;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of a poem's author: avatar, user name and full name (its layout is not in this app).
 */
public abstract class PoemAuthorBindingBase extends ViewDataBinding {
  @NonNull
  public final CircleImageView avatarView;

  @NonNull
  public final TextView usernameView;

  @NonNull
  public final TextView fullNameView;

  /**
   * This is typed UserProfile2 and is set through setPoem.
   */
  @Bindable
  protected UserProfile2 poem;

  @Bindable
  protected PoemViewModel poemViewModel;

  /**
   * The views are stored as given, and the first three arguments go to ViewDataBinding unchanged.
   */
  protected PoemAuthorBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      CircleImageView avatarView, TextView usernameView, TextView fullNameView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarView = avatarView;
    this.usernameView = usernameView;
    this.fullNameView = fullNameView;
  }

  public abstract void setPoem(@Nullable UserProfile2 poem);

  public abstract void setPoemViewModel(@Nullable PoemViewModel poemViewModel);
}
