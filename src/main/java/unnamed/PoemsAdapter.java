/*
 * Shows a list of BookSummary2 rows in a RecyclerView and lets the user reorder them by dragging a
 * handle, remove them by swiping, and toggle a bookmark on each. Each bind resets a recycled row
 * to its plain look, then switches to white text over a cover image when the item has a cover URL.
 * The drag handle and promotion strip are only set up once an ItemTouchHelper has been supplied.
 * Bookmark taps flip the icon and the item's flag at once, then post the change with an AsyncTask,
 * which restores the previous flag and rebinds the row if the request gives back an empty
 * response.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PoemsAdapter extends RecyclerView.Adapter<PoemsAdapter.PoemViewHolder> implements ItemTouchAdapter {

    /**
     * The caller's list, held by reference, so removals, swaps and bookmark flag changes made here
     * are visible to the caller and to onOrderChanged.
     */
    private ArrayList<BookSummary2> poems;
    private final PoemClickListener clickListener;
    private AsyncTask bookmarkTask;
    private OrderChangeListener listener;
    /**
     * When non-null, onBindViewHolder shows the sort handle and the promotion strip; rows bound
     * before it was set keep their old look until rebound.
     */
    private ItemTouchHelper itemTouchHelper;

    public PoemsAdapter(ArrayList<BookSummary2> poems, PoemClickListener poemClickListener) {
        this.poems = poems;
        this.clickListener = poemClickListener;
    }

    @Override
    public void onDragFinished() {
        if (listener != null) {
            // The listener receives the whole reordered list once per drag instead of once per
            // intermediate move.
            listener.onOrderChanged(poems);
        }
    }

    @Override
    public void onItemDismiss(int position) {
        // The position must be valid in poems, or remove throws before the RecyclerView is
        // notified.
        poems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moving by adjacent swaps shifts the items in between by one place; for [A,B,C,D] moving
        // 1 to 3, swap(1,2) gives [A,C,B,D] and swap(2,3) gives [A,C,D,B].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(poems, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(poems, i, i - 1);
            }
        }
        // This fires only one move notification, matching the single item that changed place. The
        // order listener is not told here; it is notified through onDragFinished.
        notifyItemMoved(fromPosition, toPosition);
        // Returning true reports the move as accepted to the ItemTouchHelper.
        return true;
    }

    @Override
    public PoemsAdapter.PoemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent because the RecyclerView attaches
        // it itself.
        return new PoemsAdapter.PoemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.poems_list_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(final PoemViewHolder holder, final int position) {
        holder.bind(poems.get(position), clickListener, position);
        // Without a helper the sort handle, promotion strip and row height are not touched here.
        if (itemTouchHelper != null) {
            holder.sortButton.setVisibility(View.VISIBLE);
            holder.sortButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The drag starts from a long press on the handle; returning false reports the
                    // long click as not consumed.
                    itemTouchHelper.startDrag(holder);
                    // A 35 ms vibration marks the start of the drag; getSystemService may return
                    // null, hence the check.
                    Vibrator vibrator = (Vibrator) GlobalApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(35);
                    }
                    return false;
                }
            });

            // A non-empty subtitle turns on the promotion strip; the subtitle must be non-null or
            // isEmpty throws.
            if (!poems.get(position).getSubtitle().isEmpty()) {
                // The promo icon is cleared first so a recycled row does not show the previous
                // item's icon while the new image loads.
                holder.promoIcon.setImageBitmap(null);
                // Only "access" and "waiting" set the promotion text; any other subtitle leaves
                // promoText as it was.
                switch (poems.get(position).getSubtitle()) {
                    case "access":
                        holder.promoText.setText(R.string.promoExpireAt);
                        // The localized prefix is read back from the view and the description is
                        // appended after a space.
                        holder.promoText.setText(holder.promoText.getText() + " " + poems.get(position).getDescription());
                        break;
                    case "waiting":
                        holder.promoText.setText(R.string.waitingModeration);
                        break;
                }
                // The publisher value is used as the image URI for the promotion icon.
                ImageLoader.getInstance().displayImage(poems.get(position).getPublisher(), holder.promoIcon);
                holder.promoStatus.setVisibility(View.VISIBLE);
                // The row grows from 245 dp to 280 dp, leaving 35 dp of extra height for the
                // promotion strip.
                holder.mainLayout.getLayoutParams().height = (int) DensityUtil.dpToPx(280);
            } else {
                holder.promoStatus.setVisibility(View.GONE);
                holder.mainLayout.getLayoutParams().height = (int) DensityUtil.dpToPx(245);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        if (poems == null) return 0;
        return poems.size();
    }

    public interface PoemClickListener {
        void onPoemClick(BookSummary2 poem, int position);
    }

    public void setItemTouchHelper(ItemTouchHelper itemTouchHelper) {
        this.itemTouchHelper = itemTouchHelper;
    }

    public void setListener(OrderChangeListener listener) {
        this.listener = listener;
    }

    /**
     * An inner class, so its click handlers can reach the adapter's bookmarkTask and poems.
     */
    public class PoemViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        View coverMask;
        TextView title, text, authorName, likesCounter, commentsCounter, viewsCounter, promoText;
        CircleImageView avatar;
        ImageView likesIcon, commentsIcon, viewsIcon, promoIcon;
        ImageButton bookmarkButton, sortButton;
        FrameLayout promoStatus;
        RelativeLayout mainLayout;
        int lastPosition, colorWhite, colorCharcoal, colorCoolGrey, colorSilver;
        DisplayImageOptions options;

        public PoemViewHolder(final View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.adapterPoemsListCover);
            coverMask = itemView.findViewById(R.id.adapterPoemsListCoverMask);
            title = itemView.findViewById(R.id.adapterPoemsListTvTitle);
            text = itemView.findViewById(R.id.adapterPoemsListTvText);
            avatar = itemView.findViewById(R.id.adapterPoemsListCvAuthorAvatar);
            authorName = itemView.findViewById(R.id.adapterPoemsListTvAuthorName);
            likesIcon = itemView.findViewById(R.id.adapterPoemsIvBooksListLikes);
            likesCounter = itemView.findViewById(R.id.adapterPoemsTvBooksListLikesCounter);
            commentsIcon = itemView.findViewById(R.id.adapterPoemsIvBooksListComments);
            commentsCounter = itemView.findViewById(R.id.adapterPoemsTvBooksListCommentsCounter);
            viewsIcon = itemView.findViewById(R.id.adapterPoemsIvBooksListViews);
            viewsCounter = itemView.findViewById(R.id.adapterPoemsTvBooksListViewsCounter);
            bookmarkButton = itemView.findViewById(R.id.adapterPoemsListIvBooksListBookmark);
            sortButton = itemView.findViewById(R.id.poemsListItemBtnSort);
            promoText = itemView.findViewById(R.id.profileViewTvPromoText);
            promoStatus = itemView.findViewById(R.id.profileViewFlPromoStatus);
            mainLayout = itemView.findViewById(R.id.adapterPoemsListMain);
            promoIcon = itemView.findViewById(R.id.profileViewIvPromoIcon);

            // Colors are resolved once per holder and reused on every bind.
            colorWhite = itemView.getContext().getApplicationContext().getResources().getColor(R.color.white);
            colorCharcoal = itemView.getContext().getApplicationContext().getResources().getColor(R.color.charcoal_grey);
            colorCoolGrey = itemView.getContext().getApplicationContext().getResources().getColor(R.color.cool_grey);
            colorSilver = itemView.getContext().getApplicationContext().getResources().getColor(R.color.silver);
        }

        /**
         * Every view whose look depends on the cover is reset to the no-cover palette first,
         * because holders are recycled and may still carry a previous item's white text or cover.
         */
        private void bind(final BookSummary2 poem, final PoemClickListener listener, final int position) {
            cover.setImageBitmap(null);
            avatar.setImageBitmap(null);
            cover.setVisibility(View.GONE);
            coverMask.setVisibility(View.GONE);
            title.setTextColor(colorCharcoal);
            text.setTextColor(colorCharcoal);
            promoText.setTextColor(colorCharcoal);
            authorName.setTextColor(colorCoolGrey);
            likesIcon.setColorFilter(colorSilver);
            commentsIcon.setColorFilter(colorSilver);
            viewsIcon.setColorFilter(colorSilver);

            // The cover URL must be non-null; an empty one keeps the cover hidden and the dark
            // text.
            if (!poem.getCoverUrl().isEmpty()) {

                // Cover options are built once per holder and reused, while avatar options below
                // are built anew on every bind.
                if (options == null) {
                    options = new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.cover_preload_white)
                            .displayer(new FadeInBitmapDisplayer(300))
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                }

                ImageLoader.getInstance().displayImage(poem.getCoverUrl(), cover, options);
                cover.setVisibility(View.VISIBLE);
                coverMask.setVisibility(View.VISIBLE);
                title.setTextColor(colorWhite);
                text.setTextColor(colorWhite);
                promoText.setTextColor(colorWhite);
                authorName.setTextColor(colorWhite);
                likesIcon.setColorFilter(colorWhite);
                commentsIcon.setColorFilter(colorWhite);
                viewsIcon.setColorFilter(colorWhite);
                viewsIcon.setColorFilter(colorWhite);
            }

            title.setText(poem.getTitle());
            text.setText(poem.getText());
            authorName.setText(poem.getUserLastName());
            likesCounter.setText(poem.getLikes());
            // Only the view count is compact-formatted; likes and comments are shown as given.
            viewsCounter.setText(NumberFormatter.getInstance().formatCompact(poem.getViews()));
            commentsCounter.setText(poem.getCommentsCount());
            ImageLoader.getInstance().displayImage(poem.getUserAvatar(), avatar, new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.empty_avatar)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build());

            // The bookmark flag is a string where "1" means bookmarked and anything else means
            // not; it must be non-null.
            if (poem.getBookmarked().equals("1")) {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
            }

            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bookmarking needs the "is_login" flag in the "settings" preferences; without
                    // it only a not-logged-in snackbar is shown.
                    if (bookmarkButton.getContext().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                        // Only one bookmark request is tracked per adapter. Starting a new one
                        // cancels the previous one without interrupting it, so its network call
                        // may still finish, and its onCancelled still runs the rollback.
                        if (bookmarkTask != null) {
                            bookmarkTask.cancel(false);
                        }
                        // The icon and flag flip before the request finishes; setBookmarked runs
                        // on the main thread right after execute, so it always lands before the
                        // task's onPostExecute or onCancelled can roll it back.
                        if (poem.getBookmarked().equals("1")) {
                            bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
                            // The user id comes from the "settings" preferences and is sent as an
                            // empty string if none is stored.
                            bookmarkTask = new RemoveBookmarkTask(poem, position, bookmarkButton.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")).execute();
                            poem.setBookmarked("0");
                        } else {
                            bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
                            bookmarkTask = new AddBookmarkTask(poem, position, bookmarkButton.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")).execute();
                            poem.setBookmarked("1");
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This passes the row's current adapter position, if it still has one.
                    int current = getAdapterPosition();
                    if (current != RecyclerView.NO_POSITION) {
                        listener.onPoemClick(poem, current);
                    }

                }
            });

        }

    }

    /**
     * Posts a form with poem_id and user_id to add a bookmark, returning the response body, or an
     * empty string on a non-200 code, a missing body or an IOException.
     */
    private class AddBookmarkTask extends AsyncTask<Void, Void, String> {

        BookSummary2 poem;
        int position;
        String userId;

        public AddBookmarkTask(BookSummary2 poem, int position, String userId) {
            this.poem = poem;
            this.position = position;
            this.userId = userId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("poem_id", poem.getId()).addFormDataPart("user_id", userId);
            // The later post call replaces the empty body set by method, so the multipart form is
            // what gets sent.
            Request request = new Request.Builder().url("https://www.poetryhub.example/api/bookmark_add_poem.php").method("POST", RequestBody.create(null, new byte[0])).post(bodyBuilder.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A non-200 response returns the empty string, which onPostExecute treats as
                // failure.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return responseString;
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty response means the request failed: undo the optimistic bookmark state
            if (s.isEmpty()) {
                // Rolls back the optimistic add and rebinds the row at the poem's current place
                // in the list, if it is still there.
                poem.setBookmarked("0");
                // The row is looked up by indexOf instead of the stored position, so a row that
                // moved since the tap is still found and a removed one (-1) is skipped.
                int current = poems.indexOf(poem);
                if (current >= 0) {
                    notifyItemChanged(current);
                }
            }
        }

        @Override
        protected void onCancelled(String s) {
            // A null result, as when no result was produced, becomes an empty string and rolls
            // back; a cancelled task that already got a non-empty body keeps the flag.
            onPostExecute(s == null ? "" : s);
        }

    }

    /**
     * Mirrors AddBookmarkTask against the removal endpoint; its rollback restores the flag to "1".
     */
    private class RemoveBookmarkTask extends AsyncTask<Void, Void, String> {

        BookSummary2 poem;
        int position;
        String userId;

        public RemoveBookmarkTask(BookSummary2 poem, int position, String userId) {
            this.poem = poem;
            this.position = position;
            this.userId = userId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String responseString = "";
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("poem_id", poem.getId()).addFormDataPart("user_id", userId);
            Request request = new Request.Builder().url("https://www.poetryhub.example/api/bookmark_un_add_poem.php").method("POST", RequestBody.create(null, new byte[0])).post(bodyBuilder.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A non-200 response returns the empty string, which onPostExecute treats as
                // failure.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return responseString;
                }
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty response means the request failed: undo the optimistic bookmark state
            if (s.isEmpty()) {
                // Restores the bookmark that the tap optimistically removed, then rebinds the row
                // at its current index if it is still in the list.
                poem.setBookmarked("1");
                int current = poems.indexOf(poem);
                if (current >= 0) {
                    notifyItemChanged(current);
                }
            }
        }

        @Override
        protected void onCancelled(String s) {
            // A null result becomes an empty string, so a task cancelled without a body rolls the
            // removal back.
            onPostExecute(s == null ? "" : s);
        }

    }

}
