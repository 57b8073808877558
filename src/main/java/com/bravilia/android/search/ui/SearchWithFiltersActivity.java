/*
 * Runs the user search screen with a filter panel: text typed in the box is pushed into
 * SearchFiltersViewModel, which reports back through the SearchCallback registered here. On a
 * refresh the callback starts observing the paged results and attaches the adapter. Each
 * load-state report updates the shared SearchStateViewModel that the bound layout reads. Back
 * hides the filter panel before it leaves, and both clear and accept end by reapplying the
 * filters.
 */
package com.bravilia.android.search.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.BaseActivity;

import unnamed.ActiveUserDiffCallback;
import unnamed.ActivitySearchWithFiltersBinding;
import unnamed.LoadState;
import unnamed.SearchFiltersViewModel;
import unnamed.SearchResultAdapter;
import unnamed.SearchStateViewModel;

public class SearchWithFiltersActivity extends BaseActivity {


    SearchFiltersViewModel viewModel;
    RecyclerView recyclerView;
    SearchResultAdapter adapter;
    SearchStateViewModel stateViewModel;
    LiveData<PagedList<UserProfile2>> shownResults;

    ActivitySearchWithFiltersBinding binding;


    @Override
    public void onBackPressed() {
        // While the filters are shown, back only hides them, so a second press is needed to reach
        // the default handling that closes the activity.
        if (viewModel.filtersVisible.get()) {
            viewModel.setFiltersVisible(false);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Clearing the text fires the TextWatcher below synchronously, so queryNotEmpty turns false
     * and an empty query is set before applyFilters runs.
     */
    public void onClearSearch(View v) {
        binding.searchInput.setText("");
        viewModel.applyFilters();
    }

    public void onClickAcceptFilter(View view) {
        viewModel.applyFilters();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_search_with_filtres);
        viewModel = ViewModelProviders.of(this).get(SearchFiltersViewModel.class);
        stateViewModel = ViewModelProviders.of(this).get(SearchStateViewModel.class);
        binding.setViewModel(viewModel);
        binding.setStateViewModel(stateViewModel);

        recyclerView = binding.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.header.attachTo(recyclerView);
        adapter = new SearchResultAdapter(new ActiveUserDiffCallback());
        adapter.setStateViewModel(stateViewModel);
        // Starts in the empty state so the layout shows it before any count is reported; the
        // adapter is not on the list until onRefresh attaches it.
        stateViewModel.empty.set(true);

        viewModel.setCallback(new SearchViewModel.SearchCallback() {

            @Override
            public void onRefresh() {
                // The observer is bound to this activity's lifecycle; a null list is ignored and
                // the adapter keeps what it already shows. applyFilters builds a new LiveData each
                // time, so the observer of the previous one is removed first.
                if (shownResults != null) shownResults.removeObservers(SearchWithFiltersActivity.this);
                shownResults = viewModel.searchResults;
                shownResults.observe(SearchWithFiltersActivity.this, new Observer<PagedList<UserProfile2>>() {
                    @Override
                    public void onChanged(@Nullable PagedList<UserProfile2> pagedList) {
                        if (pagedList != null) {
                            adapter.submitList(pagedList);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onItemUpdated(LoadState state, int numberOfItems) {

                // Only LOADING turns loading on, DONE and ERROR turn it off, and any other state
                // leaves it unchanged even though default is listed first.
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
                // Empty follows the count on every report, e.g. DONE with 0 items gives loading
                // false and empty true; the view model is told only after both flags are set.
                stateViewModel.empty.set(numberOfItems == 0);
                viewModel.onLoadStateChanged();

            }
        });


        binding.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // queryNotEmpty mirrors whether the box holds text: typing "a" sets it true and
                // deleting it sets it false, before the raw text becomes the query.
                if (s.length() > 0) {
                    viewModel.queryNotEmpty.set(true);
                } else {
                    viewModel.queryNotEmpty.set(false);
                }
                viewModel.setQuery(s.toString());
            }
        });
    }


}
