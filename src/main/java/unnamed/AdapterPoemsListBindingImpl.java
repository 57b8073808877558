/*
 * Fills one poem row from a Book2. The setters store their variable, set a dirty bit and request a
 * rebind, and executeBindings later copies the cover URL, title and text into the three views. The
 * bits are 0x1 for the poem, 0x2 for the view model and 0x4 for a full refresh. Only the poem bit
 * and the full-refresh bit lead to view writes. Every read and write of the flags happens under
 * the instance lock.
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

import com.bravilia.android.objects.Book2;
import com.bravilia.android.support.BindingAdapters;

/**
 * One poem: its cover, title and text.
 */
public class AdapterPoemsListBindingImpl extends AdapterPoemsListBinding {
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
    @NonNull
    private final TextView poemText;
    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces this with 0x4 before
     * any rebind.
     */
    private long mDirtyFlags = -1L;

    public AdapterPoemsListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout has four binding slots, and the three views used here sit in slots 1 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private AdapterPoemsListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.coverImage = (ImageView) bindings[1];
        this.titleText = (TextView) bindings[2];
        this.poemText = (TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs, so it drops any pending poem or view-model bit. The
            // 0x4 bit alone already makes executeBindings rewrite every view.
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
        // Id 18 goes to setPoem and id 19 to setViewModel, the same ids the setters pass to
        // notifyPropertyChanged. Any other id returns false, telling the caller this binding has
        // no such variable.
        if (18 == variableId) {
            setPoem((Book2) variable);
            return true;
        }
        if (19 == variableId) {
            setViewModel((PromoCategoryStateViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setPoem(@Nullable Book2 poem) {
        this.poem = poem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }

    @Override
    public void setViewModel(@Nullable PromoCategoryStateViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The flags are read and cleared in one locked step. A setter that runs during the
            // view writes therefore sets a fresh bit and requests another pass, and its change is
            // not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        Book2 poem = this.poem;
        // A view-model-only change leaves just 0x2 set, so this test fails and no view is touched.
        // A null poem sends null to the cover, title and text.
        if ((dirtyFlags & (0x1L | 0x4L)) != 0) {
            BindingAdapters.setPoemCoverImageUrl(this.coverImage, poem != null ? poem.getCoverUrl() : null);
            TextViewBindingAdapter.setText(this.titleText, poem != null ? poem.getTitle() : null);
            TextViewBindingAdapter.setText(this.poemText, poem != null ? poem.getText() : null);
        }
    }
}
