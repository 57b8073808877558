/*
 * Runs a live user search for starting a message. Every edit of the search field cancels the
 * running SearchTask and starts a new one. That task posts the typed word as a multipart form,
 * adding the logged-in user's id when the "settings" preferences mark a login, and returns the raw
 * response text. onPostExecute turns the JSON array into UserAccount entries in the shared users
 * list, which UsersAdapter reads by index, so the list changes only on the main thread. A row's
 * message button opens a dialog screen, its avatar or name opens a profile, and the logged-in
 * user's own row hides the message button.
 */
package com.bravilia.android.messenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.NumberFormatter;
import com.bravilia.android.support.SnackbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchUserForMsg extends AppCompatActivity {

    /**
     * Filled only in onPostExecute and read by UsersAdapter by index; the adapter keeps no copy,
     * so each change here has to be followed by a notify call.
     */
    ArrayList<UserAccount> users = new ArrayList<>();
    EditText searchInput;
    RecyclerView resultList;
    ImageButton clearButton;
    /**
     * The most recently started search; startSearch and onDestroy cancel it.
     */
    SearchTask searchTask;
    /**
     * Created on the first successful result and reused after that, so resultList has no adapter
     * until a result arrives.
     */
    UsersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_search_user_for_msg);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }
    
    private void initViews() {
        //RecyclerView для списка с результами поиска
        resultList = findViewById(R.id.searchRv);
        resultList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        //убираем клавиатуру при скролле списка с результатами поиска
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                // Returning false leaves the touch unconsumed, so the list still scrolls and its
                // rows still receive clicks.
                return false;
            }
        });

        //Кнопка очистить поле поиска
        clearButton = findViewById(R.id.searchBtnClear);

        //Поле поиска
        searchInput = findViewById(R.id.searchEt);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change, including one that empties the field, so clearing the text
                // also starts a request; onPostExecute checks the field length again before
                // showing the list.
                startSearch();
                if (charSequence.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    // Hidden at once so rows for the old text do not stay on screen while the new
                    // request runs.
                    resultList.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
    
    /**
     * One request per instance, because an AsyncTask can be executed only once; startSearch
     * creates a fresh instance each time.
     */
    private class SearchTask extends AsyncTask <Void, Void, String> {

        private String word;

        @Override
        protected void onPreExecute() {
            word = searchInput.getText().toString();
        }
        
        @Override
        protected String doInBackground(Void... params) {
            // The query is read from the EditText on the main thread when the task is started.
            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("word", word);
            //В настройке is_login хранится залогиненый ли вообще пользователь
            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).
                    getBoolean("is_login", false);
            //если пользователь залогин, то нужно передать и его id, чтобы проверить подписан ли он
            if (isLogin) {
                formBuilder.addFormDataPart("login_user_id",
                        getSharedPreferences("settings", MODE_PRIVATE).
                                getString("id", ""));
            }

            RequestBody formBody = formBuilder.build();
            // The later post(formBody) replaces the method and empty body given to method(), so
            // the multipart form is the body actually sent.
            Request.Builder builder = new Request.Builder()
                    .url("https://www.bookhub.example/api/search_authors.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody);
            Request request = builder.build();

            try {
                // execute() blocks this background thread until the response arrives; an
                // IOException from the call goes to the catch, and the method then returns empty
                // text.
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Only a 200 status yields text. Any other code is logged and its body closed, and
                // control falls through to the empty return, which onPostExecute handles like a
                // failed connection.
                if (response.code() == 200) {
                    String jstring = "";
                    if (response.body() != null) {
                        jstring = response.body().string();
                        // The body is closed once read so the connection is released.
                        response.body().close();
                    }
                    return jstring;

                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Runs on the main thread only for a task that was not cancelled, so results of searches
         * replaced by startSearch never reach the list.
         */
        @Override
        protected void onPostExecute(String s) {
            //если вернулась пустая строка скорее всего ошибка интернета
            if (s.isEmpty()) {
                SnackbarHelper.getInstance().showSnackbar(searchInput, R.string.registrationCheckConnect);
            } else {

                //на всякий случай если ничего не нашлось, то очищаем массив
                if (adapter != null) {
                    // Tells the adapter the old rows are gone before the list is emptied; skipped
                    // while no adapter exists yet.
                    adapter.notifyItemRangeRemoved(0, users.size());
                }
                users.clear();

                Log.e("юзер поиск", s);
                //если вернулся "null" то ничего не нашлось
                if (s.equals("null")) {
                    resultList.setVisibility(View.GONE);
                } else {

                    // The field may have been cleared while the request ran, so the list is shown
                    // only if it still holds text.
                    if (searchInput.getText().length() > 0) {
                        resultList.setVisibility(View.VISIBLE);
                    } else {
                        resultList.setVisibility(View.GONE);
                    }

                    try {
                        JSONArray mainArray = new JSONArray(s);
                        // проходимся по найденным пользователям
                        for (int i = 0; i < mainArray.length(); i++) {
                            UserAccount user = new UserAccount();

                            // getString throws JSONException when a key is missing, which sends
                            // control to the catch below and drops the whole result, not just this
                            // row.
                            user.setId(mainArray.getJSONObject(i).getString("id"));
                            user.setUsername(mainArray.getJSONObject(i).getString("username"));
                            user.setName("");
                            //форматируем количество подписчиков
                            String formattedFollowers = NumberFormatter.getInstance().formatCompact(
                                    mainArray.getJSONObject(i).getString("followers"));
                            user.setFollowers(formattedFollowers);
                            user.setDoUserFollow(mainArray.getJSONObject(i).getString("do_user_follow"));

                            // The response marks an absent name with the text "null". For first
                            // "Anna" and last "Lee" the name becomes "Anna Lee". With only a first
                            // name it is "Anna " with a trailing space, and with neither it stays
                            // empty.
                            if (!mainArray.getJSONObject(i).getString("first_name").equals("null")) {
                                user.setName(mainArray.getJSONObject(i).getString("first_name").trim() + " ");
                            }
                            if (!mainArray.getJSONObject(i).getString("last_name").equals("null")) {
                                user.setName(user.getName() + mainArray.getJSONObject(i).getString("last_name").trim());
                            }

                            // A blank first name with no last name leaves a single space, hence
                            // the " " test; in both cases the username is shown instead.
                            if (user.getName().equals(" ") || user.getName().isEmpty()) {
                                user.setName(user.getUsername());
                            }

                            // The avatar field holds a file name that is joined with the user id
                            // into the full image path; when it is empty, the avatar keeps
                            // UserAccount's default.
                            if (!mainArray.getJSONObject(i).getString("avatar")
                                    .isEmpty()) {
                                user.setAvatar("https://www.bookhub.example/uploads/user_" +
                                        user.getId() + "/avatar/" +
                                        mainArray.getJSONObject(i).getString("avatar"));
                            }
                            users.add(user);
                        }

                        //объявляем адаптер для списка результатов поиска, либо если он уже инициализирован
                        ///то просто заново грузим данные
                        if (adapter == null) {
                            // The first result creates and attaches the adapter; later results
                            // only notify, since the adapter reads users directly.
                            adapter = new UsersAdapter();
                            resultList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        // A malformed response clears the rows already added, hides the list and
                        // shows the same connection message as a failed request.
                        e.printStackTrace();
                        users.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        resultList.setVisibility(View.GONE);
                        SnackbarHelper.getInstance().showSnackbar(searchInput, R.string.registrationCheckConnect);
                    }
                }
            }
        }
    }

    /**
     * Binds each entry of the activity's users list to one row; it holds no data of its own.
     */
    public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder> {


        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_adapter_users_list,
                    parent,
                    false);


            return new UserViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final UserViewHolder holder, final int position) {

            // A recycled row still shows its previous avatar, so the image is cleared before the
            // new one loads.
            holder.avatar.setImageBitmap(null);
            // Images fade in over 300 ms and are cached on disk but not in memory. They are
            // decoded as RGB_565, which uses two bytes per pixel and has no alpha.
            ImageLoader.getInstance().displayImage(
                    users.get(position).getAvatar(),
                    holder.avatar,
                    new DisplayImageOptions.Builder()
                            .displayer(new FadeInBitmapDisplayer(300))
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build());
            holder.name.setText(users.get(position).getName());
            holder.followers.setText(users.get(position).getFollowers());

            //если это я убираем кнопку нажатия
            if (users.get(position).getId().equals(getSharedPreferences("settings", MODE_PRIVATE).
                    getString("id", ""))) {
                holder.startMsgButton.setVisibility(View.GONE);
            } else {
                holder.startMsgButton.setVisibility(View.VISIBLE);
            }

            //События при нажатии
            //Начало диалога или переход к странице диалога, если нажата кнопка начать сообщение
            holder.startMsgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The dialog screen receives only the other user's id, under the toUserId
                    // extra.
                    startActivity(new Intent(getApplicationContext(), Dialog.class)
                            .putExtra("toUserId", users.get(position).getId()));
                }
            });

            //переходы на страницу пользователей либо по имени, либо по аватарке
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The avatar and the name both open the same profile screen, with the user id
                    // under userId.
                    startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                            .putExtra("userId", users.get(position).getId()));
                }
            });

            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getApplicationContext(), ProfileViewV2.class)
                            .putExtra("userId", users.get(position).getId()));
                }
            });


        }


        @Override
        public int getItemCount() {
            // Returns zero for a null list, otherwise one row per entry in users.
            if (users == null) {
                return 0;
            }
            return users.size();
        }

        /**
         * Looks up the four row views once per inflated row, so binding does not search the layout
         * again.
         */
        public class UserViewHolder extends RecyclerView.ViewHolder {

            CircleImageView avatar;
            TextView name;
            TextView followers;
            Button startMsgButton;

            public UserViewHolder(View v) {
                super(v);

                this.avatar = v.findViewById(R.id.adapterUsersListAvatar);
                this.name = v.findViewById(R.id.adapterUsersListName);
                this.followers = v.findViewById(R.id.adapterUsersListFollowers);
                this.startMsgButton = v.findViewById(R.id.adapterUsersListBtnStartMsg);
            }
        }
    }

    /**
     * Cancelling with false lets a running request finish but keeps its result from reaching
     * onPostExecute; the new task reads the field's current text in onPreExecute.
     */
    private void startSearch() {
        //если уже идет поиск, и есть запущеный поток то прервем его и будем запускать заного
        if (searchTask != null){
            searchTask.cancel(false);
        }
        searchTask = new SearchTask();
        searchTask.execute();
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens then.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //Слушатель Кликов
    //Для экрана Поиска
    public void onClickSearchForMsg(View v) {
        // Ids other than the back and clear buttons are ignored.
        switch (v.getId()) {

            //Назад
            case (R.id.searchBtnBack): {
                onBackPressed();
                break;
            }

            //Очистить поле поиска
            case (R.id.searchBtnClear): {
                // Setting empty text fires onTextChanged, which hides the clear button and the
                // list and starts a new search.
                searchInput.setText("");
                resultList.setVisibility(View.GONE);
                break;
            }
        }
    }


    @Override
    protected void onRestart() {
        // Repeats the image loader setup from onCreate each time the screen restarts, and onResume
        // does the same; both run it before the superclass call.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        super.onRestart();
    }


    @Override
    protected void onResume() {
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the last search so its result is not delivered to a destroyed screen.
        if (searchTask != null){
            searchTask.cancel(false);
        }
    }
}
