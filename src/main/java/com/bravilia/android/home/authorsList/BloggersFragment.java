/*
 * Shows a paged list of user profiles for the bloggers group, loaded through a data source factory
 * that gets the shared search state and the "bloggers/with_foll" path. The view model is requested
 * from the host activity, so every fragment there that asks for SearchStateViewModel gets the same
 * instance; both the layout binding and the adapter receive it. Each new page list from the
 * LiveData goes to the adapter, which diffs it against the one on screen with
 * ActiveUserDiffCallback.
 */
package com.bravilia.android.home.authorsList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserProfile2;

import unnamed.ActiveUserDiffCallback;
import unnamed.SearchPreviewDataSourceFactory;
import unnamed.SearchResultAdapter;
import unnamed.SearchStateViewModel;
import unnamed.UsersListFragmentBinding;

public class BloggersFragment extends Fragment {
    SearchResultAdapter adapter;
    SearchStateViewModel viewModel;
    RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        UsersListFragmentBinding rc = UsersListFragmentBinding.inflate(inflater, container, false);
        View v = rc.getRoot();
        // Scoped to the activity rather than the fragment, so this state outlives the fragment's
        // view and is shared with sibling fragments.
        viewModel = ViewModelProviders.of(getActivity()).get(unnamed.SearchStateViewModel.class);
        rc.setViewModel(viewModel);
        recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SearchResultAdapter(new ActiveUserDiffCallback());
        adapter.setViewModel(viewModel);
        recyclerView.setAdapter(adapter);

        // With placeholders off, the list grows only as pages of 20 arrive, instead of showing
        // empty rows for items not yet loaded.
        PagedList.Config config = (new PagedList.Config.Builder())
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build();


        LivePagedListBuilder builder = new LivePagedListBuilder(new SearchPreviewDataSourceFactory(viewModel.getState(), "bloggers/with_foll"), config);
        // Observed with the fragment's view as owner, so updates stop when this fragment's view
        // is gone.
        builder.build().observe(getViewLifecycleOwner(), new Observer<PagedList<UserProfile2>>() {
            @Override
            public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                if (pagedList != null) {
                    adapter.submitList(pagedList);
                }
            }
        });


        return v;
    }
}
