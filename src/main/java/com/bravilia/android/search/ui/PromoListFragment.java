/*
 * Shows two BookSummary lists. The top list pages itself from PromoListDataSourceFactory when the
 * view is created. The main list is filled by the activity-wide SearchViewModel through the poem
 * callback registered here. Both adapters receive the activity-scoped PromoListStateViewModel
 * through setHandler, and the bound layout reads that model's promoVisible, loading and empty
 * flags. Loading-change and item-state reports from the view model drive those flags, and the main
 * list's adapter is attached only inside onRefresh.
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
import com.bravilia.android.objects.BookSummary;

import unnamed.FragmentPromoListBinding;
import unnamed.LoadState;
import unnamed.PromoListDataSourceFactory;
import unnamed.PromoListDiffCallback;
import unnamed.PromoListAdapter;
import unnamed.PromoListStateViewModel;

public class PromoListFragment extends SearchTermFragment {

    RecyclerView recyclerView;
    FrameLayout promoFrame;
    RecyclerViewHeader header;
    SearchViewModel viewModel;
    RecyclerView promoRecyclerView;
    PromoListAdapter promoAdapter;
    PromoListStateViewModel stateViewModel;
    PromoListAdapter adapter;
    LiveData<PagedList<BookSummary>> poemPages;
    boolean expanded;

    /**
     * Runs before the main list is set up; it uses stateViewModel, which must already have been
     * fetched in onCreateView or the top adapter gets null.
     */
    private void setupViews(View view) {
        promoFrame = view.findViewById(R.id.frPromo);
        promoRecyclerView = view.findViewById(R.id.rvPromote);
        header = view.findViewById(R.id.header);
        promoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        header.attachTo(promoRecyclerView);

        promoAdapter = new PromoListAdapter(new PromoListDiffCallback());
        promoAdapter.setHandler(stateViewModel);

        promoRecyclerView.setAdapter(promoAdapter);

        // Twenty-item pages with placeholders disabled, so the list grows only as real items
        // arrive; by the library default the first load asks for 60.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build();
        LiveData<PagedList<BookSummary>> pagedLiveData = new LivePagedListBuilder<>(new PromoListDataSourceFactory(), config).build();

        pagedLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<BookSummary>>() {
            @Override
            public void onChanged(@Nullable PagedList<BookSummary> pagedList) {
                promoAdapter.submitList(pagedList);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        FragmentPromoListBinding binding = FragmentPromoListBinding.inflate(inflater, container,
                false);
        View view = binding.getRoot();
        // Fetched from the activity before setupViews so both adapters share one state model that
        // outlives this fragment's view.
        stateViewModel = ViewModelProviders.of(getActivity()).get(PromoListStateViewModel.class);
        binding.setViewModel(stateViewModel);
        setupViews(view);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new PromoListAdapter(new PromoListDiffCallback());

        viewModel = ViewModelProviders.of(getActivity()).get(SearchViewModel.class);
        adapter.setHandler(stateViewModel);

        // The fragment never calls onRefresh itself, so the main list stays without an adapter
        // until the view model invokes it and poemPages is observed.
        viewModel.setPoemCallback(new SearchViewModel.SearchCallback() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                super.onLoadingChanged(isLoading);
                // onLoadingChanged(true) gives promoVisible true, loading false and empty false;
                // onLoadingChanged(false) gives promoVisible false and loading true, and leaves
                // empty alone.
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
                if (poemPages != null) poemPages.removeObservers(getViewLifecycleOwner());
                poemPages = viewModel.poemPages;
                poemPages.observe(getViewLifecycleOwner(), new Observer<PagedList<BookSummary>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<BookSummary> pagedList) {
                        if (pagedList != null) {
                            adapter.submitList(pagedList);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onItemUpdated(LoadState state, int numberOfPosts) {
                // A null state would throw NullPointerException at this switch; unknown states
                // fall to default and keep the current loading value.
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
                // Empty is recomputed from the count after every report, whatever the state, e.g.
                // ERROR with 0 posts shows the empty state.
                stateViewModel.empty.set(numberOfPosts == 0);
            }
        });
        return view;
    }

}
