/*
 * Shows a paged list of new poems, optionally filtered by a genre argument, with a block of "pro"
 * poems pinned at the top between two separator rows. A reset clears the list and starts
 * ProPoemsTask; when that task completes, even with an empty or failed reply, it starts
 * NewPoemsTask. NewPoemsTask appends a page of regular poems, splices the pro block in front once
 * per reset, hands the list back to the host and notifies the adapter. Scrolling to the end
 * requests further pages, using the count of regular rows as the server offset. A click maps the
 * adapter position back to the pro or regular part and opens PoemScrollView at that point.
 */
package com.bravilia.android.home.poemsList;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.PoemScrollView;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.GenreResolver2;
import unnamed.PoemsAdapter2;

/**
 * The hosting activity must implement PoemsListHost, since onCreateView casts it, and the poem
 * list itself comes from that host.
 */
public class PoemsListFragment extends Fragment {
    RecyclerView recyclerView;
    PoemsAdapter2 adapter;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    String serverName;
    /**
     * True while a page request started by scrolling is outstanding; it blocks further
     * scroll-triggered loads and is cleared when a page arrives or the reply is empty.
     */
    boolean loading = false;
    String genre;
    /**
     * List shown by the adapter, obtained from the host; after a merge it holds the pro separator,
     * the pro poems, the usual separator and then the regular poems, in that order.
     */
    ArrayList<BookSummary2> poems;
    /**
     * Pro poems of the current reset, kept apart from poems so that clicks can be mapped back to
     * them; cleared on each reset.
     */
    ArrayList<BookSummary2> proPoems;
    /**
     * Size of poems before the latest page was appended, used as the start of the range announced
     * as inserted.
     */
    int previousCount;
    String tabTitle = "";
    NewPoemsTask newPoemsTask;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Set by a swipe refresh and consumed by the next NewPoemsTask in onPreExecute.
     */
    boolean refreshing = false;
    // Позиция, которой считается "первой"
    String firstPositionId = "0";
    PoemsListHost listener;

