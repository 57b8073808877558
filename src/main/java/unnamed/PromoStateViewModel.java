/*
 * Holds observable UI flags for loading, refreshing, promo visibility and empty results, plus
 * handlers that act on a BookDetail or UserProfile2. Three handlers start an activity from the
 * application context, where FLAG_ACTIVITY_NEW_TASK lets startActivity run outside an Activity.
 * The bookmark and like toggles first flip the values on the BookDetail so the change is visible
 * at once. They then send an ApiRequest and overwrite those values with what the reply returns.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.ViewModel;

import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.GlobalApplication;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoStateViewModel extends ViewModel {
    /** 是否正在拉取数据  */
    public ObservableBoolean loading = new ObservableBoolean(false);
    /** 是否在刷新 */
    public ObservableBoolean isRefreshing = new ObservableBoolean(false);
    /** 是否显示 */
    public  ObservableBoolean promoVisible = new ObservableBoolean(true);
    /** no results */
    public ObservableBoolean empty = new ObservableBoolean(false);

    /** open blog for reading */
    public void openBlog(BookDetail blog) {
        Context context = GlobalApplication.getAppContext();
        // The extra keys are plain strings, so the receiving screen must read them under exactly
        // these names.
        Intent blogIntent = new Intent(context, BlogView.class)
                .putExtra("blogId", blog.getId())
                .putExtra("blogUserId", blog.getUserId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(blogIntent);
    }

    /** open blog's comment */
    public void openComments(BookDetail blog) {
        Context context = GlobalApplication.getAppContext();
        Intent allCommentsIntent = new Intent(context, BlogShowAllComments.class)
                .putExtra("blogId", blog.getId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(allCommentsIntent);
    }

    /** replace the excerpt with the full text */
    public void markRead(BookDetail blog) {
        // Overwrites the excerpt on the same object, so later readers of getExcerpt get the full
        // text.
        blog.setExcerpt(blog.getText());
        blog.setTruncated(true);
    }

    /** open user profile */
    public void openProfile(UserProfile2 user) {
        Context context = GlobalApplication.getAppContext();
        Intent userProfileIntent = new Intent(context, ProfileViewV2.class)
                .putExtra("userId", user.getId())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(userProfileIntent);
    }

    /** add or remove blog bookmark */
    public void toggleBookmark(BookDetail blog) {
        // Only the exact string "0" counts as not bookmarked. Any other value, such as "1", is
        // treated as bookmarked and reset to "0".
        if(blog.getBookmarkedCount().equals("0")) {
            blog.setBookmarkedCount("1");
        } else {
            blog.setBookmarkedCount("0");
        }

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject obj, ApiResponse response, Call call, String responseString) {
                // Expects a result object holding do_it, whose value replaces the flag set above.
                // A missing key only prints the stack trace and leaves the local value in place.
                try {
                    JSONObject res = obj.getJSONObject("result");
                    String doIt = res.getString("do_it");
                    blog.setBookmarkedCount(doIt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(ApiResponse response, Call call, String responseString) {

            }
        };
        // The request carries only blog_id. Whether the bookmark is added or removed is up to the
        // server, and its do_it reply then settles the local flag.
        ApiRequest req = new ApiRequest(callback);
        req.addParam("blog_id", blog.getId());
        String url = "https://www.app-host.example/api/blogs/set_bookmark";
        req.execute(url, null, null);
    }

    /** add or remove blog like */
    public void toggleLike(BookDetail blog) {
        if(blog.getLikedCount().equals("0")) {
            blog.setLikedCount("1");
            // Example: likes "4" becomes "5" when liking, and goes from "5" back to "4" when
            // unliking, before any reply arrives.
            blog.setLikesCount(String.valueOf(Integer.parseInt(blog.getLikesCount()) + 1));
        } else {
            blog.setLikedCount("0");
            blog.setLikesCount(String.valueOf(Integer.parseInt(blog.getLikesCount()) - 1));
        }
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onResponse(JSONObject obj, ApiResponse response, Call call, String responseString) {
                try {
                    JSONObject res = obj.getJSONObject("result");
                    // Both the liked flag and the like total come from the reply and replace the
                    // locally adjusted values.
                    String doLikeIt = res.getString("do_like_it");
                    String likes = res.getString("likes");
                    blog.setLikedCount(doLikeIt);
                    blog.setLikesCount(likes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(ApiResponse response, Call call, String responseString) {
            }
        };
        ApiRequest req = new ApiRequest(callback);
        req.addParam("blog_id", blog.getId());
        String url = "https://www.app-host.example/api/blogs/set_like";
        req.execute(url, null, null);
    }

}
