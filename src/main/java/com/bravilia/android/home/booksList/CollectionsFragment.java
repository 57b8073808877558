/*
 * A fragment with two collection tiles; a tap on either opens AllHolderFragments with a "type"
 * extra naming the list to show.
 */
package com.bravilia.android.home.booksList;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.bravilia.android.R;
import com.bravilia.android.home.AllHolderFragments;

public class CollectionsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collections, container, false);
        FrameLayout editorsChoiceLayout = view.findViewById(R.id.fLEditorsChoice);
        FrameLayout bestBooks2018Layout = view.findViewById(R.id.fLBestBooks2018);
        editorsChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "books_editors_choice" is also the editors' choice tab slug in BooksList.
                startActivity(new Intent(getActivity().getApplicationContext(), AllHolderFragments.class)
                        .putExtra("type", "books_editors_choice"));
            }
        });
        bestBooks2018Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "best_books_2018" selects the fixed best-books list rather than the year list.
                startActivity(new Intent(getActivity().getApplicationContext(), AllHolderFragments.class)
                        .putExtra("type", "best_books_2018"));
            }
        });
        return view;
    }
}
