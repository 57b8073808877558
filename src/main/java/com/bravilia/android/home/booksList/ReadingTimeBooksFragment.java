/*
 * Shows an endless list of books ranked by reading time, optionally limited to one genre passed as
 * an argument. onCreateView starts the first fetch, and a scroll listener starts the next one
 * whenever the last row comes into view and no load is running. Each ReadingTimeBooksTask posts
 * the offset and filters on a worker thread. On the main thread it then turns the JSON array into
 * Book rows, drops age-restricted ones when required, appends the rest to books and announces the
 * new range to the adapter. The loading flag and skippedCount are the state shared between the
 * listener and the task.
 */
package com.bravilia.android.home.booksList;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilia.android.R;
import com.bravilia.android.objects.Book;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BookAdapter;
import unnamed.BookGenreResolver;

public class ReadingTimeBooksFragment extends Fragment {
	ArrayList<Book> books;
	RecyclerView recyclerView;
	BookAdapter adapter;
	ReadingTimeBooksTask task;
	String genre;
	/**
	 * Base for cover and avatar URLs, read from a string resource; the request URL itself is
	 * fixed.
	 */
	String serverUrl;
	/**
	 * Set by the scroll listener before a fetch and cleared when the fetch ends; the first fetch
	 * from onCreateView leaves it false.
	 */
	boolean loading = false;
	ProgressBar progressBar;
	LinearLayoutManager layoutManager;
	int previousCount;
	boolean hideAgeRestricted;
	/**
	 * Age-restricted books dropped so far; added to books.size() to form the next offset.
	 */
	int skippedCount;

	/**
	 * A task still running is cancelled so its onPostExecute is skipped and only the newest reply
	 * adds rows.
	 */
	private void loadBooks() {
		if (task != null) {
			task.cancel(false);
		}
		task = new ReadingTimeBooksTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_books_list, container, false);

		recyclerView = view.findViewById(R.id.booksListRv);

