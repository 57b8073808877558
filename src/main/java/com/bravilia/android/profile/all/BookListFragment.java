/*
 * Shows one user's books as a paged list and appends each new page to a list owned by the hosting
 * activity. onCreateView sets up the RecyclerView, takes the shared list from the BooksHost
 * activity, reads the profile's user id from the arguments and starts the first load.
 * LoadBooksTask posts a form request off the main thread and parses the JSON array into Book
 * objects in onPostExecute. A scroll listener starts the next page when the last row comes into
 * view, and the loading flag keeps scroll-triggered loads from overlapping. On the signed-in
 * user's own profile, rows can be dragged to reorder them and each new order is posted to the
 * server.
 */
package com.bravilia.android.profile.all;

import android.content.Context;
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
import com.bravilia.android.objects.Book;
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
import unnamed.BookAdapter;
import unnamed.BookGenreResolver;
import unnamed.DragSortCallback;
import unnamed.OrderChangeListener;
import unnamed.ResponseCallback;

public class BookListFragment extends Fragment {

	RecyclerView booksRecycler;
	LinearLayoutManager layoutManager;
	/**
	 * Same list instance the host activity returns from getBooks, so rows appended here are
	 * visible to the activity without copying.
	 */
	ArrayList<Book> books;
	String serverUrl;
	ProgressBar progressBar;
	BookAdapter adapter;

	LoadBooksTask loadTask;
	/**
	 * Set only by the scroll listener before it starts a page; onPostExecute clears it after an
	 * empty response or once new rows have been inserted.
	 */
	boolean loading = false;
	/**
	 * List size before the current page is appended, used as the start position for
	 * notifyItemRangeInserted.
	 */
	int previousCount;
	/**
	 * Whose books are listed, taken from the "userId" argument; the load task and the drag-sort
	 * check both compare it with the stored "id" setting.
	 */
	String userId;
	BooksHost host;
	TextView emptyView;

	ItemTouchHelper.Callback touchCallback;
	ItemTouchHelper touchHelper;
	ApiRequest sortRequest;

	//region Загрузка книг
	private void loadBooks() {
		progressBar.setVisibility(View.VISIBLE);
		// cancel(false) does not interrupt a request already running, but a cancelled AsyncTask
		// gets onCancelled instead of onPostExecute, so its page is never appended.
		if (loadTask != null) loadTask.cancel(false);
		loadTask = new LoadBooksTask();
		loadTask.execute();
	}

