/*
 * Shows a fixed list of notification filters and hands the one tapped back to the calling
 * activity. setupFilters fills filterItems and attaches a FilterAdapter. The adapter reads
 * filterItems by row position. The listener given to it sets the result and closes the screen, so
 * one tap both reports and exits.
 */
package com.bravilia.android.profile.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;

import java.util.ArrayList;

public class NotificationFilter extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Row order in the list equals insertion order here, since the adapter indexes this list
     * directly by adapter position.
     */
    ArrayList<FilterItem> filterItems = new ArrayList<>();
    FilterAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_filter);
        setupFilters();
    }

    private void setupFilters() {
        recyclerView = findViewById(R.id.notificationFilterRV);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Each item pairs a label with a semicolon-separated list of type codes. This first one
        // holds all 17 codes used by the other rows plus chapter_clap and gift_pro_days, which no
        // narrower row includes.
        filterItems.add(new FilterItem(getString(R.string.allNotification), "like;subscribe;new_comment;answered_comment;book_like_comment;new_chapter;new_book;poem_like;poem_new;poem_new_comment;poem_answered_comment;poem_like_comment;blog_like;blog_new_comment;blog_answered_comment;blog_new;blog_like_comment;chapter_clap;gift_pro_days"));
        filterItems.add(new FilterItem(getString(R.string.bookViewContentTvComments), "new_comment;poem_new_comment;blog_new_comment"));
        filterItems.add(new FilterItem(getString(R.string.answers), "answered_comment;poem_answered_comment;blog_answered_comment"));
        filterItems.add(new FilterItem(getString(R.string.likes), "like;book_like_comment;poem_like;poem_like_comment;blog_like;blog_like_comment"));
        filterItems.add(new FilterItem(getString(R.string.newSubscribers), "subscribe"));
        filterItems.add(new FilterItem(getString(R.string.homePageContentTvNewBooks), "new_book"));
        filterItems.add(new FilterItem(getString(R.string.homePageContentTvNewPoems),"poem_new"));
        filterItems.add(new FilterItem(getString(R.string.newChapters), "new_chapter"));
        filterItems.add(new FilterItem(getString(R.string.newBlogs), "blog_new"));

        adapter = new FilterAdapter(new FilterListener() {
            @Override
            public void onFilterSelected(String name, String filterOn) {
                // The result carries code 654 and two extras, "name" (the row label) and
                // "filterOn" (its type string). setResult must come before onBackPressed so the
                // result is set before the activity finishes.
                setResult(654, new Intent().putExtra("name", name).putExtra("filterOn", filterOn));
                onBackPressed();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only a click on the view with id notificationBtnBackBlack has an effect, and it closes the
     * screen without setting a result.
     */
    public void onClickNotificationFilter(View v) {
        int id = v.getId();
        if(id == R.id.notificationBtnBackBlack) {
            onBackPressed();
        }
    }

    /**
     * Binds filterItems to rows and forwards taps to the listener passed in by setupFilters.
     */
    private class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
        FilterListener listener;

        public FilterAdapter(FilterListener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_filter_list, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final FilterViewHolder holder, int position) {
            holder.nameView.setText(filterItems.get(position).name);
            // A new click listener is set on each bind, replacing the one a recycled row held for
            // its previous item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up from getAdapterPosition at click time rather than the
                    // bind-time position, so a row that has since moved still reports its current
                    // item. getOuter().filterItems and filterItems are the same list.
                    listener.onFilterSelected(getOuter().filterItems.get(holder.getAdapterPosition()).name,
                            filterItems.get(holder.getAdapterPosition()).types);
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameView;

            public FilterViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameView = itemView.findViewById(R.id.notificationFilterListName);
            }
        }

        final NotificationFilter getOuter() {
            return NotificationFilter.this;
        }
    }

    /**
     * The name is what the row shows, and types is passed back as filterOn.
     */
    private class FilterItem {
        String name;
        String types;

        public FilterItem(String name, String types) {
            this.name = name;
            this.types = types;
        }
    }
}
