/*
 * Holds the views of one blog entry (avatar, name, date, title, excerpt, attachments, genres,
 * counts and action buttons) and two bindable variables: the blog as a BookDetail and a
 * PromoStateViewModel listener. Every view is public and final and is set once by the constructor,
 * so an adapter can reach it directly. The setters are left to a concrete subclass, which decides
 * what gets rebound.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Binding of the adapter_blogs_list_binding layout, one blog in a list.
 */
public abstract class BlogsListItemBindingBase extends ViewDataBinding {
  @NonNull
  public final LinearLayout attachmentsLayout;

  @NonNull
  public final TextView userNameText;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final ImageButton bookmarkButton;

  @NonNull
  public final Button readMoreButton;

  @NonNull
  public final CircleImageView avatarImage;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView blogsListAdapterIcPin;

  @NonNull
  public final ImageButton commentButton;

  @NonNull
  public final ImageButton likeButton;

  @NonNull
  public final RelativeLayout blogsListAdapterRlLikeCommentView;

  @NonNull
  public final AutoLinkTextView excerptText;

  @NonNull
  public final TextView commentsCountText;

  @NonNull
  public final TextView likesCountText;

  @NonNull
  public final TextView viewsCountText;

  @NonNull
  public final TextView genresText;

  /**
   * Typed only as View, so only plain View calls apply to it without a cast.
   */
  @NonNull
  public final View blogsListOnlineIndicator;

  /**
   * Null until setBlog is called, as neither bindable field has an initial value; the same holds
   * for mListener and setListener.
   */
  @Bindable
  protected BookDetail mBlog;

  @Bindable
  protected PromoStateViewModel mListener;

  /**
   * Parameters come in the order the fields are declared and are stored exactly as given, with no
   * null checks despite the NonNull annotations on the fields.
   */
  protected BlogsListItemBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout attachmentsLayout, TextView userNameText, TextView dateText,
      ImageButton bookmarkButton, Button readMoreButton, CircleImageView avatarImage,
      TextView titleText, ImageView blogsListAdapterIcPin, ImageButton commentButton,
      ImageButton likeButton, RelativeLayout blogsListAdapterRlLikeCommentView,
      AutoLinkTextView excerptText, TextView commentsCountText, TextView likesCountText,
      TextView viewsCountText, TextView genresText, View blogsListOnlineIndicator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.attachmentsLayout = attachmentsLayout;
    this.userNameText = userNameText;
    this.dateText = dateText;
    this.bookmarkButton = bookmarkButton;
    this.readMoreButton = readMoreButton;
    this.avatarImage = avatarImage;
    this.titleText = titleText;
    this.blogsListAdapterIcPin = blogsListAdapterIcPin;
    this.commentButton = commentButton;
    this.likeButton = likeButton;
    this.blogsListAdapterRlLikeCommentView = blogsListAdapterRlLikeCommentView;
    this.excerptText = excerptText;
    this.commentsCountText = commentsCountText;
    this.likesCountText = likesCountText;
    this.viewsCountText = viewsCountText;
    this.genresText = genresText;
    this.blogsListOnlineIndicator = blogsListOnlineIndicator;
  }

  /**
   * Abstract: storing the blog in mBlog and rebinding the views are up to the implementing
   * subclass.
   */
  public abstract void setBlog(@Nullable BookDetail mBlog);

  public abstract void setListener(@Nullable PromoStateViewModel mListener);
}