		// getActivity() is used directly here and below, so the fragment must be attached when the
		// view is created.
		layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<Context>(getActivity().getApplicationContext()));
		serverUrl = getResources().getString(R.string.server_name);
		progressBar = view.findViewById(R.id.booksListProgressBar);

		books = new ArrayList<>();

		// With no arguments or empty ones, genre stays null and the request omits the genre field.
		if (getArguments() != null) {
			if (!getArguments().isEmpty()) {
				genre = getArguments().getString("genre");
			}
		}
		adapter = new BookAdapter(books, getActivity());
		recyclerView.setAdapter(adapter);
		loadBooks();


		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				if (!loading) {
					// Fires when the last laid-out row reaches the end, e.g. first visible 12 plus
					// 8 visible children gives 20 >= 20 items.
					if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
						loading = true;
						progressBar.setVisibility(View.VISIBLE);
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
		// A cancelled task skips onPostExecute, so no reply reaches the views after destruction.
		if (task != null) {
			task.cancel(false);
		}
	}

	private class ReadingTimeBooksTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// A detached fragment has no activity; the task then returns "" without sending a
			// request, which onPostExecute treats as a failed load.
			Context context = getActivity();
			if (context == null)
				return "";
			MultipartBody.Builder requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("from", String.valueOf(books.size() + skippedCount));
			if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
				requestBody.addFormDataPart("login_user_id", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			}
			if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
				requestBody.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
			}
			if (genre != null) {
				requestBody.addFormDataPart("genre", genre);
			}

			// post() replaces the empty body set by method(), so the request carries the multipart
			// form.
			Request request = new Request.Builder()
					.url("https://www.reading-site.example/api/get_top_books_reading_time_home.php")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(requestBody.build())
					.build();
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				// A non-200 code or an IOException gives "", and only a non-200 code is logged.
				if (response.code() == 200) {
					String responseText = "";
					if (response.body() != null) {
						responseText = response.body().string();
						response.body().close();
					}
					return responseText;

				} else {
					Log.e("resp", " " + "\n" + "code " + response.code());
					if (response.body() != null) {
						response.body().close();
					}
					return "";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String data) {
			// After an empty reply loading is cleared, so the next scroll retries the same offset.
			if (data.isEmpty()) {
				loading = false;
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				Log.e("книги ПОПУЛЯРНЫЕ доп.", data);
				// Start of the range announced to the adapter once this page is parsed.
				previousCount = books.size();
				try {
					JSONArray resultsArray = new JSONArray(data);
					for (int i = 0; i < resultsArray.length(); i++) {
						String name = "";
						// A name part whose text is "null" is skipped; when both parts are skipped
						// or blank, the username is used instead.
						if (!resultsArray.getJSONObject(i).getString("first_name").equals("null")) {
							name = resultsArray.getJSONObject(i).getString("first_name").trim() + " ";
						}
						if (!resultsArray.getJSONObject(i).getString("last_name").equals("null")) {
							name += resultsArray.getJSONObject(i).getString("last_name").trim();
						}
						if (name.equals(" ") || name.isEmpty()) {
							name = resultsArray.getJSONObject(i).getString("username");
						}
						int userId = Integer.parseInt(resultsArray.getJSONObject(i).getString("user_id"));
						int bookId = Integer.parseInt(resultsArray.getJSONObject(i).getString("id"));
						String title = resultsArray.getJSONObject(i).getString("title");
						String coverSmall = null;
						// cover_thumb is preferred and cover is the fallback, both under
						// serverUrl; "null", "" and " " count as missing, and coverSmall stays
						// null if neither is usable.
						if (resultsArray.getJSONObject(i).getString("cover_thumb").equals("null") || resultsArray.getJSONObject(i).getString("cover_thumb").isEmpty() || resultsArray.getJSONObject(i).getString("cover_thumb").equals(" ")) {
							if (!resultsArray.getJSONObject(i).getString("cover").equals("null") && !resultsArray.getJSONObject(i).getString("cover").isEmpty() && !resultsArray.getJSONObject(i).getString("cover").equals(" "))
								coverSmall = serverUrl + "uploads/user_" + userId + "/covers/" + resultsArray.getJSONObject(i).getString("cover");
						} else {
							coverSmall = serverUrl + "uploads/user_" + userId + "/covers/" + resultsArray.getJSONObject(i).getString("cover_thumb");
						}
						String avatar = null;
						if (!resultsArray.getJSONObject(i).getString("avatar").equals("null") && !resultsArray.getJSONObject(i).getString("avatar").isEmpty() && !resultsArray.getJSONObject(i).getString("avatar").equals(" "))
							avatar = serverUrl + "uploads/user_" + userId + "/avatar/" + resultsArray.getJSONObject(i).getString("avatar");

						String userName = resultsArray.getJSONObject(i).getString("username");
						Book book = new Book(bookId, userId, title, name, userName, avatar, coverSmall);
						book.setViews(resultsArray.getJSONObject(i).getString("views"));
						book.setComments(resultsArray.getJSONObject(i).getString("comments"));
						book.setLikes(resultsArray.getJSONObject(i).getString("likes"));
						book.setBookmarked(resultsArray.getJSONObject(i).getString("is_add_as_bookmark"));
						book.setAgeStatus(resultsArray.getJSONObject(i).getString("age_status"));
						book.setGenres(resultsArray.getJSONObject(i).getString("genres"));

						// Index 0 of the split is skipped, so ";a;b" gives the resolved names of a
						// and b joined by ", ".
						String[] removeSpaces = book.getGenres().split(";");
						for (int j = 1; j < removeSpaces.length; j++) {
							if (j == 1) {
								book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(removeSpaces[j])));

							} else {
								book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(removeSpaces[j])));
							}
						}

						// A row whose age_status is not "0" is dropped when hideAgeRestricted is
						// set, unless its author id equals the stored user id; each dropped row
						// raises skippedCount.
						if (!book.getAgeStatus().equals("0")) {
							if (hideAgeRestricted) {
								if (!String.valueOf(book.getUserId()).equals(getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
									skippedCount++;
								} else {
									books.add(book);
								}
							} else {
								books.add(book);
							}
						} else {
							books.add(book);
						}

					}

					// This list has no header rows, so the range is exactly the rows appended from
					// this reply.
					adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
					loading = false;
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is no JSON array ("null" once no books are left) keeps the flag
					// set, so paging stops; rows parsed before a bad entry are announced and paging
					// goes on.
					if (books.size() > previousCount) {
						adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
						loading = false;
					}
				}
			}
		}
	}
}
