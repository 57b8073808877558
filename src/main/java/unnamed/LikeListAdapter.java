/*
 * Shows a list of user accounts, one row each with avatar, name, follower count and a follow
 * button. Binding reads the signed-in user's id from the settings preferences to decide whether
 * the button shows. A click checks login, then hands the user and row position to FollowUserTask,
 * holding the adapter through a weak reference. Tapping the row itself opens the profile screen
 * for that user's id.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * List of users (likers, followers, authors) over a caller-owned list. A row opens the user's
 * profile; its button follows the user through FollowUserTask and shows only for users the
 * signed-in user does not follow yet.
 */
public class LikeListAdapter extends RecyclerView.Adapter<LikeListAdapter.UserViewHolder> {

    /**
     * Held by reference, so the caller's changes show after the matching notify call. A null list
     * counts as zero rows.
     */
    private ArrayList<UserAccount> users;
    /**
     * The context of the list, read by FollowUserTask for the settings and the Banned screen.
     */
    WeakReference<Context> contextRef;

    public LikeListAdapter(ArrayList<UserAccount> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Refreshed each time a holder is created, so it points at the last parent used.
        contextRef = new WeakReference<>(parent.getContext());
        return new UserViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.like_list_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final UserViewHolder holder, int position) {
        final UserAccount user = users.get(position);
        final Context context = holder.itemView.getContext();
        // Read on every bind, so a sign-in or sign-out takes effect the next time the row is
        // bound.
        final String myId = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "");

        // Cleared first so a reused row does not show the previous user's avatar while the new one
        // loads.
        holder.avatarView.setImageBitmap(null);
        // Shows a placeholder for an empty uri, caches on disk only, and uses RGB_565 bitmaps at
        // two bytes per pixel to keep memory low.
        ImageLoader.getInstance().displayImage(user.getAvatar(), holder.avatarView,
                new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar)
                        .cacheInMemory(false).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build());
        holder.nameView.setText(user.getName());
        holder.followersView.setText(user.getFollowers());

        // Hidden when the follow flag is "1" or the row is the signed-in user. user.getId() is
        // dereferenced here, so a null id throws.
        if ("1".equals(user.getDoUserFollow()) || user.getId().equals(myId)) {
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked at click time, not at bind time.
                if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
                    // Hidden at once; a failed request rebinds the row, which shows it again.
                    holder.followButton.setVisibility(View.GONE);
                    // The position is taken at click time. The adapter is passed in a weak
                    // reference so the task does not keep it alive.
                    new FollowUserTask(myId, holder.getAdapterPosition(),
                            new WeakReference<>(LikeListAdapter.this), user).execute();
                } else {
                    SnackbarHelper.getInstance().showNotLoginSnackbar(v);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context captured at bind time. The profile screen receives the id under
                // the userId extra.
                context.startActivity(new Intent(context, ProfileViewV2.class).putExtra("userId", user.getId()));
            }
        });
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatarView;
        TextView nameView;
        TextView followersView;
        Button followButton;

        /**
         * Looks up the four views once per holder, so binding does no view searches.
         */
        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.likeListAdapterCvAvatar);
            nameView = itemView.findViewById(R.id.likeListAdapterTvName);
            followersView = itemView.findViewById(R.id.likeListAdapterTvFollowers);
            followButton = itemView.findViewById(R.id.likeListAdapterBtnFollow);
        }
    }
}
