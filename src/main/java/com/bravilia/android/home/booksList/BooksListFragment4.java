/*
 * Shows a paged book list in a RecyclerView that fills in three stages: promoted books from a
 * page-numbered API, then a pro list fetched once the promotions run out, then an open-ended usual
 * list fetched by offset. Scrolling to the end calls loadNextPage, which picks the stage from
 * paging.isHasMore() and showProBooks, while the loading flag keeps a second request from
 * starting. Promotion pages and usual pages are appended to the shared books list, and each new
 * range is announced to the adapter. The pro list waits in pendingBooks until the first usual page
 * arrives, when insertSeparators splices it in together with the section header rows.
 * promotionCount, proCount, loadedCount and hiddenCount track the block sizes and the server
 * offset.
 */
package com.bravilia.android.home.booksList;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.R;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.Paginate;
import com.bravilia.android.support.ConnectivityChecker;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.BookGenreResolver;
import unnamed.BookListAdapter2;
import unnamed.ResponseCallback;

public class BooksListFragment4 extends Fragment {
	/**
	 * Rows for the adapter in order: the promotion block, the pro block and the usual block, each
	 * led by a header row when present.
	 */
	ArrayList<Book> books;
	/**
	 * Pro books returned by ProBooksTask, held until the next usual page so insertSeparators can
	 * splice them in; cleared before each pro fetch.
	 */
	ArrayList<Book> pendingBooks;
	RecyclerView recyclerView;
	BookListAdapter2 adapter;
	ProBooksTask proBooksTask;
	PopularBooksTask popularBooksTask;
	String genre;
	String baseUrl;
	/**
	 * Set by loadNextPage and cleared when a request ends or fails, so the scroll listener starts
	 * no second load while one is running.
	 */
	boolean loading = false;
	/**
	 * Page state for the promotion API, updated from each reply by readJson; once isHasMore() is
	 * false, loading moves on to the pro and usual lists.
	 */
	Paginate paging = new Paginate();
	ProgressBar progressBar;
	LinearLayoutManager layoutManager;
	String title = "";
	/**
	 * Size of books before the current page, used as the start of the range passed to
	 * notifyItemRangeInserted.
	 */
	int previousCount;
	/**
	 * Rows in the promotion block, including its header once that is added, so it is also the
	 * index where the pro block begins.
	 */
	int promotionCount = 0;
	/**
	 * Rows in the pro block including its header; promotionCount + proCount is the index of the
	 * usual header.
	 */
	int proCount;
	/**
	 * loadedCount counts usual books shown and hiddenCount those dropped by the age filter; their
	 * sum is the "from" offset of the next usual request.
	 */
	int loadedCount;
	int hiddenCount;
	/**
	 * When true, the next usual page makes insertSeparators splice in the pending pro books and
	 * headers; set when promotions run out and cleared after the splice.
	 */
	boolean showProBooks = false;
	/**
	 * Lets the promotion header be placed only on the first call to insertSeparators.
	 */
	boolean firstLoad = true;
	boolean hideAgeRestricted;
	/**
	 * Index of the first usual book, just after the usual header; set when the headers are placed.
	 */
	int firstUsualIndex;
	/**
	 * Kept so onDestroy can cancel the promotion request.
	 */
	ApiRequest promotionLoader;

