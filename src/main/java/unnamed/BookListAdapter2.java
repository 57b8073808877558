/*
 * Feeds a RecyclerView from a list of Book objects, mixing book rows with three kinds of separator
 * rows picked from each book's view-type marker. getItemViewType maps the marker to 0–3,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it, using the filter
 * text in separator titles. Book rows load their cover and avatar through ImageLoader, open
 * BookView on tap, and toggle a bookmark: the icon flips at once, an AsyncTask posts the change,
 * and the row is rebound if the server does not answer "1". Login state and user id come from the
 * "settings" preferences.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageDisplayer;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BookListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference, not copied, so clearBooks empties the caller's list
     * as well.
     */
    private ArrayList<Book> books;
    private Typeface mediumTypeface, boldTypeface, regularTypeface;
    /**
     * Starts empty, so until setFilter is called the pro separator title begins with a lone space
     * and the usual separator shows no text.
     */
    private String filter = "";
    private Context context;

    /**
     * Uses the given typefaces as they are; nothing is loaded from assets here.
     */
    public BookListAdapter2(ArrayList<Book> books, Typeface mediumTypeface, Typeface boldTypeface,
                            Typeface regularTypeface, Context context) {
        this.books = books;
        this.mediumTypeface = mediumTypeface;
        this.boldTypeface = boldTypeface;
        this.regularTypeface = regularTypeface;
        this.context = context;
    }

    /**
     * Loads the three font files from the app's assets each time this constructor runs, so every
     * adapter built this way makes its own Typeface objects.
     */
    public BookListAdapter2(ArrayList<Book> books, Context context) {
        this.books = books;
        this.context = context;
        this.mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gilroy-Medium.otf");
        this.boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gilroy-Bold.otf");
        this.regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gilroy-Regular.otf");
    }

    /**
     * The size is read before removal because the list is empty afterwards; with 5 books, all 5
     * are removed and notifyItemRangeRemoved(0, 5) is sent.
     */
    public void clearBooks() {
        int i, l;
        l = books.size();
        if (l > 0) {
            for (i = 0; i < l; i++) {
                books.remove(0);
            }
            books.clear();

            notifyItemRangeRemoved(0, l);
        }
    }

    /**
     * Sends no notification, so separators show the new text only when they are next bound.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        if (books == null) {
            return 0;
        }
        return books.size();
    }

    /**
     * View type is decided by the book's view-type marker: 1 for the pro separator, 2 for the usual
     * separator, 3 for the promotion separator, 0 for a normal book row (no marker).
     */
    @Override
    public int getItemViewType(int position) {
        // Any other marker gives a book row, including a null marker, which String.valueOf turns
        // into the text "null".
        switch (String.valueOf(books.get(position).getViewType())) {
            case "TYPES_LIST_ADAPTER_PRO_SEPARATOR":
                return 1;
            case "TYPES_LIST_ADAPTER_USUAL_SEPARATOR":
                return 2;
            case "TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR":
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's type is the one onCreateViewHolder was given, so each cast below matches
        // the holder class built there.
        switch (holder.getItemViewType()) {
            case 0:
                final BookHolder bookHolder = (BookHolder) holder;

                // Clears the images so a recycled holder does not show the previous row's pictures
                // while the new ones load.
                bookHolder.coverImage.setImageBitmap(null);
                bookHolder.avatarImage.setImageBitmap(null);

                bookHolder.nameView.setText(books.get(position).getTitle());

                // Covers are cached on disk only, not in memory; an empty URI shows the
                // placeholder cover, and RGB_565 stores 2 bytes per pixel instead of 4.
                ImageLoader.getInstance().displayImage(books.get(position).getCover(), bookHolder.coverImage,
                        new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.book_cover_empty).cacheInMemory(false)
                                .cacheOnDisk(true)
                                .displayer(new ImageDisplayer())
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());

                // The avatar uses the same caching as the cover, but fades in over 300 ms and
                // falls back to the empty-avatar drawable.
                ImageLoader.getInstance().displayImage(books.get(position).getAuthorAvatar(), bookHolder.avatarImage,
                        new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar).cacheInMemory(false)
                                .cacheOnDisk(true)
                                .displayer(new FadeInBitmapDisplayer(300))
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());

                bookHolder.genreView.setText(books.get(position).getGenreNames());

                // When the author text is empty or a single space, getAuthorName is shown instead.
                if (books.get(position).getAuthor().isEmpty() || books.get(position).getAuthor().equals(" ") ||
                        books.get(position).getAuthor().equals("")) {
                    bookHolder.authorNameView.setText(books.get(position).getAuthorName());
                } else {
                    bookHolder.authorNameView.setText(books.get(position).getAuthor());
                }

                bookHolder.likesView.setText(books.get(position).getCoverUrl());
                bookHolder.commentsView.setText(books.get(position).getComments());
                // The raw views value goes through NumberFormatter's compact form before display.
                bookHolder.viewsView.setText(NumberFormatter.getInstance().formatCompact(books.get(position).getViews()));

                // Only the exact text "1" counts as bookmarked; any other value shows the grey
                // icon.
                if (books.get(position).getBookmarked().equals("1")) {
                    bookHolder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
                } else {
                    bookHolder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
                }

                // The login flag is read when the tap happens, not at bind time. The icon flips
                // before the request is sent, and the Book's stored flag changes only when the
                // task gets "1" back. The task receives the position captured when this row was
                // bound.
                bookHolder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

                        if (sharedPreferences.getBoolean("is_login", false)) {
                            if (books.get(position).getBookmarked().equals("1")) {
                                bookHolder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);

                                new RemoveBookmarkTask(books.get(position), position,
                                        new WeakReference<>(BookListAdapter2.this)).execute();
                            } else {
                                bookHolder.bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);

                                new AddBookmarkTask(books.get(position), position,
                                        new WeakReference<>(BookListAdapter2.this)).execute();
                            }
                        } else {
                            // Without login no request is made and the icon stays as it was.
                            SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                        }
                    }
                });

                // The Book is passed as a Parcelable extra, so the Book class must implement
                // Parcelable or this cast throws ClassCastException.
                bookHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skips opening when the list has been emptied, for example by clearBooks.
                        if (books.size() > 0) {
                            Intent intent = new Intent(context, BookView.class);
                            intent.putExtra("book", (Parcelable) books.get(position));
                            context.startActivity(intent);
                        }
                    }
                });
                break;

            //"pro" separator
            case 1:
                // The string resource is set first so getText returns it; then the filter is put
                // in front. With filter "Drama" the title reads "Drama " followed by that string.
                ProSeparatorHolder proHolder = (ProSeparatorHolder) holder;
                proHolder.titleView.setText(R.string.fromProAuthors);
                proHolder.titleView.setText(filter + " " + proHolder.titleView.getText());
                break;

            //"usual"	separator
            case 2:
                UsualSeparatorHolder usualHolder = (UsualSeparatorHolder) holder;
                usualHolder.titleView.setText(filter);
                break;

            // Type 3 reuses the pro separator layout (see onCreateViewHolder) with the promotion
            // string and no filter.
            case 3:
                ((ProSeparatorHolder) holder).titleView.setText(R.string.promotion);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for any view type other than 0 to 3; getItemViewType only ever returns
        // these.
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                holder = new BookHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.profile_view_rv_user_book, parent, false),
                        mediumTypeface, boldTypeface, regularTypeface);
                break;

            // Pro and promotion separators share one layout and holder class and differ only in
            // the title set during binding.
            case 1:
            case 3:
                holder = new ProSeparatorHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_separator_pro, parent, false));
                break;

            case 2:
                holder = new UsualSeparatorHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_separator_usual, parent, false));
                break;
        }

        return holder;
    }

    /**
     * Inner, not static, so it reads preferences through the adapter's context; it keeps the Book
     * and the bound position so its reply can update the flag or rebind that row.
     */
    private class AddBookmarkTask extends AsyncTask<Void, Void, String> {

        Book book;
        int position;
        WeakReference<BookListAdapter2> adapterRef;

        public AddBookmarkTask(Book book, int position, WeakReference<BookListAdapter2> adapterRef) {
            this.book = book;
            this.position = position;
            this.adapterRef = adapterRef;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The form carries the stored user id (an empty string if none is saved) and the book
            // id.
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            builder.addFormDataPart("user_id", sharedPreferences.getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));

            RequestBody requestBody = RequestBody.create(null, new byte[0]);

            // In OkHttp the later post call replaces the empty body set by method, so the
            // multipart form is the body that is sent.
            Request request = new Request.Builder()
                    .url("https://www.books.example/api/bookmark_add.php")
                    .method("POST", requestBody)
                    .post(builder.build())
                    .build();

            Response response;

            try {
                // Runs synchronously on the task's background thread. A 200 reply returns its body
                // text; any other code or an IOException returns "".
                response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String r = "";
                    if (response.body() != null) {
                        r = response.body().string();
                        // Closing the body releases the connection once the text has been read.
                        response.body().close();
                    }

                    return r;
                } else {
                    Log.e("resp", " " + "\n" + "code " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }

                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // Any reply but "1" rebinds the row so the icon set in the click handler returns to
            // the stored state, which only "1" changes.
            if (!response.equals("1")) {
                if (adapterRef != null) {
                    adapterRef.get().notifyItemChanged(position);
                }
            } else {
                // On "1" the Book's flag becomes "1", so later binds show red and the next tap
                // sends a removal.
                if (response.equals("1")) {
                    book.setBookmarked("1");
                }
            }
        }
    }

    /**
     * Mirrors AddBookmarkTask with the removal endpoint; on success the Book's flag becomes "0".
     */
    private class RemoveBookmarkTask extends AsyncTask<Void, Void, String> {

        Book book;
        int position;
        WeakReference<BookListAdapter2> adapterRef;

        public RemoveBookmarkTask(Book book, int position, WeakReference<BookListAdapter2> adapterRef) {
            this.book = book;
            this.position = position;
            this.adapterRef = adapterRef;
        }

        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

            SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            builder.addFormDataPart("user_id", sharedPreferences.getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));

            RequestBody requestBody = RequestBody.create(null, new byte[0]);

            Request request = new Request.Builder()
                    .url("https://www.books.example/api/bookmark_un_add.php")
                    .method("POST", requestBody)
                    .post(builder.build())
                    .build();

            Response response;

            try {
                response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String r = "";
                    if (response.body() != null) {
                        r = response.body().string();
                        response.body().close();
                    }

                    return r;
                } else {
                    Log.e("resp", " " + "\n" + "code " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }

                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response) {
            // Any other reply, including the "" returned on errors, rebinds the row; the Book
            // still holds "1", so the red icon comes back.
            if (!response.equals("1")) {
                if (adapterRef != null) {
                    adapterRef.get().notifyItemChanged(position);
                }
            } else {
                if (response.equals("1")) {
                    book.setBookmarked("0");
                }
            }
        }
    }

    /**
     * Looks each view up once per inflated row; the title gets the bold face, the genre the
     * regular face, and the author and three counters the medium face.
     */
    public static class BookHolder extends RecyclerView.ViewHolder {

        AppCompatImageView coverImage, bookmarkButton;
        CircleImageView avatarImage;
        TextView nameView, genreView, authorNameView, likesView, commentsView, viewsView;
        RelativeLayout rootLayout;

        public BookHolder(View itemView, Typeface mediumTypeface, Typeface boldTypeface, Typeface regularTypeface) {
            super(itemView);

            coverImage = itemView.findViewById(R.id.profileViewIvBooksListCover);
            avatarImage = itemView.findViewById(R.id.profileViewCiBooksListAuthorAvatar);
            nameView = itemView.findViewById(R.id.profileViewTvBooksListName);
            genreView = itemView.findViewById(R.id.profileViewTvBooksListGenre);
            authorNameView = itemView.findViewById(R.id.profileViewTvBooksListAuthorName);
            likesView = itemView.findViewById(R.id.profileViewTvBooksListLikesCounter);
            commentsView = itemView.findViewById(R.id.profileViewTvBooksListCommentsCounter);
            viewsView = itemView.findViewById(R.id.profileViewTvBooksListViewsCounter);
            rootLayout = itemView.findViewById(R.id.profileViewRlBooksListRoot);
            bookmarkButton = itemView.findViewById(R.id.profileViewIvBooksListBookmark);

            nameView.setTypeface(boldTypeface);
            genreView.setTypeface(regularTypeface);
            authorNameView.setTypeface(mediumTypeface);
            likesView.setTypeface(mediumTypeface);
            commentsView.setTypeface(mediumTypeface);
            viewsView.setTypeface(mediumTypeface);
        }
    }

    /**
     * Serves both view type 1 and view type 3.
     */
    public static class ProSeparatorHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public ProSeparatorHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.separatorProTitle);
        }
    }

    /**
     * Serves only view type 2, whose title is the bare filter text.
     */
    public static class UsualSeparatorHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public UsualSeparatorHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.separatorUsualTitle);
        }
    }
}
