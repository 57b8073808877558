/*
 * Shows one list screen whose content is picked by the intent's "type" extra: initFragment maps
 * that string to a list fragment and a title, then places the fragment in the allHolderFragment
 * container. onCreate sets the layout before initFragment runs, because initFragment looks up the
 * title view and the container in that layout. The image loader is set up first, so the chosen
 * fragment can load pictures once it starts.
 */
package com.bravilia.android.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravilia.android.R;
import com.bravilia.android.home.booksList.BestBooks2018Fragment;
import com.bravilia.android.home.booksList.BestBooksYearFragment;
import com.bravilia.android.home.booksList.EditorsChoiceFragment;
import com.bravilia.android.home.booksList.EndedBooksFragment;
import com.bravilia.android.home.booksList.ReadingTimeBooksFragment;
import com.bravilia.android.home.booksList.BooksListFragment5;
import com.bravilia.android.support.ImageLoaderSetup;

public class AllHolderFragments extends AppCompatActivity {
    /**
     * Values accepted in the "type" extra; a caller puts one of these strings under that key.
     * BOOKS_POPULAR and BOOKS_NEW have no case in initFragment, so they fall to the default
     * branch.
     */
    public static final String TOP_READING_BOOKS = "top_reading_books";
    public static final String BOOKS_EDITORS_CHOICE = "books_editors_choice";
    public static final String BOOKS_POPULAR = "books_popular";
    public static final String BOOKS_NEW = "books_new";
    public static final String ENDED_BOOKS = "ended_books";
    public static final String UPDATED_BOOKS = "updated_books";
    public static final String ACTIVE_USERS = "active_users";
    public static final String ACTIVE_USERS_BOOK = "active_users_book";
    public static final String BEST_BOOKS_2018 = "best_books_2018";
    public static final String BEST_BOOKS_YEAR = "best_books_year";

    TextView titleView;
    /**
     * Kept as a field so two branches can pass the whole bundle on as fragment arguments.
     */
    Bundle extras;

    String type;


    private void initFragment() {
        titleView = findViewById(R.id.allHolderTitle);
        extras = getIntent().getExtras();
        // Starting from an empty string means a launch with no extras at all reaches the default
        // branch.
        type = "";
        if (extras != null) {
            type = getIntent().getStringExtra("type");
        }

        Fragment fragment;
        // Each branch creates the list fragment and sets its title. A value that matches no
        // constant, such as "books_new", shows the reading-time list under its title.
        switch (type) {
            case TOP_READING_BOOKS:
                fragment = new ReadingTimeBooksFragment();
                titleView.setText(R.string.homePageContentTvTimeReadBooks);
                break;
            case BOOKS_EDITORS_CHOICE:
                fragment = new EditorsChoiceFragment();
                titleView.setText(R.string.bookViewMenuAddEditorsChoice);
                break;
            case BEST_BOOKS_2018:
                fragment = new BestBooks2018Fragment();
                titleView.setText(R.string.bestBooks2018);
                break;
            case BEST_BOOKS_YEAR:
                fragment = new BestBooksYearFragment();
                // The year list gets every intent extra as its arguments, so the caller supplies
                // that list's parameters in the same intent as "type".
                fragment.setArguments(extras);
                titleView.setText(R.string.bestBooksYear);
                break;
            case ENDED_BOOKS:
                fragment = new EndedBooksFragment();
                titleView.setText(R.string.homePageContentTvEndedBooks);
                break;
            case UPDATED_BOOKS:
                fragment = new BooksListFragment5();
                titleView.setText(R.string.homePageContentTvUpdatedBooks);
                break;
            case ACTIVE_USERS:
                fragment = new com.bravilia.android.profile.statistics.BooksListFragment();
                titleView.setText(R.string.statisticsTvActiveUsers);
                break;
            case ACTIVE_USERS_BOOK:
                fragment = new com.bravilia.android.book.statistics.BookListFragment();
                // As with the year list, the whole extras bundle becomes this fragment's
                // arguments.
                fragment.setArguments(extras);
                titleView.setText(R.string.statisticsTvActiveUsers);
                break;
            default:
                fragment = new ReadingTimeBooksFragment();
                titleView.setText(R.string.homePageContentTvTimeReadBooks);
        }

        // The fragment is added only when the container is empty, so a recreated activity keeps
        // the instance the fragment manager restored.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(R.id.allHolderFragment) == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.allHolderFragment, fragment);
            transaction.commit();
        }
    }

    /**
     * Click handler for this screen. Only the back button is handled, and it acts like the system
     * back key.
     */
    public void onClickAllHolderFragments(View view) {
        if (view.getId() == R.id.allHolderBtnBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_holder_fragments);
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initFragment();
    }
}
