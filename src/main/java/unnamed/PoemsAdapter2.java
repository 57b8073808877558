/*
 * Shows poem summaries mixed with separator rows in a RecyclerView, and lets a logged-in user
 * toggle a poem's bookmark. Each poem row draws its cover, author, counters and bookmark icon, and
 * switches to white text and icons when a cover image is present. A bookmark click changes the
 * icon and the model at once, then starts a background task that posts the poem id and user id to
 * the server. If that task gets back an empty string, it restores the previous bookmark value and
 * redraws the row. Separator rows show the text given to setTitle, and row clicks go to the
 * ItemClickListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Adapter for a mixed list. A row's status string picks its view type: 0 is a poem, 1 is the pro
 * separator, 2 is the usual separator and 3 the promotion separator. onCreateViewHolder and
 * onBindViewHolder must use the same codes.
 */
public class PoemsAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    private ArrayList<BookSummary2> poems;
    private final ItemClickListener listener;
    /**
     * Text that separator rows display; empty until setTitle is called.
     */
    private String userId = "";
    /**
     * One task slot is shared by every row. A bookmark click cancels the last task only when that
     * task was started for the same poem.
     */
    private AsyncTask pendingTask;
    /**
     * The poem that pendingTask was started for, compared by reference.
     */
    private BookSummary2 pendingPoem;

    public PoemsAdapter2(ArrayList<BookSummary2> poems, ItemClickListener listener) {
        this.poems = poems;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return poems == null ? 0 : poems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any status other than the three separator strings yields a poem row (0).
        switch (poems.get(position).getStatus()) {
            case "TYPES_LIST_ADAPTER_USUAL_SEPARATOR":
                return 2;
            case "TYPES_LIST_ADAPTER_PRO_SEPARATOR":
                return 1;
            case "TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR":
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's type, which is the value getItemViewType gave when the holder
        // was created.
        switch (holder.getItemViewType()) {
            case 0:
                ((PoemViewHolder) holder).bind(poems.get(position), listener, position);
                break;
            case 1:
                ProSeparatorViewHolder proSeparatorViewHolder = (ProSeparatorViewHolder) holder;
                // The resource is set first so getText returns the resolved string. The next line
                // prefixes the title: with title "Top", the row reads "Top " followed by that
                // string.
                proSeparatorViewHolder.titleView.setText(R.string.fromProAuthors);
                proSeparatorViewHolder.titleView.setText(userId + " " + proSeparatorViewHolder.titleView.getText());
                break;
            case 2:
                UsualSeparatorViewHolder usualSeparatorViewHolder = (UsualSeparatorViewHolder) holder;
                usualSeparatorViewHolder.titleView.setText(userId);
                break;
            case 3:
                ((ProSeparatorViewHolder) holder).titleView.setText(R.string.promotion);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
            case 3:
                return new ProSeparatorViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_separator_pro, parent, false));
            case 0:
                return new PoemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.poems_list_adapter, parent, false));
            case 2:
                return new UsualSeparatorViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_separator_usual, parent, false));
        }
        // Reached only for a view type outside 0 to 3, which getItemViewType never returns.
        return null;
    }

    public class PoemViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView authorNameView;
        CircleImageView authorAvatar;
        View coverMask;
        TextView titleView;
        TextView textView;
        ImageView likesIcon;
        TextView likesCounter;
        ImageView viewsIcon;
        TextView viewsCounter;
        ImageView commentsIcon;
        TextView commentsCounter;
        int colorCharcoal;
        int colorCoolGrey;
        int colorWhite;
        int colorSilver;
        DisplayImageOptions displayOptions;
        ImageButton bookmarkButton;
        int placeholder;

        /**
         * Colors are resolved once per holder and reused on every bind.
         */
        public PoemViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.adapterPoemsListCover);
            coverMask = itemView.findViewById(R.id.adapterPoemsListCoverMask);
            titleView = itemView.findViewById(R.id.adapterPoemsListTvTitle);
            textView = itemView.findViewById(R.id.adapterPoemsListTvText);
            authorAvatar = itemView.findViewById(R.id.adapterPoemsListCvAuthorAvatar);
            authorNameView = itemView.findViewById(R.id.adapterPoemsListTvAuthorName);
            likesIcon = itemView.findViewById(R.id.adapterPoemsIvBooksListLikes);
            likesCounter = itemView.findViewById(R.id.adapterPoemsTvBooksListLikesCounter);
            commentsIcon = itemView.findViewById(R.id.adapterPoemsIvBooksListComments);
            commentsCounter = itemView.findViewById(R.id.adapterPoemsTvBooksListCommentsCounter);
            viewsIcon = itemView.findViewById(R.id.adapterPoemsIvBooksListViews);
            viewsCounter = itemView.findViewById(R.id.adapterPoemsTvBooksListViewsCounter);
            bookmarkButton = itemView.findViewById(R.id.adapterPoemsListIvBooksListBookmark);
            colorWhite = itemView.getContext().getApplicationContext().getResources().getColor(R.color.white);
            colorCharcoal = itemView.getContext().getApplicationContext().getResources().getColor(R.color.charcoal_grey);
            colorCoolGrey = itemView.getContext().getApplicationContext().getResources().getColor(R.color.cool_grey);
            colorSilver = itemView.getContext().getApplicationContext().getResources().getColor(R.color.silver);

        }

        private void bind(final BookSummary2 poem, final ItemClickListener listener, final int position) {
            // Holders are recycled, so the cover, avatar and colors are reset first; otherwise a
            // poem without a cover would keep the previous poem's image and white text.
            coverImage.setImageBitmap(null);
            authorAvatar.setImageBitmap(null);
            coverImage.setVisibility(View.GONE);
            coverMask.setVisibility(View.GONE);
            titleView.setTextColor(colorCharcoal);
            textView.setTextColor(colorCharcoal);
            authorNameView.setTextColor(colorCoolGrey);
            likesIcon.setColorFilter(colorSilver);
            commentsIcon.setColorFilter(colorSilver);
            viewsIcon.setColorFilter(colorSilver);

            // getCoverUrl must not be null here. Only a non-empty URL shows the cover and switches
            // text and icons to white.
            if (!poem.getCoverUrl().isEmpty()) {
                // Built once per holder and reused for later covers.
                if (displayOptions == null) {
                    displayOptions = new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.cover_preload_white)
                            .displayer(new FadeInBitmapDisplayer(300))
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                }
                ImageLoader.getInstance().displayImage(poem.getCoverUrl(),
                        coverImage, displayOptions);
                coverImage.setVisibility(View.VISIBLE);
                coverMask.setVisibility(View.VISIBLE);
                titleView.setTextColor(colorWhite);
                textView.setTextColor(colorWhite);
                authorNameView.setTextColor(colorWhite);
                likesIcon.setColorFilter(colorWhite);
                commentsIcon.setColorFilter(colorWhite);
                viewsIcon.setColorFilter(colorWhite);
            }
            titleView.setText(poem.getTitle());
            textView.setText(poem.getText());
            authorNameView.setText(poem.getUserLastName());
            likesCounter.setText(poem.getLikes());
            // The view count goes through NumberFormatter.formatCompact, while likes and comments
            // are set as returned.
            viewsCounter.setText(NumberFormatter.getInstance().formatCompact(poem.getViews()));
            commentsCounter.setText(poem.getCommentsCount());
            // Avatar options are rebuilt on every bind; an empty avatar URI shows empty_avatar.
            ImageLoader.getInstance().displayImage(poem.getUserAvatar(),
                    authorAvatar, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .displayer(new FadeInBitmapDisplayer(300))
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
            // Bookmarked is a string flag: only "1" shows the red icon.
            if (poem.getBookmarked().equals("1")) {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
            } else {
                bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
            }
            // A new listener on every bind captures this poem and the position at bind time, and
            // the task later uses that position with notifyItemChanged.
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login flag is read from the "settings" preferences at click time, not at
                    // bind time.
                    if (bookmarkButton.getContext().getApplicationContext()
                            .getSharedPreferences("settings",
                                    Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                        // A repeat click on the same poem cancels the earlier task. With
                        // cancel(false) a running request is not interrupted, but AsyncTask then
                        // skips onPostExecute, so the stale task cannot revert the newer state.
                        if (pendingTask != null && pendingPoem == poem) pendingTask.cancel(false);
                        pendingPoem = poem;
                        if (poem.getBookmarked().equals("1")) {
                            bookmarkButton.setImageResource(R.drawable.ic_bookmark_grey_15_20);
                            // Icon and model change before the server replies; the task puts the
                            // old value back if the request fails.
                            pendingTask = new RemoveBookmarkTask(poem, position,
                                    bookmarkButton.getContext()
                                            .getSharedPreferences("settings",
                                                    Context.MODE_PRIVATE).getString("id", ""))
                                    .execute();
                            poem.setBookmarked("0");
                        } else {
                            bookmarkButton.setImageResource(R.drawable.ic_bookmark_red_15_20);
                            pendingTask = new AddBookmarkTask(poem, position,
                                    bookmarkButton.getContext()
                                            .getSharedPreferences("settings",
                                                    Context.MODE_PRIVATE).getString("id", ""))
                                    .execute();
                            poem.setBookmarked("1");
                        }
                    } else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                    }
                }
            });
            // Row clicks pass the poem and the position captured at bind time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onPoemClick(poem, position);
                }
            });
        }
    }

    /**
     * Posts a bookmark for one poem off the main thread and undoes the local change if it gets
     * back an empty result.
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
            String result = "";
            // Form fields are the poem id and the user id from preferences (empty if none is
            // stored).
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("user_id", userId);
            Request request = new Request.Builder()
                    .url("https://www.poems.example/api/bookmark_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            try {
                // A blocking call, allowed here because doInBackground runs on a worker thread.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // A non-200 reply closes the body and returns "", which onPostExecute treats as
                // failure.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                if (response.body() != null) {
                    // A 200 reply with an empty body also returns "" and is therefore reverted
                    // too.
                    result = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                // An IOException leaves result as "", so the bookmark is reverted as well.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // an empty response means the request failed, so the bookmark state is reverted
            if (s.isEmpty()) {
                // Reverting to "0" and redrawing makes onBindViewHolder show the grey icon again.
                poem.setBookmarked("0");
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Same flow as AddBookmarkTask, against the un-add endpoint.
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
            String result = "";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("poem_id", poem.getId())
                    .addFormDataPart("user_id", userId);
            Request request = new Request.Builder()
                    .url("https://www.poems.example/api/bookmark_un_add_poem.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                if (response.body() != null) {
                    result = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            // an empty response means the request failed, so the bookmark state is reverted
            if (s.isEmpty()) {
                // Failure restores "1", so the redrawn row shows the red icon again.
                poem.setBookmarked("1");
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Both methods have defaults and onPoemClick forwards to onItemClick, so an implementer may
     * override either; overriding neither makes clicks do nothing.
     */
    public interface ItemClickListener {
        default void onPoemClick(BookSummary2 poem, int position) {
            onItemClick(poem, position);
        }

        default void onItemClick(BookSummary2 poem, int position) {
        }
    }

    public static class UsualSeparatorViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public UsualSeparatorViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.separatorUsualTitle);
        }
    }

    /**
     * Serves both the pro separator (1) and the promotion separator (3).
     */
    public static class ProSeparatorViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public ProSeparatorViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.separatorProTitle);
        }
    }

    /**
     * Sets the list title the separators show; only rows bound after this call show it.
     */
    public void setTitle(String userId) {
        // Stored in the field that onBindViewHolder reads for separator rows.
        this.userId = userId;
    }
}
