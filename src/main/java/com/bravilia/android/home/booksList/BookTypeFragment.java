/*
 * Shows a fixed list of book types with no network load. The progress bar is hidden at once, and
 * the list is filled from the items BlogTypeProvider builds from the app resources, which are
 * passed to BlogTypeAdapter with the key "book_type".
 */
package com.bravilia.android.home.booksList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import unnamed.BlogTypeAdapter;
import unnamed.BlogTypeProvider;

public class BookTypeFragment extends Fragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);
        recyclerView = view.findViewById(R.id.booksListRv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = view.findViewById(R.id.booksListProgressBar);
        progressBar.setVisibility(View.GONE);
        // The items are built on the main thread while the view is being created, so the list is
        // complete before the view is returned.
        recyclerView.setAdapter(new BlogTypeAdapter(new BlogTypeProvider().getItems(getResources()), "book_type"));
        return view;
    }
}
