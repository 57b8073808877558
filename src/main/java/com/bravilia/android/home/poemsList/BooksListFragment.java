/*
 * Shows a fixed list of poem types in a vertical RecyclerView. The layout is inflated, the list
 * gets a LinearLayoutManager and the progress bar is hidden. The adapter is built from the types
 * that BlogTypeProvider reads from this fragment's resources, passed along with the string
 * "poem_type".
 */
package com.bravilia.android.home.poemsList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import unnamed.BlogTypeAdapter;
import unnamed.BlogTypeProvider;

public class BooksListFragment extends Fragment {

    RecyclerView recyclerView;
    ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = v.findViewById(R.id.booksListRv);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = v.findViewById(R.id.booksListProgressBar);
        // Hidden at once, since the types come from local resources and nothing loads in the
        // background.
        progressBar.setVisibility(View.GONE);

        recyclerView.setAdapter(new BlogTypeAdapter(
                new BlogTypeProvider().getTypes(getResources()), "poem_type"));

        return v;
    }
}
