/*
 * Test helpers that poll a RecyclerView until its adapter reports a given row count or a given
 * position has a bound row.
 */
package com.bravilia.android.profile;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.Backend;

/** Waits on the app's lists: a number of rows, and one row's view. */
public final class Lists {

    private Lists() {
    }

    public static RecyclerView rows(RecyclerView list, int rows) {
        Backend.waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    public static View row(RecyclerView list, int position) {
        // Scrolling first lets the list bind a row that lies out of view.
        list.scrollToPosition(position);
        Backend.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
