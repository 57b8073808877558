package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.objects.UserProfile2;

/**
 * Pages users into adapter_users_list_horizontal_binding rows; every row also gets the shared
 * search state as its view model.
 */
public class ActiveUsersAdapter extends PagedListAdapter<UserProfile2, ActiveUsersAdapter.UserHolder> {

    private SearchStateViewModel viewModel;

    public ActiveUsersAdapter(@NonNull DiffUtil.ItemCallback<UserProfile2> diffCallback) {
        super(diffCallback);
    }

    public void setViewModel(SearchStateViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setStateViewModel(SearchStateViewModel viewModel) {
        setViewModel(viewModel);
    }

    @NonNull
    @Override
    public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserHolder(AdapterUsersListHorizontalBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserHolder holder, int position) {
        // getItem is null for a row whose page has not loaded yet; the row is then bound empty.
        holder.binding.setUser(getItem(position));
        holder.binding.setViewModel(viewModel);
        holder.binding.executePendingBindings();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        AdapterUsersListHorizontalBinding binding;

        UserHolder(AdapterUsersListHorizontalBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