	/**
	 * Starts PopularBooksTask, which fetches the next usual page; a task still running is
	 * cancelled first, and AsyncTask then skips its onPostExecute, so only the newest reply adds
	 * rows.
	 */
	private void loadProBooks() {
		if (popularBooksTask != null) {
			popularBooksTask.cancel(false);
		}
		popularBooksTask = new PopularBooksTask();
		popularBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Clears the pending pro books and starts ProBooksTask; when that task completes, it calls
	 * loadProBooks, so the pro list is followed by a usual page that inserts it.
	 */
	private void loadPopularBooks() {
		pendingBooks.clear();
		if (proBooksTask != null) {
			proBooksTask.cancel(false);
		}
		proBooksTask = new ProBooksTask();
		proBooksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * More promotion pages come first; after those, the pro list is fetched when showProBooks is
	 * set, otherwise the next usual page.
	 */
	private void loadNextPage() {
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
		if (paging.isHasMore()) {
			requestPromotionBooks();
		} else {
			if (showProBooks) {
				loadPopularBooks();
			} else {
				loadProBooks();
			}
		}

	}

	/**
	 * Requests one promotion page by page number; when paging reports the last page, the callback
	 * sets showProBooks and calls loadNextPage, so the pro and usual lists follow without a
	 * scroll.
	 */
	private void requestPromotionBooks() {
		promotionLoader = new ApiRequest(new ResponseCallback() {
			@Override
			public void onError(ApiResponse apiResponse, Call call, String str) {
				// Paging state is only advanced by readJson on success, so a later scroll asks for
				// the same page again.
				progressBar.setVisibility(View.GONE);
				loading = false;
			}

			@Override
			public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String str) {

				try {
					loading = false;
					progressBar.setVisibility(View.GONE);
					// The raw body is parsed with Gson; the paging state and the book array both
					// come from its "data" object.
					JsonObject dataObject = new JsonParser().parse(str).getAsJsonObject().getAsJsonObject("data");
					paging.readJson(dataObject);
					JsonArray resultsArray = dataObject.getAsJsonArray("books");
					previousCount = books.size();

					for (int i = 0; i < resultsArray.size(); i++) {
						// Each promoted book raises promotionCount, so the count stays the index
						// where the pro block will go.
						promotionCount++;
						books.add(new Book(new BookSummary(resultsArray.get(i).getAsJsonObject())));
					}

					// showProBooks is still false here, so only the promotion header can be added,
					// and only on the first page.
					insertSeparators();

					// On the first page previousCount is 0, so the range also covers the header
					// put at index 0: 5 books plus the header give 6 rows from 0.
					adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
					// promotions exhausted: continue with the pro and usual lists
					if (!paging.isHasMore()) {
						showProBooks = true;
						loadNextPage();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// The language parameter is sent only when a content-language setting is stored.
		if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
			promotionLoader.addParam("lang", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
		}

		// With a genre, promotions come from the genre placement; without one, from the general
		// placement.
		if (genre != null) {
			promotionLoader.addParam("genre", genre);
			promotionLoader.addParam("promotion_place", "top_in_genres");
		} else {
			promotionLoader.addParam("promotion_place", "top_popular_new");
		}

		promotionLoader.addParam("order", "asc");
		// The page number comes from paging; the progress bar and activity are handed to
		// ApiRequest.send.
		promotionLoader.send("https://www.reading-site.example/api/get_promotion_books?page=" + paging.getNextPage(), progressBar, getActivity());
	}

	// Inserts the promotion, pro and usual section headers into the list
	private void insertSeparators() {
		// On the first call only, the promotion header goes in at index 0 if any promotion book
		// arrived, and promotionCount grows by one to count it.
		if (firstLoad) {
			if (promotionCount != 0) {
				Book separator = new Book();
				separator.setViewType("TYPES_LIST_ADAPTER_PROMOTION_SEPARATOR");
				books.add(0, separator);
				promotionCount++;
			}
			firstLoad = false;
		}

		// Runs after the first usual page is already appended behind the promotion block; for
		// example, promotionCount 4, 2 pending books and 10 usual books at 4..13 give pro books at
		// 4 and 5, the pro header at 4, proCount 3, the usual header at 7, firstUsualIndex 8 and
		// 18 rows.
		if (showProBooks) {
			if (pendingBooks.size() != 0) {
				for (int i = 0; i < pendingBooks.size(); i++) {
					books.add(promotionCount + i, pendingBooks.get(i));
					proCount++;
				}
				Book separator = new Book();
				separator.setViewType("TYPES_LIST_ADAPTER_PRO_SEPARATOR");
				books.add(promotionCount, separator);
				proCount++;
			}
			// The usual header is added only when some block comes before it; a list of usual
			// books alone gets no headers.
			if (proCount != 0 || promotionCount != 0) {
				Book separator = new Book();
				separator.setViewType("TYPES_LIST_ADAPTER_USUAL_SEPARATOR");
				books.add(promotionCount + proCount, separator);
			}
			firstUsualIndex = promotionCount + proCount + 1;
			// Cleared so later usual pages are only appended.
			showProBooks = false;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// books and pendingBooks must exist before the adapter is built and before loadNextPage
		// runs; the first load starts before the scroll listener is attached.
		View view = inflater.inflate(R.layout.fragment_books_list, container, false);

		recyclerView = view.findViewById(R.id.booksListRv);

		layoutManager = new LinearLayoutManager(GlobalApplication.getAppContext().getApplicationContext());
		recyclerView.setLayoutManager(layoutManager);
		// The age filter decision is taken once per view and used for every usual page.
		hideAgeRestricted = ConnectivityChecker.getInstance().mustHideAgeRestricted(new WeakReference<Context>(GlobalApplication.getAppContext().getApplicationContext()));
		baseUrl = "https://www.reading-site.example/";
		progressBar = view.findViewById(R.id.booksListProgressBar);

		books = new ArrayList<>();
		pendingBooks = new ArrayList<>();

		// title defaults to the popular tab text and becomes the genre name when a genre argument
		// is given; the adapter receives it as its filter.
		title = getString(R.string.bookListTabPopular);
		// With no arguments or empty ones, genre stays null and every request omits the genre.
		if (getArguments() != null) {
			if (!getArguments().isEmpty()) {
				genre = getArguments().getString("genre");
				title = getString(BookGenreResolver.getGenreNameRes(genre));
			}
		}

		adapter = new BookListAdapter2(books, getActivity());
		recyclerView.setAdapter(adapter);
		adapter.setFilter(title);
		loadNextPage();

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
						loadNextPage();
					}
				}
			}
		});
		return view;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled tasks skip onPostExecute, so no reply touches this fragment's views after it
		// is destroyed.
		if (popularBooksTask != null) {
			popularBooksTask.cancel(false);
		}
		if (proBooksTask != null) {
			proBooksTask.cancel(false);
		}
		if (promotionLoader != null) {
			promotionLoader.cancel();
		}
	}

	/**
	 * Fetches one page of usual books by offset on a worker thread and appends them on the main
	 * thread.
	 */
	private class PopularBooksTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The offset counts dropped books too, so 20 shown and 3 hidden ask from 23.
			MultipartBody.Builder requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("from", String.valueOf(loadedCount + hiddenCount));
			// The user id is sent only when the settings say the user is logged in.
			if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
				requestBody.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			}
			if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
				requestBody.addFormDataPart("languages", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
			}
			if (genre != null) {
				requestBody.addFormDataPart("genre", genre);
			}

			// post() replaces the empty body set by method(), so the request carries the multipart
			// form.
			Request request = new Request.Builder()
					.url(baseUrl + "api/get_popular_books_list.php")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(requestBody.build())
					.build();
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				// A non-200 code or an IOException gives "", which onPostExecute treats as a
				// failed load.
				if (response.code() == 200) {
					String responseText = "";
					if (response.body() != null) {
						responseText = response.body().string();
						response.body().close();
					}
					return responseText;

				} else {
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
			// After an empty reply loading is cleared so a scroll retries; showProBooks is left as
			// it is, so if it is set the next scroll fetches the pro list again first.
			if (data.isEmpty()) {
				loading = false;
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.GONE);
				previousCount = books.size();
				try {
					JSONArray resultsArray = new JSONArray(data);

					for (int i = 0; i < resultsArray.length(); i++) {
						String name = "";
						// A name part whose text is "null" is skipped: first "Ann" and last "null"
						// give "Ann ", and when both are skipped the name is empty and the
						// username is used.
						if (!resultsArray.getJSONObject(i).getString("first_name").equals("null")) {
							name = resultsArray.getJSONObject(i).getString("first_name").trim() + " ";
						}
						if (!resultsArray.getJSONObject(i).getString("last_name").equals("null")) {
							name += resultsArray.getJSONObject(i).getString("last_name").trim();
						}
						if (name.equals(" ") || name.isEmpty()) {
							name = resultsArray.getJSONObject(i).getString("username");
						}
						// IDs arrive as strings and are parsed; a non-numeric value throws and
						// ends the loop in the catch below.
						int userId = Integer.parseInt(resultsArray.getJSONObject(i).getString("user_id"));
						int bookId = Integer.parseInt(resultsArray.getJSONObject(i).getString("id"));
						String title = resultsArray.getJSONObject(i).getString("title");
						String coverSmall = null;
						// cover_thumb is preferred and cover is the fallback; "null", "" and " "
						// count as missing, and coverSmall stays null if neither is usable.
						if (resultsArray.getJSONObject(i).getString("cover_thumb").equals("null") || resultsArray.getJSONObject(i).getString("cover_thumb").isEmpty() || resultsArray.getJSONObject(i).getString("cover_thumb").equals(" ")) {
							if (!resultsArray.getJSONObject(i).getString("cover").equals("null") && !resultsArray.getJSONObject(i).getString("cover").isEmpty() && !resultsArray.getJSONObject(i).getString("cover").equals(" "))
								coverSmall = baseUrl + "uploads/user_" + userId + "/covers/" + resultsArray.getJSONObject(i).getString("cover");
						} else {
							coverSmall = baseUrl + "uploads/user_" + userId + "/covers/" + resultsArray.getJSONObject(i).getString("cover_thumb");
						}
						String avatar = null;
						// The avatar URL follows the same missing-value rule and stays null
						// otherwise.
						if (!resultsArray.getJSONObject(i).getString("avatar").equals("null") && !resultsArray.getJSONObject(i).getString("avatar").isEmpty() && !resultsArray.getJSONObject(i).getString("avatar").equals(" "))
							avatar = baseUrl + "uploads/user_" + userId + "/avatar/" + resultsArray.getJSONObject(i).getString("avatar");

						String userName = resultsArray.getJSONObject(i).getString("username");
						Book book = new Book(bookId, userId, title, name, userName, avatar, coverSmall);
						book.setViews(resultsArray.getJSONObject(i).getString("views"));
						book.setComments(resultsArray.getJSONObject(i).getString("comments"));
						book.setLikes(resultsArray.getJSONObject(i).getString("likes"));
						book.setBookmarked(resultsArray.getJSONObject(i).getString("is_add_as_bookmark"));
						book.setAgeStatus(resultsArray.getJSONObject(i).getString("age_status"));
						book.setGenres(resultsArray.getJSONObject(i).getString("genres"));

						// Index 0 of the split is skipped, so ";a;b" gives the resolved names of a
						// and b joined by ", "; genreNames is not set when nothing follows index
						// 0.
						String[] removeSpaces = book.getGenres().split(";");
						for (int j = 1; j < removeSpaces.length; j++) {
							if (j == 1) {
								book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(removeSpaces[j])));

							} else {
								book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(removeSpaces[j])));
							}
						}
						// A row whose age_status is not "0" is dropped when hideAgeRestricted is
						// set, unless its author id equals the stored user id; a dropped row
						// raises hiddenCount instead of loadedCount.
						if (!book.getAgeStatus().equals("0")) {
							if (hideAgeRestricted) {
								if (!String.valueOf(book.getUserId()).equals(GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""))) {
									hiddenCount++;
								} else {
									books.add(book);
									loadedCount++;
								}
							} else {
								books.add(book);
								loadedCount++;
							}
						} else {
							books.add(book);
							loadedCount++;
						}
					}

					// The pro block goes in at promotionCount, which equals previousCount on the first
					// usual page, so every row from previousCount on is new.
					insertSeparators();
					adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
					loading = false;
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that is no JSON array ("null" once no books are left) keeps the flag
					// set, so paging stops; rows parsed before a bad entry are announced and paging
					// goes on.
					if (books.size() > previousCount) {
						// insertSeparators also runs here, so pending pro books and headers are
						// placed with a partial page.
						insertSeparators();
						adapter.notifyItemRangeInserted(previousCount, books.size() - previousCount);
						loading = false;
					}
				}
			}
		}
	}

	/**
	 * Fetches the whole pro list with no offset; the parsed books go to pendingBooks, not to
	 * books.
	 */
	private class ProBooksTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			MultipartBody.Builder requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM);
			if (GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("is_login", false)) {
				requestBody.addFormDataPart("login_user_id", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			}
			if (!GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
				requestBody.addFormDataPart("languages", GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
			}
			if (genre != null) {
				requestBody.addFormDataPart("genre", genre);
			}

			Request request = new Request.Builder()
					.url(baseUrl + "api/get_popular_books_list_pro")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(requestBody.build())
					.build();
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				if (response.code() == 200) {
					String responseText = "";
					if (response.body() != null) {
						responseText = response.body().string();
						response.body().close();
					}
					return responseText;

				} else {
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
			try {
				// An empty or non-array reply throws here and leaves pendingBooks empty; entries
				// parsed before a bad one are kept, and the usual page is requested either way.
				JSONArray resultsArray = new JSONArray(data);
				for (int i = 0; i < resultsArray.length(); i++) {
					String name = "";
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
					if (resultsArray.getJSONObject(i).getString("cover_thumb").equals("null") || resultsArray.getJSONObject(i).getString("cover_thumb").isEmpty() || resultsArray.getJSONObject(i).getString("cover_thumb").equals(" ")) {
						if (!resultsArray.getJSONObject(i).getString("cover").equals("null") && !resultsArray.getJSONObject(i).getString("cover").isEmpty() && !resultsArray.getJSONObject(i).getString("cover").equals(" "))
							coverSmall = baseUrl + "uploads/user_" + userId + "/covers/" + resultsArray.getJSONObject(i).getString("cover");
					} else {
						coverSmall = baseUrl + "uploads/user_" + userId + "/covers/" + resultsArray.getJSONObject(i).getString("cover_thumb");
					}
					String avatar = null;
					if (!resultsArray.getJSONObject(i).getString("avatar").equals("null") && !resultsArray.getJSONObject(i).getString("avatar").isEmpty() && !resultsArray.getJSONObject(i).getString("avatar").equals(" "))
						avatar = baseUrl + "uploads/user_" + userId + "/avatar/" + resultsArray.getJSONObject(i).getString("avatar");

					String userName = resultsArray.getJSONObject(i).getString("username");
					Book book = new Book(bookId, userId, title, name, userName, avatar, coverSmall);
					book.setViews(resultsArray.getJSONObject(i).getString("views"));
					book.setComments(resultsArray.getJSONObject(i).getString("comments"));
					book.setLikes(resultsArray.getJSONObject(i).getString("likes"));
					book.setBookmarked(resultsArray.getJSONObject(i).getString("is_add_as_bookmark"));
					book.setAgeStatus(resultsArray.getJSONObject(i).getString("age_status"));
					book.setGenres(resultsArray.getJSONObject(i).getString("genres"));

					String[] removeSpaces = book.getGenres().split(";");
					for (int j = 1; j < removeSpaces.length; j++) {
						if (j == 1) {
							book.setGenreNames(getResources().getString(BookGenreResolver.getGenreNameRes(removeSpaces[j])));

						} else {
							book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreNameRes(removeSpaces[j])));
						}
					}
					pendingBooks.add(book);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// pro books are inserted together with the next page of usual books
			loadProBooks();
		}
	}

	/**
	 * Contract for an object that stores and returns a list of books.
	 */
	public interface BooksHolder {
		void setBooks(ArrayList<Book> books);

		ArrayList<Book> getBooks();
	}
}
