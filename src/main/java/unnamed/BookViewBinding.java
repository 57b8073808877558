/*
 * Declares the views of a book's page (app bar, toolbar with title and back button, content view
 * and two RelativeLayouts) plus a bindable profile model. The subclass implements the profile
 * setter, and setViewModel forwards to it.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Binding of the book_view layout, a book's page.
 */
public abstract class BookViewBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout bookViewAppBarLayout;

  @NonNull
  public final ImageButton bookViewBtnBack;

  @NonNull
  public final View bookViewContent;

  @NonNull
  public final RelativeLayout bookViewRoot;

  @NonNull
  public final RelativeLayout bookViewRlPb;

  @NonNull
  public final Toolbar bookViewToolBar;

  @NonNull
  public final TextView bookViewToolBarTitle;

  /**
   * Null until setProfile or setViewModel is called, since the field has no initial value.
   */
  @Bindable
  protected ProfileViewModel mprofile;

  /**
   * The views are stored exactly as given, in parameter order, without null checks.
   */
  protected BookViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout bookViewAppBarLayout, ImageButton bookViewBtnBack, View bookViewContent,
      RelativeLayout bookViewRoot, RelativeLayout bookViewRlPb, Toolbar bookViewToolBar,
      TextView bookViewToolBarTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bookViewAppBarLayout = bookViewAppBarLayout;
    this.bookViewBtnBack = bookViewBtnBack;
    this.bookViewContent = bookViewContent;
    this.bookViewRoot = bookViewRoot;
    this.bookViewRlPb = bookViewRlPb;
    this.bookViewToolBar = bookViewToolBar;
    this.bookViewToolBarTitle = bookViewToolBarTitle;
  }

  /**
   * Abstract, and setViewModel relies on it, so every concrete subclass must store the model here.
   */
  public abstract void setProfile(@Nullable ProfileViewModel mprofile);

  /** The same as setProfile, under the name used by BookView. */
  public void setViewModel(@Nullable ProfileViewModel value) {
    setProfile(value);
  }
}
