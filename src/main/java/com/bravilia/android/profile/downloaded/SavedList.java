/*
 * Lists the books saved in the local cache database a batch at a time and opens SavedBookView for
 * the tapped one. loadBooks appends the next batch using the current list size as the offset,
 * builds each new book's genre-name text, then either creates the adapter or reports the inserted
 * range. A scroll listener calls loadBooks again when the last item comes into view, guarded by
 * the loading flag. When the user comes back from the detail screen, onRestart removes the tapped
 * book if it is no longer saved.
 */
package com.bravilia.android.profile.downloaded;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.ImageDisplayer;
import com.bravilia.android.support.ImageLoaderSetup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import unnamed.BookGenreResolver;

public class SavedList extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    BookListAdapter adapter;
    ArrayList<Book> books = new ArrayList<>();

    /**
     * Set before a scroll-triggered load and cleared only when a load added books, so once a load
     * returns nothing, further scrolling loads no more.
     */
    private boolean loading = false;

    /**
     * Set together with reloadOnRestart by an item click and used once by onRestart.
     */
    int clickedPosition;
    boolean reloadOnRestart = false;

    public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {

        public class BookViewHolder extends RecyclerView.ViewHolder {
            CircleImageView avatarView;
            AppCompatImageView coverView;
            TextView titleView, genreView, authorView;
            View itemView;

            public BookViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                avatarView = itemView.findViewById(R.id.downloadedListViewCiBooksListAuthorAvatar);
                coverView = itemView.findViewById(R.id.downloadedListViewIvBooksListCover);
                titleView = itemView.findViewById(R.id.downloadedListViewTvBooksListName);
                genreView = itemView.findViewById(R.id.downloadedListViewTvBooksListGenre);
                authorView = itemView.findViewById(R.id.downloadedListViewTvBooksListAuthorName);
            }
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final BookViewHolder viewHolder = new BookViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.saved_list_adapter, parent, false));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final BookViewHolder holder, final int position) {
            // Clears the images a recycled holder still shows from an earlier book while the new
            // ones load.
            holder.avatarView.setImageBitmap(null);
            holder.coverView.setImageBitmap(null);

            // An empty or failing cover URI shows the empty-cover drawable.
            ImageLoader.getInstance().displayImage(books.get(position).getCover(),holder.coverView,new DisplayImageOptions.Builder()
                    .showImageOnFail(R.drawable.book_cover_empty)
                    .showImageForEmptyUri(R.drawable.book_cover_empty)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .displayer(new ImageDisplayer())
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build());

            ImageLoader.getInstance().displayImage(books.get(position).getAuthorAvatar(),holder.avatarView,new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build());

            holder.titleView.setText(books.get(position).getTitle());
            holder.genreView.setText(books.get(position).getGenreNames());
            holder.authorView.setText(books.get(position).getAuthor());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current adapter position is read at click time, so it stays
                    // correct after earlier rows were removed.
                    clickedPosition=holder.getAdapterPosition();
                    reloadOnRestart=true;
                    // The id is read there with getIntExtra, default 0.
                    startActivity(new Intent(getApplicationContext(), SavedBookView.class)
                            .putExtra("bookId", books.get(clickedPosition).getBookId()));
                }
            });
        }

        @Override
        public int getItemCount() {
            if (books == null)
                return 0;
            else return books.size();
        }
    }

    private void initViews(){
        //Настраиваем тулбар
        toolbar=findViewById(R.id.savedListToolBar);
        toolbar.setTitle("");
        //Над тулбаром как над actionbar
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.savedListRv);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        //Заполняем всех в RecyclerView
        loadBooks();

        //Подгружаем следующую страницу
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (!loading){
                    // Loads when the last item is visible, e.g. 7 visible rows starting at
                    // position 3 of 10 gives 10 >= 10.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        loading = true;
                        loadBooks();
                    }
                }
            }
        });
    }

    private void loadBooks(){
        // The old size is both the database offset and the start of the inserted range, e.g. 20
        // books plus a batch of 5 reports 5 items inserted at 20.
        int lastPosition = books.size();

        BookCacheDatabase db=new BookCacheDatabase(getApplicationContext());
        books.addAll(db.getSavedBooks(books.size()));
        db.close();

        //присваиваем жанры
        for (int counter=lastPosition;counter<books.size();counter++) {
            // Genre text is built as in SavedBookView: the first ";"-separated piece is skipped
            // and the rest are joined by ", ".
            String[] buf=books.get(counter).getGenres().split(";");
            //первый элемент пропускаем
            for (int counter2=1;counter2<buf.length;counter2++) {
                if (counter2==1) books.get(counter).setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(buf[counter2])));
                else books.get(counter).setGenreNames(books.get(counter).getGenreNames()+", "+getResources().getString(BookGenreResolver.getGenreNameRes(buf[counter2])));
            }
        }

        // The first call, from initViews, creates and attaches the adapter; later calls only
        // report the new rows.
        if (adapter==null) {
            adapter=new BookListAdapter();
            recyclerView.setAdapter(adapter);
        } else adapter.notifyItemRangeInserted(lastPosition,books.size()-lastPosition);

        if (lastPosition!=books.size()) loading=false;
        // An empty list hides the RecyclerView entirely.
        if (books.size()==0) recyclerView.setVisibility(View.GONE);
    }

    public void onClickSavedList (View view){
        if(view.getId() == R.id.savedListBtnBack) onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (reloadOnRestart){
            BookCacheDatabase bookCacheDatabase=new BookCacheDatabase(getApplicationContext());
            // The book opened from this list is dropped if SavedBookView deleted it.
            if (!bookCacheDatabase.isBookSaved(String.valueOf(books.get(clickedPosition).getBookId()))) {
                books.remove(clickedPosition);
                adapter.notifyItemRemoved(clickedPosition);
            }
            if (books.size()==0) recyclerView.setVisibility(View.GONE);
            bookCacheDatabase.close();
            // Cleared so a later restart without a new item click does no check.
            reloadOnRestart=false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saved_list);

        // Set up before initViews attaches the adapter, whose binding uses ImageLoader.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        //Инициализируем элементы интерфейса и загружаем список
        initViews();
    }
}
