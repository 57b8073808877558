/*
 * Shows a list of Book items in a RecyclerView. Each row has a cover, an author avatar, text
 * counters and a bookmark toggle, and tapping a row opens BookView with that Book as a Parcelable
 * extra. When an ItemTouchHelper is set, a long press on the sort button starts a drag. onItemMove
 * then reorders the list, and onDragFinished passes the whole list to the OrderChangeListener.
 * Bookmark taps change the icon at once and start an AsyncTask that posts to the server. On a
 * reply other than "1", the task rebinds the row from the unchanged Book flag.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.book.BookView;
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageDisplayer;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> implements ItemTouchAdapter
{
    /**
     * The caller's list itself, stored without copying, so removals and reordering here also
     * change the caller's list.
     */
    private ArrayList<Book> books;
    /**
     * A non-null helper shows the sort handle and the promo strip in each row.
     */
    private ItemTouchHelper itemTouchHelper;
    private OrderChangeListener orderListener;
    private Context context;
    private Typeface fontMedium;
    private Typeface fontBold;
    private Typeface fontRegular;

    /**
     * Loads three typefaces from assets on every construction. The constructor that takes
     * typefaces reuses fonts already loaded.
     */
    public BookAdapter(ArrayList<Book> books, Context context)
    {
        this.books = books;
        this.context = context;
        fontMedium = Typeface.createFromAsset(context.getAssets(),"fonts/Gilroy-Medium.otf");
        fontBold = Typeface.createFromAsset(context.getAssets(),"fonts/Gilroy-Bold.otf");
        fontRegular = Typeface.createFromAsset(context.getAssets(),"fonts/Gilroy-Regular.otf");
    }

    @Override
    public void onDragFinished() {
        if (orderListener != null) {
            orderListener.onOrderChanged(books);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes the book from the shared list and animates only that row away.
        books.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //Готовим данные для перемещения
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(books, i, i + 1);
            }
        } else {

            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(books, i, i - 1);
            }
        }

        //Готовим UI к изменению порядка
        notifyItemMoved(fromPosition,toPosition);
        return true;
    }

    public void clearBooks()
    {
        // The size is taken before emptying the list, because notifyItemRangeRemoved needs the
        // number of rows that existed. An empty list sends no notification.
        int size = books.size();
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                books.remove(0);
            }
            books.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as zero rows.
        if (books == null)
        {
            return 0;
        }
        return books.size();
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, final int position)
    {
        // Recycled holders still carry the previous row's bitmaps, so both images are cleared
        // before the loader replaces them.
        holder.ivCover.setImageBitmap(null);
        holder.ivAvatar.setImageBitmap(null);
        holder.tvName.setText(books.get(position).getTitle());
        // Covers are cached on disk but not in memory, and RGB_565 uses two bytes per pixel where
        // ARGB_8888 uses four.
        ImageLoader.getInstance().displayImage(books.get(position).getCover(), holder.ivCover,
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.book_cover_empty)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .displayer(new ImageDisplayer())
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
        ImageLoader.getInstance().displayImage(books.get(position).getAuthorAvatar(), holder.ivAvatar,
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.empty_avatar)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
        holder.tvGenre.setText(books.get(position).getGenreNames());
        // An empty author, or one made of a single space, falls back to getAuthorName. For
        // example, an author of " " shows the author name instead.
        if (books.get(position).getAuthor().isEmpty() ||
                books.get(position).getAuthor().equals(" ") ||
                books.get(position).getAuthor().equals(""))
        {
            holder.tvAuthorName.setText(books.get(position).getAuthorName());
        } else {
            holder.tvAuthorName.setText(books.get(position).getAuthor());
        }
        holder.tvLikes.setText(books.get(position).getCoverUrl());
        holder.tvComments.setText(books.get(position).getComments());
        holder.tvViews.setText(NumberFormatter.getInstance().formatCompact(books.get(position).getViews()));
        // Only the exact string "1" counts as bookmarked, and any other value shows the grey icon.
        if (books.get(position).getBookmarked().equals("1"))
        {
            holder.ivBookmark.setImageResource(R.drawable.ic_bookmark_red_15_20);
        } else {
            holder.ivBookmark.setImageResource(R.drawable.ic_bookmark_grey_15_20);
        }
        holder.ivBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
                // The "is_login" flag in the "settings" preferences decides whether to toggle the
                // bookmark. A logged-out user gets a snackbar and nothing changes.
                if (sp.getBoolean("is_login", false)) {
                    // The position is read at click time, because rows may have moved since
                    // binding. NO_POSITION, which occurs while layout is pending, makes the click
                    // do nothing.
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION)
                    {
                        return;
                    }
                    // The icon flips before the server replies and the Book flag is left
                    // unchanged. The task either updates the flag on success or rebinds the row,
                    // which redraws the icon from the old flag.
                    if (books.get(pos).getBookmarked().equals("1"))
                    {
                        holder.ivBookmark.setImageResource(R.drawable.ic_bookmark_grey_15_20);
                        new BookmarkRemoveTask(books.get(pos), pos, new WeakReference<>(BookAdapter.this)).execute();
                    } else {
                        holder.ivBookmark.setImageResource(R.drawable.ic_bookmark_red_15_20);
                        new BookmarkAddTask(books.get(pos), pos, new WeakReference<>(BookAdapter.this)).execute();
                    }
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                }
            }
        });
        holder.rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // Guards against a click on a row that is being removed or a list that has just
                // been emptied.
                if (books.size() > 0 && pos != RecyclerView.NO_POSITION)
                {
                    Intent intent = new Intent(context, BookView.class);
                    // The cast requires Book to implement Parcelable, or the click throws
                    // ClassCastException.
                    intent.putExtra("book", (Parcelable) books.get(pos));
                    context.startActivity(intent);
                }
            }
        });
        if (itemTouchHelper != null) {
            holder.btnSort.setVisibility(View.VISIBLE);
            //Прослушиваем нажатие на кнопку
            holder.btnSort.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Starts the drag on this holder and vibrates for 35 ms if a vibrator exists.
                    // Returning false leaves the long click unconsumed.
                    itemTouchHelper.startDrag(holder);
                    Vibrator vibrator = (Vibrator) GlobalApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator!=null)
                    {
                        vibrator.vibrate(35);
                    }
                    return false;
                }
            });

            // A non-empty getLastUpdated value shows the promo strip. "access" shows promoExpireAt
            // followed by a space and the getTranslator value, and "waiting" shows
            // waitingModeration. Any other value leaves the recycled text as it was.
            if (!books.get(position).getLastUpdated().isEmpty())
            {
                switch (books.get(position).getLastUpdated())
                {
                    case "access":
                        holder.tvPromoText.setText(R.string.promoExpireAt);
                        holder.tvPromoText.setText(holder.tvPromoText.getText()+" "+ books.get(position).getTranslator());
                        break;
                    case "waiting":
                        holder.tvPromoText.setText(R.string.waitingModeration);
                        break;
                }

                // The promo icon is loaded from the URL that getEditor returns, with the loader's
                // default options.
                ImageLoader.getInstance().displayImage(books.get(position).getEditor(), holder.ivPromoIcon);
                holder.flPromo.setVisibility(View.VISIBLE);
            } else {
                holder.flPromo.setVisibility(View.GONE);
            }

        } else {
            holder.btnSort.setVisibility(View.GONE);
        }
    }



    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row view itself. Passing parent only
        // supplies layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_view_rv_user_book, parent, false);
        return new BookViewHolder(v, fontMedium, fontBold, fontRegular);
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setListener(OrderChangeListener orderListener) {
        this.orderListener = orderListener;
    }

    public BookAdapter(ArrayList<Book> books, Context context, ItemTouchHelper helper)
    {
        this.books = books;
        this.context = context;
        itemTouchHelper = helper;
        fontMedium = Typeface.createFromAsset(context.getAssets(),"fonts/Gilroy-Medium.otf");
        fontBold = Typeface.createFromAsset(context.getAssets(),"fonts/Gilroy-Bold.otf");
        fontRegular = Typeface.createFromAsset(context.getAssets(),"fonts/Gilroy-Regular.otf");
    }

    /**
     * Takes typefaces already loaded, so creating the adapter does no asset reads.
     */
    public BookAdapter(ArrayList<Book> books, Typeface fontMedium, Typeface fontBold, Typeface fontRegular, Context context)
    {
        this.books = books;
        this.fontMedium = fontMedium;
        this.fontBold = fontBold;
        this.fontRegular = fontRegular;
        this.context = context;
    }

    /**
     * Looks up every row view once per holder and applies the typefaces, so binding only sets
     * content.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder
    {

        AppCompatImageView ivCover;
        CircleImageView ivAvatar;
        TextView tvName;
        TextView tvGenre;
        TextView tvAuthorName;
        TextView tvLikes;
        TextView tvComments;
        TextView tvViews;
        RelativeLayout rlRoot;
        AppCompatImageView ivBookmark;
        ImageButton btnSort;
        FrameLayout flPromo;
        TextView tvPromoText;
        ImageView ivPromoIcon;

        public BookViewHolder(View itemView, Typeface fontMedium, Typeface fontBold, Typeface fontRegular)
        {
            super(itemView);
            ivCover = itemView.findViewById(R.id.profileViewIvBooksListCover);
            ivAvatar = itemView.findViewById(R.id.profileViewCiBooksListAuthorAvatar);
            tvName = itemView.findViewById(R.id.profileViewTvBooksListName);
            tvGenre = itemView.findViewById(R.id.profileViewTvBooksListGenre);
            tvAuthorName = itemView.findViewById(R.id.profileViewTvBooksListAuthorName);
            tvLikes = itemView.findViewById(R.id.profileViewTvBooksListLikesCounter);
            tvComments = itemView.findViewById(R.id.profileViewTvBooksListCommentsCounter);
            tvViews = itemView.findViewById(R.id.profileViewTvBooksListViewsCounter);
            rlRoot = itemView.findViewById(R.id.profileViewRlBooksListRoot);
            ivBookmark = itemView.findViewById(R.id.profileViewIvBooksListBookmark);
            btnSort = itemView.findViewById(R.id.booksListItemBtnSort);
            flPromo = itemView.findViewById(R.id.profileViewFlPromoStatus);
            ivPromoIcon = itemView.findViewById(R.id.profileViewIvPromoIcon);
            tvPromoText = itemView.findViewById(R.id.profileViewTvPromoText);
            tvName.setTypeface(fontBold);
            tvGenre.setTypeface(fontRegular);
            tvAuthorName.setTypeface(fontMedium);
            tvLikes.setTypeface(fontMedium);
            tvComments.setTypeface(fontMedium);
            tvViews.setTypeface(fontMedium);
        }

    }

    /**
     * Adds a bookmark on the server. position is the adapter position at click time and is used
     * unchanged when the row is rebound after a failure.
     */
    private class BookmarkAddTask extends AsyncTask<Void, Void, String> {

        Book book;
        int position;
        WeakReference<BookAdapter> adapterRef;

        public BookmarkAddTask(Book book, int position, WeakReference<BookAdapter> adapterRef)
        {
            this.book = book;
            this.position = position;
            this.adapterRef = adapterRef;
        }

        /**
         * Sends a multipart form with user_id and book_id. user_id comes from the "id" preference
         * and is an empty string when that preference is missing. Returns the response body, or ""
         * on a non-200 code or an IOException.
         */
        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String responseString = "", url = "https://www.reader-app.example/api/bookmark_add.php";
            builder
                    .addFormDataPart("user_id", sp.getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));
            RequestBody body = builder.build();
            RequestBody emptyBody = RequestBody.create(null, new byte[0]);
            // In OkHttp, post(body) sets the method and body again, so the request goes out with
            // the multipart body in place of the empty one.
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", emptyBody)
                    .post(body)
                    .build();
            try
            {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // On a non-200 code the body is closed so the connection is released, and ""
                // signals failure.
                if (response.code() != 200)
                {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                    {
                        response.body().close();
                    }
                    return "";
                }

                if (response.body() != null)
                {
                    // string() reads the whole body into memory, and the body is then closed.
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact reply "1" counts as success and marks the Book bookmarked. Any other
            // reply rebinds the row, which turns the icon back to grey from the unchanged flag.
            if (!result.equals("1"))
            {
                if (adapterRef != null)
                {
                    adapterRef.get().notifyItemChanged(position);
                }
            } else {
                if (result.equals("1"))
                {
                    book.setBookmarked("1");
                }
            }
        }
    }

    /**
     * Mirrors BookmarkAddTask against the removal endpoint. On success it stores "0", and on
     * failure the rebind restores the red icon.
     */
    private class BookmarkRemoveTask extends AsyncTask<Void, Void, String> {

        Book book;
        int position;
        WeakReference<BookAdapter> adapterRef;

        public BookmarkRemoveTask(Book book, int position, WeakReference<BookAdapter> adapterRef)
        {
            this.book = book;
            this.position = position;
            this.adapterRef = adapterRef;
        }

        /**
         * Builds the same user_id and book_id form as the add task and returns "" on a non-200
         * code or an IOException.
         */
        @Override
        protected String doInBackground(Void... voids) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String responseString = "", url = "https://www.reader-app.example/api/bookmark_un_add.php";
            builder
                    .addFormDataPart("user_id", sp.getString("id", ""))
                    .addFormDataPart("book_id", String.valueOf(book.getBookId()));
            RequestBody body = builder.build();
            RequestBody emptyBody = RequestBody.create(null, new byte[0]);
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", emptyBody)
                    .post(body)
                    .build();
            try
            {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200)
                {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null)
                    {
                        response.body().close();
                    }
                    return "";
                }

                if (response.body() != null)
                {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            // Any reply other than "1", including the "" from a failed call, redraws the row from
            // the Book flag, which is still "1".
            if (!result.equals("1"))
            {
                if (adapterRef != null)
                {
                    adapterRef.get().notifyItemChanged(position);
                }
            } else
            {
                if (result.equals("1"))
                {
                    book.setBookmarked("0");
                }
            }
        }
    }
}
