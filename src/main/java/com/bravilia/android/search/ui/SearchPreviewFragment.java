/*
 * Builds the pre-search screen: three horizontal rows of UserProfile2 items, each paged from its
 * own SearchPreviewDataSourceFactory, plus a vertical result list that the activity-wide
 * SearchViewModel fills through the book callback. All adapters report to the activity's shared
 * SearchStateViewModel, which the bound layout reads. Its preSearchVisible flag follows the
 * loading-change reports, while loading and empty are driven by the item-state reports. The result
 * list gets its adapter only when the view model calls onRefresh.
 */
package com.bravilia.android.search.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserProfile2;

import unnamed.ActiveUserDiffCallback;
import unnamed.ActiveUsersAdapter;
import unnamed.FragmentSearchPreviewBinding;
import unnamed.LoadState;
import unnamed.SearchPreviewDataSourceFactory;
import unnamed.SearchResultAdapter;
import unnamed.SearchStateViewModel;

public class SearchPreviewFragment extends SearchTermFragment {


    SearchStateViewModel stateViewModel;
    RecyclerView recyclerView;

    LinearLayout preSearchLayout;
    RecyclerView writersRecycler;
    RecyclerView poetsRecycler;
    RecyclerView bloggersRecycler;
    ActiveUsersAdapter writersAdapter;
    ActiveUsersAdapter poetsAdapter;
    ActiveUsersAdapter bloggersAdapter;

    boolean expanded;
    SearchResultAdapter adapter;
    SearchViewModel viewModel;
    LiveData<PagedList<UserProfile2>> bookPages;
    private final Observer<PagedList<UserProfile2>> bookObserver = new Observer<PagedList<UserProfile2>>() {
        @Override
        public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
            if (pagedList != null) {
                adapter.submitList(pagedList);
            }
        }
    };


    /**
     * Wires the three rows in the same way: an adapter holding the shared state model, then a
     * paged LiveData observed on the fragment's view. Needs stateViewModel set first, which onCreateView
     * does before calling this.
     */
    private void setupViews(View view) {
        writersRecycler = view.findViewById(R.id.rvWriters);
        // Horizontal, non-reversed layout managers make each row scroll sideways from the start of
        // its list.
        writersRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        poetsRecycler = view.findViewById(R.id.rvPoets);
        poetsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        bloggersRecycler = view.findViewById(R.id.rvBloggers);
        bloggersRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // One config serves all three rows: 20-item pages with no placeholders, so each list's
        // size is just the items loaded so far.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false).setPageSize(20)
                .build();

        //Set Up writers
        writersAdapter = new ActiveUsersAdapter(new ActiveUserDiffCallback());
        writersAdapter.setStateViewModel(stateViewModel);
        writersRecycler.setAdapter(writersAdapter);
        // Each row gets a fresh factory, with its own string argument, and its own LiveData;
        // nothing loads until the observer below makes that LiveData active.
        LiveData<PagedList<UserProfile2>> pagedLiveData = new LivePagedListBuilder(new SearchPreviewDataSourceFactory("writers/light"), config).build();

        pagedLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<UserProfile2>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                        if(pagedList!=null){
                            writersAdapter.submitList(pagedList);
                        }

                    }
                });

        //Set up poets
        poetsAdapter = new ActiveUsersAdapter(new ActiveUserDiffCallback());
        poetsAdapter.setStateViewModel(stateViewModel);
        poetsRecycler.setAdapter(poetsAdapter);
        // Reassigning pagedLiveData does not touch the writers row, whose observer is already
        // registered on the earlier LiveData object.
        pagedLiveData = new LivePagedListBuilder(new SearchPreviewDataSourceFactory("poets/light"), config).build();

        pagedLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<UserProfile2>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                        if(pagedList!=null){
                            poetsAdapter.submitList(pagedList);
                        }
                    }
                });
       //set up bloggers
        bloggersAdapter = new ActiveUsersAdapter(new ActiveUserDiffCallback());
        bloggersAdapter.setStateViewModel(stateViewModel);
        bloggersRecycler.setAdapter(bloggersAdapter);
        // Third row, same pattern; the three rows load independently, and a null list leaves that
        // row's adapter unchanged.
        pagedLiveData = new LivePagedListBuilder(new SearchPreviewDataSourceFactory("bloggers/light"), config).build();

        pagedLiveData.observe(getViewLifecycleOwner(), new Observer<PagedList<UserProfile2>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                        if(pagedList!=null){
                            bloggersAdapter.submitList(pagedList);
                        }

                    }
                });
    }


    private void placeholder(){

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FragmentSearchPreviewBinding binding = FragmentSearchPreviewBinding.inflate(inflater,
                container, false);
        View view = binding.getRoot();
        // Activity-scoped, so the row adapters, the result adapter and the bound layout all share
        // one SearchStateViewModel; it must be set before setupViews runs.
        stateViewModel = ViewModelProviders.of(getActivity()).get(SearchStateViewModel.class);
        binding.setViewModel(stateViewModel);
        setupViews(view);
        recyclerView = view.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        preSearchLayout = view.findViewById(R.id.preSearch);




        // Built here but attached to recyclerView only in onRefresh, so the result list is blank
        // until the first refresh.
        adapter = new SearchResultAdapter(new ActiveUserDiffCallback());

        viewModel = ViewModelProviders.of(getActivity()).get(SearchViewModel.class);

        adapter.setStateViewModel(stateViewModel);

        viewModel.setBookCallback(new SearchViewModel.SearchCallback() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                super.onLoadingChanged(isLoading);
                // preSearchVisible takes isLoading and loading takes the opposite; true also
                // clears empty. For example, onLoadingChanged(false) gives preSearchVisible false
                // and loading true, leaving empty as it was.
                stateViewModel.preSearchVisible.set(isLoading);
                stateViewModel.loading.set(!isLoading);

                if (isLoading) {
                    stateViewModel.empty.set(false);
                }
            }

            @Override
            public void onRefresh() {
                // bookPages delivers UserProfile2 items, the type SearchResultAdapter's diff
                // callback compares; the observer is bound to the activity. The view model builds a
                // new LiveData for each search, so the observer is taken off the previous one first.
                if (bookPages != null) bookPages.removeObserver(bookObserver);
                bookPages = viewModel.bookPages;
                bookPages.observe(getActivity(), bookObserver);
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onItemUpdated(LoadState state, int numberOfPosts) {
                // Only LOADING turns loading on; DONE and ERROR both turn it off, and other states
                // leave it as is. A null state would throw NullPointerException.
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
                // Set regardless of state, e.g. LOADING with 0 posts gives loading true and empty
                // true at once.
                stateViewModel.empty.set(numberOfPosts == 0);
            }
        });
        return view;
    }

}
