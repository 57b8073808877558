/*
 * Pages Book2 items into rows built from AdapterPoemsListBinding. Each holder binds its item
 * together with the adapter's shared PromoCategoryStateViewModel. The view model is read at bind
 * time, so one set later reaches only rows bound after that.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.Book2;

public class PromoCategoryAdapter extends PagedListAdapter<Book2, PromoCategoryAdapter.PoemViewHolder> {

	PromoCategoryStateViewModel viewModel;

	public PromoCategoryAdapter(@NonNull DiffUtil.ItemCallback<Book2> diffCallback) {
		super(diffCallback);
	}

	public PromoCategoryStateViewModel getViewModel() {
		return viewModel;
	}

	@Override
	public void onBindViewHolder(@NonNull PromoCategoryAdapter.PoemViewHolder holder, int position) {
		// When paging placeholders are enabled, getItem can return null, which is passed to
		// setPoem unchanged.
		holder.bind(getItem(position));
	}

	@Override
	@NonNull
	public PromoCategoryAdapter.PoemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		// Passing the parent with false takes its layout parameters without attaching the row;
		// RecyclerView attaches it itself.
		AdapterPoemsListBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.adapter_poems_list_binding, parent, false);
		return new PoemViewHolder(binding);
	}

	public void setViewModel(PromoCategoryStateViewModel viewModel) {
		this.viewModel = viewModel;
	}

	/**
	 * The holder is an inner class so that bind can read the adapter's viewModel field.
	 */
	class PoemViewHolder extends RecyclerView.ViewHolder {
		AdapterPoemsListBinding binding;

		public PoemViewHolder(AdapterPoemsListBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
		}

		public void bind(Book2 item){
			binding.setPoem(item);
			binding.setViewModel(viewModel);
			// Runs the bindings now instead of on the next frame, so a recycled row shows its new
			// item before it is measured.
			binding.executePendingBindings();
		}
	}
}
