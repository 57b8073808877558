/*
 * Shows one user's poems as a paged list, storing each as a BookSummary2 in a list owned by the
 * hosting PoemsHost activity. onCreateView sets up the RecyclerView, takes the shared list and the
 * profile's user id, builds the adapter through setupAdapter and starts the first load.
 * LoadPoemsTask posts a form request off the main thread, copies each JSON object's fields into a
 * BookSummary2, rewrites cover and avatar file names into full URLs, and then inserts the new
 * rows. A scroll listener guarded by the loading flag fetches further pages, and on the signed-in
 * user's own profile rows can be dragged to reorder them and the new order is posted. Tapping a
 * poem opens an editor-style view for the owner and a scrolling reader for anyone else.
 */
package com.bravilia.android.profile.all;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.poem.PoemScrollView;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.DragSortCallback;
import unnamed.GenreResolver2;
import unnamed.OrderChangeListener;
import unnamed.PoemsAdapter;
import unnamed.ResponseCallback;

public class PoemListFragment extends Fragment {

	RecyclerView poemsRecycler;
	LinearLayoutManager layoutManager;
	/**
	 * Same list instance the host returns from getPoems; rows appended here are visible to the
	 * activity without copying.
	 */
	ArrayList<BookSummary2> poems;
	String serverUrl;
	ProgressBar progressBar;
	PoemsAdapter adapter;

	LoadPoemsTask loadTask;
	/**
	 * Set only by the scroll listener; onPostExecute clears it after an empty response or once new
	 * rows have been inserted.
	 */
	boolean loading = false;
	/**
	 * List size before the current page is appended, the start position for
	 * notifyItemRangeInserted.
	 */
	int previousCount;
	String userId;
	PoemsHost host;
	TextView emptyView;

	ItemTouchHelper.Callback touchCallback;
	ItemTouchHelper touchHelper;
	ApiRequest sortRequest;

	//region Загрузка стихов
	private void loadPoems() {
		progressBar.setVisibility(View.VISIBLE);
		// cancel(false) leaves a running request alone, but AsyncTask then calls onCancelled
		// instead of onPostExecute, so a stale page is never appended.
		if (loadTask != null) loadTask.cancel(false);
		loadTask = new LoadPoemsTask();
		loadTask.execute();
	}

