/*
 * Builds a book list screen with the same layout, a vertical RecyclerView and a BookAdapter, but
 * starts no network loads and adds no scroll paging. It sets a fixed label on the empty-state
 * view, and its spinner is only ever shown, through showLoading.
 */
package com.bravilia.android.profile.bookmarks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.Book;

import java.util.ArrayList;

import unnamed.BookAdapter;

public class BooksPlaceholderFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    ArrayList<Book> books;
    ProgressBar progressBar;
    BookAdapter adapter;
    String serverUrl, userId;

    boolean loading = false;
    int loadedCount;
    TextView emptyView;

    public BooksPlaceholderFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_books_list, container, false);

        recyclerView = view.findViewById(R.id.booksListRv);

        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        serverUrl = getResources().getString(R.string.server_name);
        progressBar = view.findViewById(R.id.booksListProgressBar);

        emptyView = view.findViewById(R.id.emptyTv);
        // Plain text set directly rather than taken from a string resource.
        emptyView.setText("Загруженные");
        adapter = new BookAdapter(books, getActivity());
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