    //--- Подгрузка стихов
    private void loadNewPoems() {
        // Cancelling with false does not stop a running request, but AsyncTask then skips
        // onPostExecute, so only the newest task adds rows.
        progressBar.setVisibility(View.VISIBLE);
        if (newPoemsTask != null) newPoemsTask.cancel(false);
        newPoemsTask = new NewPoemsTask();
        // The thread pool executor lets this task run without queueing behind other AsyncTasks on
        // the default serial executor.
        newPoemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Only one pro task is kept; starting another cancels the previous one, whose onPostExecute
     * then does not run, so its reply is not added to proPoems.
     */
    ProPoemsTask proPoemsTask;
    private void loadProPoems() {
        progressBar.setVisibility(View.VISIBLE);
        if (proPoemsTask != null) proPoemsTask.cancel(false);
        proPoemsTask = new ProPoemsTask();
        proPoemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // Количество pro-стихов и разделителей в начале списка
    int proCount;

    /**
     * Creates the adapter only on the first call and binds it to poems, so later calls from each
     * page load do nothing; new rows reach the screen through the notify calls.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new PoemsAdapter2(poems, new PoemsAdapter2.ItemClickListener() {
                @Override
                public void onItemClick(BookSummary2 book, int position) {
                    Log.e("click position", ""+position);

                    // The intent carries type, startPosition, firsPositionId and genre, plus
                    // proArray only when a pro row was tapped.
                    Intent intent = new Intent(getActivity().getApplicationContext(), PoemScrollView.class);
                    intent.putExtra("type", "newPoems");
                    // Обработка position, когда есть собсвенный массив для "выносимых стихов". Они всегда выводятся первыми, а дальше основной массив
                    int fakePosition = 0;
                    if (proPoems.size() != 0 ) {
                        int getPosition = 0;
                        Log.e("click here", "click here "+proPoems);
                        // Positions 0 to proPoems.size()+1 cover the pro separator, the pro poems
                        // and the usual separator. With 3 pro poems, a tap on position 2 gives
                        // fakePosition 1, proArray gets proPoems 1 and 2, and startPosition
                        // becomes 0.
                        if (position < proPoems.size() + 2) {
                            fakePosition = position-1;
                            Log.e("fake position pro", ""+fakePosition);
                            // Составляем массив
                            ArrayList<BookSummary2> array = new ArrayList<>();
                            // Copies from the tapped pro poem to the end of proPoems, so the
                            // viewer receives the tapped poem and those after it.
                            for (int arPos = fakePosition; arPos < proPoems.size(); arPos++){
                                Log.e("click here", "array"+ arPos +" "+proPoems.get(arPos).getLabel());
                                array.add(proPoems.get(arPos));
                            }
                            intent.putExtra("proArray", array);
                            fakePosition = 0;
                        } else {
                            // Это второй массив, очищаем позицию от добавленного массива
                            fakePosition = position - (proPoems.size() + 2);
                            Log.e("fake position2", ""+fakePosition);
                        }
                        // proPoems.size()+2 is the index of the first regular poem; with 3 pro
                        // poems that is 5, so position 7 gives startPosition 2. Its id is sent, or
                        // firstPositionId while no regular poem is loaded.
                        getPosition = proPoems.size() + 2;
                        intent.putExtra("startPosition", fakePosition);
                        String firstId = poems.size() > getPosition ? poems.get(getPosition).getId() : firstPositionId;
                        intent.putExtra("firsPositionId", firstId);
                        Log.e("firsPositionId OUT", ".|"+firstId);
                    } else {
                        // Without pro poems the adapter position equals the regular index, and
                        // poems.get(0) is the first regular poem.
                        intent.putExtra("startPosition", position);
                        intent.putExtra("firsPositionId", poems.get(0).getId());
                        Log.e("firsPositionId OUT", ".|"+poems.get(0).getId());
                    }

                    // "0" is sent when no genre argument was given.
                    if (genre == null) intent.putExtra("genre", "0");
                    else intent.putExtra("genre", genre);

                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
            adapter.setTitle(tabTitle);
        }
    }

    //-- Сброс списка под новое обновление
    private void resetList() {
        // Removal is announced with the old size before clearing, so the adapter sees the range
        // that still existed.
        if (adapter != null) adapter.notifyItemRangeRemoved(0, poems.size());
        // A page still on its way belongs to the list cleared here, so it is dropped.
        if (newPoemsTask != null) newPoemsTask.cancel(false);
        // The pro block is rebuilt from the next pro reply, so both lists start over; the pro
        // request then chains into the first regular page.
        poems.clear();
        proPoems.clear();
        // proPending lets mergeProPoems insert the block once more, and proCount 0 makes the first
        // "from" offset equal the size of the cleared list, 0.
        proPending = true;
        proCount = 0;
        loadProPoems();
    }

    // pro-стихи ещё не вставлены в начало списка
    boolean proPending = true;
    /**
     * On the first page after a reset, puts the pro block in front. With pro poems A and B and
     * regular R1..R20, poems becomes [pro separator, A, B, usual separator, R1..R20] and proCount
     * is 4. With no pro poems nothing is inserted and proCount stays 0.
     */
    private void mergeProPoems() {
        if (proPending) {
            // Read before the pro rows are inserted, so this is the first regular poem; later page
            // requests send it as firs_position_id. An empty page keeps the previous value.
            if (poems.size() != 0) firstPositionId = poems.get(0).getId();
            if (proPoems.size() != 0) {
                for (int i = 0; i< proPoems.size(); i++){
                    poems.add(i, proPoems.get(i));
                    proCount++;
                }
                // Добавляем разделители
                BookSummary2 separator = new BookSummary2();
                separator.setListType("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
                // Index proPoems.size() is just after the last pro poem, because the pro separator
                // is not yet at index 0.
                poems.add( proPoems.size(), separator);

                BookSummary2 prosSeparator = new BookSummary2();
                prosSeparator.setListType("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
                // Inserted last, so it shifts the whole block down by one.
                poems.add(0, prosSeparator);

                proCount = proCount + 2;
            }
            proPending = false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_books_list_with_reload, container, false);

        recyclerView = v.findViewById(R.id.booksListRv);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        serverName = getResources().getString(R.string.server_name);
        progressBar = v.findViewById(R.id.booksListProgressBar);

        // Throws ClassCastException if the activity does not implement PoemsListHost.
        listener = (PoemsListHost) getActivity();
        poems = listener.getPoems();
        proPoems = new ArrayList<>();

        // Установка фильтра
        tabTitle = getString(R.string.bookListTabNew);
        // Without arguments the tab uses the generic new-poems title and genre stays null, which
        // leaves genre out of both requests and sends "0" on click.
        if (getArguments() != null && !getArguments().isEmpty()) {
            genre = getArguments().getString("genre");
            tabTitle = getString(GenreResolver2.getGenreTitleRes(genre));
        }

        setupAdapter();
        // setupAdapter attaches the adapter only when it creates it, so a new view of this
        // fragment gets the kept adapter, with the same list, here.
        recyclerView.setAdapter(adapter);

        swipeRefresh = v.findViewById(R.id.listSwipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks the next page request as the first after a refresh, so that request
                // carries no_count_plus_one instead of firs_position_id.
                refreshing = true;
                resetList();
            }
        });
        swipeRefresh.setColorSchemeResources(
                R.color.charcoal_grey,
                R.color.dark_sky_blue,
                R.color.charcoal_grey,
                R.color.dark_sky_blue
        );

        // Every new view starts with a reset, which empties the list obtained from the host and
        // fetches again from offset 0.
        resetList();

        // обработка скролинга
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // определяет, всего виджетов
                int totalItemCount = layoutManager.getChildCount();
                int totalItems = layoutManager.getItemCount();
                int firstVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // The loading check keeps a stream of scroll events from starting one request
                // each.
                if ((!loading) && (totalItemCount + firstVisibleItems >= totalItems)) {
                    loading = true;
                    loadNewPoems();
                }
            }
        });
        return v;
    }

    //----------- Предводящие стихи ------------
    private class ProPoemsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // A detached fragment has no activity; the empty reply then fails to parse and
            // onPostExecute goes straight on to the regular page.
            Context context = getActivity();
            if (context == null)
                return "";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // The user id is sent only when is_login is set in the "settings" preferences, and
            // languages only when the stored value is not empty.
            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false) )
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));

            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content","").equals(""))
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content",""));

            if (genre != null) builder.addFormDataPart("genre", genre);

            RequestBody formBody = builder
                    .build();
            // post(formBody) replaces the empty body given to method, so the multipart form is
            // what gets sent.
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/get_new_poems_list_pro")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                // Any status other than 200 closes the body and yields "", the same result as an
                // IO failure.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                String responseString = "";
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
                return responseString;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            Log.e("pro \u043f\u043e\u0435\u043c\u044b \u0434\u043e\u043f.", result);
            try {
                // An empty or non-array reply throws JSONException here; rows parsed before the
                // error stay in proPoems and the regular page is still requested below.
                JSONArray jsonArray = new JSONArray(result);
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    BookSummary2 book = new BookSummary2();
                    book.setId(jsonArray.getJSONObject(i).getString("id"));
                    book.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    book.setText(jsonArray.getJSONObject(i).getString("text"));
                    book.setStatus(jsonArray.getJSONObject(i).getString("status"));
                    book.setCover(jsonArray.getJSONObject(i).getString("cover"));
                    book.setGenres(jsonArray.getJSONObject(i).getString("genres"));
                    book.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    book.setUpdatedAt(jsonArray.getJSONObject(i).getString("updated_at"));
                    book.setDatePublish(jsonArray.getJSONObject(i).getString("date_publish"));
                    book.setAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    book.setUsername(jsonArray.getJSONObject(i).getString("username"));
                    book.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    book.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    book.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    book.setComments(jsonArray.getJSONObject(i).getString("comments"));
                    book.setDoUserLikeIt(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    book.setIsAddAsBookmark(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));

                    String name = "";
                    // getString returns the text "null" for a JSON null, so that text is treated
                    // as a missing name part.
                    if (jsonArray.getJSONObject(i).getString("first_name").equals("null") == false) {
                        name = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (jsonArray.getJSONObject(i).getString("last_name").equals("null") == false) {
                        name = name + jsonArray.getJSONObject(i).getString("last_name").trim();
                    }

                    // With no usable first or last name the username is shown; a first name
                    // without a last name keeps its trailing space.
                    if (name.equals(" ") || name.isEmpty()) name = jsonArray.getJSONObject(i).getString("username");
                    book.setAuthorName(name);
                    String cover = book.getCover();
                    if (cover.equals("null")== false && cover.isEmpty() == false && cover.equals(" ") == false){
                        // With user id 7 and cover "a.jpg" this gives serverName +
                        // "uploads/user_7/covers/a.jpg"; "null", an empty string or a single space
                        // leaves coverUrl empty.
                        cover = serverName + "uploads/user_" + book.getUserId() + "/covers/" + cover;
                        book.setCoverUrl(cover);
                    } else book.setCoverUrl("");
                    String avatar = book.getAvatar();
                    if (avatar.equals("null")== false && avatar.isEmpty() == false && avatar.equals(" ") == false){
                        avatar = serverName + "uploads/user_" + book.getUserId() + "/avatar/" + avatar;
                        // The avatar field is overwritten with the full URL, so later getAvatar
                        // calls return the URL rather than the file name.
                        book.setAvatar(avatar);
                    } else book.setAvatar("");

                    // Element 0 of the split is skipped: ";3;5" yields ["", "3", "5"], and the
                    // genre text becomes the titles for 3 and 5 joined by ", ".
                    String[] poemCats = book.getGenres().split(";");
                    for (int k = 1; k < poemCats.length; k++) {
                        if (k == 1) book.setGenresText(getResources().getString(GenreResolver2.getGenreTitleRes(poemCats[k])));
                        else book.setGenresText(book.getGenresText() + ", " + getResources().getString(GenreResolver2.getGenreTitleRes(poemCats[k])));
                    }
                    proPoems.add(book);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whether or not the pro reply parsed, so the regular list follows every pro task
            // that was not cancelled.
            loadNewPoems();
        }
    }


    private class NewPoemsTask extends AsyncTask<Void, Void, String> {
        /**
         * This task's own copy of refreshing.
         */
        private boolean sendNoPlusOne;

        @Override
        protected void onPreExecute() {
            // Read on the main thread before the background work starts; clearing refreshing keeps
            // later page loads from repeating it.
            sendNoPlusOne = refreshing;
            refreshing = false;
        }

        @Override
        protected String doInBackground(Void... params) {
            Context context = getActivity();
            if (context == null)
                return "";
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(poems.size()-proCount));

            if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)){
                builder.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
            }

            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content","").equals("")) {
                builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content",""));
            }

            if (genre != null) builder.addFormDataPart("genre", genre);

            // The flag is taken and cleared in onPreExecute, so only the first request after a
            // refresh carries no_count_plus_one.
            if (sendNoPlusOne) {
                builder.addFormDataPart("no_count_plus_one", "no_plus_one");
            } else {
                // firs_position_id is left out on the first page, while poems is still empty.
                if (poems.size() > 0) builder.addFormDataPart("firs_position_id", firstPositionId);
            }

            RequestBody formBody = builder
                    .build();
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/get_new_poems_list.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBody)
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                }
                String responseString = "";
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
                return responseString;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Progress bar and swipe spinner are hidden for every outcome, including an empty
            // reply.
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
            // An empty result comes from an IO failure, a non-200 status or a detached fragment;
            // clearing loading lets the next scroll retry.
            if (result.isEmpty()) {
                loading = false;
                return;
            }
            Log.e("new \u043f\u043e\u0435\u043c\u044b \u0434\u043e\u043f.", result);
            // Marks where this page's rows start, both for the notify call and for the
            // partial-parse check below.
            previousCount = poems.size();
            try {
                JSONArray jsonArray = new JSONArray(result);


                for(int i = 0; i < jsonArray.length(); i++)
                {
                    BookSummary2 book = new BookSummary2();
                    book.setId(jsonArray.getJSONObject(i).getString("id"));
                    book.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setTitle(jsonArray.getJSONObject(i).getString("title"));
                    book.setText(jsonArray.getJSONObject(i).getString("text"));
                    book.setStatus(jsonArray.getJSONObject(i).getString("status"));
                    book.setCover(jsonArray.getJSONObject(i).getString("cover"));
                    book.setGenres(jsonArray.getJSONObject(i).getString("genres"));
                    book.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                    book.setUpdatedAt(jsonArray.getJSONObject(i).getString("updated_at"));
                    book.setDatePublish(jsonArray.getJSONObject(i).getString("date_publish"));
                    book.setAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                    book.setUsername(jsonArray.getJSONObject(i).getString("username"));
                    book.setLang(jsonArray.getJSONObject(i).getString("lang"));
                    book.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                    book.setLikes(jsonArray.getJSONObject(i).getString("likes"));
                    book.setComments(jsonArray.getJSONObject(i).getString("comments"));
                    book.setDoUserLikeIt(jsonArray.getJSONObject(i).getString("do_user_like_it"));
                    book.setIsAddAsBookmark(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));

                    String name = "";
                    if (jsonArray.getJSONObject(i).getString("first_name").equals("null") == false) {
                        name = jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                    }
                    if (jsonArray.getJSONObject(i).getString("last_name").equals("null") == false) {
                        name = name + jsonArray.getJSONObject(i).getString("last_name").trim();
                    }

                    if (name.equals(" ") || name.isEmpty()) name = jsonArray.getJSONObject(i).getString("username");
                    book.setAuthorName(name);
                    String cover = book.getCover();
                    if (cover.equals("null")== false && cover.isEmpty() == false && cover.equals(" ") == false){
                        cover = serverName + "uploads/user_" + book.getUserId() + "/covers/" + cover;
                        book.setCoverUrl(cover);
                    } else book.setCoverUrl("");
                    String avatar = book.getAvatar();
                    if (avatar.equals("null")== false && avatar.isEmpty() == false && avatar.equals(" ") == false){
                        avatar = serverName + "uploads/user_" + book.getUserId() + "/avatar/" + avatar;
                        book.setAvatar(avatar);
                    } else book.setAvatar("");

                    String[] poemCats = book.getGenres().split(";");
                    for (int k = 1; k < poemCats.length; k++) {
                        if (k == 1) book.setGenresText(getResources().getString(GenreResolver2.getGenreTitleRes(poemCats[k])));
                        else book.setGenresText(book.getGenresText() + ", " + getResources().getString(GenreResolver2.getGenreTitleRes(poemCats[k])));
                    }
                    // Regular poems are appended after any pro block already merged.
                    poems.add(book);
                }

                // On the first page after a reset this also places the pro block in front; the
                // inserted range still starts at previousCount, which is 0 there because the list
                // was cleared.
                mergeProPoems();
                // The host receives the list after every page.
                if (listener != null ) listener.setPoems(poems);
                setupAdapter();
                // Announces only the new tail: 25 rows before and 45 after inserts 20 items at
                // position 25.
                adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                loading  =  false;
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is no JSON array ("null" once no poems are left) keeps the flag
                // set, so paging stops; rows parsed before a bad entry are announced and paging
                // goes on.
                if (poems.size() > previousCount) {
                    // A partial page still gets the pro block merged, so the layout the click
                    // handler expects holds.
                    mergeProPoems();
                    adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
                    loading  =  false;
                }
            }
        }
    }

    //---------------------- OnDestroy ------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Останавливаем асинхронную задачу, иначе при закрытии фрагмента, os будет продолжать его обрабатывать в фоне
        if (newPoemsTask != null) newPoemsTask.cancel(false);
        if (proPoemsTask != null) proPoemsTask.cancel(false);
    }


    //----------------------- Host listener
    public interface PoemsListHost {
        /**
         * Called after each parsed page with the list this fragment fills.
         */
        void setPoems(ArrayList<BookSummary2> poems);

        /**
         * Read once per view creation; the list returned is the one this fragment clears, fills
         * and hands to the adapter.
         */
        ArrayList<BookSummary2> getPoems();
    }
}
