/*
 * Binds one book row: setUser stores a BookSummary and marks bit 0x1, and executeBindings then
 * loads its cover thumbnail URL through BindingAdapters and sets its title. setBookItem stores its
 * model and marks 0x2, but no view depends on that bit. A row with no book gets a null URL and a
 * null title.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.support.BindingAdapters;

/**
 * One book: its cover and title.
 */
public class AdapterBooksListBindingImpl extends AdapterBooksListBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    @NonNull
    private final ImageView coverImage;
    @NonNull
    private final TextView titleText;
    private long mDirtyFlags = -1L;

    public AdapterBooksListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: the root at 0, the cover at 1 and the title at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private AdapterBooksListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.coverImage = (ImageView) bindings[1];
        this.titleText = (TextView) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 is the full-rebind bit, above user 0x1 and bookItem 0x2.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Ids 4 and 5 select the two variables; any other id returns false.
        if (4 == variableId) {
            setUser((BookSummary) variable);
            return true;
        }
        if (5 == variableId) {
            setBookItem((PromoListStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setUser(@Nullable BookSummary user) {
        this.user = user;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public void setBookItem(@Nullable PromoListStateViewModel bookItem) {
        this.bookItem = bookItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is registered, so outside changes never mark the row dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        BookSummary book = this.user;
        // Only the user bit or a full rebind updates the row; bookItem's 0x2 alone changes
        // nothing.
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            BindingAdapters.setBookCoverImageUrl(this.coverImage, book != null ? book.getCoverThumbUrl() : null);
            TextViewBindingAdapter.setText(this.titleText, book != null ? book.getTitle() : null);
        }
    }
}
