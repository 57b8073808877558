/*
 * Shows a vertical, paged list of user profiles for one book inside a fragment. onCreateView
 * inflates the data-binding layout, attaches a linear layout manager and an adapter, and builds a
 * LiveData of paged lists. That LiveData comes from a data source factory given the shared view
 * model's state and the book id taken from the arguments. Each list it emits is handed to the
 * adapter, which diffs it against the previous one.
 */
package com.bravilia.android.book.statistics;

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

public class BookListFragment extends Fragment {
    ActiveUsersAdapter adapter;
    RecyclerView bookList;
    LinearLayoutManager layoutManager;
    SearchStateViewModel viewModel;
    String bookId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToParent is false because the fragment returns this root view and the framework
        // adds it to the container itself.
        FragmentUsersListBinding binding = FragmentUsersListBinding.inflate(inflater, container, false);
        View view = binding.getRoot();

        bookList = view.findViewById(R.id.booksListRv);

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        bookList.setLayoutManager(layoutManager);

        //Initialization ViewModel by activity
        viewModel = ViewModelProviders.of(getActivity()).get(SearchStateViewModel.class);

        // The view model is scoped to the activity, so the binding, the adapter and anything else
        // asking the same activity for SearchStateViewModel share one instance and its state.
        binding.setViewModel(viewModel);

        adapter = new ActiveUsersAdapter(new ActiveUserDiffCallback());
        adapter.setViewModel(viewModel);
        bookList.setAdapter(adapter);

        // bookId stays null when no arguments or an empty bundle were passed, and that null is
        // what the data source factory receives.
        if(getArguments() != null && !getArguments().isEmpty()){
            bookId = getArguments().getString("bookId");
        }

        //configuration for paging
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(15)
                .build();

        //Creating live data with configuration and source
        LiveData<PagedList<UserProfile2>> liveData =
                (new LivePagedListBuilder(new ActiveUsersDataSourceFactory(viewModel.getState(),
                        bookId), config)).build();

        //Observer for paging
        liveData.observe(getViewLifecycleOwner(), new Observer<PagedList<UserProfile2>>() {
            @Override
            public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                // Observing with the view lifecycle owner stops delivery once the fragment's view
                // is destroyed, so a recreated view gets its own observer instead of stacking old
                // ones.
                adapter.submitList(pagedList);
            }
        });

        return view;
    }
}
