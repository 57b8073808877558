package com.bravilia.android.messenger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.FontManager;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class DialogList extends AppCompatActivity
{

    //класс для хранения данных
    private class DialogItem
    {
        private String userId, name, avatar, read, toUserId, content, createdAt, unreadCount, fromUserId;
        private boolean mine, online;

        public String getAvatar() {
            return avatar;
        }

        public String getContent() {
            return content;
        }

        public String getUnreadCount() {
            return unreadCount;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getFromUserId() {
            return fromUserId;
        }

        public String getRead() {
            return read;
        }

        public String getToUserId() {
            return toUserId;
        }

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public boolean isMine() {
            return mine;
        }

        public boolean isOnline() {
            return online;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setUnreadCount(String unreadCount) {
            this.unreadCount = unreadCount;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public void setFromUserId(String fromUserId) {
            this.fromUserId = fromUserId;
        }

        public void setMine(boolean mine) {
            this.mine = mine;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public void setRead(String read) {
            this.read = read;
        }

        public void setToUserId(String toUserId) {
            this.toUserId = toUserId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setName(String name) {
            this.name = name;
        }

    }

    //класс-адаптер
    public class DialogListAdapter extends RecyclerView.Adapter<DialogListAdapter.DialogItemHolder>
    {

        public class DialogItemHolder extends RecyclerView.ViewHolder
        {
            View itemView, onlineIndicatorView;

            CircleImageView avatarView;

            TextView nameView, messageView, dateView, unreadCountView;

            public DialogItemHolder(View itemView)
            {
                super(itemView);

                avatarView = itemView.findViewById(R.id.messengerDialogListCvAvatar);

                nameView = itemView.findViewById(R.id.messengerDialogListName);
                messageView = itemView.findViewById(R.id.messengerDialogListMsg);
                dateView = itemView.findViewById(R.id.messengerDialogListDate);
                unreadCountView = itemView.findViewById(R.id.messengerDialogListCountUnReadMsg);

                onlineIndicatorView = itemView.findViewById(R.id.messengerDialogListOnlineIndicator);

                this.itemView = itemView;
            }
        }

        int unreadTextColor, readTextColor;

        @Override
        public DialogItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.messenger_dialog_list_adapter, parent, false);

            // Colours are read here because getResources() needs the enclosing activity; they are
            // read again for each new holder, and onBindViewHolder relies on them being set.
            unreadTextColor = getResources().getColor(R.color.charcoal_grey);
            readTextColor = getResources().getColor(R.color.silver_two);

            return new DialogItemHolder(layout);
        }

        @Override
        public void onBindViewHolder(DialogItemHolder holder, final int position)
        {
            // The old bitmap is cleared first because a recycled holder would otherwise keep
            // showing another user's avatar when this user has none.
            holder.avatarView.setImageBitmap(null);

            //если у пользователя есть аватар, загружаю его
            if(!dialogs.get(position).getAvatar().isEmpty())
                ImageLoader.getInstance().displayImage(dialogs.get(position).getAvatar(),holder.avatarView, new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());

            holder.nameView.setText(dialogs.get(position).getName());

            holder.dateView.setText(dialogs.get(position).getCreatedAt());

            String messageText = dialogs.get(position).getContent();

            holder.messageView.setText(messageText);

            //если непрочитанное цветом покрашу по-другому
            if(dialogs.get(position).getRead().equals("0") && !dialogs.get(position).isMine())
            {
                holder.messageView.setTypeface(FontManager.getBoldTypeface(getApplicationContext()));
                holder.messageView.setTextColor(unreadTextColor);
            }
            else
            {
                holder.messageView.setTypeface(FontManager.getMediumTypeface(getApplicationContext()));
                holder.messageView.setTextColor(readTextColor);
            }

            //если пользователь онлайн, покажу соот.индикатор
            if (dialogs.get(position).isOnline())
                holder.onlineIndicatorView.setVisibility(View.VISIBLE);
            else
                holder.onlineIndicatorView.setVisibility(View.GONE);

            //если есть непрочитанные сообщения, покажу бейдж
            if(dialogs.get(position).getUnreadCount().equals("0"))
                holder.unreadCountView.setVisibility(View.GONE);
            else
            {
                holder.unreadCountView.setVisibility(View.VISIBLE);
                holder.unreadCountView.setText(dialogs.get(position).getUnreadCount());
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog's name is passed for two of the UserAccount fields.
                    startActivity(
                            new Intent(
                                    getApplicationContext(),
                                    Dialog.class)
                                    .putExtra("user",
                                            new UserAccount(dialogs.get(position).getUserId(),
                                                    dialogs.get(position).getName(),
                                                    dialogs.get(position).getName(),
                                                    dialogs.get(position).getAvatar())));

                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list is reported as zero rows.
            if(dialogs == null)
                return 0;
            return dialogs.size();
        }
    }

    //поток для загрузки списка диалогов
    private class LoadDialogsTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... strings)
        {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            // The list offset depends on the refresh state: a pull-to-refresh (or a reload from
            // onResume or after deleting) asks from 0, while scroll paging asks from the number of
            // dialogs already held, so a refresh does not append a second copy of the list.
            if(swipeRefresh !=null && !swipeRefresh.isRefreshing())
                builder.addFormDataPart("from", String.valueOf(dialogs.size()));
            else
                builder.addFormDataPart("from", "0");

            Request request = new Request.Builder()
                    .url("https://www.messenger-app.example/api/get_messages_list_new_2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            try
            {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if(response.code()!=200)
                {
                    Log.e("resp", " \ncode "+response.code());
                    if(response.body()!=null)
                        response.body().close();
                    return "";
                }

                String responseString = "";

                if(response.body()!=null)
                {
                    responseString = response.body().string();
                    response.body().close();
                }

                return responseString;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response)
        {
            // An empty string comes back for a non-200 code, an IOException or an empty body, and
            // is shown as a connection problem.
            if(response.isEmpty())
            {
                SnackbarHelper.getInstance().showSnackbar(toolbar, R.string.registrationCheckConnect);

                swipeRefresh.setRefreshing(false);
                return;
            }
            try
            {
                // A body of "0" means the session is no longer accepted: the stored session is
                // cleared and the login screen replaces the whole task.
                if(response.equals("0"))
                {
                    new SessionCleaner(new WeakReference<>(getApplicationContext()));
                    startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                else
                {
                    Log.e("сообщения",response);

                    // When refreshing, the old rows are dropped before the new page is parsed, so
                    // the server's answer replaces the list instead of extending it; the adapter
                    // is told about the removal before clear() while dialogs.size() still holds
                    // the old count.
                    if(swipeRefresh.isRefreshing())
                    {
                        if(adapter!=null)
                            adapter.notifyItemRangeRemoved(0, dialogs.size());
                        dialogs.clear();

                        swipeRefresh.setRefreshing(false);
                    }

                    // A body of "null" with nothing loaded hides the list; JSONArray then throws
                    // on "null", so the catch below ends the call without resetting the loading
                    // flag.
                    if(response.equals("null") && dialogs.size() == 0)
                        recyclerView.setVisibility(View.GONE);

                    JSONArray dialogsInJson = new JSONArray(response);

                    // previousCount marks where this page starts, so that only the newly appended
                    // range is announced to the adapter below.
                    previousCount = dialogs.size();

                    for (int i=0; i<dialogsInJson.length(); i++)
                    {
                        DialogItem item = new DialogItem();

                        item.setFromUserId(dialogsInJson.getJSONObject(i).getString("from_user_id"));

                        // A dialog counts as mine when its last message was sent from the id
                        // stored in settings; mine rows get the prefix added below and are never
                        // styled as unread.
                        if (item.getFromUserId().equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", "")))
                            item.setMine(true);
                        else
                            item.setMine(false);

                        item.setToUserId(dialogsInJson.getJSONObject(i).getString("to_user_id"));

                        item.setCreatedAt(dialogsInJson.getJSONObject(i).getString("created_at"));

                        item.setCreatedAt(DateFormatter.getInstance().formatTimeOrDate(item.getCreatedAt()));

                        item.setContent(dialogsInJson.getJSONObject(i).getString("content"));

                        item.setUnreadCount(dialogsInJson.getJSONObject(i).getString("count_not_read"));

                        // Newlines are replaced so the preview stays on a single line in the row.
                        item.setContent(item.getContent().replaceAll("\n", " "));

                        if (item.isMine())
                            item.setContent(getString(R.string.dialogListMyMessage) + " " + item.getContent());

                        item.setOnline(DateFormatter.getInstance().isOnline(dialogsInJson.getJSONObject(i).getString("last_login")));

                            item.setUserId(dialogsInJson.getJSONObject(i).getString("user_id"));

                            item.setAvatar(dialogsInJson.getJSONObject(i).getString("avatar"));

                            item.setRead(dialogsInJson.getJSONObject(i).getString("read"));

                        // The name starts empty so the first and last name can be appended; "null"
                        // strings from the server are skipped, and a name that ends up as "" or a
                        // lone space (only a blank first name) falls back to username.
                        item.setName("");

                            if(!dialogsInJson.getJSONObject(i).getString("first_name").equals("null"))
                                item.setName(dialogsInJson.getJSONObject(i).getString("first_name").trim() + " ");

                            if(!dialogsInJson.getJSONObject(i).getString("last_name").equals("null"))
                                item.setName(item.getName()+ dialogsInJson.getJSONObject(i).getString("last_name").trim());

                            if(item.getName().equals(" ") || item.getName().isEmpty())
                                item.setName(dialogsInJson.getJSONObject(i).getString("username"));

                            // The avatar field holds a file name; it is turned into a full URL
                            // only when not empty, because the adapter skips loading for an empty
                            // avatar.
                            if(!item.getAvatar().isEmpty())
                                item.setAvatar("https://www.messenger-app.example/uploads/user_"+item.getUserId()+"/avatar/"+ dialogsInJson.getJSONObject(i).getString("avatar"));


                        dialogs.add(item);
                    }


                    // The adapter is created on the first successful load only; later pages are
                    // announced as an inserted range from previousCount.
                    if(adapter == null)
                    {
                        adapter = new DialogListAdapter();
                        recyclerView.setAdapter(adapter);
                    }
                    else
                        adapter.notifyItemRangeInserted(previousCount, dialogs.size() - previousCount);

                    recyclerView.setVisibility(View.VISIBLE);
                    // Clearing the flag here lets the scroll listener ask for the next page; it
                    // stays set on errors and on the logout branch.
                    loading = false;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    //поток для  удаления всех сообщений
    private class DeleteAllMessagesTask extends AsyncTask<Void, Void, String>
    {

        @Override
        protected String doInBackground(Void... strings)
        {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            Request request = new Request.Builder()
                    .url("https://www.messenger-app.example/api/delete_all_messages_from_dialogs_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();

            try
            {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if(response.code()!=200)
                {
                    Log.e("resp", " \ncode "+response.code());
                    if(response.body()!=null)
                        response.body().close();
                    return "";
                }

                String responseString = "";

                if(response.body()!=null)
                {
                    responseString = response.body().string();
                    response.body().close();
                }

                return responseString;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String response)
        {
            swipeRefresh.setRefreshing(false);

            if(response.isEmpty())
            {
                SnackbarHelper.getInstance().showSnackbar(swipeRefresh, R.string.registrationCheckConnect);
                return;
            }

            // After deleting, "0" means the session ended and "1" means success; any other reply
            // only stops the spinner.
            if(response.equals("0"))
            {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }

            if(response.equals("1"))
            {
                // The spinner is turned back on so the following load runs as a refresh and
                // restarts from offset 0, replacing the rows that were just removed.
                swipeRefresh.setRefreshing(true);
                refreshDialogs();
            }
        }
    }

    //объявляю вспомогательные переменные
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    LoadDialogsTask loadTask;
    DeleteAllMessagesTask deleteTask;
    DialogListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    ArrayList<DialogItem> dialogs = new ArrayList<>();
    int previousCount;
    boolean loading = false, stopped = false;
    Toolbar toolbar;

    //удаление всех сообщений
    private void deleteAllMessages()
    {
        // The spinner is shown for the deletion and is reset first thing in onPostExecute.
        swipeRefresh.setRefreshing(true);

        if(deleteTask !=null)
            deleteTask.cancel(false);

        deleteTask = new DeleteAllMessagesTask();

        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //загружаю все вью из xml
    private void initViews()
    {
        toolbar = findViewById(R.id.dialogListToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.dialogListRv);

        layoutManager = new LinearLayoutManager(getApplicationContext());

        recyclerView.setLayoutManager(layoutManager);

        loadDialogs();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Paging starts once the last visible position reaches the end of the adapter; the
                // loading flag keeps one scroll gesture from firing several requests.
                if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount)
                {
                    loading = true;

                    // On the first call from initViews swipeRefresh is still null, so
                    // doInBackground falls through to "from" = 0 without touching it.
                    loadDialogs();
                }
            }
        });

        swipeRefresh = findViewById(R.id.dialogListSwipeRefresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                refreshDialogs();
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);
    }

    //загружаю диалоги
    private void loadDialogs()
    {
        // Cancelling with false does not interrupt a request in flight; only the result delivery
        // of the old task is dropped, so two loads never both append rows.
        if(loadTask !=null)
            loadTask.cancel(false);

        loadTask = new LoadDialogsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //если обновляю список вручную
    private void refreshDialogs()
    {
        loadDialogs();
    }

    //обработчик кликов
    public void onClickDialogList(View view)
    {
        switch (view.getId())
        {
            case R.id.dialogListBtnBack:
                onBackPressed();
                break;

            case R.id.dialogListBtnStartSearch:

                startActivity(new Intent(getApplicationContext(), SearchUserForMsg.class));

                break;
        }

    }

    //обработчик кликов по пункту меню
    public void onClickDialogListMenu(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.dialogListViewMenuDeleteAllMessages:

                new AlertDialog.Builder(this).setMessage(R.string.answerDeleteAllMessages)
                        .setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                deleteAllMessages();
                            }
                        }).setNegativeButton(R.string.commentEditNo, null)
                        .create().show();

                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messenger_dialog_list);

        // The image loader is set up here and again in onRestart and onResume before rows bind and
        // load avatars.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu, with its delete-all item, is shown only to a logged-in user; returning false
        // shows no menu.
        if(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false))
        {
            getMenuInflater().inflate(R.menu.dialog_list_view_menu, menu);

            // Before API 21 the overflow icon is set by hand.
            if(Build.VERSION.SDK_INT < 21)
                toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));

            return true;
        }
        else
            return false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only the load task is cancelled here; a running delete task still delivers its result.
        if(loadTask !=null)
            loadTask.cancel(false);
    }

    //выполняется когда активити снова переходит на передний план после остановки
    @Override
    protected void onRestart()
    {
        super.onRestart();

        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        // After the activity has been stopped once, every resume reloads the list from the start
        // so it shows messages that came in meanwhile; stopped is never reset, so this holds for
        // all later resumes.
        if(stopped)
        {
            swipeRefresh.setRefreshing(true);

            refreshDialogs();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        stopped = true;
    }
}