	private class LoadBooksTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// "from" is the offset, equal to the current list size: with 20 books loaded, the next
			// request asks for rows starting at 20.
			MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("from", String.valueOf(books.size()))
					.addFormDataPart("user_id", userId);
			if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false))
				requestBody.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			// When the profile is someone else's, "publish" is added; with no stored id the
			// default "" never equals a non-empty userId, so it is sent then as well.
			if (!userId.equals(GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "")))
				requestBody.addFormDataPart("publish", "publish");

			RequestBody body = RequestBody.create(null, new byte[0]);

			// The later post() call replaces the empty body passed to method(), so the multipart
			// form is what gets sent.
			Request request = new Request.Builder()
					.url("https://www.bookshelf.example/api/get_all_user_books2.php")
					.method("POST", body)
					.post(requestBody.build())
					.build();
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				// A non-200 code is logged, the body is closed and the method falls through to
				// return ""; an IOException ends the same way, so "" always means there is nothing
				// to add.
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
			// Clearing loading here lets the next scroll try again after a failed request.
			if (s.isEmpty()) {
				loading = false;
				return;
			}
			// A literal "null" response means there are no rows; the empty message is shown only
			// when nothing has been loaded yet, and parsing "null" as a JSONArray then throws, so
			// the catch block adds nothing.
			if (s.equals("null") && books.size() == 0) {
				emptyView.setText(R.string.emptyProfileV2AllBook);
			}
			Log.e("книги.", s);
			previousCount = books.size();
			try {
				JSONArray bookJsonArray = new JSONArray(s);
				for (int i = 0; i < bookJsonArray.length(); i++) {
					String nickName = "";

					// Display name from first and last name, each skipped when it is the string
					// "null": "X" and "Y" give "X Y", first only gives "X ", and both "null" give
					// "", which falls back to username.
					if (!bookJsonArray.getJSONObject(i).getString("first_name").equals("null")) {
						nickName = bookJsonArray.getJSONObject(i).getString("first_name").trim() + " ";
					}
					if (!bookJsonArray.getJSONObject(i).getString("last_name").equals("null")) {
						nickName = nickName + bookJsonArray.getJSONObject(i).getString("last_name").trim();
					}
					if (nickName.equals(" ") || nickName.isEmpty()) {
						nickName = bookJsonArray.getJSONObject(i).getString("username");
					}

					// These ids arrive as strings; a non-numeric value throws
					// NumberFormatException, which the JSONException handler below does not catch.
					int userId = Integer.parseInt(bookJsonArray.getJSONObject(i).getString("user_id"));
					int bookId = Integer.parseInt(bookJsonArray.getJSONObject(i).getString("id"));
					String bookTitle = bookJsonArray.getJSONObject(i).getString("title");

					// Сначала пытаемся использовать cover_thumb
					String coverUrl = null;
					// cover_thumb is preferred over cover, and "null", "" and " " all count as
					// absent; for user 7 with thumb "a.jpg" the URL is serverUrl +
					// "uploads/user_7/covers/a.jpg". coverUrl stays null when neither is present.
					String coverThumb = bookJsonArray.getJSONObject(i).getString("cover_thumb");
					if (!coverThumb.equals("null") && !coverThumb.isEmpty() && !coverThumb.equals(" ")) {
						coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverThumb;
					} else {
						// Если cover_thumb нет, используем cover
						String coverParam = bookJsonArray.getJSONObject(i).getString("cover");
						if (!coverParam.equals("null") && !coverParam.isEmpty() && !coverParam.equals(" ")) {
							coverUrl = serverUrl + "uploads/user_" + userId + "/covers/" + coverParam;
						}
					}
					String avatarParam = bookJsonArray.getJSONObject(i).getString("avatar");
					String avatarUrl = null;
					// Same rule as the cover, under the user's avatar folder; avatarUrl stays null
					// when absent.
					if (!avatarParam.equals("null") && !avatarParam.isEmpty() && !avatarParam.equals(" ")) {
						avatarUrl = serverUrl + "uploads/user_" + userId + "/avatar/" + avatarParam;
					}
					String userUsername = bookJsonArray.getJSONObject(i).getString("username");

					Book book = new Book(bookId, userId, bookTitle, nickName, userUsername, avatarUrl, coverUrl);
					book.setViews(bookJsonArray.getJSONObject(i).getString("views"));
					book.setComments(bookJsonArray.getJSONObject(i).getString("comments"));
					book.setCoverUrl(bookJsonArray.getJSONObject(i).getString("likes"));
					book.setBookmarked(bookJsonArray.getJSONObject(i).getString("is_add_as_bookmark"));
					// Promo fields are read only when promo_book_id is not the string "null"; the
					// expiry date is reformatted through DateFormatter and the logo value joins
					// its base URL and file name.
					if (!bookJsonArray.getJSONObject(i).getString("promo_book_id").equals("null")) {
						book.setLastUpdated(bookJsonArray.getJSONObject(i).getString("promo_status"));
						book.setTranslator(DateFormatter.getInstance().formatShortDate(bookJsonArray.getJSONObject(i).getString("promo_expire_at")));
						book.setPublishDate(bookJsonArray.getJSONObject(i).getString("promo_alias"));
						book.setEditor(bookJsonArray.getJSONObject(i).getString("promo_logo_url") + bookJsonArray.getJSONObject(i).getString("promo_logo"));
					}
					book.setGenres(bookJsonArray.getJSONObject(i).getString("genres"));
					// Splitting starts at index 1, so the part before the first ";" is skipped:
					// ";3;5" gives ["", "3", "5"], and names for 3 and 5 are joined with ", ". A
					// string without ";" sets no genre names.
					String[] genreSplit = book.getGenres().split(";");
					for (int j = 1; j < genreSplit.length; j++) {
						if (j == 1) {
							// BookGenreResolver maps a genre code to a string resource id, which
							// is then looked up in the current locale.
							book.setGenreNames(getResources().getString(BookGenreResolver.resolve(genreSplit[j])));
						} else {
							book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.resolve(genreSplit[j])));
						}
					}

					books.add(book);
				}
				// Уведомляем родительский Activity об изменении списка 
				host.onBooksChanged(books);
				// Only the new rows are announced: with 20 books before and 10 parsed, 10 rows are
				// inserted at position 20.
				adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
				loading = false;
			} catch (JSONException e) {
				e.printStackTrace();
				// When a JSONException hits partway through the array, the rows parsed before it
				// stay in the list and are still shown.
				if (books.size() > previousCount) {
					host.onBooksChanged(books);
					adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
					loading = false;
				}
			}
		}
	}
	//endregion

	private void saveBookSort(ArrayList<String> sortOrder) {
		sortRequest = new ApiRequest(new ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json, ApiResponse response, Call call, String body) {
			}

			@Override
			public void onFailure(ApiResponse response, Call call, String body) {
			}
		});
		// Ids are sent as sort_data[0], sort_data[1], ... in list order, so the index carries the
		// position.
		for (int i = 0; i < sortOrder.size(); i++) {
			sortRequest.addParam("sort_data[" + i + "]", sortOrder.get(i));
		}
		sortRequest.send("https://www.bookshelf.example/api/set_book_sort", progressBar, getActivity());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_books_list, container, false);

		booksRecycler = view.findViewById(R.id.booksListRv);
		layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		booksRecycler.setLayoutManager(layoutManager);
		// Base URL that the cover and avatar paths in onPostExecute are appended to.
		serverUrl = getResources().getString(R.string.server_name);
		progressBar = view.findViewById(R.id.booksListProgressBar);
		// Получаем данные от родительского Activity 
		host = (BooksHost) getActivity();
		books = host.getBooks();
		emptyView = view.findViewById(R.id.emptyTv);

		// The reload flag is cleared here because the first load below fetches fresh data anyway,
		// so onResume does not reload a second time.
		if (getArguments() != null && !getArguments().isEmpty()) {
			userId = getArguments().getString("userId");
			if (userId != null) {
				if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("user_books_need_reload", false)) {
					GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user_books_need_reload").apply();
				}
			}
		}

		adapter = new BookAdapter(books, getActivity());
		// Drag reordering is attached only when the profile belongs to the signed-in user, matched
		// against the stored "id" setting.
		if (userId != null && userId.equals(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
			touchCallback = new DragSortCallback(adapter);
			touchHelper = new ItemTouchHelper(touchCallback);
			touchHelper.attachToRecyclerView(booksRecycler);
			adapter.setItemTouchHelper(touchHelper);
			adapter.setListener(new OrderChangeListener() {

				@Override
				public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
				}

				@Override
				public void onOrderChanged(ArrayList order) {
					// The order argument is not used; ids are read from the fragment's books list
					// in its current order.
					ArrayList<String> sortOrder = new ArrayList<>();
					for (int j = 0; j < books.size(); j++) {
						sortOrder.add(String.valueOf(books.get(j).getBookId()));
					}
					saveBookSort(sortOrder);
				}
			});
		}
		booksRecycler.setAdapter(adapter);

		// This first load does not set loading, so a scroll during it can start a second load,
		// which cancels this one through loadBooks.
		loadBooks();

		booksRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				if (!loading) {
					// Near-bottom test: with 10 rows laid out, the first visible at 40 and 50 in
					// total, 10 + 40 >= 50 starts the next page.
					if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
						loading = true;
						loadBooks();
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
		// When the reload flag is set, the flag is removed, the shared list is emptied and the
		// adapter refreshed, and loading restarts from offset 0.
		if (userId != null) {
			if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("user_books_need_reload", false)) {
				GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("user_books_need_reload").apply();
				books.clear();
				adapter.notifyDataSetChanged();
				loadBooks();
			}
		}
	}

	// Интерфейс для связи с родительским Activity
	public interface BooksHost {
		ArrayList<Book> getBooks();
		void onBooksChanged(ArrayList<Book> books);
	}
}
