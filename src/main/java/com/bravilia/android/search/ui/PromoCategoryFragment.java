/*
 * Shows two Book2 lists. The top list pages itself from PromoCategoryDataSourceFactory as soon as
 * the view is built. The main list is filled by the activity-wide SearchViewModel through the user
 * callback registered here. Both adapters receive the activity-scoped PromoCategoryStateViewModel
 * through setViewModel, and the bound layout reads its promoVisible, loading and empty flags.
 * Loading-change and item-state reports drive those flags, and the main list gets its adapter only
 * when the view model calls onRefresh.
 */
package com.bravilia.android.search.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book2;

import unnamed.CategoryDiffCallback;
import unnamed.FragmentPromoCategoryBinding;
import unnamed.LoadState;
import unnamed.PromoCategoryAdapter;
import unnamed.PromoCategoryDataSourceFactory;
import unnamed.PromoCategoryStateViewModel;

public class PromoCategoryFragment extends SearchTermFragment {


    PromoCategoryStateViewModel stateViewModel;
    RecyclerView recyclerView;
    FrameLayout promoFrame;
    RecyclerViewHeader header;
    SearchViewModel viewModel;
    boolean expanded;
    RecyclerView promoRecyclerView;
    PromoCategoryAdapter promoAdapter;
    PromoCategoryAdapter adapter;
    LiveData<PagedList<Book2>> userPages;


    /**
     * Uses stateViewModel for the top adapter, so it is called only after onCreateView has fetched
     * that model; otherwise null would be passed.
     */
    private void setupViews(View view) {
        promoFrame = view.findViewById(R.id.frPromo);
        promoRecyclerView = view.findViewById(R.id.rvPromote);
        header = view.findViewById(R.id.header);
        promoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        header.attachTo(promoRecyclerView);
        promoAdapter = new PromoCategoryAdapter(new CategoryDiffCallback());
        promoAdapter.setViewModel(stateViewModel);
        promoRecyclerView.setAdapter(promoAdapter);
        // Twenty-item pages without placeholders, so the adapter sees only loaded items; by the
        // library default the first load asks for three pages (60 items).
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false).setPageSize(20)
                .build();
        LiveData<PagedList<Book2>> pagedLiveData = new LivePagedListBuilder(new PromoCategoryDataSourceFactory(), config).build();

        // The observer is owned by the fragment view's lifecycle, so new pages reach promoAdapter
        // for as long as this view lives.
        pagedLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<Book2>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<Book2> pagedList) {
                        promoAdapter.submitList(pagedList);
                    }
                });
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FragmentPromoCategoryBinding binding = FragmentPromoCategoryBinding.inflate(inflater,
                container, false);
        View view = binding.getRoot();
        // Activity scope makes this the same PromoCategoryStateViewModel instance for every
        // fragment in the activity that asks for it.
        stateViewModel = ViewModelProviders.of(getActivity()).get(PromoCategoryStateViewModel.class);
        binding.setViewModel(stateViewModel);
        setupViews(view);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PromoCategoryAdapter(new CategoryDiffCallback());
        viewModel = ViewModelProviders.of(getActivity()).get(SearchViewModel.class);

        adapter.setViewModel(stateViewModel);

        // The callback's onRefresh reads userPages; until the view model calls it, recyclerView
        // has a layout manager but no adapter.
        viewModel.setUserCallback(new SearchViewModel.SearchCallback() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                super.onLoadingChanged(isLoading);
                // promoVisible takes isLoading and loading its opposite, e.g.
                // onLoadingChanged(true) gives promoVisible true, loading false and also clears
                // empty; false leaves empty unchanged.
                stateViewModel.promoVisible.set(isLoading);
                stateViewModel.loading.set(!isLoading);

                if (isLoading) {
                    stateViewModel.empty.set(false);
                }
            }

            @Override
            public void onRefresh() {
                // The view model builds a new LiveData for each search; the observer of the
                // previous one is removed first.
                if (userPages != null) userPages.removeObservers(getViewLifecycleOwner());
                userPages = viewModel.userPages;
                userPages.observe(getViewLifecycleOwner(), new Observer<PagedList<Book2>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<Book2> pagedList) {
                        if (pagedList != null) {
                            adapter.submitList(pagedList);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onItemUpdated(LoadState state, int numberOfPosts) {
                // Only LOADING sets loading true; DONE and ERROR both clear it. Any other state
                // keeps the current value, and a null state would throw NullPointerException.
                switch (state) {
                    default:
                        break;
                    case LOADING:
                        stateViewModel.loading.set(true);
                        break;
                    case DONE:
                        stateViewModel.loading.set(false);
                        break;
                    case ERROR:
                        stateViewModel.loading.set(false);
                        break;
                }

                // Recomputed from the count after the switch on every report, so 0 posts shows the
                // empty state even while LOADING.
                stateViewModel.empty.set(numberOfPosts == 0);
            }
        });
        return view;
    }

}
