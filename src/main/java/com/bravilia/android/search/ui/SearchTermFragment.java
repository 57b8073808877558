/*
 * Base fragment holding a LiveData search term that callers set and read; this class neither
 * observes nor creates it.
 */
package com.bravilia.android.search.ui;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

public class SearchTermFragment extends Fragment {


    private LiveData<String> searchTerm;

    public LiveData<String> getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(LiveData<String> searchTerm) {

        this.searchTerm = searchTerm;
    }
}
