/*
 * Sends a follow request for one user shown in a list on a background thread, then reacts to the
 * server's reply on the main thread. The constructor resolves the adapter from its weak reference
 * once, and the adapter's contextRef supplies the Context for reading preferences and for starting
 * activities. doInBackground returns the response body, or "" when the context is gone, the status
 * is not 200, there is no body, or an IOException occurs. onPostExecute branches on that string:
 * "1" marks the user as followed and, unless the users are the same, starts a second task that
 * posts a push-notification request. "2" opens the Banned screen.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FollowUserTask extends AsyncTask<Void, Void, String> {

    private String targetUserId;

    private String followerId;

    private int position;
    private UserAccount targetUser;
    private LikeListAdapter adapter;

    /**
     * targetUser and targetUserId are set only when used is non-null. The weak reference is read
     * once here, so the task keeps a strong reference to the adapter from then on.
     */
    public FollowUserTask(String followerId, int position, WeakReference<LikeListAdapter> adapter, UserAccount used) {
        if(used != null) {
            this.targetUser = used;
            targetUserId = used.getId();
        }
        this.followerId = followerId;
        this.position = position;
        this.adapter = adapter.get();
    }

    @Override
    protected String doInBackground(Void... voids) {

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("user_follow", followerId);

        // If the Context has been released, no request is sent and "" is returned, which
        // onPostExecute treats as a failure.
        Context context = adapter.contextRef.get();
        if (context == null) {
            return "";
        }
        // The form carries the follower id, the stored "id2" setting (an empty string if it is
        // unset) and the target user's id.
        MultipartBody postBody = postBodyBuilder
                .addFormDataPart("id2", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id2", ""))
                .addFormDataPart("user_id", targetUserId)
                .build();

        // OkHttp's post() replaces the method and the empty body set just before, so the request
        // goes out as a POST carrying postBody.
        Request request = new Request.Builder()
                .url("https://www.bookapp.example/api/subscribe_to_follow.php").method("POST", RequestBody.create( null, new byte[0]))
                .post(postBody)
                .build();
        try {
            Response response =  HttpClientHolder.getClient().newCall(request).execute();
            // Any status other than 200, including other 2xx codes, counts as a failure. The body
            // is closed to release the connection.
            if(response.code() != 200){
                Log.e("resp", " \ncode "+response.code());
                if(response.body() != null) {
                    response.body().close();
                }
                return "";
            }
            if(response.body() != null) {
                String respData = response.body().string();
                response.body().close();

                return respData;
            }else return "";

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String isSuccess) {
        Log.e("post",isSuccess);

        // "" means the request failed: the row is rebound, which undoes its optimistic change.
        if (!isSuccess.isEmpty()) {
            // Only "1" and "2" have an effect. Any other non-empty reply leaves the row as it is
            // and does not rebind it.
            if (isSuccess.equals("1")) {
                if(targetUser != null) {
                    targetUser.setDoUserFollow("1");
                }

                // The notification is skipped when users follow themselves. The Context is checked
                // again because it may have been released since doInBackground ran.
                if (!followerId.equals(targetUserId) && adapter.contextRef.get() != null) {
                    new SubscribeNotificationTask().execute(adapter.contextRef.get());
                }
            }
            if (isSuccess.equals("2")) {
                Context context = adapter.contextRef.get();
                if (context != null) {
                    context.startActivity(new Intent(context, Banned.class));
                }
            }


        }else{
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * This is an inner class, so it reads targetUser from the enclosing task. It is started only
     * from onPostExecute after a "1" reply.
     */
    private class SubscribeNotificationTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... contexts) {


            MultipartBody postBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "subscribe")
                    .addFormDataPart("to_user_id", targetUser.getId())
                    .addFormDataPart("user_id", contexts[0].getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("username", contexts[0].getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", contexts[0].getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.bookapp.example/api/send_push_notification2.php").method("POST", RequestBody.create( null, new byte[0]))
                    .post(postBody)
                    .build();
            try {
                // The response is closed at once and its status is ignored. An IOException is only
                // printed.
                HttpClientHolder.getClient().newCall(request).execute().close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
