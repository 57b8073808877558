/*
 * Shows BookDetail items as blog rows in a RecyclerView. onCreateViewHolder inflates
 * blogs_list_adapter and BlogHolder looks up its seven views once per row. onBindViewHolder then
 * fills them from the item at that position and sets a click listener that passes the item and its
 * current adapter position to the OnItemClickListener. A null list counts as empty.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.support.NumberFormatter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * A user's blogs in blogs_list_adapter rows: author, date, title, the text (its excerpt while the
 * blog is marked as cut), views and the pin mark. A tap on a row goes to the listener.
 */
public class BlogListAdapter extends RecyclerView.Adapter<BlogListAdapter.BlogHolder> {

    public interface OnItemClickListener {
        void onItemClick(BookDetail blog, int position);
    }

    /**
     * The list is used as given, not copied, so changes to it made elsewhere show up only after
     * the adapter is notified.
     */
    private ArrayList<BookDetail> blogs;
    private final OnItemClickListener listener;

    public BlogListAdapter(ArrayList<BookDetail> blogs, OnItemClickListener listener) {
        this.blogs = blogs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Treats a null list as zero rows, so no bind is attempted.
        return blogs == null ? 0 : blogs.size();
    }

    @NonNull
    @Override
    public BlogHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BlogHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blogs_list_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final BlogHolder holder, int position) {
        // The item is captured here, so a later click reports this item even if the list has
        // changed since the bind.
        final BookDetail blog = blogs.get(position);
        // Clearing the image first stops a recycled row from showing the previous blog's avatar
        // while the new one loads.
        holder.avatarView.setImageBitmap(null);
        // The avatar is loaded from getUrl(). An empty URI shows empty_avatar. Images are cached
        // on disk but not in memory and are decoded as RGB_565.
        ImageLoader.getInstance().displayImage(blog.getUrl(), holder.avatarView,
                new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar)
                        .cacheInMemory(false).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build());
        holder.authorView.setText(blog.getSubtitle());
        holder.dateView.setText(blog.getUpdatedAt());
        holder.titleView.setText(blog.getTitle());
        // isTruncated is true when the whole text fits, so the excerpt is shown otherwise.
        holder.textView.setText(blog.isTruncated() ? blog.getText() : blog.getExcerpt());
        holder.viewsView.setText(NumberFormatter.getInstance().formatCompact(blog.getViews()));
        // The pin icon is visible exactly when getCover() is non-null, and its space is removed
        // otherwise.
        holder.pinView.setVisibility(blog.getCover() != null ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it reflects moves since the bind.
                // RecyclerView returns NO_POSITION (-1) if the row is no longer tied to an item.
                listener.onItemClick(blog, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Caches the row's views so each bind avoids further findViewById calls.
     */
    static class BlogHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView authorView;
        TextView dateView;
        TextView titleView;
        TextView textView;
        TextView viewsView;
        ImageView pinView;

        BlogHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.blogsListAdapterCvAuthorAvatar);
            authorView = itemView.findViewById(R.id.blogsListAdapterAuthorName);
            dateView = itemView.findViewById(R.id.blogsListAdapterDate);
            titleView = itemView.findViewById(R.id.blogsListAdapterBodyTitle);
            textView = itemView.findViewById(R.id.blogsListAdapterTextLink);
            viewsView = itemView.findViewById(R.id.blogsListAdapterTvViews);
            pinView = itemView.findViewById(R.id.blogsListAdapterIcPin);
        }
    }
}
