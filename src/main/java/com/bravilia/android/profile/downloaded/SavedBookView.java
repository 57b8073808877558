/*
 * Shows one book read back from the local book cache database and lets the user read it, open its
 * online page, or delete the saved copy. onCreate sets the layout, then initViews finds the views,
 * loads the book and its chapters by the integer "bookId" extra, and calls bindBook to fill the
 * views. The delete menu item asks for confirmation, then DeleteBookTask removes the book off the
 * main thread and closes the screen. The read button resumes at the chapter index kept in the
 * "position_in_books" preferences under "book_id_" plus the book id.
 */
package com.bravilia.android.profile.downloaded;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.book.readBook.ReadBookView;
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.autolink.AutoLinkTextView;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ImageDisplayer;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import unnamed.BookGenreResolver;

public class SavedBookView extends AppCompatActivity {
    Toolbar toolbar;
    Book book;
    String bookId;

    TextView titleView, genresView, statusView, limitsView, timeView, authorNameView;
    ImageView coverView;
    CircleImageView authorAvatarView;
    AutoLinkTextView descriptionView;
    RelativeLayout progressLayout;

    /**
     * Shows the progress overlay, deletes the book whose id is passed as the single parameter
     * using its own database handle, then finishes the activity; the overlay is never hidden again
     * because the screen closes.
     */
    private class DeleteBookTask extends AsyncTask<String,Void,Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            BookCacheDatabase db=new BookCacheDatabase(getApplicationContext());
            db.deleteBook(params[0]);
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Returning to SavedList lets its onRestart see that the book is no longer saved and
            // drop it from the list.
            finish();
        }
    }

    /**
     * Only the delete item is handled; the deletion starts only from the positive button, and the
     * negative button just dismisses the dialog.
     */
    public void onClickSaveBookViewMenu(MenuItem menuItem){
        if (menuItem.getItemId() == R.id.savedBookViewBtnDeleteBook){
            AlertDialog deleteDialog=new AlertDialog.Builder(this)
                    .setTitle(R.string.editChaptersMenuDeleteBook)
                    .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteBookTask().execute(bookId);
                        }
                    })
                    .setNegativeButton(R.string.commentEditNo,null)
                    .create();
            deleteDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saved_book_view_menu,menu);

        // Below Lollipop the toolbar's overflow icon is replaced with the white menu drawable.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));
        }

        return true;
    }

    public void onClickSavedBookView (View view){
        switch (view.getId()){
            case R.id.savedBookViewBtnRead:
                // With no stored entry for this book the index is 0, the first chapter;
                // startReading resets an index past the end.
                int currentPositionInBook=getSharedPreferences("position_in_books",MODE_PRIVATE)
                        .getInt("book_id_"+book.getBookId(),0);
                startReading(currentPositionInBook);
                break;
            case R.id.savedBookViewBtnBookPage:
                //Если есть подключение к интернету открываем страницу книги
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                // BookView opens only when there is an active network that is connected or
                // connecting; otherwise the click does nothing. The Book passed carries only the
                // book id and user id.
                if (connectivityManager!=null) {
                    NetworkInfo activeInternetInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeInternetInfo!=null) {
                        if (activeInternetInfo.isConnectedOrConnecting())
                            startActivity(new Intent(getApplicationContext(), BookView.class)
                                    .putExtra("book", new Book(book.getBookId(), book.getUserId())));
                    }
                }
                break;
            case R.id.savedBookViewBtnBack:
                onBackPressed();
                break;
        }
    }

    /**
     * With no chapters a snackbar is shown instead of opening the reader. An index at or past the
     * chapter count starts from chapter 0, e.g. a stored 7 with 5 chapters opens chapter 0. The
     * whole book, chapters included, goes to ReadBookView with isFullLoadBook set.
     */
    private void startReading(int position){
        if (book.getChapters().size()>0) {
            if (position >= book.getChapters().size()) position = 0;
            book.setLocked(true);
            startActivity(new Intent(getApplicationContext(), ReadBookView.class)
                    .putExtra("numberChapter", position)
                    .putExtra("isFullLoadBook", true)
                    .putExtra("book", book));
        } else SnackbarHelper.getInstance().showSnackbar(titleView.getRootView(),R.string.emptyBook);
    }

    private void initViews(){
        //Настраиваем тулбар
        toolbar=findViewById(R.id.savedBookViewToolBar);
        toolbar.setTitle("");
        //Над тулбаром как над actionbar
        setSupportActionBar(toolbar);

        //TextViews
        titleView=findViewById(R.id.savedBookViewTvTitle);
        genresView=findViewById(R.id.savedBookViewTvGenres);
        statusView=findViewById(R.id.savedBookViewContentTvStatusDescription);
        limitsView=findViewById(R.id.savedBookViewContentTvLimitsDescription);
        timeView=findViewById(R.id.savedBookViewContentTvTimeDescription);
        authorNameView=findViewById(R.id.savedBookViewTvAuthorName);
        descriptionView=findViewById(R.id.savedBookViewTvDescription);

        //ImageViews
        coverView=findViewById(R.id.savedBookViewContentCoverBook);
        authorAvatarView=findViewById(R.id.savedBookViewCvAuthorAvatar);

        progressLayout=findViewById(R.id.savedBookViewRlPb);

        //Читаем id книги из Intent
        if (getIntent().getExtras()!=null){
            // The id arrives as an int extra, default 0, and is turned into a string for the
            // database lookups. When the intent has no extras nothing is loaded and the views keep
            // their layout contents.
            bookId = String.valueOf(getIntent().getIntExtra("bookId", 0));
            //Читаем книгу из локальной базы
            BookCacheDatabase db=new BookCacheDatabase(getApplicationContext());
            book = db.getSavedBook(bookId);
            // Chapters are read separately and attached to the book; startReading depends on this
            // list.
            book.setChapters(db.getSavedChapters(bookId));
            db.close();

            bindBook();
        }
    }

    /**
     * The raw work status and age flag are overwritten with display strings, so bindBook must run
     * only once per loaded book.
     */
    private void bindBook(){
        // Nothing is bound when the database returned no book.
        if (book != null) {
            titleView.setText(book.getTitle());
            authorNameView.setText(book.getAuthor());
            descriptionView.setText(book.getSummary());

            //Статус (в каком написании)
            if (book.getWorkStatus().equals("complete")) book.setWorkStatus(getResources().getString(R.string.bookViewContentTextStatusComplete));
            else book.setWorkStatus(getResources().getString(R.string.bookViewContentTextStatusInWork));
            // Any status other than "complete" is shown as in work.
            statusView.setText(book.getWorkStatus());

            //Ограничение пользователей
            if (book.getAgeStatus().equals("1")) book.setAgeStatus(getResources().getString(R.string.bookViewContentTextAgeStatusYes));
            else book.setAgeStatus(getResources().getString(R.string.bookViewContentTextAgeStatusNo));
            // Only the flag "1" counts as age restricted.
            limitsView.setText(book.getAgeStatus());

            //жанры
            String[] buf=book.getGenres().split(";");
            //первый элемент пропускаем
            for (int counter=1;counter<buf.length;counter++) {
                // The first ";"-separated piece is skipped and the rest become localized names
                // joined by ", ", e.g. "x;3;7" gives the names for 3 and 7 as "A, B". With fewer
                // than two pieces the genre names stay as the Book already had them.
                if (counter==1) book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(buf[counter])));
                else book.setGenreNames(book.getGenreNames()+", "+getResources().getString(BookGenreResolver.getGenreNameRes(buf[counter])));
            }
            genresView.setText(book.getGenreNames());

            //время чтения
            timeView.setText(DateFormatter.getInstance().formatReadingTime(book.getTimeRead(),getApplicationContext()));

            //Аватарка
            ImageLoader.getInstance().displayImage(book.getAuthorAvatar(),authorAvatarView,new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build());

            //Загружаем обложку
            if (!book.getCover().isEmpty())
                ImageLoader.getInstance().displayImage(book.getCover(),coverView,new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.book_cover_empty)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .displayer(new ImageDisplayer())
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initViews, whose findViewById calls look in this layout.
        setContentView(R.layout.saved_book_view);

        //Инициализируем элементы интерфейса и загружаем книгу
        initViews();
    }
}
