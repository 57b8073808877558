/*
 * Runs a one-to-one chat screen: it loads the other user's header and pages of messages over HTTP,
 * shows them in a reversed RecyclerView, and sends, edits, deletes and blocks. Each HTTP call runs
 * in its own AsyncTask; most post the stored "id" and "id2" settings values, and their
 * onPostExecute updates the shared messages list, kept newest first, and its adapter. A Socket.IO
 * connection joins a room built from both user ids and turns peer events into reloads, read marks,
 * removals, and typing or online status. initViews must run before connectSocket; onResume
 * attaches the socket listeners and connects, and onPause detaches them and disconnects.
 */
package com.bravilia.android.messenger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.objects.UserProfile;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.BadgeCounters;
import com.bravilia.android.support.ConnectionChangeReceiver;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.SessionCleaner;
import com.bravilia.android.support.SnackbarHelper;
import com.bravilia.android.support.autolink.AutoLinkTextView;
import com.bravilia.android.support.refreshBottom.SwipeRefreshLayoutBottom;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ButtonAnimator;

/**
 * The fields below are shared with the nested tasks. Several doInBackground methods read toUserId,
 * pendingMessageText, editingMessage, blockState, messages and swipeRefresh on worker threads, so
 * changing these while a request runs changes what that request sends.
 */
