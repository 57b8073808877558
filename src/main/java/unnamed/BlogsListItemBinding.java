/*
 * Binds one blog list row to a BookDetail and a PromoStateViewModel listener. Setters and
 * property-change callbacks record which parts of the row are stale as bits in mDirtyFlags and
 * then ask for a rebind. executeBindings snapshots and clears those bits, reads only the blog and
 * author fields whose bits are set, and writes them into the row's views through BindingAdapters
 * and TextViewBindingAdapter. The author (blog.user) is observed on its own, and its registration
 * moves whenever the blog or author changes. Clicks on eight views go through BindingClickListener
 * objects back into onClick, which reads the current blog and listener at click time and calls the
 * matching listener method.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.R;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.BindingAdapters;
import com.bravilia.android.support.autolink.AutoLinkTextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class BlogsListItemBinding extends BlogsListItemBindingBase implements BindingClickListener.ClickHandler {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    /**
     * Puts three views that are found by resource id into binding slots 15, 16 and 17;
     * executeBindings writes no values to them.
     */
    @Nullable
	private static final SparseIntArray VIEW_ID_MAP = new SparseIntArray();
    static {
        VIEW_ID_MAP.put(R.id.blogsListAdapterIcPin, 15);
        VIEW_ID_MAP.put(R.id.blogsListOnlineIndicator, 16);
        VIEW_ID_MAP.put(R.id.blogsListAdapterRlLikeCommentView, 17);
    }
    @NonNull
	private final RelativeLayout mRoot;
    /**
     * Holds one click callback per clickable view, each created once in the constructor. The
     * number given to each is the case that onClick switches on; for example, mCallback1 is set on
     * bookmarkButton and reaches case 1, toggleBookmark.
     */
    @Nullable
	private final android.view.View.OnClickListener mCallback8;
    @Nullable
	private final android.view.View.OnClickListener mCallback6;
    @Nullable
	private final android.view.View.OnClickListener mCallback3;
    @Nullable
	private final android.view.View.OnClickListener mCallback1;
    @Nullable
	private final android.view.View.OnClickListener mCallback7;
    @Nullable
	private final android.view.View.OnClickListener mCallback5;
    @Nullable
	private final android.view.View.OnClickListener mCallback4;
    @Nullable
	private final android.view.View.OnClickListener mCallback2;
    /**
     * Stale-part bits: 0x1 means the blog was replaced or all its properties changed, 0x2 the
     * author's properties, and 0x4 the listener. 0x8, 0x10, 0x20, 0x40, 0x80 and 0x100 stand for
     * bookmarkedCount, excerpt, ageStatus, truncated, likedCount and likesCount, and 0x200 means
     * everything after invalidateAll. The field starts at -1, so every bit is set until the
     * constructor's invalidateAll narrows it, and it is only touched under synchronized(this).
     */
    private long mDirtyFlags = -1L;

    public BlogsListItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 18-slot array holds the root at slot 0, the bound views at 1 to 14 and the id-mapped
        // views at 15 to 17.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 18, INCLUDES, VIEW_ID_MAP));
    }

    private BlogsListItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 tells the base class that this binding watches two observables by local id: 0 for
        // the blog and 1 for its author. The slots are cast in the base constructor's parameter
        // order, so slot numbers and casts must change together if the layout changes.
        super(bindingComponent, root, 2, (LinearLayout) bindings[9], (TextView) bindings[3], (TextView) bindings[5], (ImageButton) bindings[1], (Button) bindings[8], (CircleImageView) bindings[2], (TextView) bindings[4], (ImageView) bindings[15], (ImageButton) bindings[12], (ImageButton) bindings[10], (RelativeLayout) bindings[17], (AutoLinkTextView) bindings[7], (TextView) bindings[13], (TextView) bindings[11], (TextView) bindings[14], (TextView) bindings[6], (View) bindings[16]);
        this.attachmentsLayout.setTag(null);
        this.userNameText.setTag(null);
        this.titleText.setTag(null);
        this.bookmarkButton.setTag(null);
        this.readMoreButton.setTag(null);
        this.avatarImage.setTag(null);
        this.dateText.setTag(null);
        this.commentButton.setTag(null);
        this.likeButton.setTag(null);
        this.excerptText.setTag(null);
        this.commentsCountText.setTag(null);
        this.likesCountText.setTag(null);
        this.viewsCountText.setTag(null);
        this.genresText.setTag(null);
        this.mRoot = (RelativeLayout) bindings[0];
        this.mRoot.setTag(null);
        // Links the root view back to this binding.
        setRootTag(root);
        // The callbacks exist before invalidateAll, so the first executeBindings pass has them
        // ready to attach.
        this.mCallback8 = new BindingClickListener(this, 8);
        this.mCallback6 = new BindingClickListener(this, 6);
        this.mCallback3 = new BindingClickListener(this, 3);
        this.mCallback1 = new BindingClickListener(this, 1);
        this.mCallback7 = new BindingClickListener(this, 7);
        this.mCallback5 = new BindingClickListener(this, 5);
        this.mCallback4 = new BindingClickListener(this, 4);
        this.mCallback2 = new BindingClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (BlogsListItemBinding.this) {
                // Assigns rather than ORs. 0x200 is part of every mask in executeBindings, so this
                // bit alone forces every field read and view write, including the one-time
                // listener attachment.
                mDirtyFlags = 0x200L;
        }
        // Schedules executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (BlogsListItemBinding.this) {
            // Any set bit, including the initial -1, means a bind pass is still due.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Variable id 2 is the blog and id 3 the listener; any other id returns false and changes
        // nothing.
        boolean variableSet = true;
        if (2 == variableId) {
            setBlog((BookDetail) variable);
        }
        else if (3 == variableId) {
            setListener((PromoStateViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBlog(@Nullable BookDetail Blog) {
        // Moves observable slot 0 to the new blog, so the new blog's property changes arrive in
        // onBlogFieldChange.
        updateRegistration(0, Blog);
        this.mBlog = Blog;
        synchronized(this) {
            // Bit 0x1 is in every field-reading mask, so a new blog refreshes every blog and
            // author view but does not reattach the click listeners.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setListener(@Nullable PromoStateViewModel Listener) {
        // The listener is not observed and no view shows it. Its bit 0x4 lies outside the 0x3fb
        // mask, so setting it reads no blog fields, and clicks pick up the new value from
        // mListener.
        this.mListener = Listener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local id 0 is the blog registered in setBlog and id 1 is the author registered in
        // executeBindings; a true result makes the base class schedule a rebind.
        switch (localFieldId) {
            case 0 :
                return onBlogFieldChange((BookDetail) object, fieldId);
            case 1 :
                return onDetailFieldChange((UserProfile2) object, fieldId);
        }
        return false;
    }
    // Maps a changed blog property id to the dirty bit of the views bound to it
    private boolean onBlogFieldChange(BookDetail Blog, int fieldId) {
        // Property id 0 sets the same bit as setBlog, so every blog view refreshes. For example,
        // id 13 sets 0x80; in executeBindings only the 0x281 group then matches, so just
        // likedCount is read and setLikedBlog runs.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        if (fieldId == 25) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // A property id that no view depends on returns false and leaves the flags unchanged.
        return false;
    }
    private boolean onDetailFieldChange(UserProfile2 User, int fieldId) {
        // Only property id 0 of the author is handled. It sets 0x2, which re-reads the name and
        // avatar through the 0x203 group; any other id returns false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The bits are copied and cleared under the lock, so a change that arrives while views are
        // being written sets fresh bits that a later pass handles.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The locals start as null, false or 0, so a missing blog or author still reaches the
        // adapters as empty values instead of skipping the view writes.
        String androidxDatabindingViewDataBindingSafeUnboxBlogViews = null;
        java.lang.String blogDatePublish = null;
        com.bravilia.android.objects.UserProfile2 blogUser = null;
        String androidxDatabindingViewDataBindingSafeUnboxBlogCommentsCount = null;
        String androidxDatabindingViewDataBindingSafeUnboxBlogBookmarkedCount = null;
        String androidxDatabindingViewDataBindingSafeUnboxBlogLikedCount = null;
        com.bravilia.android.objects.BookDetail blog = mBlog;
        java.lang.String blogExcerpt = null;
        java.lang.String blogAgeStatus = null;
        String blogUserAvatarUrl = null;
        String blogUserFullName = null;
        String blogGenreNames = null;
        String androidxDatabindingViewDataBindingSafeUnboxBlogLikesCount = null;
        boolean blogTruncated = false;
        String blogTitle = null;
        int blogTruncatedViewGONEViewVISIBLE = 0;

        // 0x3fb is every bit except the listener bit 0x4, so a change to the listener alone skips
        // all field reads.
        if ((dirtyFlags & 0x3fbL) != 0) {


                // Each group reads only the getters behind its own property bit, plus 0x1 (new
                // blog) and 0x200 (full invalidate).
                if (((dirtyFlags & 0x201L) != 0)) {
                        if (blog != null) {
                                // read blog.views
                                androidxDatabindingViewDataBindingSafeUnboxBlogViews = blog.getViews();
                                // read blog.datePublish
                                blogDatePublish = blog.getDatePublish();
                                // read blog.commentsCount
                                androidxDatabindingViewDataBindingSafeUnboxBlogCommentsCount = blog.getCommentsCount();
                                // read blog.genreNames
                                blogGenreNames = blog.getGenreNames();
                                // read blog.title
                                blogTitle = blog.getTitle();
                        }
                }
                if (((dirtyFlags & 0x211L) != 0)) {
                        if (blog != null) {
                                // read blog.excerpt
                                blogExcerpt = blog.getExcerpt();
                        }
                }
                if (((dirtyFlags & 0x209L) != 0)) {
                        if (blog != null) {
                                // read blog.bookmarkedCount
                                androidxDatabindingViewDataBindingSafeUnboxBlogBookmarkedCount = blog.getBookmarkedCount();
                        }
                }
                if (((dirtyFlags & 0x241L) != 0)) {
                        if (blog != null) {
                                // read blog.truncated
                                blogTruncated = blog.isTruncated();
                        }
                        if(((dirtyFlags & 0x241L) != 0)) {
                                if(blogTruncated) {
                                        dirtyFlags |= 0x800L;
                                }
                                else {
                                        dirtyFlags |= 0x400L;
                                }
                        }
                    // A truncated blog hides readMoreButton (GONE) and any other blog shows it.
                    // With a null blog, blogTruncated stays false, so the button is visible.
                    blogTruncatedViewGONEViewVISIBLE = ((blogTruncated)?(android.view.View.GONE):(android.view.View.VISIBLE));
                }
                if (((dirtyFlags & 0x281L) != 0)) {
                        if (blog != null) {
                                // read blog.likedCount
                                androidxDatabindingViewDataBindingSafeUnboxBlogLikedCount = blog.getLikedCount();
                        }
                }
                if (((dirtyFlags & 0x203L) != 0)) {
                        if (blog != null) {
                                // read blog.user
                                blogUser = blog.getUser();
                        }
                        // Re-registers observable slot 1 on every pass that touches the author, so
                        // the current blog's author reports to onDetailFieldChange. It receives
                        // null when there is no blog or no author.
                        updateRegistration(1, blogUser);
                        if (blogUser != null) {
                                // read blog.user.avatarUrl
                                blogUserAvatarUrl = blogUser.getAvatarUrl();
                                // read blog.user.fullName
                                blogUserFullName = blogUser.getFullName();
                        }
                }
                if (((dirtyFlags & 0x221L) != 0)) {
                        if (blog != null) {
                                // read blog.ageStatus
                                blogAgeStatus = blog.getAgeStatus();
                        }
                }
                if (((dirtyFlags & 0x301L) != 0)) {
                        if (blog != null) {
                                // read blog.likesCount
                                androidxDatabindingViewDataBindingSafeUnboxBlogLikesCount = blog.getLikesCount();
                        }
                }
        }
        // A new blog or a full invalidate rewrites the values that have no bit of their own:
        // attachments, title, date, comment and view counts, and genres.
        if ((dirtyFlags & 0x201L) != 0) {

            BindingAdapters.setBlogAttaches(this.attachmentsLayout, blog);
            BindingAdapters.setTextOrHide(this.titleText, blogTitle);
            BindingAdapters.setBlogDate(this.dateText, blogDatePublish);
            BindingAdapters.setNumToK(this.commentsCountText, androidxDatabindingViewDataBindingSafeUnboxBlogCommentsCount);
            BindingAdapters.setNumToK(this.viewsCountText, androidxDatabindingViewDataBindingSafeUnboxBlogViews);
            TextViewBindingAdapter.setText(this.genresText, blogGenreNames);
        }
        if ((dirtyFlags & 0x203L) != 0) {

            // The author name and avatar update on any of 0x1, 0x2 or 0x200: a blog swap, an
            // author change or a full invalidate.
            TextViewBindingAdapter.setText(this.userNameText, blogUserFullName);
            BindingAdapters.setAvatarImageUrl(this.avatarImage, blogUserAvatarUrl);
        }
        // Listeners are attached only on invalidateAll. The callback objects never change and read
        // mBlog and mListener when clicked, so later data changes need no reattachment.
        if ((dirtyFlags & 0x200L) != 0) {

            this.userNameText.setOnClickListener(mCallback3);
            this.bookmarkButton.setOnClickListener(mCallback1);
            this.readMoreButton.setOnClickListener(mCallback5);
            this.avatarImage.setOnClickListener(mCallback2);
            this.commentButton.setOnClickListener(mCallback7);
            this.likeButton.setOnClickListener(mCallback6);
            this.excerptText.setOnClickListener(mCallback4);
            this.commentsCountText.setOnClickListener(mCallback8);
        }
        if ((dirtyFlags & 0x209L) != 0) {

            // The bookmark button's state comes from bookmarkedCount and refreshes on its own bit
            // 0x8.
            BindingAdapters.setBookmarked(this.bookmarkButton, androidxDatabindingViewDataBindingSafeUnboxBlogBookmarkedCount);
        }
        if ((dirtyFlags & 0x241L) != 0) {

            this.readMoreButton.setVisibility(blogTruncatedViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x281L) != 0) {

            BindingAdapters.setLikedBlog(this.likeButton, androidxDatabindingViewDataBindingSafeUnboxBlogLikedCount);
        }
        if ((dirtyFlags & 0x211L) != 0) {

            // The excerpt text is written before setAgeStatus touches the same view, so when both
            // bits are dirty setAgeStatus runs on the new text.
            TextViewBindingAdapter.setText(this.excerptText, blogExcerpt);
        }
        if ((dirtyFlags & 0x221L) != 0) {

            BindingAdapters.setAgeStatus(this.excerptText, blogAgeStatus);
        }
        if ((dirtyFlags & 0x301L) != 0) {

            BindingAdapters.setNumToK(this.likesCountText, androidxDatabindingViewDataBindingSafeUnboxBlogLikesCount);
        }
    }

    @Override
    public final void onClick(int id,android.view.View view) {
        // Each case copies mBlog and mListener into locals and does nothing when the listener is
        // null. Cases 3 (user name) and 2 (avatar) also need a non-null blog because they call
        // blog.getUser(). The other cases pass mBlog on as it is.
        switch(id) {
            case 3: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                boolean blogJavaLangObjectNull = false;
                blogJavaLangObjectNull = (blog) != (null);
                if ((listenerJavaLangObjectNull) && (blogJavaLangObjectNull)) {
                    listener.openProfile(blog.getUser());
                }
                break;
            }
            case 1: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.toggleBookmark(blog);
                }
                break;
            }
            // Case 7 (commentButton) and case 8 (commentsCountText) both lead to openComments.
            case 7: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.openComments(blog);
                }
                break;
            }
            case 2: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                boolean blogJavaLangObjectNull = false;
                blogJavaLangObjectNull = (blog) != (null);
                if ((listenerJavaLangObjectNull) && (blogJavaLangObjectNull)) {
                    listener.openProfile(blog.getUser());
                }
                break;
            }
            case 5: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.markRead(blog);
                }
                break;
            }
            case 4: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.openBlog(blog);
                }
                break;
            }
            case 8: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.openComments(blog);
                }
                break;
            }
            case 6: {
                final com.bravilia.android.objects.BookDetail blog = mBlog;
                final PromoStateViewModel listener = mListener;
                boolean listenerJavaLangObjectNull = false;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.toggleLike(blog);
                }
                break;
            }
        }
    }

}
