/*
 * Shows a paged, pull-to-refresh list of blog posts in a RecyclerView. The rows come as JSON
 * arrays from HTTP form posts and are parsed into BookDetail objects. The row list is borrowed
 * from the hosting activity through BlogsHost and handed back after each page, so it outlives the
 * view. onCreateView clears the list and loads from offset zero, scrolling to the end appends the
 * next page, and a swipe clears and reloads. A tapped row's id and position are recorded so that
 * onStart can fetch fresh counters for that one blog and rebind its row; starting a task of either
 * kind first cancels the previous task of that kind.
 */
package com.bravilia.android.home.blogsList;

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
import com.bravilia.android.blog.BlogShowAllComments;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.objects.Attachment;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.ImageAttachment;
import com.bravilia.android.profile.ProfileViewV2;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.HttpClientHolder;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BlogsAdapter;
import unnamed.GenreResolver;

public class BlogsListFragment2 extends Fragment {

	RecyclerView blogsRecycler;
	ProgressBar progressBar;
	/**
	 * The host's own list object, shared with the adapter and changed in place, so the adapter
	 * sees additions only after a notify call.
	 */
	ArrayList<BookDetail> blogs;
	/**
	 * List size just before the latest page was appended; it is the start of the range announced
	 * to the adapter.
	 */
	int previousBlogCount;
	/**
	 * Stops the scroll listener from starting another page while one is pending; the list task's
	 * onPostExecute clears it again.
	 */
	boolean loadingMore = false;
	BlogsAdapter adapter;
	/**
	 * Optional filter read from the "genre" argument; while it is null no genre part is sent.
	 */
	String genre;
	/**
	 * Set together with selectedPosition on every row click; once non-null, each onStart refreshes
	 * that blog.
	 */
	String selectedBlogId;
	int selectedPosition;
	/**
	 * Set by a swipe and read then cleared by the next list task's onPreExecute, so it marks
	 * exactly one request.
	 */
	boolean refreshing = false;
	LinearLayoutManager layoutManager;
	SwipeRefreshLayout swipeRefresh;
	BlogsHost host;

	BlogListLoadTask loadMoreTask;
	BlogViewLoadTask refreshTask;

	/**
	 * The activity must implement this; onCreateView casts getActivity() to it and would throw
	 * ClassCastException otherwise.
	 */
	public interface BlogsHost{
		public ArrayList<BookDetail> getBlogs2();
		public void setBlogs2(ArrayList<BookDetail> blogs);
	}

