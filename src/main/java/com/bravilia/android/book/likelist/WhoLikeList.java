/*
 * Shows the users who liked one book, given by the "bookId" intent extra, as a paged list that
 * loads more as the user scrolls. initViews looks up the views and starts the first load. A scroll
 * listener asks for the next page once the last row comes into view. Each page is fetched off the
 * UI thread by FetchLikersTask and appended to the shared likers list. The loading flag stops a
 * second scroll-triggered request until the current page has been handled.
 */
package com.bravilia.android.book.likelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.FontManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.LikeListAdapter;
import unnamed.LikeListBinding;
import unnamed.ProfileViewModel;

public class WhoLikeList extends BaseActivity {

    Toolbar toolbar;                       //тулбар
    TextView toolbarTitle;                 //заголовок
    RecyclerView likeList;                 //список "Кому такая Книга понравилась"
    ProgressBar progressBar;               //стандартный лоадер
    LinearLayoutManager layoutManager;     //для подгрузки при прокрутке !!!
    /**
     * Grows page by page and is shared with the adapter, so rows are only ever appended here and
     * the adapter is told about the new range.
     */
    ArrayList<UserAccount> likers = new ArrayList<>();  //Юзаписи профиля
    LikeListAdapter adapter;               //адаптер списка

    String bookId, serverName;             //id книги, адрес сервера
    /**
     * Size of likers before the current page was added: the start of the inserted range, and the
     * point to roll back to if parsing fails.
     */
    int previousCount;                     //границы подгрузки !!!
    boolean loading = false;               //Уже грузится !!!
    FetchLikersTask loadTask;              //фоновый загрузчик списка !!!

    /**
     * Must run after the content view is set in onCreate, because every lookup here reads the
     * inflated layout.
     */
    private void initViews() {
        //тулбар
        toolbar = findViewById(R.id.likeListToolBar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        //заголовок
        toolbarTitle = findViewById(R.id.likeListToolBarTitle);
        toolbarTitle.setTypeface(FontManager.getRegularTypeface(getApplicationContext()));
        //list манагер
        layoutManager = new LinearLayoutManager(this);
        likeList = findViewById(R.id.likeList);
        likeList.setLayoutManager(layoutManager);
        progressBar = findViewById(R.id.likeListProgressBar);
        //получаем id книги из вызвавшего интента
        if (getIntent().getExtras() != null) {
            bookId = getIntent().getStringExtra("bookId");
        }
        //строка с сайт.url.api
        serverName = getString(R.string.server_name);
        //загружаем юзписи !!!
        loadLikers();
        //слушатель скролла для подгрузки !!!
        likeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                // Fires when the last row is on screen: with 10 rows, first visible position 4 and
                // 6 visible, 6 + 4 >= 10 triggers a load.
                if (!loading && (visibleItemCount + pastVisiblesItems >= totalItemCount)) {
                    loading = true;
                    loadLikers();
                }
            }
        });
    }

    //  подгрузим новую партию записей !!!
    private void loadLikers() {
        progressBar.setVisibility(View.VISIBLE);
        // cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
        // onPostExecute, so an older page cannot be appended after the newer one.
        if (loadTask != null) loadTask.cancel(false);
        loadTask = new FetchLikersTask();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) loadTask.cancel(false);
        // Also cancels the pending fetch, so its onPostExecute never touches views of a destroyed
        // activity.
        CacheCleaner.clean();
    }

    //обновляем загрузчик картинок
    @Override
    protected void onResume() {
        super.onResume();
        ImageLoaderSetup.initImageLoader(getApplicationContext());
    }

    //кнопка назад
    public void onClickWhoLikeList(View v) {
        switch (v.getId()) {
            case R.id.likeListBtnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //делаем связь данных и вьюх
        LikeListBinding binder = DataBindingUtil.setContentView(this, R.layout.book_view_like_list);
        binder.setViewModel(ViewModelProviders.of(this).get(ProfileViewModel.class));
        //обновляем загрузчик картинок
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        //инициализаруем вьюхи
        initViews();
    }

    //Фоновая загрузка
    @SuppressLint("StaticFieldLeak")
    private class FetchLikersTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... none) {
            // готовим форму запроса
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(likers.size()))
                    .addFormDataPart("book_id", bookId);
            boolean isLogin = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false);
            //если пользователь залогинен, отправляем его ID
            if (isLogin) {
                // Sent only when the "settings" preferences say the user is logged in.
                builder.addFormDataPart("login_user_id", getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }
            //запрос
            Request request = new Request.Builder()
                    .url("https://www.bookservice.example/api/get_who_like_book.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(builder.build())
                    .build();
            //пробуем подключиться к серверу
            String result = "";
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                //если коннект успешен, то получаем:
                if (response.code() == 200) {
                    if (response.body() != null) {
                        result = response.body().string();
                        response.body().close();
                    }
                    //если нет, то закроем тело ответа
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        //полученное надо добавить
        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            if (!result.isEmpty()) {
                Log.e("список лайкнувших", result);
                // Taken before any rows are parsed, so it marks where this page starts.
                previousCount = likers.size();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        UserAccount user = new UserAccount();
                        user.setId(jsonArray.getJSONObject(i).getString("id"));
                        user.setUsername(jsonArray.getJSONObject(i).getString("username"));
                        // Starts empty so the first/last name parts below can be joined.
                        user.setName("");
                        user.setFollowers(jsonArray.getJSONObject(i).getString("followers"));
                        user.setDoUserFollow(jsonArray.getJSONObject(i).getString("do_user_follow"));
                        if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                            // Entries whose field is the text "null" are skipped. First "Ann",
                            // last "Lee" gives "Ann Lee"; first "Ann" with last "null" gives "Ann
                            // ".
                            user.setName(jsonArray.getJSONObject(i).getString("first_name").trim() + " ");
                        }
                        if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                            user.setName(user.getName() + jsonArray.getJSONObject(i).getString("last_name").trim());
                        }

                        // A blank name falls back to the username. A blank first name with a
                        // "null" last name leaves just " ". Both names "null" leaves "".
                        if (user.getName().equals(" ") || user.getName().isEmpty()) {
                            user.setName(user.getUsername());
                        }
                        if (!jsonArray.getJSONObject(i).getString("avatar").isEmpty() && !jsonArray.getJSONObject(i).getString("avatar").equals("null")) {
                            // The avatar URL is built from the server root, the user id and the
                            // file name. It is set only when the field is neither empty nor
                            // "null".
                            user.setAvatar(serverName + "uploads/user_" + user.getId() + "/avatar/" + jsonArray.getJSONObject(i).getString("avatar"));
                        }
                        likers.add(user);
                    }
                    // The first page creates the adapter over the shared list. Later pages only
                    // signal the range just added: 20 held plus 10 new gives
                    // notifyItemRangeInserted(20, 10).
                    if (adapter == null) {
                        adapter = new LikeListAdapter(likers);
                        likeList.setAdapter(adapter);
                    } else {
                        adapter.notifyItemRangeInserted(previousCount, likers.size() - previousCount);
                    }
                    // Once the page is handled, loading is cleared so scrolling can request the
                    // next one.
                    loading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Drops the rows this page added before the bad entry. With previousCount 20
                    // and a failure on the fourth object, rows 20 to 22 are removed, so the list
                    // and adapter stay in step.
                    likers.subList(previousCount, likers.size()).clear();
                    loading = false;
                }
            } else {
                loading = false;
            }
        }
    }
}
