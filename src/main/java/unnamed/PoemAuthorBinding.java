/*
 * Binds a UserProfile2 and a PoemViewModel to a six-view author row. setPoem registers the profile
 * in observed slot 0, so its property changes come back through onFieldChange and set flag 0x1,
 * just like a new profile does. executeBindings copies the profile's full name, username, avatar
 * URL and formatted read time into the views. It attaches the click listener only on a full
 * rebind. onClick reads the current fields and hands the profile to the view model.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.BindingAdapters;

import de.hdodenhof.circleimageview.CircleImageView;

public class PoemAuthorBinding extends PoemAuthorBindingBase implements BindingClickListener.ClickHandler {

	@Nullable
	private static final ViewDataBinding.IncludedLayouts includedLayouts;
	@Nullable
	private static final SparseIntArray viewIdMap;

	static{        includedLayouts = null;
		viewIdMap = null;
	}

	@NonNull
	private final LinearLayout contentLayout;

	@Nullable
	private final View.OnClickListener clickListener;
	@NonNull
	private final TextView nameView;
	@NonNull
	private final RelativeLayout authorLayout;

	private long dirtyFlags = -1L;

	public PoemAuthorBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
		// Slot 0 is the root LinearLayout, slot 1 is nameView, slot 2 is authorLayout, and slots 3
		// to 5 go to the base class.
		this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includedLayouts, viewIdMap));
	}
	private PoemAuthorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
		super(bindingComponent, root, 1
				, (CircleImageView) bindings[3]
				, (TextView) bindings[5]
				, (TextView) bindings[4]
		);
		this.avatarView.setTag(null);
		this.usernameView.setTag(null);
		this.fullNameView.setTag(null);
		this.contentLayout = (LinearLayout) bindings[0];
		this.contentLayout.setTag(null);
		this.nameView = (TextView) bindings[1];
		this.nameView.setTag(null);
		this.authorLayout = (RelativeLayout) bindings[2];
		this.authorLayout.setTag(null);
		setRootTag(root);
		// The listener is created once and kept for the binding's life. The 1 is a callback id
		// that onClick does not branch on.
		this.clickListener = new BindingClickListener(this, 1);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
			dirtyFlags = 4;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if (dirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, @Nullable Object variable)  {
		boolean variableSet = true;
		if (27 == variableId) {
			setPoemViewModel((PoemViewModel) variable);
		}
		else if (26 == variableId) {
			setPoem((UserProfile2) variable);
		}
		else {
			variableSet = false;
		}
		return variableSet;
	}

	@Override
	public void setPoem(@Nullable UserProfile2 Poem) {
		// Registering makes later property changes of this profile arrive through onFieldChange in
		// slot 0, and a new profile replaces the earlier registration.
		updateRegistration(0, Poem);
		this.poem = Poem;
		synchronized(this) {
			dirtyFlags |= 0x1L;
		}
		notifyPropertyChanged(26);
		super.requestRebind();
	}
	@Override
	public void setPoemViewModel(@Nullable PoemViewModel PoemViewModel) {
		// The view model is not observed. Its bit is not in any mask in executeBindings, because
		// onClick reads it only at click time.
		this.poemViewModel = PoemViewModel;
		synchronized(this) {
			dirtyFlags |= 0x2L;
		}
		notifyPropertyChanged(27);
		super.requestRebind();
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		switch (localFieldId) {
			case 0 :
				return onChangePoem((UserProfile2) object, fieldId);
		}
		return false;
	}

	private boolean onChangePoem(UserProfile2 Poem, int fieldId) {
		if (fieldId == 0) {
			synchronized(this) {
				dirtyFlags |= 0x1L;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void executeBindings() {
		long dirtyFlags = 0;
		synchronized(this) {
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		java.lang.String bindingPoemFullName = null;
		UserProfile2 poem = this.poem;
		java.lang.String bindingPoemAvatarUrl = null;
		java.lang.String bindingPoemFormattedReadTime = null;
		java.lang.String bindingPoemUsername = null;

		// Mask 0x5 means a profile change or a full rebind. A null profile leaves all four strings
		// null, and they are passed to the views as they are. Example: setPoem alone gives flags
		// 1, so the texts and avatar update while the listener stays as it was.
		if ((dirtyFlags & 0x5L) != 0) {

			if (poem != null) {
				bindingPoemFullName = poem.getFullName();
				bindingPoemFormattedReadTime = poem.getFormattedReadTime();
				bindingPoemAvatarUrl = poem.getAvatarUrl();
				bindingPoemUsername = poem.getUsername();
			}
		}
		if ((dirtyFlags & 0x5L) != 0) {
			BindingAdapters.setAvatarImageUrl(this.avatarView, bindingPoemAvatarUrl);
			TextViewBindingAdapter.setText(this.usernameView, bindingPoemUsername);
			TextViewBindingAdapter.setText(this.fullNameView, bindingPoemFullName);
			TextViewBindingAdapter.setText(this.nameView, bindingPoemFormattedReadTime);
		}
		// Bit 0x4 is set only by invalidateAll, so the listener is attached on the first binding
		// and after any later full rebind.
		if ((dirtyFlags & 0x4L) != 0) {
			this.authorLayout.setOnClickListener(clickListener);
		}
	}

	@Override
	public final void onClick(int callbackId, View callbackArg_0) {
		// localize variables for thread safety
		PoemViewModel poemViewModel = this.poemViewModel;
		UserProfile2 poem = this.poem;
		boolean poemViewModelJavaLangObjectNull = false;

		// Without a view model a click does nothing; a null profile is still passed on.
		poemViewModelJavaLangObjectNull = (poemViewModel) != (null);
		if (poemViewModelJavaLangObjectNull) {
			poemViewModel.onAuthorClick(poem);
		}
	}
	/* flag mapping
		flag 0 (0x1L): poem
		flag 1 (0x2L): poemViewModel
		flag 2 (0x4L): null
	flag mapping end*/
}
