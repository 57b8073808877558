/*
 * Shows two BookDetail lists. The top list pages itself from PromoDataSourceFactory as soon as the
 * view is built. The main list is filled by the activity-wide SearchViewModel through the blog
 * callback registered here. Both adapters report to one PromoStateViewModel shared across the
 * activity, whose promoVisible, loading and empty flags the bound layout reads. The main list gets
 * its adapter only when the view model calls onRefresh.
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
import com.bravilia.android.objects.BookDetail;

import unnamed.FragmentPromoBinding;
import unnamed.LoadState;
import unnamed.PromoAdapter;
import unnamed.PromoDataSourceFactory;
import unnamed.PromoDiffCallback;
import unnamed.PromoStateViewModel;

public class PromoFragment extends SearchTermFragment {

    RecyclerView recyclerView;
    FrameLayout promoFrame;
    RecyclerViewHeader header;
    SearchViewModel viewModel;
    RecyclerView promoRecyclerView;
    PromoAdapter promoAdapter;
    PromoStateViewModel stateViewModel;
    PromoAdapter adapter;
    LiveData<PagedList<BookDetail>> blogPages;

    /**
     * Reads stateViewModel to hand it to the top adapter, so onCreateView fetches that model
     * before calling this; otherwise the adapter would receive null.
     */
    private void setupViews(View view){
        promoFrame= view.findViewById(R.id.frPromo);
        promoRecyclerView = view.findViewById(R.id.rvPromote);
        promoRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        header = view.findViewById(R.id.header);
        header.attachTo(promoRecyclerView);
        promoAdapter = new PromoAdapter(new PromoDiffCallback());
        promoAdapter.setStateViewModel(stateViewModel);
        promoRecyclerView.setAdapter(promoAdapter);
        // With placeholders off, the PagedList size counts only loaded items; pages hold 20 items,
        // and by the library default the first load asks for three pages (60 items).
        PagedList.Config config= new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build();
        LiveData<PagedList<BookDetail>> pagedLiveData = new LivePagedListBuilder<>(new PromoDataSourceFactory(),config).build();

                // The fragment's view is the lifecycle owner, so updates stop arriving once this
                // fragment's view is destroyed.
                pagedLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<BookDetail>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<BookDetail> pagedList) {
                        promoAdapter.submitList(pagedList);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        FragmentPromoBinding binding = FragmentPromoBinding.inflate(inflater, container, false);
        View view = binding.getRoot();
        // Scoped to the activity, so this fragment gets the same PromoStateViewModel instance as
        // the activity and any other fragment that requests it there.
        stateViewModel = ViewModelProviders.of(getActivity()).get(PromoStateViewModel.class);
        binding.setViewModel(stateViewModel);
        setupViews(view);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PromoAdapter(new PromoDiffCallback());
        // Also activity-scoped: every search fragment in this activity talks to one
        // SearchViewModel, each through its own callback setter.
        viewModel = ViewModelProviders.of(getActivity()).get(SearchViewModel.class);

        adapter.setStateViewModel(stateViewModel);

        viewModel.setBlogCallback(new SearchViewModel.SearchCallback() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                super.onLoadingChanged(isLoading);
                // promoVisible follows isLoading while loading takes the opposite value. A true
                // value also clears empty, e.g. onLoadingChanged(true) gives promoVisible true,
                // loading false, empty false.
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
                if (blogPages != null) blogPages.removeObservers(getViewLifecycleOwner());
                blogPages = viewModel.blogPages;
                blogPages.observe(getViewLifecycleOwner(), new Observer<PagedList<BookDetail>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<BookDetail> pagedList) {
                        if (pagedList != null) {
                            adapter.submitList(pagedList);
                        }

                    }
                });
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onItemUpdated(LoadState state, int numberOfPosts) {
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
                // Set after the switch on every report, so a DONE with 0 posts shows the empty
                // state and any count above 0 hides it.
                stateViewModel.empty.set(numberOfPosts == 0);
            }
        });
        return view;
    }

}
