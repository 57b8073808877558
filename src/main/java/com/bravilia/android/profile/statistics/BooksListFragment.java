/*
 * Shows a paged, vertically scrolling list of UserProfile2 items. Items are loaded by an
 * ActiveUsersDataSourceFactory built from the state held in a SearchStateViewModel. The same view
 * model is set on the data binding and on the adapter, so the layout, each row and the data source
 * all work from one shared object.
 */
package com.bravilia.android.profile.statistics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserProfile2;

import unnamed.ActiveUsersDataSourceFactory;
import unnamed.SearchStateViewModel;
import unnamed.FragmentUsersListBinding;
import unnamed.ActiveUsersAdapter;
import unnamed.ActiveUserDiffCallback;

public class BooksListFragment  extends Fragment {
    RecyclerView booksRecycler;
    ActiveUsersAdapter adapter;
    LinearLayoutManager layoutManager;
    SearchStateViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentUsersListBinding binding = FragmentUsersListBinding.inflate(inflater,container,false);
        View view = binding.getRoot();

        booksRecycler = view.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        booksRecycler.setLayoutManager(layoutManager);

        // Scoped to the activity, so every fragment of that activity gets the same
        // SearchStateViewModel instance.
        viewModel = ViewModelProviders.of(getActivity()).get(SearchStateViewModel.class);

        binding.setViewModel(viewModel);

        adapter = new ActiveUsersAdapter(new ActiveUserDiffCallback());

        adapter.setViewModel(viewModel);

        booksRecycler.setAdapter(adapter);

        // Pages of 15 items with placeholders off, so the list size grows as pages arrive and the
        // adapter only ever holds loaded items.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(15)
                .build();

        // The factory receives whatever getState() returns when this view is created.
        LiveData<PagedList<UserProfile2>> articleLiveData = new LivePagedListBuilder<>(new ActiveUsersDataSourceFactory(viewModel.getState()), config)
                .build();

        // The fragment's view, not the activity, is the lifecycle owner here. Each new PagedList replaces
        // the adapter's list through submitList, which diffs it with ActiveUserDiffCallback.
        articleLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<UserProfile2>>() {
            @Override
            public void onChanged(@Nullable PagedList<UserProfile2> articles) {
                adapter.submitList(articles);
            }
        });

        return view;
    }
}