	private void refreshSelectedBlog() {
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
		refreshTask = new BlogViewLoadTask();
		refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The progress bar is hidden again in the list task's onPostExecute. cancel(false) lets a
	 * running request finish but skips its onPostExecute, so a cancelled page is never appended.
	 */
	private void loadBlogs() {

		progressBar.setVisibility(View.VISIBLE);

		if (loadMoreTask != null) {
			loadMoreTask.cancel(false);
		}
		loadMoreTask = new BlogListLoadTask();
		loadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Removal is announced before clearing so the adapter still sees the old count; on an empty
	 * list the range is zero. Clearing first also makes the next request's "from" part 0.
	 */
	private void reloadBlogs() {
		if (adapter != null) {
			adapter.notifyItemRangeRemoved(0, blogs.size());
		}
		blogs.clear();
		loadBlogs();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_books_list_with_reload,
				container, false);

		blogsRecycler = view.findViewById(R.id.booksListRv);
		layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		blogsRecycler.setLayoutManager(layoutManager);
		progressBar = view.findViewById(R.id.booksListProgressBar);
		host = (BlogsHost)getActivity();
		blogs = host.getBlogs2();
		if (getArguments() != null && !getArguments().isEmpty()) {
			genre = getArguments().getString("genre");
		}
		// The adapter lives in a field of the fragment, so when the view is recreated it is reused
		// and attached to the new RecyclerView.
		if (adapter == null) {
			adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
				@Override
				public void onBlogClick(BookDetail book, int pos) {
					selectedBlogId = book.getId();
					selectedPosition = pos;
					startActivity(new Intent(getActivity().getApplicationContext(),
							BlogView.class).putExtra("blogId", book.getId()).putExtra("blogUserId", book.getUserId()));
				}

				@Override
				public void onBlogAction(BookDetail book, int pos, BlogsAdapter.BlogAction act) {
					selectedBlogId = book.getId();
					selectedPosition = pos;
					switch (act) {
						case Blog:
							startActivity(new Intent(getActivity().getApplicationContext(),
									BlogView.class).putExtra("blogId", book.getId()).putExtra("blogUserId", book.getUserId()));
							break;
						case Comments:
							startActivity(new Intent(getActivity().getApplicationContext(),
									BlogShowAllComments.class)
									.putExtra("blogId", book.getId()));
							break;
						case Profile:
							startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
									.putExtra("userId", book.getUserId()));
							break;
						default:
							break;
					}
				}
			});
		}
		blogsRecycler.setAdapter(adapter);

		swipeRefresh = view.findViewById(R.id.listSwipeRefresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshing = true;
				reloadBlogs();
			}
		});
		swipeRefresh.setColorSchemeResources(R.color.charcoal_grey, R.color.dark_sky_blue,
				R.color.charcoal_grey, R.color.dark_sky_blue);

		// Every view creation reloads from offset 0, dropping any rows the host kept from before.
		reloadBlogs();

		blogsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition();

				// Fires when the last item is on screen, e.g. first visible 15 plus 5 visible
				// children reaches 20 items; loadingMore keeps repeated scroll events from
				// queueing more pages.
				if (!loadingMore && (firstVisibleItemPos + visibleItemCount >= totalItemCount)) {
					loadingMore = true;
					loadBlogs();
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here means neither task's onPostExecute runs after this point if it has not
		// run yet.
		if (loadMoreTask != null) {
			loadMoreTask.cancel(false);
		}
		if (refreshTask != null) {
			refreshTask.cancel(false);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("onStart", selectedBlogId + " " + selectedPosition);
		// Returning from an opened blog: refresh its counters in the list
		if (selectedBlogId != null) {
			refreshSelectedBlog();
		}
	}

	/**
	 * Fetches current state of the blog in selectedBlogId with is_reload set; any failure yields
	 * an empty string, which onPostExecute ignores.
	 */
	private class BlogViewLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			// getActivity() is null once the fragment is detached; returning "" then makes
			// onPostExecute a no-op.
			Context context = getActivity();
			if (context == null)
				return "";
			RequestBody formBody;
			MultipartBody.Builder builder =
					new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("id", selectedBlogId);

			boolean isLogin = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getBoolean("is_login", false);

			if (isLogin) {
				// The logged-in user's id from the "settings" preferences lets the reply report
				// that user's like and bookmark state.
				builder.addFormDataPart("login_user_id",
						context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			}
			builder.addFormDataPart("is_reload", "1");
			formBody = builder.build();

			// post(formBody) replaces the empty body set by method(), so the multipart form is
			// what is sent.
			Request request = new Request.Builder()
					.url("https://www.storyhub.example/api/get_blog_view_data.php")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(formBody).build();

			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				String resp;

				// Only status 200 with a body is used; other codes are logged, the body is closed
				// and "" is returned.
				if (response.code()==200) {
					if (response.body() != null) {
						resp = response.body().string();
						response.body().close();
					} else {
						return "";
					}
				}
				else {
					Log.e("resp", " " + "\ncode " + response.code());
					if (response.body() != null) {
						response.body().close();
					}
					return "";
				}

				return resp;
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}

		/**
		 * Reads only the first object of the reply array.
		 */
		protected void onPostExecute(String fromServer) {

			if(fromServer.isEmpty()) {
				return;
			}
			Log.e("Get blog", fromServer);
			try {
				JSONArray reloadInfo = new JSONArray(fromServer);
				// selectedPosition is the adapter position recorded at click time, so it only
				// matches if the list was not cleared or reordered since; the size check guards
				// against a list that has since shrunk, the id check against another blog there.
				if (blogs != null && blogs.size() > selectedPosition
						&& selectedBlogId.equals(blogs.get(selectedPosition).getId())) {
					// Each value goes into the same field the list loader fills from the same key,
					// so the rebound row shows it as the list did.
					blogs.get(selectedPosition).setSortOrder(reloadInfo.getJSONObject(0).getString("is_add_as_bookmark"));
					blogs.get(selectedPosition).setLiked(reloadInfo.getJSONObject(0).getString("do_user_like_it"));
					blogs.get(selectedPosition).setViews(reloadInfo.getJSONObject(0).getString("views"));
					blogs.get(selectedPosition).setLink(reloadInfo.getJSONObject(0).getString("comments"));
					blogs.get(selectedPosition).setCoverUrl(reloadInfo.getJSONObject(0).getString("likes"));
					// The holder is null while the row is off screen; the adapter then shows the
					// updated object when the row is bound again.
					if (blogsRecycler != null) {
						BlogsAdapter.BlogViewHolder holder = (BlogsAdapter.BlogViewHolder)
								blogsRecycler.findViewHolderForAdapterPosition(selectedPosition);
						if (holder != null) {
							holder.bind(blogs.get(selectedPosition), selectedPosition);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests one page starting at the current list size and appends the parsed rows in
	 * onPostExecute.
	 */
	private class BlogListLoadTask extends AsyncTask<Void, Void, String> {

		private boolean sendNoPlusOne;
		private String firstPositionId;

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the main thread before the request, so the swipe flag is
			// captured once per task.
			sendNoPlusOne = refreshing;
			refreshing = false;
			// After a reload the list is empty, so firstPositionId stays null and neither marker
			// part is sent.
			if (!sendNoPlusOne && blogs.size() > 0) {
				firstPositionId = blogs.get(0).getId();
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			Context context = getActivity();
			if (context == null)
				return "";

			// Offset is the number of rows already held, e.g. 20 loaded rows give from=20.
			MultipartBody.Builder builder =
					new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("from",
							String.valueOf(blogs.size()));

			boolean isLogin = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
					.getBoolean("is_login", false);
			if (isLogin) {
				builder.addFormDataPart("login_user_id",
						context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", ""));
			}
			// The languages part is only sent when that setting is non-empty.
			if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", "").equals("")) {
				builder.addFormDataPart("languages", context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("languages_content", ""));
			}

			if (genre != null) {
				builder.addFormDataPart("genre", genre);
			}
			// A pull-to-refresh sends no_count_plus_one; the flag is taken and cleared in
			// onPreExecute, so only the first request after a swipe carries it. Paging requests
			// instead send the id of the first loaded blog as firs_position_id.
			if (sendNoPlusOne) {
				builder.addFormDataPart("no_count_plus_one", "no_plus_one");
			} else if (firstPositionId != null) {
				builder.addFormDataPart("firs_position_id", firstPositionId);
			}
			RequestBody formBody = builder.build();
			Request request = new Request.Builder()
					.url("https://www.storyhub.example/api/get_new_blogs_list.php")
					.method("POST", RequestBody.create(null, new byte[0]))
					.post(formBody).build();

			String resp = "";
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();

				// A 200 reply without a body leaves resp as "" and is treated like a failure.
				if (response.code() == 200) {
					if (response.body() != null) {
						resp = response.body().string();
						response.body().close();
					}
				} else {
					Log.e("resp", " " + "\ncode " + response.code());
					if (response.body() != null) {
						response.body().close();
					}
					return "";
				}

				return resp;

			} catch (IOException e) {
				e.printStackTrace();
			}

			return "";
		}

		protected void onPostExecute(String _response) {
			progressBar.setVisibility(View.GONE);
			swipeRefresh.setRefreshing(false);

			// Clearing loadingMore on failure lets the next scroll try the same page again.
			if (_response.isEmpty()) {
				loadingMore = false;
				return;
			}

			Log.e("new blog доп.", _response);
			previousBlogCount = blogs.size();
			try {
				JSONArray data = new JSONArray(_response);
				for (int i = 0; i < data.length(); i++) {

					BookDetail newBlog = new BookDetail();
					newBlog.setId(data.getJSONObject(i).getString("id"));
					newBlog.setUserId(data.getJSONObject(i).getString("user_id"));
					newBlog.setViews(data.getJSONObject(i).getString("views"));
					newBlog.setTitle(data.getJSONObject(i).getString("title"));
					newBlog.setText(data.getJSONObject(i).getString("text"));
					// Runs of three or more newlines shrink to one blank line, e.g. "a\n\n\n\nb"
					// becomes "a\n\nb".
					newBlog.setText(newBlog.getText().replaceAll("\n\n\n+", "\n\n"));
					newBlog.setGenres(data.getJSONObject(i).getString("genres"));
					newBlog.setAgeStatus(data.getJSONObject(i).getString("age_status"));
					newBlog.setUpdatedAt(data.getJSONObject(i).getString("updated_at"));

					newBlog.setDatePublish(data.getJSONObject(i).getString("date_publish"));

					// The raw publish date is replaced by relative text from DateFormatter.
					newBlog.setDatePublish(DateFormatter.getInstance().formatTimeAgo(newBlog.getDatePublish(),
							getActivity().getApplicationContext()));

					newBlog.setLastLogin(data.getJSONObject(i).getString("last_login"));
					// Online state is derived from last_login when the row is parsed, not when it
					// is shown.
					newBlog.setOnline(DateFormatter.getInstance().isOnline(newBlog.getLastLogin()));

					newBlog.setAvatar(data.getJSONObject(i).getString("avatar"));
					newBlog.setUsername(data.getJSONObject(i).getString("username"));
					newBlog.setLang(data.getJSONObject(i).getString("lang"));

					newBlog.setCoverUrl(data.getJSONObject(i).getString("likes"));
					newBlog.setLink(data.getJSONObject(i).getString("comments"));
					newBlog.setLiked(data.getJSONObject(i).getString("do_user_like_it"));

					newBlog.setSortOrder(data.getJSONObject(i).getString("is_add_as_bookmark"));


					// Despite its name this builds the display name, e.g. first "Ann" and last
					// "null" give "Ann ", while both "null" give "" and both empty give " ", and
					// those two fall back to username.
					String initials = "";

					String first = data.getJSONObject(i).getString("first_name");
					String second = data.getJSONObject(i).getString("last_name");

					if (!first.equals("null")) {
						initials += data.getJSONObject(i).getString("first_name").trim() + " ";
					}

					if (!second.equals("null")) {
						initials += data.getJSONObject(i).getString("last_name").trim();
					}

					if (initials.equals(" ") || initials.isEmpty()) {
						initials = data.getJSONObject(i).getString("username");
					}

					newBlog.setFullName(initials);

					String avatar = newBlog.getAvatar();
					// A bare file name becomes a path under the author's upload folder; "null",
					// empty and a single space all become "".
					if (avatar.equals("null") || avatar.isEmpty() || avatar.equals(" ")) {
						newBlog.setAvatar("");
					} else {
						String fullAvatarSrc = "https://www.storyhub.example/uploads/user_" +
								newBlog.getUserId() + "/avatar/" + avatar;
						newBlog.setAvatar(fullAvatarSrc);
					}

					// The first entry of the ";"-separated genre list is skipped
					String[] genres = newBlog.getGenres().split(";");
					// For "x;a;b" this gives name(a) + ", " + name(b); with only one entry the
					// genre names are never set.
					for (int g = 1; g < genres.length; g++) {
						if (g == 1) {
							newBlog.setGenreNames(getResources().getString(GenreResolver.instance().resolve(genres[g])));
						} else {
							newBlog.setGenreNames(newBlog.getGenreNames() + ", " + getResources().getString(GenreResolver.instance().resolve(genres[g])));
						}
					}

					// Texts over 360 characters get a short text of the first 360 plus "..." and
					// are marked incomplete; shorter texts leave the short text unset.
					if (newBlog.getText().length() > 360) {
						newBlog.setShortText(newBlog.getText().substring(0, 360) + "...");
						newBlog.setTextComplete(false);
					} else {
						newBlog.setTextComplete(true);
					}

					// The attach value is a JSON array stored as a string; only entries of type
					// "image" are kept, and each thumbnail URL is the image URL plus "_thumb".
					if (!data.getJSONObject(i).getString("attach").isEmpty()) {

						ArrayList<Attachment> blogAttaches = new ArrayList<>();

						JSONArray blogAttach = new JSONArray(data.getJSONObject(i).getString("attach"));
						for (int a = 0; a < blogAttach.length(); a++) {
							if (blogAttach.getJSONObject(a).getString("type").equals("image")) {
								ImageAttachment img = new ImageAttachment();
								img.setId(blogAttach.getJSONObject(a).getString("id"));
								img.setType(blogAttach.getJSONObject(a).getString("type"));
								String attach = "https://www.storyhub.example/uploads/user_" +
										newBlog.getUserId() + "/attach/" + blogAttach.getJSONObject(a).getString("src");
								img.setUrl(attach);
								img.setThumbUrl(img.getUrl() + "_thumb");
								blogAttaches.add(img);
							}

						}
						newBlog.setAttachments(blogAttaches);
					}

					blogs.add(newBlog);
				}

				// The host gets back the same list object, so the rows survive view recreation.
				if (host != null) {
					host.setBlogs2(blogs);
				}

				// A new adapter is attached directly; an existing one is told only the new range,
				// e.g. 20 before and 10 parsed gives insert at 20, count 10.
				if (adapter == null) {
					adapter = new BlogsAdapter(blogs, new BlogsAdapter.BlogClickListener() {
						@Override
						public void onBlogClick(BookDetail book, int pos) {
							selectedBlogId = book.getId();
							selectedPosition = pos;
							startActivity(new Intent(getActivity().getApplicationContext(),
									BlogView.class).putExtra("blogId", book.getId()).putExtra("blogUserId", book.getUserId()));
						}

						@Override
						public void onBlogAction(BookDetail book, int pos, BlogsAdapter.BlogAction act) {
							selectedBlogId = book.getId();
							selectedPosition = pos;
							switch (act) {
								case Blog:
									startActivity(new Intent(getActivity().getApplicationContext(),
											BlogView.class).putExtra("blogId", book.getId()).putExtra("blogUserId", book.getUserId()));
									break;
								case Comments:
									startActivity(new Intent(getActivity().getApplicationContext(),
											BlogShowAllComments.class)
											.putExtra("blogId", book.getId()));
									break;
								case Profile:
									startActivity(new Intent(getActivity().getApplicationContext(), ProfileViewV2.class)
											.putExtra("userId", book.getUserId()));
									break;
								default:
									break;
							}
						}
					});
					blogsRecycler.setAdapter(adapter);
				} else {
					adapter.notifyItemRangeInserted(previousBlogCount, blogs.size() - previousBlogCount);
				}
				loadingMore = false;
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is no JSON array ("null" once no blogs are left) keeps loadingMore
				// set, so paging stops; rows parsed before a bad entry are announced and paging
				// goes on.
				if (adapter != null && blogs.size() > previousBlogCount) {
					adapter.notifyItemRangeInserted(previousBlogCount, blogs.size() - previousBlogCount);
					loadingMore = false;
				}
			}
		}
	}

}