public class Dialog extends AppCompatActivity {
    ImageButton sendButton, backButton, scrollDownButton, cancelButton;
    Toolbar toolbar;
    String toUserId, userName;
    /**
     * Stays null until the first message load or send completes; that call creates the adapter and
     * attaches it. Later list changes reach the view through notify calls.
     */
    MessagesAdapter adapter;
    /**
     * The list entry currently being edited. startEditing sets it, and EditMessageTask and
     * resetInputState read it; both dereference it without a null check.
     */
    UserProfile editingMessage;
    SwipeRefreshLayoutBottom swipeRefresh;
    TextView userNameView, userStatusView, onlineIndicator;
    EditText messageInput;
    TextView emptyView;
    ProgressBar progressBar;
    CircleImageView avatarView;
    RecyclerView messagesView;
    LinearLayoutManager layoutManager;
    String myUserId, myAvatarUrl;
    String otherAvatarUrl = "";
    /**
     * Ordered newest first: index 0 is the latest message. The reversed layout manager draws index
     * 0 at the bottom, so new messages are inserted at 0 and further pages are appended at the
     * end.
     */
    ArrayList<UserProfile> messages = new ArrayList<>();
    /**
     * loadingMore blocks repeated paging while a load is in flight: the scroll listener sets it,
     * and the message loads clear it after a successful parse. joinedRoom records whether "join"
     * has been emitted on the current connection.
     */
    boolean loadingMore = false, joinedRoom;
    MediaPlayer mediaPlayer;
    ConnectionChangeReceiver connectionReceiver;
    LoadDialogUserTask loadDialogUserTask;
    MenuItem blockMenuItem, unblockMenuItem;
    /**
     * blockState holds "1" when this user has blocked the other one. It chooses which menu item is
     * visible and which form field BlockUserTask sends. onlineStatusText keeps the last online or
     * offline text so it can be restored when typing stops.
     */
    String blockState, onlineStatusText;
    /**
     * True while a "typing" event has been emitted without a matching "stop_typing".
     */
    boolean typingSent = false;
    Handler handler = new Handler();
    /**
     * Idle time in milliseconds after the last keystroke before "stop_typing" is emitted.
     */
    final int typingDelayMs = 600;
    LoadNewMessagesTask loadMessagesTask;
    LoadOlderMessagesTask loadOlderTask;
    LoadSingleMessageTask loadSingleMessageTask;
    SendMessageTask sendTask;
    BlockUserTask blockUserTask;
    String editedLabel;
    DeleteMessageTask deleteMessageTask;
    DeleteAllMessagesTask deleteAllTask;
    EditMessageTask editMessageTask;
    /**
     * readMarkPending lets markMessagesRead act once until it is set again after a send.
     * wasStopped makes onResume reload after onStop. initialLoad lets the header load and the
     * first message load start each other once. showScrollDown means the user has scrolled away
     * from the newest message. active gates the reloads triggered by connectivity changes.
     */
    boolean readMarkPending = true, wasStopped = false, initialLoad = true,
            showScrollDown = false, active = false;
    /**
     * pendingMessageText holds the trimmed text being sent. SendMessageTask reads it both in the
     * request and when building the local copy, so it must not change while a send is running.
     */
    String pendingMessageText = "", roomName;
    /**
     * List size just before a page is appended; it is used as the start of the range insert
     * notification.
     */
    int previousMessageCount;
    /**
     * Set by showBlocked. While it is true, the send button only shows the blocked toast; nothing
     * in this class sets it back to false.
     */
    boolean blockedByUser = false;
    /**
     * Id of the newest incoming message, sent as "from_id" by LoadOlderMessagesTask. It stays "0"
     * until loadNewMessages finds an incoming message.
     */
    String lastFromId = "0";
    /**
     * Lets clearNotifications run once per resume; it is cleared only after a successful clear.
     */
    boolean notificationPending = true;
    /**
     * True between startEditing and resetInputState. It sends the send button to sendOrEdit and
     * stops taps on own messages from opening the menu.
     */
    boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_dialog);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        // initViews must come first: it reads toUserId from the intent and myUserId from settings,
        // and connectSocket needs both for the room name and the input view for its TextWatcher.
        initViews();
        connectSocket();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        // Re-armed on each resume so that the next successful message load clears this
        // conversation's notifications again.
        notificationPending = true;
        if (toUserId != null) {
            SharedPreferences preferences = getSharedPreferences("settings_messenger",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Marks which conversation is open; onPause removes the key.
            editor.putString("messenger_in_dialog_user_id", toUserId);
            editor.apply();
        }

        // After the screen was stopped, the list is rebuilt from scratch. The refreshing state is
        // set before refresh() because LoadNewMessagesTask then sends offset 0 and clears the list
        // before adding the new page.
        if (wasStopped){
            swipeRefresh.setRefreshing(true);
            refresh();
        }

        Log.e("onResume", "onResume");
        // Registered here and unregistered in onPause, so connectivity changes are only observed
        // while the screen is in front.
        if (connectionReceiver != null) {
            registerReceiver(connectionReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // connectListener is null when connectSocket failed, for example when an id does not parse
        // as an integer; in that case no socket is created or connected.
        if (connectListener == null) return;
        try {
            // The socket object is created once and reused. Its listeners are attached again on
            // every resume because onPause removes them.
            if (socket == null){
                socket = IO.socket("http://site.example:6001");
            }
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            // A connect timeout is handled by the same listener as a connect error.
            socket.on(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
            socket.on("get_msg", newMessageListener);
            socket.on("num_in_room", roomCountListener);
            socket.on("typing", typingListener);
            socket.on("stop_typing", stopTypingListener);
            socket.on("i_read", readListener);
            socket.on("delete_msg", deleteMessageListener);
            socket.on("edit_msg", editMessageListener);
            socket.connect();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one message by id after a peer's "edit_msg" event and swaps the fresh copy into the
     * list in place.
     */
    private class LoadSingleMessageTask extends AsyncTask<Void, Void, String> {
        String messageId;

        public LoadSingleMessageTask(String messageId) {
            this.messageId = messageId;
        }

        @Override
        protected String doInBackground(Void... urls) {
            // Like every task here, it returns "" for a non-200 status or an IOException, and
            // onPostExecute shows the connection snackbar for "".
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("message_id", messageId)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id", "")).addFormDataPart("id2",
                            getSharedPreferences("settings", MODE_PRIVATE)
                                    .getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/get_one_message.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("загрузить сообщение", result);
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
            } else {
                try {
                    // The response is a JSON array parsed field by field, the same way as a page
                    // load; a parse error is only logged and leaves the list unchanged.
                    JSONArray news = new JSONArray(result);
                    for (int i = 0; i < news.length(); i++) {
                        UserProfile message = new UserProfile();
                        message.setId(news.getJSONObject(i).getString("id"));
                        message.setFromUserId(news.getJSONObject(i).getString("from_user_id"));
                        message.setToUserId(news.getJSONObject(i).getString("to_user_id"));
                        message.setDeletedTo(news.getJSONObject(i).getString("deleted_to"));
                        message.setRead(news.getJSONObject(i).getString("read"));
                        message.setEdited(news.getJSONObject(i).getString("edited"));
                        message.setCreatedAt(news.getJSONObject(i).getString("created_at"));
                        // The raw created_at value is replaced by its display form, so the stored
                        // date is text for the UI.
                        message.setCreatedAt(DateFormatter.getInstance().formatTimeOrDate(
                                message.getCreatedAt()));
                        message.setContent(news.getJSONObject(i).getString("content"));
                        // A message counts as one's own when its from_user_id equals myUserId;
                        // this decides the view type and the menu.
                        message.setOwnMessage(myUserId.equals(message.getFromUserId()));
                        // Only incoming messages marked edited "1" get the edited label appended
                        // to their date text; own messages never show it.
                        if (!message.isOwnMessage() && message.getEdited().equals("1")) {
                            message.setCreatedAt(message.getCreatedAt() + " " + editedLabel);
                        }
                        // replaceMessage only acts if a message with this id is already in the
                        // list; otherwise the fetched message is dropped.
                        replaceMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fire-and-forget push request: texts[0] is the message text, possibly truncated, and the
     * sender's name and avatar come from settings. The response body is only closed.
     */
    private class SendPushNotificationTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... texts) {
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "new_message")
                    .addFormDataPart("to_user_id", toUserId)
                    .addFormDataPart("from_user_id", myUserId)
                    .addFormDataPart("message_content", texts[0])
                    .addFormDataPart("username", getSharedPreferences("settings", Context.MODE_PRIVATE)
                            .getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getString("login_avatar_url", ""))
                    .build();
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/send_push_notification_messenger.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(body).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Saves an edit. sendOrEdit has already written the new text into editingMessage before
     * starting this task, so the request sends that text.
     */
    private class EditMessageTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("message_id",
                            editingMessage.getId())
                    .addFormDataPart("message_content", editingMessage.getContent())
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id", "")).addFormDataPart("id2",
                            getSharedPreferences("settings", MODE_PRIVATE)
                                    .getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/edit_message.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("измененный комент", result);
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                // The peer learns of the edit through "edit_msg" and fetches the message again
                // with LoadSingleMessageTask.
                if (socket != null && socket.connected()) {
                    socket.emit("edit_msg", roomName, editingMessage.getId());
                }
                // The local edited flag and the "edited" payload from replaceMessage refresh only
                // the text of this row. Because the list already holds this same object,
                // replaceMessage leaves its read flag alone.
                editingMessage.setEdited("1");
                resetInputState();
                replaceMessage(editingMessage);
            }
        }
    }

    /**
     * Loads the other user's name, avatar and block flags for the toolbar. When the screen was
     * opened with only a user id, this task also starts the first message load.
     */
    private class LoadDialogUserTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("to_user_id", toUserId)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id", "")).addFormDataPart("id2",
                            getSharedPreferences("settings", MODE_PRIVATE)
                                    .getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/get_start_dialog.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                Log.e("Информация о Польз.", result);
                try {
                    JSONArray news = new JSONArray(result);
                    // The name is built from first_name and last_name, skipping the literal
                    // "null". For example, "Ann" and "null" give "Ann " (kept), while "null" and
                    // "null" give "" and a first name of " " gives " ", both of which fall back to
                    // username.
                    userName = "";
                    if (!news.getJSONObject(0).getString("first_name").equals("null")) {
                        userName = news.getJSONObject(0).getString("first_name").trim() + " ";
                    }
                    if (!news.getJSONObject(0).getString("last_name").equals("null")) {
                        userName = userName + news.getJSONObject(0).getString("last_name").trim();
                    }
                    if (userName.equals(" ") || userName.isEmpty()) {
                        userName = "";
                        userName = news.getJSONObject(0).getString("username");
                    }
                    userNameView.setText(userName);
                    // The menu may not exist yet. updateBlockMenu then does nothing, and
                    // onCreateOptionsMenu applies blockState when the menu is built.
                    blockState = news.getJSONObject(0).getString("i_blocked");
                    updateBlockMenu();

                    // With an empty avatar field, otherAvatarUrl keeps the value taken from the
                    // intent, or "" if none was given.
                    if (!news.getJSONObject(0).getString("avatar").isEmpty()) {
                        otherAvatarUrl = "https://www.site.example/uploads/user_" + toUserId
                                + "/avatar/" + news.getJSONObject(0).getString("avatar");
                        ImageLoader.getInstance().displayImage(otherAvatarUrl, avatarView,
                                new DisplayImageOptions.Builder().cacheInMemory(false)
                                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                                        .build());
                    }
                    // Any blocked_me value other than "0" marks this user as blocked by the other
                    // side, which stops further sends.
                    if (!news.getJSONObject(0).getString("blocked_me").equals("0")) {
                        showBlocked();
                    }
                    // initialLoad links the two loads: whichever of this task or
                    // LoadNewMessagesTask finishes first clears the flag and starts the other, so
                    // each starts the other at most once.
                    if (initialLoad) {
                        initialLoad = false;
                        loadMessages();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the new message text and, on success, adds a local copy to the list instead of
     * reloading from the server.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM).addFormDataPart("to_user_id", toUserId)
                    .addFormDataPart("content", pendingMessageText)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id", "")).addFormDataPart("id2",
                            getSharedPreferences("settings", MODE_PRIVATE)
                                    .getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/send_new_message.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            // The send button and spinner are restored on every outcome, since sendMessage
            // disabled them before starting.
            sendButton.setClickable(true);
            progressBar.setVisibility(View.GONE);
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
                return;
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            }
            // "01" means the other user has blocked this one: only the toast is shown and the text
            // stays in the input. Any other reply is taken as the new message's id.
            if (result.equals("01")) {
                showBlocked();
            } else {
                if (socket != null && socket.connected()) {
                    // "send_msg" lets the peer in the room fetch the message.
                    socket.emit("send_msg", roomName);
                }
                // The previous player is released before a new one is created, so only one sound
                // player is held at a time.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(Dialog.this, R.raw.send_message);
                mediaPlayer.start();
                // typingSent is set before the input is cleared. The clearing fires onTextChanged,
                // which then emits no new "typing" but reschedules stopTypingRunnable, so
                // "stop_typing" follows after typingDelayMs.
                typingSent = true;
                messageInput.setText("");
                // Re-arms markMessagesRead so the peer's next "i_read" can mark this message read.
                readMarkPending = true;
                Log.e("отправленный комент", result);

                UserProfile message = new UserProfile();
                message.setId(result);
                // The sender id comes from settings and the time is the device's current time,
                // formatted the same way as loaded times.
                message.setFromUserId(getSharedPreferences("settings",
                        MODE_PRIVATE).getString("id", ""));
                message.setToUserId(toUserId);
                message.setDeletedTo("0");
                message.setRead("0");
                message.setEdited("0");
                message.setCreatedAt(DateFormatter.getInstance().formatTime(
                        Calendar.getInstance().getTime()));
                message.setContent(pendingMessageText);
                message.setOwnMessage(true);
                messages.add(0, message);
                // Push text is limited to 70 characters plus "...". For example, a 100-character
                // message sends its first 70 characters and "...", 73 in total; a 70-character
                // message is sent whole.
                if (message.getContent().length() > 70) {
                    new SendPushNotificationTask().execute(message.getContent()
                            .substring(0, 70) + "...");
                } else {
                    new SendPushNotificationTask().execute(message.getContent());
                }
                // If no load has created the adapter yet, creating it here shows the whole list.
                // Otherwise only the new row at index 0 is inserted and the view scrolls to it.
                if (adapter == null) {
                    adapter = new MessagesAdapter();
                    messagesView.setAdapter(adapter);
                } else {
                    adapter.notifyItemInserted(0);
                    messagesView.scrollToPosition(0);
                }
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blocks or unblocks the other user. The direction comes from blockState, which
     * onClickDialogView sets before starting the task.
     */
    private class BlockUserTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE)
                            .getString("id2", ""));
            // "1" sends block_user_id and any other value sends un_block_user_id; with a null
            // blockState neither field is sent.
            if (blockState != null) {
                if (blockState.equals("1")) {
                    posting.addFormDataPart("block_user_id", toUserId);
                } else {
                    posting.addFormDataPart("un_block_user_id", toUserId);
                }
            }

            Request request = new Request.Builder()
                    .url("https://www.site.example/api/block_user_messenger.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            // blockState already holds the requested state, so a "1" reply only needs the menu
            // items swapped to match.
            if (result.equals("1")) {
                updateBlockMenu();
            }
        }
    }

    /**
     * Loads a page of messages by offset, or the first page on pull-to-refresh. It is also the
     * first load of the screen.
     */
    private class LoadNewMessagesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("to_user_id", toUserId);

            posting.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("id", "")).addFormDataPart("id2",
                    getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            // The offset is the current list size unless a refresh is showing. For example, with
            // 40 messages loaded it sends "40" and the reply is appended after them; during a
            // refresh it sends "0".
            if (swipeRefresh.isRefreshing()) {
                posting.addFormDataPart("from", "0");
            } else {
                posting.addFormDataPart("from", String.valueOf(messages.size()));
            }

            Request request = new Request.Builder()
                    .url("https://www.site.example/api/get_messages.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            // On a network failure the flags are reset so that scrolling or a connectivity change
            // can try again.
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                active = true;
                loadingMore = false;
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                clearNotifications();
                Log.e("сообщения", result);
                // A literal "null" reply with an empty list shows the empty view. "null" then
                // fails JSONArray parsing, so the catch skips the adapter update and loadingMore
                // keeps its value, which stops further scroll-triggered pages.
                if (result.equals("null") && messages.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Removal of all rows is announced before the list is cleared, so the adapter's
                // count matches the list when the new page is inserted.
                if (swipeRefresh.isRefreshing()) {
                    if (adapter != null) {
                        adapter.notifyItemRangeRemoved(0, messages.size());
                    }
                    messages.clear();
                    swipeRefresh.setRefreshing(false);
                }
                if (initialLoad) {
                    initialLoad = false;
                    loadDialogUser();
                }
                progressBar.setVisibility(View.GONE);
                // myUserId is read again before parsing because the own-message test compares
                // against it.
                myUserId = getSharedPreferences("settings",
                        MODE_PRIVATE).getString("id", "");
                myAvatarUrl = getSharedPreferences("settings",
                        MODE_PRIVATE).getString("login_avatar_url", "");
                try {
                    if (socket != null && socket.connected()) {
                        // "i_read" tells the peer its messages were seen; the peer's readListener
                        // then marks them read.
                        socket.emit("i_read", roomName);
                    }
                    JSONArray news = new JSONArray(result);
                    // Example: 20 messages present and 15 received, so it notifies an insert of 15
                    // rows starting at position 20.
                    previousMessageCount = messages.size();
                    for (int i = 0; i < news.length(); i++) {
                        UserProfile message = new UserProfile();
                        message.setId(news.getJSONObject(i).getString("id"));
                        message.setFromUserId(news.getJSONObject(i).getString("from_user_id"));
                        message.setToUserId(news.getJSONObject(i).getString("to_user_id"));
                        message.setDeletedTo(news.getJSONObject(i).getString("deleted_to"));
                        message.setRead(news.getJSONObject(i).getString("read"));
                        message.setEdited(news.getJSONObject(i).getString("edited"));
                        message.setCreatedAt(news.getJSONObject(i).getString("created_at"));
                        message.setCreatedAt(DateFormatter.getInstance().formatTimeOrDate(
                                message.getCreatedAt()));
                        message.setContent(news.getJSONObject(i).getString("content"));
                        message.setOwnMessage(myUserId.equals(message.getFromUserId()));
                        if (!message.isOwnMessage() && message.getEdited().equals("1")) {
                            message.setCreatedAt(message.getCreatedAt() + " " + editedLabel);
                        }
                        messages.add(message);
                    }
                    if (adapter == null) {
                        adapter = new MessagesAdapter();
                        messagesView.setAdapter(adapter);
                    } else {
                        adapter.notifyItemRangeInserted(previousMessageCount,
                                messages.size() - previousMessageCount);
                    }
                    loadingMore = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // active is set after any non-empty reply, including one that failed to parse,
                // which enables connectivity-triggered reloads.
                active = true;
            }
        }
    }

    /**
     * Fetches messages after lastFromId for "get_msg" events and connectivity changes, and inserts
     * them at the bottom of the conversation.
     */
    private class LoadOlderMessagesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("to_user_id", toUserId)
                    .addFormDataPart("from_id", lastFromId);
            posting.addFormDataPart("id", getSharedPreferences("settings",
                    MODE_PRIVATE).getString("id", "")).addFormDataPart("id2",
                    getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/get_messages.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                clearNotifications();
                Log.e("сообщения", result);
                if (result.equals("null") && messages.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (swipeRefresh.isRefreshing()) {
                    // Unlike LoadNewMessagesTask, this task never clears the list; it only stops a
                    // showing refresh spinner.
                    swipeRefresh.setRefreshing(false);
                }
                progressBar.setVisibility(View.GONE);
                myUserId = getSharedPreferences("settings",
                        MODE_PRIVATE).getString("id", "");
                myAvatarUrl = getSharedPreferences("settings",
                        MODE_PRIVATE).getString("login_avatar_url", "");
                try {
                    if (socket != null && socket.connected()) {
                        socket.emit("i_read", roomName);
                    }
                    JSONArray news = new JSONArray(result);
                    previousMessageCount = messages.size();
                    // Walks the reply backwards and inserts each item at 0, so the reply keeps its
                    // order at the head of the list. For example, [A, B, C] inserts C, then B,
                    // then A, leaving A at index 0.
                    for (int i = news.length() - 1; i >= 0; i--) {
                        UserProfile message = new UserProfile();
                        message.setId(news.getJSONObject(i).getString("id"));
                        message.setFromUserId(news.getJSONObject(i).getString("from_user_id"));
                        message.setToUserId(news.getJSONObject(i).getString("to_user_id"));
                        message.setDeletedTo(news.getJSONObject(i).getString("deleted_to"));
                        message.setRead(news.getJSONObject(i).getString("read"));
                        message.setEdited(news.getJSONObject(i).getString("edited"));
                        message.setCreatedAt(news.getJSONObject(i).getString("created_at"));
                        message.setCreatedAt(DateFormatter.getInstance().formatTimeOrDate(
                                message.getCreatedAt()));
                        message.setContent(news.getJSONObject(i).getString("content"));
                        message.setOwnMessage(myUserId.equals(message.getFromUserId()));
                        if (!message.isOwnMessage() && message.getEdited().equals("1")) {
                            message.setCreatedAt(message.getCreatedAt() + " " + editedLabel);
                        }
                        messages.add(0, message);
                    }
                    if (adapter == null) {
                        adapter = new MessagesAdapter();
                        messagesView.setAdapter(adapter);
                    } else {
                        // The view follows the new messages only when the user is already at the
                        // bottom. Otherwise the scroll-down button is shown and the position is
                        // kept.
                        adapter.notifyItemRangeInserted(0, news.length());
                        if (!showScrollDown) {
                            messagesView.scrollToPosition(0);
                        } else {
                            updateScrollDownButton();
                        }
                        // The incoming sound plays whenever the adapter already existed, after the
                        // insert notification.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(Dialog.this, R.raw.income_message);
                        mediaPlayer.start();
                    }
                    loadingMore = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes one message. "my_message" is sent only for own messages, and a successful delete of
     * an own message is also broadcast to the peer.
     */
    private class DeleteMessageTask extends AsyncTask<Void, Void, String> {
        UserProfile message;

        public DeleteMessageTask(UserProfile message) {
            this.message = message;
        }

        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("message_id", message.getId());
            posting.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("id", "")).addFormDataPart("id2",
                    getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            if (message.isOwnMessage()) {
                posting.addFormDataPart("my_message", "1");
            }
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/delete_message.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
                // On a network failure it returns before the "1" check, so the list is untouched.
                return;
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            Log.e("Информация удаление.", result);
            // Only a "1" reply removes the row locally. The peer is told through "delete_msg" only
            // for own messages, and its deleteMessageListener removes the same id.
            if (result.equals("1")) {
                removeMessageById(message.getId());
                if (message.isOwnMessage()) {
                    if (socket != null && socket.connected()) {
                        socket.emit("delete_msg", roomName, message.getId());
                    }
                }
            }
        }
    }

    /**
     * Deletes the whole conversation with this user and closes the screen when the server replies
     * "1".
     */
    private class DeleteAllMessagesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... urls) {
            String responseBody = "";
            MultipartBody.Builder posting = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("to_user_id", toUserId);
            posting.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE)
                    .getString("id", "")).addFormDataPart("id2",
                    getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));
            Request request = new Request.Builder()
                    .url("https://www.site.example/api/delete_all_messages.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(posting.build()).build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
                if (response.body() != null) {
                    responseBody = response.body().string();
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                responseBody = "";
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner shown by deleteAllMessages is hidden whatever the reply.
            progressBar.setVisibility(View.GONE);
            if (result.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(userNameView,
                        R.string.registrationCheckConnect);
            } else if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            if (result.equals("1")) {
                finish();
            }
        }
    }

    /**
     * Shows two row types: type 1 for own messages with a read icon, type 0 for incoming ones.
     * Partial binds with a payload update only the read icon or the text instead of rebinding the
     * whole row.
     */
    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private class IncomingViewHolder extends RecyclerView.ViewHolder {
            AutoLinkTextView text;
            TextView date;
            CircleImageView avatar;
            RelativeLayout container;
            private IncomingViewHolder(View view) {
                super(view);
                avatar = view.findViewById(R.id.messengerDialogToMeCvAvatar);
                text = view.findViewById(R.id.messengerDialogToMeTvText);
                date = view.findViewById(R.id.messengerDialogToMeTvDate);
                container = view.findViewById(R.id.messengerDialogToMeRlText);
                // Link detection is enabled after the views are bound, using the default link
                // colours for incoming rows.
                text.enableAutoLinkModes();
            }
        }


        public class OutgoingViewHolder extends RecyclerView.ViewHolder {
            AutoLinkTextView text;
            TextView date;
            CircleImageView avatar;
            ImageView readIcon;
            RelativeLayout container;

            public OutgoingViewHolder(View view) {
                super(view);
                avatar = view.findViewById(R.id.messengerDialogFromMeCvAvatar);
                text = view.findViewById(R.id.messengerDialogFromMeTvText);
                date = view.findViewById(R.id.messengerDialogFromMeTvDate);
                readIcon = view.findViewById(R.id.messengerDialogFromMeIvRead);
                container = view.findViewById(R.id.messengerDialogFromMeRlText);
                // Own messages set every link mode to white before enabling detection.
                int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
                text.setMentionModeColor(color);
                text.setHashtagModeColor(color);
                text.setEmailModeColor(color);
                text.setUrlModeColor(color);
                text.setPhoneModeColor(color);
                text.enableAutoLinkModes();
            }

            /**
             * The read icon may be missing from the inflated layout, hence the null check.
             */
            public void markRead() {
                if (readIcon != null) {
                    readIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position,
                                     @NonNull List<Object> payloads) {
            // Without payloads the two-argument onBindViewHolder does a full bind.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            }else {
                // Only the first payload is examined. "updateRead" only shows the read icon;
                // "edited" refreshes the text, and for incoming rows also the date, because the
                // edited label lives in the date string.
                if (payloads.get(0).equals("updateRead")){
                    ((OutgoingViewHolder)holder).markRead();
                }if (payloads.get(0).equals("edited")){
                    if (messages.get(position).isOwnMessage()){
                        ((OutgoingViewHolder)holder).text.setText(
                                messages.get(position).getContent());
                    }else {
                        ((IncomingViewHolder)holder).text.setText(
                                messages.get(position).getContent());
                        ((IncomingViewHolder)holder).date.setText(
                                messages.get(position).getCreatedAt());
                    }
                }
            }
        }

        public MessagesAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // The type follows isOwnMessage: 1 for own messages, 0 for others. onCreateViewHolder
            // and onBindViewHolder switch on these two values.
            if (messages.get(position).isOwnMessage()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            switch (viewType) {
                case 0:
                    vh = new IncomingViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.messenger_dialog_to_me, parent, false));
                    break;
                case 1:
                    vh = new OutgoingViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.messenger_dialog_from_me, parent, false));
                    break;
                default:
                    vh = null;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    final IncomingViewHolder incoming = (IncomingViewHolder) holder;
                    incoming.date.setText(messages.get(position).getCreatedAt());
                    incoming.text.setText(messages.get(position).getContent());
                    // The other user's avatar is loaded only once a URL is known, from the intent
                    // or from LoadDialogUserTask.
                    if (!otherAvatarUrl.isEmpty()) {
                        ImageLoader.getInstance().displayImage(otherAvatarUrl, incoming.avatar,
                                new DisplayImageOptions.Builder().cacheInMemory(false)
                                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                                        .build());
                    }
                    // The message is looked up by the holder's current adapter position at click
                    // time, so rows that shifted after inserts or removals still open the right
                    // message.
                    incoming.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMessageMenu(messages.get(incoming.getAdapterPosition()));
                        }
                    });
                    incoming.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showMessageMenu(messages.get(incoming.getAdapterPosition()));
                        }
                    });
                    break;
                case 1:
                    final OutgoingViewHolder outgoing = (OutgoingViewHolder) holder;
                    outgoing.date.setText(messages.get(position).getCreatedAt());
                    outgoing.text.setText(messages.get(position).getContent());
                    // Only read "1" shows the icon; the else branch hides it on recycled rows.
                    if (messages.get(position).getRead().equals("1")) {
                        outgoing.readIcon.setVisibility(View.VISIBLE);
                    } else {
                        outgoing.readIcon.setVisibility(View.GONE);
                    }
                    if (myAvatarUrl != null && !myAvatarUrl.isEmpty()) {
                        ImageLoader.getInstance().displayImage(myAvatarUrl, outgoing.avatar,
                                new DisplayImageOptions.Builder().cacheInMemory(false)
                                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                                        .build());
                    }
                    outgoing.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Own messages ignore taps while an edit is in progress, so a second
                            // edit cannot begin on top of the first.
                            if (editing){
                                return;
                            }
                            showMessageMenu(messages.get(outgoing.getAdapterPosition()));
                        }
                    });
                    outgoing.text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (editing){
                                return;
                            }
                            showMessageMenu(messages.get(outgoing.getAdapterPosition()));
                        }
                    });
                    break;
            }
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.messengerDialogToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        avatarView = findViewById(R.id.messengerDialogCvAvatar);
        userNameView = findViewById(R.id.messengerDialogTvUserName);
        userStatusView = findViewById(R.id.messengerDialogTvUserStatus);
        sendButton = findViewById(R.id.messengerDialogBtnAddMsg);
        messageInput = findViewById(R.id.messengerDialogEtAddMsg);
        progressBar = findViewById(R.id.messengerDialogProgressBar);
        messagesView = findViewById(R.id.messengerDialogRvMessages);
        // reverseLayout is true, so adapter position 0, the newest message, is drawn at the bottom
        // and the list grows upward.
        layoutManager = new LinearLayoutManager(getApplicationContext(),
                LinearLayoutManager.VERTICAL, true);
        messagesView.setLayoutManager(layoutManager);
        swipeRefresh = findViewById(R.id.messengerDialogSwipeRefresh);
        onlineIndicator = findViewById(R.id.messengerDialogTvOvalStatusOnline);
        scrollDownButton = findViewById(R.id.messengerDialogBtnDown);
        editedLabel = getString(R.string.messengerEdited);
        emptyView = findViewById(R.id.messengerDialogTvEmpty);

        // There are two launch forms. A serialized UserAccount under "user" supplies id, name and
        // avatar, and messages load first. A bare "toUserId" loads the header first. initialLoad
        // makes the other load follow in both cases.
        if (getIntent().getExtras() != null) {
            if ((UserAccount) getIntent().getExtras().getSerializable("user") != null) {
                otherAvatarUrl = ((UserAccount) getIntent().getExtras()
                        .getSerializable("user")).getAvatar();
                toUserId = ((UserAccount) getIntent().getExtras()
                        .getSerializable("user")).getId();
                userName = ((UserAccount) getIntent().getExtras()
                        .getSerializable("user")).getUsername();
                loadMessages();
            } else {
                toUserId = getIntent().getExtras().getString("toUserId");
                if (toUserId != null) {
                    loadDialogUser();
                }
            }
        }
        // Restores the draft that onPause saved under a key ending in this user's id.
        if (toUserId != null) {
            SharedPreferences preferences = getSharedPreferences("settings_messenger",
                    Context.MODE_PRIVATE);
            messageInput.setText(preferences.getString(
                    "save_messenger_text" + toUserId, ""));
        }
        // connectSocket, which runs after this method, needs myUserId for the room name.
        myUserId = getSharedPreferences("settings",
                MODE_PRIVATE).getString("id", "");
        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount;
                int totalItemCount;
                int pastVisiblesItems;
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                // Requests the next page once the visible window reaches the last adapter
                // position. For example, 5 visible rows starting at position 15 with 20 items give
                // 20 >= 20, so a load starts and loadingMore blocks repeats.
                if (!loadingMore && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                    loadingMore = true;
                    loadMessages();
                }
                // Position 0 visible means the newest message is on screen, so the button is
                // hidden. Scrolling away only sets showScrollDown; the button appears later, when
                // LoadOlderMessagesTask inserts new messages.
                if (pastVisiblesItems == 0){
                    if (showScrollDown){
                        showScrollDown = false;
                        updateScrollDownButton();
                    }
                }else {
                    if (!showScrollDown){
                        showScrollDown = true;
                    }
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayoutBottom.RefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
                R.color.charcoal_grey, R.color.dark_sky_blue);
        connectionReceiver = new ConnectionChangeReceiver();
        // A connectivity change fetches new messages only while active, that is after a successful
        // load and before onPause.
        connectionReceiver.setListener(new ConnectionChangeReceiver.ConnectivityListener() {
            @Override
            public void onConnectionChanged(boolean connected) {
                if (active) {
                    loadNewMessages();
                }
            }
        });
    }

    private void updateScrollDownButton() {
        if (showScrollDown){
            scrollDownButton.setVisibility(View.VISIBLE);
        }else {
            scrollDownButton.setVisibility(View.GONE);
        }
    }

    /**
     * cancel(false) does not interrupt a running request, but AsyncTask then calls onCancelled
     * instead of onPostExecute, so the older task's result is dropped. The same cancel-then-start
     * pattern is used by the other starters.
     */
    private void loadDialogUser() {
        if (loadDialogUserTask != null) {
            loadDialogUserTask.cancel(false);
        }
        loadDialogUserTask = new LoadDialogUserTask();
        loadDialogUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Earlier single-message loads are not cancelled, so several "edit_msg" events can load in
     * parallel; onDestroy cancels only the most recent one.
     */
    private void loadSingleMessage(String id) {
        loadSingleMessageTask = new LoadSingleMessageTask(id);
        loadSingleMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadMessages() {
        // During pull-to-refresh the swipe spinner already shows progress, so the center progress
        // bar is not shown as well.
        if (!swipeRefresh.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (loadMessagesTask != null) {
            loadMessagesTask.cancel(false);
        }
        loadMessagesTask = new LoadNewMessagesTask();
        loadMessagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadNewMessages() {
        // the newest incoming message is the starting point for the request
        if (messages != null && messages.size() > 0) {
            // Scanning from index 0 makes the first incoming entry found the newest one. If there
            // is none, lastFromId keeps its previous value, initially "0".
            for (int i = 0; i < messages.size(); i++) {
                if (!messages.get(i).isOwnMessage()) {
                    lastFromId = messages.get(i).getId();
                    break;
                }
            }
        }
        if (loadOlderTask != null) {
            loadOlderTask.cancel(false);
        }
        loadOlderTask = new LoadOlderMessagesTask();
        loadOlderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Relies on swipeRefresh already showing the refreshing state, which makes LoadNewMessagesTask
     * restart from offset 0 and clear the list.
     */
    private void refresh() {
        loadMessages();
    }

    /**
     * Lowers the unread badge by this conversation's share and removes its notification. For
     * example, a counter of 7 with 3 from this user sets the badge to 4; a negative result leaves
     * the badge unchanged.
     */
    private void clearNotifications() {
        if (notificationPending) {
            try {
                int from = getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .getInt("counter_messages", 0);
                if (from > 0) {
                    int notificationsMessagesFrom = getSharedPreferences("settings_messenger",
                            Context.MODE_PRIVATE).getInt("cm_from_notification_id_" + toUserId, 0);
                    from = from - notificationsMessagesFrom;
                    if (from >= 0) {
                        BadgeCounters.setMessagesCount(from);
                    }
                }
                SharedPreferences.Editor editor = getSharedPreferences("settings_messenger",
                        Context.MODE_PRIVATE).edit();
                editor.remove("t_msg_from_notification_id_" + toUserId);
                editor.remove("cm_from_notification_id_" + toUserId);
                editor.apply();

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The notification id is the other user's id parsed as an int; a parse failure
                    // goes to the Throwable catch and leaves notificationPending true, so the next
                    // load tries again.
                    notificationManager.cancel(Integer.parseInt(toUserId));
                }
                notificationPending = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both blockState and the menu items. It is called from LoadDialogUserTask and from
     * onCreateOptionsMenu, so whichever runs last shows the right item.
     */
    private void updateBlockMenu() {
        if (blockState != null) {
            if (blockMenuItem != null && unblockMenuItem != null) {
                if (blockState.equals("1")) {
                    blockMenuItem.setVisible(false);
                    unblockMenuItem.setVisible(true);
                } else {
                    blockMenuItem.setVisible(true);
                    unblockMenuItem.setVisible(false);
                }
            }
        }
    }

    private void toggleBlock() {
        if (blockUserTask != null) {
            blockUserTask.cancel(false);
        }
        blockUserTask = new BlockUserTask();
        blockUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs once per arming of readMarkPending. Every own message still marked "0" becomes "1" and
     * gets an "updateRead" partial bind.
     */
    private void markMessagesRead() {
        if (readMarkPending) {
            readMarkPending = false;
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).isOwnMessage() && messages.get(i).getRead().equals("0")) {
                    messages.get(i).setRead("1");
                    adapter.notifyItemChanged(i, "updateRead");
                }
            }
        }
    }

    /**
     * Created in onResume and reused across resumes; every listener field below stays null if
     * connectSocket fails.
     */
    Socket socket;

    private void connectSocket() {
        try {
            // room name is both user ids, the smaller one first
            if (Integer.parseInt(toUserId) < Integer.parseInt(myUserId)) {
                // The numeric comparison gives both clients the same room name. For example, ids
                // 42 and 7 both give "7;42"; comparing the ids as strings would put "42" first.
                roomName = toUserId + ";" + myUserId;
            } else {
                roomName = myUserId + ";" + toUserId;
            }
            // Socket.IO calls listeners on its own thread, so every listener here moves its work
            // to the UI thread before touching views or the messages list.
            connectListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Socket", "connect " + joinedRoom);
                            // "join" is emitted once per connection; the disconnect listener and
                            // onPause clear joinedRoom, so a reconnect joins again.
                            if (!joinedRoom) {
                                socket.emit("join", roomName);
                                joinedRoom = true;
                            }
                        }
                    });
                }
            };

            disconnectListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Socket", "diconnected");
                            joinedRoom = false;
                            socket.emit("disconnect_from_room", roomName);
                        }
                    });
                }
            };

            connectErrorListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Socket", "Error connecting");
                        }
                    });
                }
            };

            newMessageListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A peer's new message is fetched incrementally from the newest
                            // incoming message instead of reloading the page.
                            loadNewMessages();
                        }
                    });
                }
            };

            readListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            markMessagesRead();
                        }
                    });
                }
            };

            deleteMessageListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The payload is a JSONObject whose "msg_id" names the message to
                            // remove or reload.
                            JSONObject data = (JSONObject) args[0];
                            try {
                                removeMessageById(data.getString("msg_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };

            editMessageListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = (JSONObject) args[0];
                            try {
                                loadSingleMessage(data.getString("msg_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };

            typingListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTypingStatus(true);
                        }
                    });
                }
            };

            stopTypingListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTypingStatus(false);
                        }
                    });
                }
            };

            roomCountListener = new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = (JSONObject) args[0];
                            try {
                                Log.e("num in room", "." + data.getString("num_in_room") + ".");
                                // A count of "1" means only this client is in the room, so the
                                // peer is shown offline; any other count shows online.
                                if (data.getString("num_in_room").equals("1")) {
                                    setOnlineStatus(false);
                                } else {
                                    setOnlineStatus(true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };

            // Emits "stop_typing" only if "typing" was announced, and clears the flag so the next
            // keystroke announces typing again.
            stopTypingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!typingSent) return;
                    typingSent = false;
                    socket.emit("stop_typing", roomName);
                }
            };

            messageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Typing events are sent only while connected. The first keystroke emits
                    // "typing" and each keystroke pushes "stop_typing" back by typingDelayMs; for
                    // example, keys at 0, 300 and 800 ms give "typing" at 0 and "stop_typing" at
                    // about 1400 ms.
                    if (socket == null) return;
                    if (!socket.connected()) return;
                    if (!typingSent) {
                        typingSent = true;
                        socket.emit("typing", roomName);
                    }
                    handler.removeCallbacks(stopTypingRunnable);
                    handler.postDelayed(stopTypingRunnable, typingDelayMs);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } catch (Throwable e) {
            // Any failure, such as a missing or non-numeric id, lands here and leaves the
            // listeners unset and the TextWatcher unattached, so onResume skips all socket work.
            e.printStackTrace();
        }
    }

    private Emitter.Listener connectListener;
    private Emitter.Listener disconnectListener;
    private Emitter.Listener connectErrorListener;
    private Emitter.Listener newMessageListener;
    private Emitter.Listener roomCountListener;
    private Emitter.Listener typingListener;
    private Emitter.Listener stopTypingListener;
    private Emitter.Listener readListener;
    private Emitter.Listener deleteMessageListener;
    private Emitter.Listener editMessageListener;

    Runnable stopTypingRunnable;

    /**
     * Swaps in the new object at the same index for every entry with a matching id and sends an
     * "edited" payload, so only the text and date views rebind. The adapter must already exist
     * when a match is found.
     */
    private void replaceMessage(UserProfile message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(message.getId())) {
                if (messages.get(i) != message) {
                    messages.get(i).setRead("1");
                }
                messages.remove(i);
                messages.add(i, message);
                adapter.notifyItemChanged(i, "edited");
            }
        }
    }
    /**
     * Removes matching entries and announces each removal; the empty view appears when the last
     * message is gone.
     */
    private void removeMessageById(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) {
                messages.remove(i);
                adapter.notifyItemRemoved(i);
                if (messages.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The option order must match the indexes used by the two listener classes: own messages get
     * copy, edit, delete and cancel, incoming ones get copy, delete and cancel. The cancel entries
     * match no case and only close the dialog.
     */
    private void showMessageMenu(final UserProfile message) {
        if (message.isOwnMessage()) {
            CharSequence[] options = new CharSequence[] {
                    getString(R.string.messengerCopy),
                    getString(R.string.commentEdit),
                    getString(R.string.commentEditDel),
                    getString(R.string.commentEditNo)
            };
            new AlertDialog.Builder(this).setItems(options,
                    new MessageOptionsListener(this, message))
                    .create().show();
        }else {
            CharSequence[] options = new CharSequence[] {
                    getString(R.string.messengerCopy),
                    getString(R.string.commentEditDel),
                    getString(R.string.commentEditNo)
            };
            new AlertDialog.Builder(this).setItems(options,
                    new OtherMessageOptionsListener(this, message))
                    .create().show();
        }

        // A short vibration confirms the tap whenever the vibrator service is available.
        Vibrator vibrator = (Vibrator)getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(35);
        }
    }

    private void setOnlineStatus(boolean online) {
        String status;
        if (online) {
            status = getString(R.string.messengerOnline);
            onlineIndicator.setVisibility(View.VISIBLE);
        } else {
            status = getString(R.string.messengerOffline);
            onlineIndicator.setVisibility(View.GONE);
        }
        // Stored so that setTypingStatus(false) can restore the same text after the peer stops
        // typing.
        onlineStatusText = status;
        userStatusView.setText(status);
    }

    private void setTypingStatus(boolean typing) {
        if (typing) {
            userStatusView.setText(R.string.messengerWrite);
        } else {
            userStatusView.setText(onlineStatusText);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each stored task is cancelled so that its onPostExecute does not touch views of a
        // destroyed activity. Only the most recent task of each kind is held, and push tasks are
        // not held at all.
        if (loadDialogUserTask != null) {
            loadDialogUserTask.cancel(false);
        }
        if (loadMessagesTask != null) {
            loadMessagesTask.cancel(false);
        }
        if (sendTask != null) {
            sendTask.cancel(false);
        }
        if (blockUserTask != null) {
            blockUserTask.cancel(false);
        }
        if (deleteAllTask != null) {
            deleteAllTask.cancel(false);
        }
        if (deleteMessageTask != null) {
            deleteMessageTask.cancel(false);
        }
        if (editMessageTask != null) {
            editMessageTask.cancel(false);
        }
        if (loadSingleMessageTask != null) {
            loadSingleMessageTask.cancel(false);
        }
        if (loadOlderTask != null) {
            loadOlderTask.cancel(false);
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // onPause has usually unregistered the receiver already, and a second unregister throws,
        // hence the catch.
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (socket == null) return;

        // The room is left before disconnecting, and the listeners are removed so the reused
        // socket keeps no references to this activity.
        socket.emit("disconnect_from_room", roomName);
        socket.disconnect();
        socket.off(Socket.EVENT_CONNECT, connectListener);
        socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
        socket.off(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
        socket.off("get_msg", newMessageListener);
        socket.off("num_in_room", roomCountListener);
        socket.off("typing", typingListener);
        socket.off("stop_typing", stopTypingListener);
        socket.off("i_read", readListener);
        socket.off("delete_msg", deleteMessageListener);
        socket.off("edit_msg", editMessageListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Makes the next onResume reload the conversation from scratch.
        wasStopped = true;
    }

    @Override
    protected void onRestart() {
        // The image loader is initialised again before the activity becomes visible, as in
        // onCreate and onResume.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the draft per conversation and removes the marker for the open conversation that
        // onResume wrote.
        if (toUserId != null && messageInput != null) {
            SharedPreferences preferences = getSharedPreferences("settings_messenger",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("save_messenger_text" + toUserId,
                    messageInput.getText().toString());
            editor.remove("messenger_in_dialog_user_id");
            editor.apply();
        }
        try {
            unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops connectivity-triggered reloads until a load succeeds again.
        active = false;
        // The socket is disconnected and its listeners detached; onResume attaches them again and
        // reconnects the same socket object.
        if (socket != null) {
            socket.emit("disconnect_from_room", roomName);
            socket.disconnect();
            joinedRoom = false;
            socket.off(Socket.EVENT_CONNECT, connectListener);
            socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.off(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            socket.off(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
            socket.off("get_msg", newMessageListener);
            socket.off("num_in_room", roomCountListener);
            socket.off("typing", typingListener);
            socket.off("stop_typing", stopTypingListener);
            socket.off("i_read", readListener);
            socket.off("delete_msg", deleteMessageListener);
            socket.off("edit_msg", editMessageListener);
        }
        // The field keeps the released player; the next sound releases it again before creating a
        // new one.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag that turns further send taps into this toast.
     */
    private void showBlocked() {
        blockedByUser = true;
        Toast.makeText(this, R.string.blockMe, Toast.LENGTH_SHORT).show();
    }

    /**
     * Enters edit mode: the back button is swapped for cancel, the message is flagged, and its
     * text goes into the input with the cursor at the end. The two buttons are looked up on first
     * use.
     */
    final void startEditing(UserProfile message) {
        if (backButton == null) {
            backButton = findViewById(R.id.messengerDialogBtnBack);
            cancelButton = findViewById(R.id.messengerDialogBtnCancel);
        }
        backButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        editing = true;
        message.setBeingEdited(true);
        editingMessage = message;
        messageInput.setText(message.getContent());
        messageInput.setSelection(message.getContent().length());
    }
    /**
     * Leaves edit mode and clears the input; this also fires the TextWatcher. It dereferences
     * editingMessage, so it expects startEditing to have run.
     */
    private void resetInputState() {
        if (backButton == null) {
            backButton = findViewById(R.id.messengerDialogBtnBack);
            cancelButton = findViewById(R.id.messengerDialogBtnCancel);
        }
        backButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        editing = false;
        editingMessage.setBeingEdited(false);
        messageInput.setText("");
    }
    @Override
    public void onBackPressed() {
        // While editing, back cancels the edit instead of leaving the screen.
        if (editing) {
            resetInputState();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches clicks by view id. A send tap first checks the blocked state, then the stored
     * "is_login" flag, and then chooses between editing and sending.
     */
    public void onClickDialog(View view) {
        switch (view.getId()) {
            case R.id.messengerDialogBtnBack:
                Dialog.this.onBackPressed();
                break;
            case R.id.messengerDialogRLToolbarUser:
                startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                        .putExtra("userId", toUserId));
                break;
            case R.id.messengerDialogBtnAddMsg:
                new ButtonAnimator(sendButton);
                if (blockedByUser) {
                    showBlocked();
                }else {
                    if (getApplicationContext().getSharedPreferences("settings",
                            Context.MODE_PRIVATE).getBoolean("is_login", false)){
                        if (editing) {
                            sendOrEdit();
                        } else {
                            sendMessage();
                        }
                    }else {
                        SnackbarHelper.getInstance().showNotLoginSnackbar(view);
                    }
                }
                break;
            case R.id.messengerDialogBtnCancel:
                resetInputState();
                break;
            case R.id.messengerDialogBtnDown:
                if (messagesView != null) {
                    messagesView.scrollToPosition(0);
                }
                break;
        }
    }

    private void sendMessage() {
        // The text is trimmed, and blank input sends nothing. The button stays unclickable until
        // SendMessageTask's onPostExecute runs, which prevents a double send.
        pendingMessageText = messageInput.getText().toString().trim();
        if (!pendingMessageText.isEmpty()) {
            sendButton.setClickable(false);
            progressBar.setVisibility(View.VISIBLE);
            sendTask = new SendMessageTask();
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void sendOrEdit() {
        if (editingMessage != null) {
            String text = messageInput.getText().toString().trim();
            // An empty or unchanged edit makes no request. For example, editing "hi" to " hi "
            // trims to "hi" and only leaves edit mode.
            if (text.isEmpty() || text.equals(editingMessage.getContent())) {
                resetInputState();
            }else {
                editingMessage.setContent(text);
                if (editMessageTask != null) {
                    editMessageTask.cancel(false);
                }
                editMessageTask = new EditMessageTask();
                editMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }else {
            resetInputState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only for a logged-in user. Its block items are kept so updateBlockMenu
        // can toggle them later.
        if (getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login",
                false)) {
            getMenuInflater().inflate(R.menu.dialog_view_menu, menu);
            blockMenuItem = menu.findItem(R.id.dialogViewMenuBlock);
            unblockMenuItem = menu.findItem(R.id.dialogViewMenuUnBlock);
            updateBlockMenu();
            // Before Lollipop the toolbar's overflow icon is replaced with a drawable resource.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.ic_menu_white_png));
            }
            return true;
        }
        return false;
    }

    public void onClickDialogView(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dialogViewMenuBlock:
                // blockState is set to the requested state before the task starts, because
                // BlockUserTask reads it to choose the form field.
                blockState = "1";
                toggleBlock();
                break;
            case R.id.dialogViewMenuUnBlock:
                blockState = "0";
                toggleBlock();
                break;
            // Deleting the whole conversation requires a confirmation; only the positive button
            // starts the request.
            case R.id.dialogViewMenuDeleteAllMessages:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setMessage(R.string.answerDeleteAllMessages);
                ad.setPositiveButton(R.string.commentEditYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        deleteAllMessages();
                    }
                });
                ad.setNegativeButton(R.string.commentEditNo, null);
                ad.create().show();
                break;
        }
    }

    private void deleteAllMessages() {
        progressBar.setVisibility(View.VISIBLE);
        if (deleteAllTask != null) {
            deleteAllTask.cancel(false);
        }
        deleteAllTask = new DeleteAllMessagesTask();
        deleteAllTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Package-private so the confirm listeners can call it. A delete still in flight is cancelled,
     * and its result is dropped.
     */
    final void deleteMessage(UserProfile message) {
        if (deleteMessageTask != null) {
            deleteMessageTask.cancel(false);
        }
        deleteMessageTask = new DeleteMessageTask(message);
        deleteMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