	/**
	 * The adapter is created only once, while the drag-sort setup and setAdapter run on every
	 * call; onPostExecute calls this only when the adapter is still null.
	 */
	private void setupAdapter() {
		if (adapter == null) {
			adapter = new PoemsAdapter(poems, new PoemsAdapter.PoemClickListener() {
				@Override
				public void onPoemClick(BookSummary2 poem, int position) {
					// The owner opens PoemView for the tapped poem; any other viewer opens
					// PoemScrollView for this user's poems, starting at the tapped poem's id, with
					// genre "0".
					if (userId.equals(getActivity().getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
						startActivity(new Intent(getActivity().getApplicationContext(), PoemView.class)
								.putExtra("poemId", poem.getId())
								.putExtra("poemUserId", poem.getUserId()));
					} else {
						startActivity(new Intent(getActivity().getApplicationContext(), PoemScrollView.class)
								.putExtra("type", "userPoems")
								.putExtra("userId", PoemListFragment.this.userId)
								.putExtra("firsPositionId", poems.get(position).getId())
								.putExtra("genre", "0"));
					}
				}
			});
		}
		// Drag reordering is attached only when the profile belongs to the signed-in user, matched
		// against the stored "id" setting.
		if (userId != null && userId.equals(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
			touchCallback = new DragSortCallback(adapter);
			touchHelper = new ItemTouchHelper(touchCallback);
			touchHelper.attachToRecyclerView(poemsRecycler);
			adapter.setItemTouchHelper(touchHelper);
			adapter.setListener(new OrderChangeListener() {
				@Override
				public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
				}

				@Override
				public void onOrderChanged(ArrayList order) {
					// The order argument is not used; ids are read from the poems list in its
					// current order.
					ArrayList<String> sortOrder2 = new ArrayList<>();
					for (int j = 0; j < poems.size(); j++) {
						sortOrder2.add(String.valueOf(poems.get(j).getId()));
					}
					savePoemSort(sortOrder2);
				}
			});
		}
		poemsRecycler.setAdapter(adapter);
	}

	private class LoadPoemsTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// "from" is the offset, equal to the current list size: with 15 poems loaded, the next
			// request asks for rows starting at 15.
			MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("from", String.valueOf(poems.size()))
					.addFormDataPart("user_id", userId);
			if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false))
				requestBody.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			// Adds "publish" for another user's profile; with no stored id the default "" differs
			// from any non-empty userId.
			if (!userId.equals(GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")))
				requestBody.addFormDataPart("publish", "publish");

			RequestBody body = RequestBody.create(null, new byte[0]);

			// The later post() replaces the empty body given to method(), so the multipart form is
			// what gets sent.
			Request request = new Request.Builder()
					.url("https://www.bookshelf.example/api/get_all_user_poems.php")
					.method("POST", body)
					.post(requestBody.build())
					.build();
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				// A non-200 code or an IOException ends in returning "", which onPostExecute
				// treats as nothing to add.
				if (response.code() == 200) {
					String responseBody = "";
					if (response.body() != null) {
						responseBody = response.body().string();
						response.body().close();
					}
					return responseBody;
				} else Log.e("resp", " \ncode " + response.code());
				if (response.body() != null) {
					response.body().close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			progressBar.setVisibility(View.GONE);
			if (s.isEmpty()) {
				loading = false;
				return;
			}
			// A literal "null" response means no rows; the empty message is shown only while the
			// list is still empty, and parsing "null" as a JSONArray then throws into the catch
			// block.
			if (s.equals("null") && poems.size() == 0) {
				emptyView.setText(R.string.emptyProfileV2AllPoem);
			}
			Log.e("поемы с фрагмента доп.", s);
			previousCount = poems.size();
			try {
				JSONArray bookJsonArray = new JSONArray(s);
				previousCount = poems.size();
				for (int i = 0; i < bookJsonArray.length(); i++) {
					BookSummary2 poem = new BookSummary2();

					// Values are copied as raw strings; cover and avatar are turned into full URLs
					// further down, and the genres string is kept through setCoverThumb and read
					// back from getCoverThumb for the split.
					poem.setId(bookJsonArray.getJSONObject(i).getString("id"));
					poem.setUserId(bookJsonArray.getJSONObject(i).getString("user_id"));
					poem.setViews(bookJsonArray.getJSONObject(i).getString("views"));
					poem.setTitle(bookJsonArray.getJSONObject(i).getString("title"));
					poem.setText(bookJsonArray.getJSONObject(i).getString("text"));
					poem.setSlug(bookJsonArray.getJSONObject(i).getString("status"));
					poem.setCoverUrl(bookJsonArray.getJSONObject(i).getString("cover"));
					poem.setCoverThumb(bookJsonArray.getJSONObject(i).getString("genres"));
					poem.setAgeStatus(bookJsonArray.getJSONObject(i).getString("age_status"));
					poem.setSortOrder(bookJsonArray.getJSONObject(i).getString("updated_at"));
					poem.setUpdatedAt(bookJsonArray.getJSONObject(i).getString("date_publish"));
					poem.setUserAvatar(bookJsonArray.getJSONObject(i).getString("avatar"));
					poem.setUserFirstName(bookJsonArray.getJSONObject(i).getString("username"));
					poem.setLang(bookJsonArray.getJSONObject(i).getString("lang"));
					poem.setCopyright(bookJsonArray.getJSONObject(i).getString("copyright"));
					poem.setLikes(bookJsonArray.getJSONObject(i).getString("likes"));
					poem.setCommentsCount(bookJsonArray.getJSONObject(i).getString("comments"));
					poem.setLiked(bookJsonArray.getJSONObject(i).getString("do_user_like_it"));
					poem.setBookmarked(bookJsonArray.getJSONObject(i).getString("is_add_as_bookmark"));
					// Promo fields are filled only when promo_poem_id is not the string "null";
					// the expiry date goes through DateFormatter and the logo value joins its base
					// URL and file name.
					if (!bookJsonArray.getJSONObject(i).getString("promo_poem_id").equals("null")) {
						poem.setSubtitle(bookJsonArray.getJSONObject(i).getString("promo_status"));
						poem.setDescription(DateFormatter.getInstance().formatShortDate(bookJsonArray.getJSONObject(i).getString("promo_expire_at")));
						poem.setCover(bookJsonArray.getJSONObject(i).getString("promo_alias"));
						poem.setPublisher(bookJsonArray.getJSONObject(i).getString("promo_logo_url") + bookJsonArray.getJSONObject(i).getString("promo_logo"));
					}

					// Display name from first and last name, each skipped when it is "null": "X"
					// and "Y" give "X Y", and when both are "null" the result falls back to
					// username.
					String nickName = "";
					if (!bookJsonArray.getJSONObject(i).getString("first_name").equals("null")) {
						nickName = bookJsonArray.getJSONObject(i).getString("first_name").trim() + " ";
					}

					if (!bookJsonArray.getJSONObject(i).getString("last_name").equals("null")) {
						nickName += bookJsonArray.getJSONObject(i).getString("last_name").trim();
					}
					if (nickName.equals(" ") || nickName.isEmpty()) {
						nickName = bookJsonArray.getJSONObject(i).getString("username");
					}
					poem.setUserLastName(nickName);

					// For user 7 with cover "c.png" this gives serverUrl +
					// "uploads/user_7/covers/c.png"; "null", "" or " " store "" rather than null.
					if (!poem.getCoverUrl().equals("null") && !poem.getCoverUrl().isEmpty() && !poem.getCoverUrl().equals(" ")) {
						poem.setCoverUrl(serverUrl + "uploads/user_" + poem.getUserId() + "/covers/" + poem.getCoverUrl());
					} else {
						poem.setCoverUrl("");
					}
					if (!poem.getUserAvatar().equals("null") && !poem.getUserAvatar().isEmpty() && !poem.getUserAvatar().equals(" ")) {
						poem.setUserAvatar(serverUrl + "uploads/user_" + poem.getUserId() + "/avatar/" + poem.getUserAvatar());
					} else {
						poem.setUserAvatar("");
					}
					// Index 0 is skipped: ";2;4" gives ["", "2", "4"], and names for 2 and 4 are
					// joined with ", " through resource ids from GenreResolver2.
					String[] genreSplit = poem.getCoverThumb().split(";");
					for (int j = 1; j < genreSplit.length; j++) {
						if (j == 1) {
							poem.setGenreNames(getResources().getString(GenreResolver2.resolve(genreSplit[j])));
						} else {
							poem.setGenreNames(poem.getGenreNames() + ", " + getResources().getString(GenreResolver2.resolve(genreSplit[j])));
						}
					}

					poems.add(poem);
				}
				// Уведомляем родительский Activity об изменении списка
				if (host != null) host.onPoemsChanged(poems);
				if (adapter == null) setupAdapter();
				else adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
				loading = false;
			} catch (JSONException e) {
				e.printStackTrace();
				// Rows parsed before a JSONException stay in the list and are still shown.
				if (poems.size() > previousCount) {
					if (host != null) host.onPoemsChanged(poems);
					if (adapter == null) setupAdapter();
					else adapter.notifyItemRangeInserted(previousCount, poems.size() - previousCount);
					loading = false;
				}
			}
		}
	}
	//endregion

	private void savePoemSort(ArrayList<String> sortOrder) {
		sortRequest = new ApiRequest(new ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json, ApiResponse response, Call call, String body) {
			}

			@Override
			public void onFailure(ApiResponse response, Call call, String body) {
			}
		});
		// Ids are sent as sort_data[0], sort_data[1], ... so each index carries the position.
		for (int i = 0; i < sortOrder.size(); i++) {
			sortRequest.addParam("sort_data[" + i + "]", sortOrder.get(i));
		}
		sortRequest.send("https://www.bookshelf.example/api/set_poem_sort", progressBar, getActivity());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_books_list, container, false);

		poemsRecycler = view.findViewById(R.id.booksListRv);
		layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		poemsRecycler.setLayoutManager(layoutManager);

		serverUrl = getResources().getString(R.string.server_name);
		progressBar = view.findViewById(R.id.booksListProgressBar);
		emptyView = view.findViewById(R.id.emptyTv);
		// The hosting activity must implement PoemsHost, or this cast throws ClassCastException.
		host = (PoemsHost) getActivity();
		poems = host.getPoems();

		// The reload flag is cleared here because the load started below already fetches fresh
		// data, so onResume does not reload again.
		if (getArguments() != null && !getArguments().isEmpty()) {
			userId = getArguments().getString("userId");
			if (userId != null) {
				if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("user_poems_need_reload", false)) {
					GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user_poems_need_reload").apply();
				}
			}
		}

		// setupAdapter must run after poemsRecycler and poems are assigned, because it attaches
		// the adapter to the recycler and hands it the shared list.
		setupAdapter();
		loadPoems();

		poemsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				if (!loading) {
					// Near-bottom test: with 8 rows laid out, the first visible at 42 and 50 in
					// total, 8 + 42 >= 50 starts the next page.
					if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
						loading = true;
						loadPoems();
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling keeps onPostExecute from touching views and the adapter after the fragment is
		// gone.
		if (loadTask != null) loadTask.cancel(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (userId != null) {
			// When the flag is set, it is removed, the shared list is emptied and loading restarts
			// from offset 0.
			if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("user_poems_need_reload", false)) {
				GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user_poems_need_reload").apply();
				poems.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				loadPoems();
			}
		}
	}

	// Интерфейс для связи с родительским Activity
	public interface PoemsHost {
		ArrayList<BookSummary2> getPoems();
		void onPoemsChanged(ArrayList<BookSummary2> poems);
	}
}
