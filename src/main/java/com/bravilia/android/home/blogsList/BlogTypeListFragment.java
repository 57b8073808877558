/*
 * Fills a vertical list with the blog types that BlogTypeProvider builds from the app resources,
 * showing them through BlogTypeAdapter with the fixed tag "blog_type". The view is rebuilt and the
 * list refilled on each onCreateView call.
 */
package com.bravilia.android.home.blogsList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import unnamed.BlogTypeAdapter;
import unnamed.BlogTypeProvider;

public class BlogTypeListFragment extends Fragment {
    RecyclerView recyclerView;
    ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = v.findViewById(R.id.booksListRv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = v.findViewById(R.id.booksListProgressBar);
        // The items come from resources right away, so the spinner in the shared list layout is
        // hidden at once and no background load runs.
        progressBar.setVisibility(View.GONE);
        recyclerView.setAdapter(new BlogTypeAdapter(new BlogTypeProvider().getBlogTypes(getResources()), "blog_type"));

        return v;
    }

}
