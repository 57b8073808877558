/*
 * Shows one user's profile screen and the actions around it. The screen has a header (avatar,
 * names, online status, counters, social icons and cover) and three horizontal, paged lists of
 * blogs, books and poems. It also offers subscribe, block, ban, messaging, gift and statistics
 * actions. Each onResume inflates the layout again, binds the views, clears the lists and calls
 * loadProfileData. That method first draws cached JSON from BookCacheDatabase, then starts
 * ProfileLoadTask; its result draws the header again and, through the needsLoad flag, starts the
 * three list tasks once. The lists' sizes are the paging offsets, the loading flags stop scroll
 * listeners from stacking requests, and values read from the "settings" SharedPreferences decide
 * which controls and menu items appear.
 */
package com.bravilia.android.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.blog.BlogView;
import com.bravilia.android.enter.Authorization;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.messenger.DialogList;
import com.bravilia.android.objects.Book;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.BookSummary2;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.poem.PoemScrollView;
import com.bravilia.android.poem.PoemView;
import com.bravilia.android.profile.all.AllBooksPoemsAndOther;
import com.bravilia.android.profile.ban.Banned;
import com.bravilia.android.profile.follow.Follow;
import com.bravilia.android.profile.follow.Followers;
import com.bravilia.android.profile.good.DescriptionGift;
import com.bravilia.android.profile.good.DescriptionPlay;
import com.bravilia.android.profile.good.Success;
import com.bravilia.android.profile.settings.UserInfo;
import com.bravilia.android.profile.statistics.MainStatistics;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.BookCacheDatabase;
import com.bravilia.android.support.CacheCleaner;
import com.bravilia.android.support.DatabaseWriteTask;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.NumberFormatter;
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

import unnamed.BlogListAdapter;
import unnamed.BookGenreResolver;
import unnamed.BookListAdapter;
import unnamed.DrawerStateViewModel;
import unnamed.GenreResolver2;
import unnamed.ProfileViewBinding;
import unnamed.ProfileViewModel;

/**
 * Each AsyncTask inner class reads this activity's fields (user, the lists, the flags) directly.
 * Their doInBackground bodies run off the main thread and their onPostExecute bodies on it. In the
 * shown code the lists and flags are changed only from onPostExecute, click handlers and lifecycle
 * methods, all of which run on the main thread.
 */
public class ProfileViewV2 extends BaseActivity {
    ImageView ivFacebook;
    ImageView ivInstagram;
    ImageView ivWeb;
    /**
     * Ban form values start as the defaults shown the first time the dialog opens. submitBan
     * refills them from the dialog fields, and BanTask reads them when it builds its form. Because
     * showBanDialog writes them back into the fields, a later dialog shows whatever was last
     * submitted.
     */
    String banDays = "1";
    String banReason = "Нарушение правил";
    String banPermanent = "0";  // 1 - перманентный бан, 0 - временный
    /**
     * Kept so that both the Cancel button and a successful BanTask result can close the same
     * dialog instance.
     */
    AlertDialog banDialog;
    /**
     * These views are assigned each time showBanDialog inflates a new layout. submitBan reads the
     * text fields, so it must only run after showBanDialog has bound them.
     */
    EditText etBanDays;
    EditText etBanReason;
    TextView tvBanDaysLabel;

    /**
     * The profile being viewed. Several UserAccount setters hold data their names don't suggest,
     * and the screen reads it back with the matching getters: getCity holds the books count,
     * getWebsite the blogs count, getCover the poems count, getTimeRead the following count,
     * getRegion the bio, getNickname the gender, getStatus the cover URL, getLastName the
     * Instagram value and getCountry the site value.
     */
    UserAccount user;
    /**
     * Reads the dialog fields, trims them and replaces an empty day count with "1", so "" becomes
     * "1" and " 7 " becomes "7". It then starts a new BanTask. cancel(false) does not interrupt a
     * request already in flight, but AsyncTask then calls onCancelled instead of onPostExecute, so
     * only the newest task reports back.
     */
    private void submitBan() {
        banDays = etBanDays.getText().toString().trim();
        banReason = etBanReason.getText().toString().trim();

        if (banDays.isEmpty()) {
            banDays = "1";
        }

        if (banTask != null) {
            banTask.cancel(false);
        }
        banTask = new BanTask();
        banTask.execute();
    }
    /**
     * Filled from the LoginUserLoadTask response for the signed-in account.
     */
    UserAccount loggedInUser;
    BanTask banTask;
    /**
     * The blocked view, reached from showMoreDataFromServer2 when is_block is not "0". It still
     * draws the avatar and names, chooses the notice text from the reason, then blanks the
     * counters and hides the stats, the social icons, the action row, the online status and all
     * three list sections. A reason of "i_block" also sets isBlockedByViewer, which switches the
     * menu to Unblock and makes BlockTask send the unblock field. Any other value shows the second
     * notice and leaves isBlockedByViewer unchanged.
     */
    private void showBlockedProfile(String reason) {

        ImageLoader
                .getInstance()
                .displayImage(
                        user.getAvatar(),
                        avatar,
                        new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.empty_avatar)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());

        // The full name is hidden when it is null, empty, or equal to the username after trimming.
        // For example, name "Anna Lee" with username "anna" is shown, while name "anna " with
        // username "anna" is hidden.
        if(user.getName() == null || user.getUsername() == null) {

            tvUserName.setVisibility(View.GONE);

        } else if(!user.getName().isEmpty() && !user.getName().trim().equals(user.getUsername().trim())) {
            tvUserName.setText(user.getName());
        }
        else {
            tvUserName.setVisibility(View.GONE);
        }
        tvUsername.setText("@" + user.getUsername());

        String infoMsg;

        switch (reason) {
            case "i_block":
                isBlockedByViewer = true;
                infoMsg = getString(R.string.profileViewTvBlockMsgIBlock);
                break;
            case "me_block":
            default:
                infoMsg = getString(R.string.profileViewTvBlockMsgMeBlock);
                break;
        }
        tvBlockMsg.setText(infoMsg);

        // The remaining steps empty or hide every part that would reveal profile content or offer
        // interaction, so the blocked view shows only identity and the notice.
        llStatsBlock.setVisibility(View.GONE);

        ivFacebook.setVisibility(View.GONE);
        ivWeb.setVisibility(View.GONE);
        ivInstagram.setVisibility(View.GONE);

        tvDescription.setText("");
        tvBooksCount.setText("");
        tvBlogsCount.setText("");
        tvSubscribersCount.setText("");
        tvSubscribersCount.setText("");
        tvSubscriptionsCount.setText("");
        tvSubscriptionsCount.setText("");

        rlSubscribeAndMsg.setVisibility(View.GONE);
        ivShadowSubscribeAndMsg.setVisibility(View.GONE);
        ivShadowStatistics.setVisibility(View.GONE);

        llOnlineStatus.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        tvTimeLogin.setText("");


        tvBlogsLabel.setVisibility(View.GONE);
        btnAllBlogs.setVisibility(View.GONE);
        rvBlogs.setVisibility(View.GONE);

        tvBooksLabel.setVisibility(View.GONE);
        btnAllBooks.setVisibility(View.GONE);
        rvBooks.setVisibility(View.GONE);

        tvPoemsLabel.setVisibility(View.GONE);
        btnAllPoems.setVisibility(View.GONE);
        rvPoems.setVisibility(View.GONE);

        // Refreshes the Block/Unblock and gift items now that isBlockedByViewer and notBlocked may
        // have changed.
        updateMenuItems();
    }
    /**
     * Builds a new ban dialog on every call, which replaces the field references used by
     * submitBan. A single listener serves the Block and Cancel buttons and both radio buttons,
     * dispatching on the clicked view's id.
     */
    private void showBanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.profile_ban_dialog_view, null, false);

        tvBanDaysLabel = alertLayout.findViewById(R.id.profileBanDialogViewTvDays);
        etBanDays = alertLayout.findViewById(R.id.profileBanDialogViewEtDays);
        TextView tvBanReasonLabel = alertLayout.findViewById(R.id.profileBanDialogViewTvReason);
        etBanReason = alertLayout.findViewById(R.id.profileBanDialogViewEtReason);
        Button btnBlock = alertLayout.findViewById(R.id.profileBanDialogViewBtnBlock);
        Button btnCancel = alertLayout.findViewById(R.id.profileBanDialogViewBtnCancel);
        RadioButton rbDays = alertLayout.findViewById(R.id.profileBanDialogViewRBtnDays);
        RadioButton rbPermanent = alertLayout.findViewById(R.id.profileBanDialogViewRBtnPermanent);

        View.OnClickListener onDialogButtonClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.profileBanDialogViewBtnBlock:
                                // A temporary ban goes through the day-count check before
                                // submitting. A permanent ban submits directly, and BanTask still
                                // sends the days value alongside permanent "1".
                                if (banPermanent.equals("0")) {
                                    if (!banDays.isEmpty()) {
                                        submitBan();
                                    } else {
                                        Toast.makeText(ProfileViewV2.this, "Введите количество дней бана", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Для перманентного бана дни не нужны
                                    submitBan();
                                }
                                break;
                            case R.id.profileBanDialogViewBtnCancel:
                                if (banDialog != null) {
                                    banDialog.cancel();
                                }
                                break;
                            // The radio buttons only toggle whether the day input is visible and
                            // set banPermanent. The text already typed in the hidden field stays
                            // and is still read by submitBan.
                            case R.id.profileBanDialogViewRBtnDays:
                                tvBanDaysLabel.setVisibility(View.VISIBLE);
                                etBanDays.setVisibility(View.VISIBLE);
                                banPermanent = "0";
                                break;
                            case R.id.profileBanDialogViewRBtnPermanent:
                                tvBanDaysLabel.setVisibility(View.GONE);
                                etBanDays.setVisibility(View.GONE);
                                banPermanent = "1";
                                break;
                        }
                    }
                };

        btnBlock.setOnClickListener(onDialogButtonClickListener);
        btnCancel.setOnClickListener(onDialogButtonClickListener);
        rbDays.setOnClickListener(onDialogButtonClickListener);
        rbPermanent.setOnClickListener(onDialogButtonClickListener);

        // Prefills the form from the fields, so it shows the defaults on first open and the last
        // submitted values afterwards.
        etBanReason.setText(banReason);
        etBanDays.setText(banDays);

        builder.setView(alertLayout);
        banDialog = builder.create();
        // The transparent window background leaves only the inflated layout's own background
        // visible around the dialog content.
        Window window = banDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (banDialog != null) banDialog.show();
    }

    /**
     * Sends the ban request: days, reason and the permanent flag, the profile user's id as
     * ban_user_id, and the signed-in session's id and id2 from settings. A response of exactly "1"
     * closes the dialog and shows a toast. An empty result, from a non-200 code or an IOException,
     * shows the connection snackbar. Any other body does nothing, and the dialog stays open.
     */
    private class BanTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("days", banDays)
                    .addFormDataPart("reason", banReason)
                    .addFormDataPart("permanent", banPermanent) // Отправляем флаг перманентности
                    .addFormDataPart("ban_user_id", user.getId());

            formBuilder.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            // In OkHttp, post() sets the method and body again, so the empty placeholder body
            // passed to method() is replaced and the multipart form is what gets sent. The other
            // tasks in this class build their requests the same way.
            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/add_user_to_ban.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                // Every code other than 200 produces "" just like a network failure, so
                // onPostExecute cannot tell a server error from a lost connection; both end in
                // showConnectionError.
                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                showConnectionError();
                return;
            }

            if (result.equals("1")) {
                if (banDialog != null) banDialog.cancel();
                Toast.makeText(ProfileViewV2.this, "Забанен", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Can only turn the ban item on, never off. It needs a signed-in session with the editor or
     * moderator flag, a loaded user and a created menu. It is called from both bindProfileHeader
     * and onCreateOptionsMenu because menuBan stays null until the menu exists, and the profile
     * data may arrive before or after that.
     */
    private void updateBanMenuItem() {
        // Проверяем авторизацию
        boolean isLoggedIn = getSharedPreferences("settings", MODE_PRIVATE)
                .getBoolean("is_login", false);

        // Проверяем, редактор или модератор
        if (!isLoggedIn || !isEditorOrModerator()) {
            return;
        }

        if (user == null) {
            return;
        }

        // Включаем меню бана
        if (menuBan != null) {
            menuBan.setVisible(true);
        }
    }
    BlockTask blockTask;
    /**
     * Set true only by showBlockedProfile when the reason is "i_block". It decides which of Block
     * or Unblock the menu shows and which field BlockTask sends.
     */
    boolean isBlockedByViewer = false;
    /**
     * One task handles both directions. It sends un_block_user_id when the viewer already blocks
     * this profile, otherwise block_user_id, along with the session id and id2. A "0" reply clears
     * the session and opens Authorization. A "1" reply opens HomePage and calls finishAffinity, so
     * this screen and the activities below it in the task are closed after a successful block or
     * unblock.
     */
    private class BlockTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            formBuilder.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            if (isBlockedByViewer) {
                formBuilder.addFormDataPart("un_block_user_id", user.getId());
            } else {
                formBuilder.addFormDataPart("block_user_id", user.getId());
            }

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/block_user_messenger.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                showConnectionError();
                return;
            }
            if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                // NEW_TASK together with CLEAR_TASK makes Authorization the only activity in a new
                // task, so Back cannot return to this profile.
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
            if (result.equals("1")) {
                startActivity(new Intent(getApplicationContext(), HomePage.class));
                finishAffinity();
            }
        }
    }

    /**
     * Menu item handles are null until onCreateOptionsMenu runs with a signed-in session, which is
     * why updateMenuItems checks each one for null before using it.
     */
    MenuItem menuDescriptionAndSettings;

    /**
     * For someone else's profile, the button style comes from getDoUserFollow: "1" gives the
     * unfollow look and text, and any other value gives the subscribe look. On the viewer's own
     * profile the text is left as bindProfileHeader set it. Clickability is restored in every
     * case, which undoes the setClickable(false) done by the subscribe click; the failure paths of
     * both tasks call this method to put the button back to the state stored in user.
     */
    private void updateSubscribeButton() {
        if (user != null && !getSharedPreferences("settings", MODE_PRIVATE).getString("id", "").equals(user.getId())) {

            if (user.getDoUserFollow().equals("1")) {
                btnSubscribe.setBackground(getResources().getDrawable(R.drawable.profile_view_btn_un_subscribe));
                btnSubscribe.setTextColor(getResources().getColor(R.color.white));
                btnSubscribe.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow));
            } else {
                btnSubscribe.setBackground(getResources().getDrawable(R.drawable.profile_view_btn_subscribe));
                btnSubscribe.setTextColor(getResources().getColor(R.color.home_page_content_text));
                btnSubscribe.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe));
            }
        }
        btnSubscribe.setClickable(true);
    }

    /**
     * Two kinds of intent are accepted. A serialized "user" extra lets the header draw at once.
     * Otherwise a placeholder is filled from the "userId" and "userName" extras, each left as ""
     * when missing, so ProfileLoadTask can look the user up by whichever one is present. An intent
     * without any extras loads nothing.
     */
    private void loadProfileData() {
        if (getIntent().getExtras() != null) {
            if ((this.user = (UserAccount) getIntent().getSerializableExtra("user")) != null) {
                bindProfileHeader();
            }
            else {
                user = new UserAccount();
                user.setId("");
                user.setUsername("");
                String id = getIntent().getExtras().getString("userId");
                String username = getIntent().getExtras().getString("userName");
                if(id != null) this.user.setId(id);
                if(username != null) this.user.setUsername(username);
            }

            // Cache keys are the user id plus a suffix, so id "42" gives "42_data_user" and
            // "42_data_user_books". The cached profile is drawn first so that notBlocked reflects
            // the cached is_block before the list caches are considered. The cached list strings
            // are kept in the *Cache fields so the first network page can be compared against them
            // later.
            BookCacheDatabase cache = new BookCacheDatabase(getApplicationContext());
            showMoreDataFromServer2(cache.getFromCache(user.getId() + "_data_user"));
            if (notBlocked) {
                blogsCache = cache.getFromCache(user.getId() + "_data_user_blogs");
                if (blogsCache != null) {
                    showBlogs2(blogsCache, true);
                }
                booksCache = cache.getFromCache(user.getId() + "_data_user_books");
                if (booksCache != null) {
                    showBooks2(booksCache, true);
                }
                poemsCache = cache.getFromCache(user.getId() + "_data_user_poems");
                if (poemsCache != null) {
                    showPoems2(poemsCache, true);
                }
            }
            cache.close();

            // ProfileLoadTask runs on the thread pool, so it runs alongside the other work. Tasks
            // started with plain execute(), such as the three list loads, run one after another on
            // AsyncTask's serial executor.
            if (profileLoadTask != null) profileLoadTask.cancel(false);
            profileLoadTask = new ProfileLoadTask();
            profileLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The lists can start here only when the id is already known. When the profile was
            // opened by username alone, the id is "", this step is skipped, and ProfileLoadTask's
            // onPostExecute starts the lists once the response has set the real id, because
            // needsLoad is still true.
            if (needsLoad && user.getId() != null && !user.getId().isEmpty()) {
                loadUserContent();
            }

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                if (loginUserTask != null) loginUserTask.cancel(false);
                loginUserTask = new LoginUserLoadTask();
                loginUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Starts all three list loads from offset zero, replacing any pending ones, and clears
     * needsLoad so later profile responses don't restart them. When the profile is blocked nothing
     * starts and needsLoad stays true, so a later response with is_block "0" can still trigger the
     * loads.
     */
    private void loadUserContent() {
        if (notBlocked) {
            if (blogsLoadTask != null) blogsLoadTask.cancel(false);
            blogsLoadTask = new BlogsLoadTask();
            blogsLoadTask.execute();

            if (booksLoadTask != null) booksLoadTask.cancel(false);
            booksLoadTask = new BooksLoadTask();
            booksLoadTask.execute();

            if (poemsLoadTask != null) poemsLoadTask.cancel(false);
            poemsLoadTask = new PoemsLoadTask();
            poemsLoadTask.execute();

            needsLoad = false;
        }
    }

    ProfileViewBinding binding;

    TextView tvSubscribersCount;
    TextView tvSubscribers;
    TextView tvSubscriptionsCount;
    TextView tvSubscriptions;
    TextView tvBookLabel;
    TextView tvBooksCount;
    TextView tvBlogLabel;
    TextView tvBlogsCount;

    MenuItem menuBlock;
    MenuItem menuUnBlock;
    MenuItem menuBan;

    Typeface fontMedium;
    Typeface fontRegular;
    Typeface fontBold;

    /**
     * Preference key for the signed-in user's id in the "settings" file.
     */
    private static final String ID = "id";

    /**
     * Task handles are kept so that starting a new task can cancel its predecessor and onDestroy
     * can cancel the pending ones.
     */
    LoginUserLoadTask loginUserTask;
    ProfileLoadTask profileLoadTask;
    BooksLoadTask booksLoadTask;
    PoemsLoadTask poemsLoadTask;
    BlogsLoadTask blogsLoadTask;
    SubscribeTask subscribeTask;
    UnsubscribeTask unsubscribeTask;
    /**
     * Kept as fields because the scroll listeners need findFirstVisibleItemPosition, which
     * RecyclerView.LayoutManager itself does not provide.
     */
    LinearLayoutManager booksLayoutManager;
    LinearLayoutManager poemsLayoutManager;
    LinearLayoutManager blogsLayoutManager;

    RecyclerView rvBooks;
    RecyclerView rvPoems;
    RecyclerView rvBlogs;

    /**
     * Shows the cached first page of books through an adapter over newBooks, replacing whatever
     * adapter rvBooks had. Pages from the network go into books and booksAdapter instead.
     */
    private void setupBooksList() {
        booksAdapterNew = new BookListAdapter(newBooks);
        rvBooks.setAdapter(booksAdapterNew);
    }
    private void setupPoemsList() {
        poemsAdapterNew = new PoemAdapter(newPoems);
        rvPoems.setAdapter(poemsAdapterNew);
    }
    /**
     * Same as the books case, for blogs. A tap opens BlogView with the blog's id and its author's
     * id.
     */
    private void setupBlogsList() {
        blogsAdapterNew = new BlogListAdapter(newBlogs, new BlogListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BookDetail metaBlog, int position) {
                startActivity(new Intent(getApplicationContext(), BlogView.class)
                        .putExtra("blogId", metaBlog.getId())
                        .putExtra("blogUserId", metaBlog.getUserId())
                );
            }
        });
        rvBlogs.setAdapter(blogsAdapterNew);
    }

    CircleImageView avatar;
    AppCompatImageView ivCover;
    View ivBlurCover;

    Toolbar toolbar;
    TextView tvTitle;
    TextView tvTimeLogin;
    TextView tvUserName;
    TextView tvUsername;
    TextView tvDescription;

    LinearLayout llOnlineStatus;
    LinearLayout llStatsBlock;

    ImageButton btnStatistics;
    ImageButton btnSendGift;

    TextView tvMsgCounter;
    TextView tvBlockMsg;
    Button btnSubscribe;

    RelativeLayout rlSubscribeAndMsg;

    AppCompatImageView ivShadowSubscribeAndMsg;
    AppCompatImageView ivShadowStatistics;

    TextView tvPro;
    ImageView ivVerifyed;

    String serverName;
    /**
     * Built lazily by PoemAdapter on the first poem that has a cover, then reused for every later
     * poem cover.
     */
    DisplayImageOptions coverDisplayOptions;

    /**
     * Server-backed lists. Their current sizes are sent as the "from" offset, so with 10 books
     * loaded the next request asks for books from 10.
     */
    ArrayList<Book> books = new ArrayList<>();
    ArrayList<BookSummary2> poems = new ArrayList<>();
    ArrayList<BookDetail> blogs = new ArrayList<>();
    /**
     * True until loadUserContent has actually started the list loads. onResume sets it again.
     */
    boolean needsLoad = true;

    /**
     * Recomputed from is_block on every profile parse, including the cached one. It gates list
     * loading, the cached list display and the gift menu item.
     */
    boolean notBlocked = true;
    TextView tvPoemsLabel;
    TextView tvBooksLabel;
    TextView tvBlogsLabel;
    Button btnAllPoems;
    Button btnAllBooks;
    Button btnAllBlogs;

    /**
     * Must run after the layout has been set in onResume, because it looks up every view again and
     * replaces the references from the previous inflation. It also makes the toolbar the action
     * bar, which onCreateOptionsMenu depends on, and attaches horizontal layout managers and
     * paging scroll listeners to the three lists.
     */
    private void bindViews() {

        serverName = getResources().getString(R.string.server_name);

        toolbar = findViewById(R.id.profileViewToolBar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        tvTitle = findViewById(R.id.profileViewToolBarTitle);
        tvTimeLogin = findViewById(R.id.profileViewToolBarTimeLogin);
        llOnlineStatus = findViewById(R.id.profileViewLLStatusOnline);

        avatar = findViewById(R.id.profileViewCiMainUserAvatar);

        tvUserName = findViewById(R.id.profileViewTvUserName);
        tvUsername = findViewById(R.id.profileViewTvUserUsername);
        tvDescription = findViewById(R.id.profileViewTvDescription);

        btnSubscribe = findViewById(R.id.profileViewBtnSubscribe);

        rlSubscribeAndMsg = findViewById(R.id.profileViewRlSubscribeAndMsg);
        tvMsgCounter = findViewById(R.id.profileViewTvMsgCounter);

        ivShadowSubscribeAndMsg = findViewById(R.id.profileViewIvBtnSubscribeShadowSubscribeAndMsg);

        btnStatistics = findViewById(R.id.profileViewBtnStatistics);
        btnSendGift = findViewById(R.id.profileViewBtnSendGift);
        ivShadowStatistics = findViewById(R.id.profileViewIvBtnSubscribeShadowSubscribeAndMsgAndStatistics);

        ivFacebook = findViewById(R.id.profileViewIvFacebook);
        ivInstagram = findViewById(R.id.profileViewIvInstagram);
        ivWeb = findViewById(R.id.profileViewIvWeb);

        ivCover = findViewById(R.id.profileViewIvCover);
        ivBlurCover = findViewById(R.id.profileViewIvBlurImageCover);

        tvBooksCount = findViewById(R.id.profileViewStatsBlockTvBooksCount);
        tvBookLabel = findViewById(R.id.profileViewStatsBlockTvBook);
        tvBlogsCount = findViewById(R.id.profileViewStatsBlockTvBlogCount);
        tvBlogLabel = findViewById(R.id.profileViewStatsBlockTvBlog);
        tvSubscribersCount = findViewById(R.id.profileViewStatsBlockTvSubscribersCount);
        tvSubscribers = findViewById(R.id.profileViewStatsBlockTvSubscribers);
        tvSubscriptionsCount = findViewById(R.id.profileViewStatsBlockTvSubscriptionsCount);
        tvSubscriptions = findViewById(R.id.profileViewStatsBlockTvSubscriptions);

        tvBooksLabel = findViewById(R.id.profileViewV2TvBooks);
        tvPoemsLabel = findViewById(R.id.profileViewV2TvPoems);
        tvBlogsLabel = findViewById(R.id.profileViewV2TvBlogs);

        btnAllBooks = findViewById(R.id.profileViewV2BtnAllBooks);
        btnAllPoems = findViewById(R.id.profileViewV2BtnAllPoems);
        btnAllBlogs = findViewById(R.id.profileViewV2BtnAllBlogs);

        tvPro = findViewById(R.id.profileViewTvPro);

        llStatsBlock = findViewById(R.id.profileViewLlStatsBlock);
        tvBlockMsg = findViewById(R.id.profileViewTvBlockMsg);
        ivVerifyed = findViewById(R.id.profileViewIvVerifed);

        rvBooks = findViewById(R.id.profileViewV2RvUserBooksHorizontal);
        rvPoems = findViewById(R.id.profileViewV2RvUserPoemsHorizontal);
        rvBlogs = findViewById(R.id.profileViewV2RvUserBlogsHorizontal);

        booksLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvBooks.setLayoutManager(booksLayoutManager);

        poemsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvPoems.setLayoutManager(poemsLayoutManager);

        blogsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvBlogs.setLayoutManager(blogsLayoutManager);


        // Requests the next poems page once the last item is visible: visible count plus first
        // visible position reaches the total. With 10 items, the first visible at 7 and 3 visible,
        // 3 + 7 ≥ 10 triggers a load. An empty list gives 0 + (-1) ≥ 0, which is false.
        // RecyclerView also calls onScrolled with zero deltas after a layout pass, so a short page
        // that fits on screen asks for more without any user scroll. loadingPoems blocks repeat
        // requests until the task finishes.
        rvPoems.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = poemsLayoutManager.getChildCount();
                int totalItemCount = poemsLayoutManager.getItemCount();
                int pastVisibleItems = poemsLayoutManager.findFirstVisibleItemPosition();

                if (!loadingPoems) {

                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadingPoems = true;

                        if (poemsLoadTask != null) poemsLoadTask.cancel(false);
                        poemsLoadTask = new PoemsLoadTask();
                        poemsLoadTask.execute();
                    }
                }
            }
        });

        // Same paging rule for books, guarded by loadingBooks, which BooksLoadTask clears on both
        // its empty and non-empty paths.
        rvBooks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = booksLayoutManager.getChildCount();
                int totalItemCount = booksLayoutManager.getItemCount();
                int pastVisibleItems = booksLayoutManager.findFirstVisibleItemPosition();

                if (!loadingBooks) {

                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadingBooks = true;

                        if (booksLoadTask != null) booksLoadTask.cancel(false);
                        booksLoadTask = new BooksLoadTask();
                        booksLoadTask.execute();
                    }
                }
            }
        });

        // Same paging rule for blogs, guarded by loadingBlogs.
        rvBlogs.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = blogsLayoutManager.getChildCount();
                int totalItemCount = blogsLayoutManager.getItemCount();
                int pastVisibleItems = blogsLayoutManager.findFirstVisibleItemPosition();

                if (!loadingBlogs) {

                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadingBlogs = true;

                        if (blogsLoadTask != null) blogsLoadTask.cancel(false);
                        blogsLoadTask = new BlogsLoadTask();
                        blogsLoadTask.execute();
                    }
                }
            }
        });
    }
    /**
     * True when either the editor flag or the moderator flag is stored for the signed-in account.
     * Both default to false when missing.
     */
    private boolean isEditorOrModerator() {
        boolean isEditor = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_editor", false);
        boolean isModerator = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("login_is_moderator", false);
        return isEditor || isModerator;
    }

    /**
     * The key is the profile user's current id plus the suffix, so it has to be called after
     * user.setId has taken the server's id. The key and the raw text go to DatabaseWriteTask.
     */
    private void cacheUserData(String key, String data) {
        new DatabaseWriteTask(user.getId() + key, data).execute();
    }

    /**
     * Parses the profile response, a JSON array in which element 0 is the profile, element 1 holds
     * the books, blogs and poems counts, element 2 the followers and element 3 the following
     * count. A missing key throws JSONException part-way, which is caught; the fields set before
     * it keep their new values and nothing below is drawn.
     */
    private void showMoreDataFromServer2(String answer) {

        Log.e("showMoreDataFromServer", answer + " |S");

        // Проверяем, не пустой ли ответ
        if (answer.isEmpty()) {
            // Если ответ пустой, выходим из метода, не вызывая showConnectionError
            return;
        }

        try {
            JSONArray jsonObject = new JSONArray(answer);
            // The display name is built as trimmed first name plus a space, then trimmed last
            // name, with the literal text "null" skipped. First "Anna" and last "null" give "Anna
            // ". First "null" and last "Lee" give "Lee". Two empty strings give " ", which is
            // reset to "".
            user.setUsername(jsonObject.getJSONObject(0).getString("username"));
            user.setId(jsonObject.getJSONObject(0).getString("id"));
            user.setName("");

            String first_name;
            first_name = "";
            if (!jsonObject.getJSONObject(0).getString("first_name").equals("null")) {
                first_name = jsonObject.getJSONObject(0).getString("first_name").trim() + " ";
            }
            user.setName(user.getName() + first_name);

            String last_name;
            last_name = "";
            if (!jsonObject.getJSONObject(0).getString("last_name").equals("null")) {
                last_name = jsonObject.getJSONObject(0).getString("last_name").trim();
            }
            user.setName(user.getName() + last_name);

            if (user.getName().equals(" ") || user.getName().isEmpty()) user.setName("");

            // The avatar URL changes only when the response names a file, so an avatar that came
            // in the intent's user is kept otherwise.
            if (!jsonObject.getJSONObject(0).getString("avatar").isEmpty()) {
                user.setAvatar(serverName + "uploads/user_" + user.getId() + "/avatar/" + jsonObject.getJSONObject(0).getString("avatar"));
            }

            user.setDoUserFollow(jsonObject.getJSONObject(0).getString("do_user_follow"));
            user.setProfit(jsonObject.getJSONObject(0).getString("profit"));
            user.setLastLogin(jsonObject.getJSONObject(0).getString("last_login"));
            user.setNickname(jsonObject.getJSONObject(0).getString("gender"));
            // The verified flag is true only for the exact value "1".
            user.setActive(jsonObject.getJSONObject(0).getString("verifed").equals("1"));

            // The counters are read from elements 1 to 3 and stored through the setters listed at
            // the user field, and the getters below read them back by the same names.
            user.setTimeRead(jsonObject.getJSONObject(3).getString("following"));
            user.setFollowers(jsonObject.getJSONObject(2).getString("followers"));
            user.setCity(jsonObject.getJSONObject(1).getString("books"));
            // The blogs count is stored as website and shown in the blogs slot.
            user.setWebsite(jsonObject.getJSONObject(1).getString("blogs"));
            user.setCover(jsonObject.getJSONObject(1).getString("poems"));
            // The bio is kept through setRegion and drawn into tvDescription.
            user.setRegion(jsonObject.getJSONObject(0).getString("bio"));

            // Each social icon becomes visible only when its value is non-empty. Nothing here
            // hides them again; they start from the layout's state, and showBlockedProfile hides
            // them.
            if (!jsonObject.getJSONObject(0).getString("instagram").isEmpty())  {
                user.setLastName(jsonObject.getJSONObject(0).getString("instagram"));
                ivInstagram.setVisibility(View.VISIBLE);
            }

            if (!jsonObject.getJSONObject(0).getString("fb").isEmpty())  {
                user.setFacebook(jsonObject.getJSONObject(0).getString("fb"));
                ivFacebook.setVisibility(View.VISIBLE);
            }

            if (!jsonObject.getJSONObject(0).getString("site").isEmpty())  {
                user.setCountry(jsonObject.getJSONObject(0).getString("site"));
                ivWeb.setVisibility(View.VISIBLE);
            }

            // The cover URL is kept through setStatus. The blurred overlay is shown only when a
            // cover exists.
            if (!jsonObject.getJSONObject(0).getString("cover").isEmpty()) {

                user.setStatus(serverName + "/uploads/user_" + user.getId() + "/coverprofile/" + jsonObject.getJSONObject(0).getString("cover"));

                ImageLoader
                        .getInstance()
                        .displayImage(
                                user.getStatus(),
                                ivCover,
                                new DisplayImageOptions.Builder()
                                        .showImageForEmptyUri(R.drawable.profile_view_cover)
                                        .cacheInMemory(false)
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .build());

                ivBlurCover.setVisibility(View.VISIBLE);
            }

            // An is_block of "0" means normal display. Any other value is passed on as the reason
            // to showBlockedProfile.
            String blockedByUser = jsonObject.getJSONObject(0).getString("is_block");

            notBlocked = jsonObject.getJSONObject(0).getString("is_block").equals("0");
            if (!blockedByUser.equals("0")) {
                showBlockedProfile(blockedByUser);
            } else {
                updateMenuItems();

                tvDescription.setText(user.getRegion());

                tvBooksCount.setText(user.getCity());

                tvBlogsCount.setText(user.getWebsite());

                // The raw counts are set and then immediately replaced by NumberFormatter's
                // compact form. Only the compact text stays on screen.
                tvSubscribersCount.setText(user.getFollowers());
                tvSubscribersCount.setText(NumberFormatter.getInstance().formatCompact(user.getFollowers()));

                tvSubscriptionsCount.setText(user.getTimeRead());
                tvSubscriptionsCount.setText(NumberFormatter.getInstance().formatCompact(user.getTimeRead()));

                tvBlockMsg.setText("");

                // The subscribe styling runs before the header is drawn. On the viewer's own
                // profile, bindProfileHeader then replaces the button text with the edit label.
                updateSubscribeButton();

                bindProfileHeader();
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Draws the header from user. It is called with the intent's user before server data arrives,
     * and again after each successful parse. Besides names and badges, it chooses which action
     * controls appear, then attaches the drawer view model and re-checks the ban menu item.
     */
    private void bindProfileHeader() {

        ImageLoader
                .getInstance()
                .displayImage(
                        user.getAvatar(),
                        avatar,
                        new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.empty_avatar)
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());

        if(user.getName() == null || user.getUsername() == null) {

            tvUserName.setVisibility(View.GONE);

        } else if(!user.getName().isEmpty() && !user.getName().trim().equals(user.getUsername().trim())) {
            tvUserName.setText(user.getName());
        }
        else {
            tvUserName.setVisibility(View.GONE);
        }
        tvUsername.setText("@" + user.getUsername());

        // The PRO badge shows only when profit is exactly "1".
        if (user.getProfit().equals("1")) tvPro.setVisibility(View.VISIBLE);
        else tvPro.setVisibility(View.GONE);

        // The verified icon is made visible here but never hidden here, so a fresh layout's own
        // visibility is what shows for unverified users.
        if (user.isActive()) {
            ivVerifyed.setVisibility(View.VISIBLE);
        }

        // Picks the "was online" wording by the value stored through setNickname: "male" and
        // "female" get their own strings, and any other value keeps the neutral one passed to
        // DateFormatter.
        String wasOnline = getString(R.string.wasOnlineMF);
        switch(user.getNickname()) {
            case "male":
                wasOnline = getString(R.string.wasOnlineM);
                break;
            case "female":
                wasOnline = getString(R.string.wasOnlineF);
                break;
        }
        String time = DateFormatter.getInstance().formatOnlineStatus(user.getLastLogin(), getApplicationContext(), wasOnline);

        // DateFormatter returns "online", a formatted time, or "". "online" shows the online
        // indicator and title. A time shows the text and hides both. An empty result only shows
        // the title.
        if (!time.isEmpty()) {
            if (time.equals("online")) {
                llOnlineStatus.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTimeLogin.setText("");
            } else {

                tvTimeLogin.setText(time);
                tvTitle.setVisibility(View.GONE);
                llOnlineStatus.setVisibility(View.GONE);
            }
        } else {
            tvTitle.setVisibility(View.VISIBLE);
        }

        llStatsBlock.setVisibility(View.VISIBLE);

        // Control rules. On the viewer's own profile the main button gets the edit label, and a
        // "1" login_profit shows the statistics button and its shadow, otherwise the plain shadow.
        // A signed-in viewer of someone else gets the gift button. A signed-out viewer sees only
        // the action row and its shadow.
        boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
        if (isLogin) {
            if (user.getId().equals(getSharedPreferences("settings", MODE_PRIVATE).getString(ID, ""))) {
                if (btnSubscribe != null) btnSubscribe.setText(R.string.commentEdit);
                if (rlSubscribeAndMsg != null) rlSubscribeAndMsg.setVisibility(View.VISIBLE);
                if ("1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                    if (ivShadowStatistics != null) ivShadowStatistics.setVisibility(View.VISIBLE);
                    if (btnStatistics != null) btnStatistics.setVisibility(View.VISIBLE);
                } else {
                    if (ivShadowSubscribeAndMsg != null) ivShadowSubscribeAndMsg.setVisibility(View.VISIBLE);
                }
            } else {
                if (rlSubscribeAndMsg != null) rlSubscribeAndMsg.setVisibility(View.VISIBLE);
                if (btnSendGift != null) btnSendGift.setVisibility(View.VISIBLE);
                if (ivShadowStatistics != null) ivShadowStatistics.setVisibility(View.VISIBLE);
            }
        } else {
            if (rlSubscribeAndMsg != null) rlSubscribeAndMsg.setVisibility(View.VISIBLE);
            if (ivShadowSubscribeAndMsg != null) ivShadowSubscribeAndMsg.setVisibility(View.VISIBLE);
        }

        bindViewModel();
        updateBanMenuItem();
    }

    /**
     * The drawer view model is attached only when the profile belongs to the signed-in account.
     */
    private void bindViewModel() {
        if (user != null && getSharedPreferences("settings", MODE_PRIVATE).getString("id", "").equals(user.getId())) {
            binding.setDrawerViewModel(ViewModelProviders.of(this).get(DrawerStateViewModel.class));
        }
    }

    /**
     * Two adapter sets exist per list. The *AdapterNew ones show the cached first page from the
     * new* lists, and the plain ones show the server-paged lists. Whichever is set on a
     * RecyclerView last replaces the other.
     */
    BlogListAdapter blogsAdapter;
    BookListAdapter booksAdapter;
    PoemAdapter poemsAdapter;
    BookListAdapter booksAdapterNew;
    PoemAdapter poemsAdapterNew;
    BlogListAdapter blogsAdapterNew;

    /**
     * The list size before a page is appended. It is used as the start of notifyItemRangeInserted.
     */
    int booksCountBeforeLoad;
    int poemsCountBeforeLoad;
    int blogsCountBeforeLoad;
    ArrayList<Book> newBooks = new ArrayList<>();
    /**
     * Hold the cached first-page JSON after loadProfileData has read it (null when nothing was
     * cached). The load tasks compare the first network page against them.
     */
    String booksCache = "";
    ArrayList<BookSummary2> newPoems = new ArrayList<>();
    String poemsCache = "";
    ArrayList<BookDetail> newBlogs = new ArrayList<>();
    String blogsCache = "";
    /**
     * Shared pattern for the three list renderers. A null or empty answer is ignored. The literal
     * "null" with nothing loaded yet hides the section. Otherwise the section is shown and the
     * array is parsed. With cache=true the items go into newPoems under a new adapter. With
     * cache=false they are appended to poems: the adapter is created on the first page, and later
     * pages notify only the inserted range.
     */
    private void showPoems2(String answer, boolean cache) {

        Log.e("showPoems", answer + " |S");

        if (answer == null || answer.isEmpty()) return;
        if (answer.equals("null") && poems.size() == 0) {
            btnAllPoems.setVisibility(View.GONE);
            tvPoemsLabel.setVisibility(View.GONE);
            rvPoems.setVisibility(View.GONE);
            return;
        } else {
            btnAllPoems.setVisibility(View.VISIBLE);
            tvPoemsLabel.setVisibility(View.VISIBLE);
            rvPoems.setVisibility(View.VISIBLE);
        }

        String fullName;
        String coverUrl;
        String avatarLocalName;
        String[] genres;

        try {
            JSONArray jsonArray = new JSONArray(answer);

            poemsCountBeforeLoad = poems.size();

            for (int i = 0; i < jsonArray.length(); i++) {
                BookSummary2 item = new BookSummary2();
                item.setId(jsonArray.getJSONObject(i).getString("id"));
                item.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                item.setViews(jsonArray.getJSONObject(i).getString("views"));
                item.setTitle(jsonArray.getJSONObject(i).getString("title"));
                item.setText(jsonArray.getJSONObject(i).getString("text"));
                // The JSON fields are stored through the setters as they stand: status through
                // setSlug, genres through setCoverThumb, updated_at through setSortOrder,
                // date_publish through setUpdatedAt, username through setUserFirstName, and the
                // display name through setUserLastName. PoemAdapter reads the title, text, cover,
                // avatar and setUserLastName values back.
                item.setSlug(jsonArray.getJSONObject(i).getString("status"));
                item.setCoverUrl(jsonArray.getJSONObject(i).getString("cover"));
                item.setCoverThumb(jsonArray.getJSONObject(i).getString("genres"));
                item.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                item.setSortOrder(jsonArray.getJSONObject(i).getString("updated_at"));
                item.setUpdatedAt(jsonArray.getJSONObject(i).getString("date_publish"));
                item.setUserAvatar(jsonArray.getJSONObject(i).getString("avatar"));
                item.setUserFirstName(jsonArray.getJSONObject(i).getString("username"));
                item.setLang(jsonArray.getJSONObject(i).getString("lang"));
                item.setCopyright(jsonArray.getJSONObject(i).getString("copyright"));
                item.setLikes(jsonArray.getJSONObject(i).getString("likes"));

                // Same name rule as the profile header, except that an empty result falls back to
                // the poem author's username.
                fullName = "";
                if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                    fullName += jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                }
                if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                    fullName += jsonArray.getJSONObject(i).getString("last_name").trim();
                }
                if (fullName.equals(" ") || fullName.isEmpty()) {
                    fullName = jsonArray.getJSONObject(i).getString("username");
                }
                item.setUserLastName(fullName);

                // The cover file name becomes a URL under the author's covers folder. "null", ""
                // and " " become "", which PoemAdapter takes to mean no cover.
                coverUrl = item.getCoverUrl();
                if (!coverUrl.equals("null") && !coverUrl.isEmpty() && !coverUrl.equals(" ")) {
                    item.setCoverUrl(serverName + "uploads/user_" + item.getUserId() + "/covers/" + coverUrl);
                } else {
                    item.setCoverUrl("");
                }

                avatarLocalName = item.getUserAvatar();
                if (!avatarLocalName.equals("null") && !avatarLocalName.isEmpty() && !avatarLocalName.equals(" ")) {
                    item.setUserAvatar(serverName + "uploads/user_" + item.getUserId() + "/avatar/" + avatarLocalName);
                } else {
                    item.setUserAvatar("");
                }

                // The genre string is split on ";" and the first token is skipped. "x;y;z"
                // resolves y and z and joins them as "y-name, z-name". A string with no ";" leaves
                // the genre names unset.
                genres = item.getCoverThumb().split(";");
                for (int index = 1; index < genres.length; index++) {
                    if (index == 1) {
                        item.setGenreNames(getResources().getString(GenreResolver2.getGenreResId(genres[index])));
                    } else {
                        item.setGenreNames(item.getGenreNames() + ", " + getResources().getString(GenreResolver2.getGenreResId(genres[index])));
                    }
                }
                if (cache){
                    newPoems.add(item);
                } else {
                    poems.add(item);
                }
            }

            // Cached pages get a new adapter each time. Server pages reuse poemsAdapter, so with
            // 10 poems shown and 10 more parsed, notifyItemRangeInserted(10, 10) animates only the
            // new rows.
            if (cache){
                setupPoemsList();
            } else if (poemsAdapter == null) {
                poemsAdapter = new PoemAdapter(poems);
                rvPoems.setAdapter(poemsAdapter);
            } else {
                poemsAdapter.notifyItemRangeInserted(poemsCountBeforeLoad, poems.size() - poemsCountBeforeLoad);
                // After onResume inflates again, the new RecyclerView has no adapter while
                // poemsAdapter survives from before, so it is attached again here.
                if (rvPoems.getAdapter() == null) rvPoems.setAdapter(poemsAdapter);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
    /**
     * Same pattern as showPoems2, except that each book is parsed inside its own try. A bad item,
     * such as a non-numeric id, is skipped and the rest are kept. Since
     * Integer.parseInt(user.getId()) runs for every item, a non-numeric profile id skips them all.
     */
    private void showBooks2(String answer, boolean cache) {

        Log.e("showBooks", answer + " |S");

        if (answer == null || answer.isEmpty()) return;
        if (answer.equals("null") && books.size() == 0) {
            tvBooksLabel.setVisibility(View.GONE);
            btnAllBooks.setVisibility(View.GONE);
            rvBooks.setVisibility(View.GONE);
            return;
        } else {
            tvBooksLabel.setVisibility(View.VISIBLE);
            btnAllBooks.setVisibility(View.VISIBLE);
            rvBooks.setVisibility(View.VISIBLE);
        }

        String title;

        String coverUrl;
        String cover_thumb;

        JSONArray jsonArray;

        String[] statuses;

        try {
            jsonArray = new JSONArray(answer);
            booksCountBeforeLoad = books.size();

            for (int i = 0; i < jsonArray.length(); i++) {

                try {
                    int idTemp = Integer.parseInt(jsonArray.getJSONObject(i).getString("id"));

                    title = jsonArray.getJSONObject(i).getString("title");

                    // The cover prefers cover_thumb, then cover, and stays null when both are
                    // "null", "" or " ". The URL uses the profile user's id, not an id from the
                    // item.
                    cover_thumb = jsonArray.getJSONObject(i).getString("cover_thumb");
                    if (!cover_thumb.equals("null") && !cover_thumb.isEmpty() && !cover_thumb.equals(" ")) {
                        coverUrl = serverName + "uploads/user_" + user.getId() + "/covers/" + cover_thumb;
                    } else {
                        cover_thumb = jsonArray.getJSONObject(i).getString("cover");
                        if (cover_thumb.equals("null") || cover_thumb.isEmpty() || cover_thumb.equals(" ")) {
                            coverUrl = null;
                        } else {
                            coverUrl = serverName + "uploads/user_" + user.getId() + "/covers/" + cover_thumb;
                        }
                    }

                    // Books carry the profile user's name, username and avatar rather than
                    // per-item author data. An empty or blank name falls back to the username.
                    Book book = new Book(idTemp, Integer.parseInt(user.getId()), title, user.getName(), user.getUsername(), user.getAvatar(), coverUrl);
                    if(book.getAuthor().isEmpty() || book.getAuthor().equals(" ") || book.getAuthor().equals(""))
                        book.setAuthor(user.getUsername());
                    book.setAuthorName(user.getUsername());
                    book.setViews(jsonArray.getJSONObject(i).getString("views"));
                    book.setComments(jsonArray.getJSONObject(i).getString("comments"));
                    book.setCoverUrl(jsonArray.getJSONObject(i).getString("likes"));
                    book.setBookmarked(jsonArray.getJSONObject(i).getString("is_add_as_bookmark"));
                    book.setGenres(jsonArray.getJSONObject(i).getString("genres"));

                    // Same genre splitting as for poems, resolved through BookGenreResolver.
                    statuses = book.getGenres().split(";");
                    for (int index = 1; index < statuses.length; index++) {
                        if (index == 1) {
                            book.setGenreNames(getResources().getString(BookGenreResolver.getGenreResId(statuses[index])));
                        } else {
                            book.setGenreNames(book.getGenreNames() + ", " + getResources().getString(BookGenreResolver.getGenreResId(statuses[index])));
                        }
                    }

                    if (cache) {
                        newBooks.add(book);
                    } else {
                        books.add(book);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (cache) {
                setupBooksList();
            } else if (booksAdapter == null) {
                booksAdapter = new BookListAdapter(books);
                rvBooks.setAdapter(booksAdapter);
            } else {

                booksAdapter.notifyItemRangeInserted(booksCountBeforeLoad, books.size() - booksCountBeforeLoad);
                // After a second onResume the new RecyclerView starts without an adapter while
                // booksAdapter still exists, so it is attached again here.
                if (rvBooks.getAdapter() == null) rvBooks.setAdapter(booksAdapter);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }
    /**
     * Same pattern as showPoems2, for blog posts stored as BookDetail.
     */
    private void showBlogs2(String answer, boolean cache) {

        Log.e("showBlogs", answer + " |S");

        if (answer == null || answer.isEmpty()) return;
        if (answer.equals("null") && blogs.size() == 0) {
            btnAllBlogs.setVisibility(View.GONE);
            tvBlogsLabel.setVisibility(View.GONE);
            rvBlogs.setVisibility(View.GONE);
            return;
        } else {
            btnAllBlogs.setVisibility(View.VISIBLE);
            tvBlogsLabel.setVisibility(View.VISIBLE);
            rvBlogs.setVisibility(View.VISIBLE);
        }

        String fullName;
        String coverUrl;

        try {
            JSONArray jsonArray = new JSONArray(answer);

            blogsCountBeforeLoad = blogs.size();

            for (int i = 0; i < jsonArray.length(); i++) {
                BookDetail item = new BookDetail();
                item.setId(jsonArray.getJSONObject(i).getString("id"));
                item.setUserId(jsonArray.getJSONObject(i).getString("user_id"));
                item.setViews(jsonArray.getJSONObject(i).getString("views"));
                item.setTitle(jsonArray.getJSONObject(i).getString("title"));
                item.setText(jsonArray.getJSONObject(i).getString("text"));
                // Collapses runs of three or more newlines to a single blank line, so "a\n\n\n\nb"
                // becomes "a\n\nb".
                item.setText(item.getText().replaceAll("\n\n\n+", "\n\n"));
                item.setGenresRaw(jsonArray.getJSONObject(i).getString("genres"));
                item.setAgeStatus(jsonArray.getJSONObject(i).getString("age_status"));
                // As stored: pin_at goes through setCover, the avatar file through setUrl,
                // username through setGenre and the display name through setSubtitle.
                item.setCover(jsonArray.getJSONObject(i).getString("pin_at"));
                item.setUpdatedAt(jsonArray.getJSONObject(i).getString("updated_at"));
                item.setUrl(jsonArray.getJSONObject(i).getString("avatar"));
                item.setGenre(jsonArray.getJSONObject(i).getString("username"));
                fullName = "";
                if (!jsonArray.getJSONObject(i).getString("first_name").equals("null")) {
                    fullName += jsonArray.getJSONObject(i).getString("first_name").trim() + " ";
                }
                if (!jsonArray.getJSONObject(i).getString("last_name").equals("null")) {
                    fullName += jsonArray.getJSONObject(i).getString("last_name").trim();
                }
                if (fullName.equals(" ") || fullName.isEmpty()) {
                    fullName = jsonArray.getJSONObject(i).getString("username");
                }
                item.setSubtitle(fullName);

                // The avatar file name becomes a full URL under the author's avatar folder.
                // "null", "" and " " become "".
                coverUrl = item.getUrl();
                if (!coverUrl.equals("null")
                        && !coverUrl.isEmpty()
                        && !coverUrl.equals(" ")) {
                    item.setUrl("https://www.readhub.example/uploads/user_" + item.getUserId() + "/avatar/" + coverUrl);
                } else {
                    item.setUrl("");
                }

                // Texts longer than 360 characters get an excerpt of their first 360 characters
                // plus "...", with the truncated flag false. A 500-character text gives a
                // 363-character excerpt. Shorter texts set the flag true and get no excerpt.
                if (item.getText().length() > 360) {
                    item.setExcerpt(item.getText().substring(0, 360) + "...");
                    item.setTruncated(false);
                } else {
                    item.setTruncated(true);
                }

                if(cache){
                    newBlogs.add(item);
                } else {
                    blogs.add(item);
                }
            }

            if (cache){
                setupBlogsList();
            } else if (blogsAdapter == null) {
                blogsAdapter = new BlogListAdapter(
                        blogs,
                        new BlogListAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(BookDetail metaBlog, int position) {
                                startActivity(new Intent(getApplicationContext(), BlogView.class)
                                        .putExtra("blogId", metaBlog.getId())
                                        .putExtra("blogUserId", metaBlog.getUserId())
                                );
                            }
                        }
                );
                rvBlogs.setAdapter(blogsAdapter);
            } else {
                blogsAdapter.notifyItemRangeInserted(blogsCountBeforeLoad, blogs.size() - blogsCountBeforeLoad);
                if (rvBlogs.getAdapter() == null) rvBlogs.setAdapter(blogsAdapter);
            }

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Fetches the profile. The form always carries a "0" part, then the id or, when the id is
     * empty, the username, plus login_user_id for a signed-in viewer. The result is parsed, cached
     * under the id the response supplied, and then starts the list loads if they haven't started
     * yet.
     */
    private class ProfileLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("0", "0");

            if (!user.getId().isEmpty()) {
                formBuilder.addFormDataPart("id", user.getId());
            } else if (!user.getUsername().isEmpty()) {
                formBuilder.addFormDataPart("username", user.getUsername());
            }

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/get_more_data_profile_user.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                showConnectionError();
                return;
            }

            Log.e("Информация о Полз.", result);
            // An "error" reply opens ErrorActivity and finishes this screen.
            if(result.equals("error")){
                startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                finish();
            }

            showMoreDataFromServer2(result);

            // Caching comes after parsing because parsing sets the server's id on user. A profile
            // opened by username is therefore stored under its real id, for example
            // "42_data_user", and not under "_data_user".
            cacheUserData("_data_user", result);

            if (needsLoad) {
                loadUserContent();
            }
        }
    }
    /**
     * Requests one page of books. "from" is the current size of books, read on the background
     * thread. login_user_id is added for a signed-in viewer, and the "publish" part only when the
     * profile is not the viewer's own.
     */
    private class BooksLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(books.size()))
                    .addFormDataPart("user_id", user.getId());

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            if (!user.getId().equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                formBuilder.addFormDataPart("publish", "publish");
            }

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/get_all_user_books2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                loadingBooks = false;
                showConnectionError();
                return;
            }

            Log.e("Книги пользователя", result);

            // Only the first page (books still empty) is written to the cache, so the cache always
            // holds the offset-0 page.
            if (books.size() == 0)
                cacheUserData("_data_user_books", result);

            // If the first page matches the cache exactly, it is already on screen from the cached
            // adapter and is not added again; its books still count for the next page's offset.
            if (booksCache == null || !booksCache.equals(result))
                showBooks2(result, false);
            else
                books.addAll(newBooks);

            // Cleared on both result paths so the scroll listener can request the next page.
            loadingBooks = false;
        }
    }
    /**
     * Same request shape as BooksLoadTask, against the poems endpoint.
     */
    private class PoemsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(poems.size()))
                    .addFormDataPart("user_id", user.getId());

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            if (!user.getId().equals(getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))) {
                formBuilder.addFormDataPart("publish", "publish");
            }

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/get_all_user_poems.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                loadingPoems = false;
                showConnectionError();
                return;
            }

            Log.e("Get стихи", result);

            // As with books, only the offset-0 page is cached.
            if (poems.size() == 0)
                cacheUserData("_data_user_poems", result);

            // When the first page equals the cached one, the rows already on screen come from the
            // cached adapter. Their items are copied into poems only so that the next "from"
            // counts them: 10 cached poems make the next request start at 10.
            if (poemsCache == null || !poemsCache.equals(result))
                showPoems2(result, false);
            else
                poems.addAll(newPoems);

            loadingPoems = false;
        }
    }

    /**
     * Same request shape as the other list tasks, but without the "publish" part.
     */
    private class BlogsLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", String.valueOf(blogs.size()))
                    .addFormDataPart("user_id", user.getId());

            boolean isLogin = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLogin) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/get_all_user_blogs_for_profile.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {
            // The first page, when blogs is still empty, is written to the cache.
            if (blogs.size() == 0)
                cacheUserData("_data_user_blogs", result);

            if (result.isEmpty()) {
                loadingBlogs = false;
                showConnectionError();
                return;
            }

            Log.e("Get blogs", result);

            // As with poems, an exact match with the cached page only copies the cached items into
            // blogs to advance the paging offset.
            if (blogsCache == null || !blogsCache.equals(result)) {
                showBlogs2(result, false);
            } else {
                blogs.addAll(newBlogs);
            }
            loadingBlogs = false;
        }
    }

    /**
     * Must run after bindViews, because it styles the newly looked-up views. fontMedium is also
     * read by showSnackbar.
     */
    private void loadFonts() {
        fontMedium = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Medium.otf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Bold.otf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Gilroy-Regular.otf");

        tvTitle.setTypeface(fontRegular);
        tvUserName.setTypeface(fontBold);
        tvUsername.setTypeface(fontRegular);
        tvDescription.setTypeface(fontRegular);

        btnSubscribe.setTypeface(fontBold);

        tvBooksCount.setTypeface(fontMedium);
        tvBookLabel.setTypeface(fontMedium);
        tvBlogsCount.setTypeface(fontMedium);
        tvBlogLabel.setTypeface(fontMedium);
        tvSubscribersCount.setTypeface(fontMedium);
        tvSubscribers.setTypeface(fontMedium);
        tvSubscriptionsCount.setTypeface(fontMedium);
        tvSubscriptions.setTypeface(fontMedium);
    }

    /**
     * Refreshes the signed-in account with the session's id and id2. "0" clears the session and
     * restarts at Authorization. Any other non-empty body is parsed into loggedInUser through the
     * UserAccount chain; a parse error is only printed.
     */
    private class LoginUserLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            formBuilder.addFormDataPart("id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""));

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/get_login_user.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                showConnectionError();
                return;
            }

            Log.e("Вход.", result);
            if (result.equals("0")) {
                new SessionCleaner(new WeakReference<>(getApplicationContext()));
                startActivity(new Intent(getApplicationContext(), Authorization.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            } else {
                try {
                    JSONArray jsonObject = new JSONArray(result);
                    loggedInUser = new UserAccount(jsonObject.getJSONObject(0)).save().redirectIfRestricted();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
    }

    private void showBlockDialog() {

        View.OnClickListener onDialogButtonClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.blockDialogBtnBlock:
                                blockUser();
                                break;
                            case R.id.blockDialogBtnCancel:
                                if (unblockDialog != null) unblockDialog.cancel();
                                break;
                        }
                    }
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.profile_block_dialog_view, null, false);

        TextView tvName = alertLayout.findViewById(R.id.blockDialogTvName);
        CircleImageView ivAvatar = alertLayout.findViewById(R.id.blockDialogCvAvatar);

        Button btnBlock = alertLayout.findViewById(R.id.blockDialogBtnBlock);
        Button btnCancel = alertLayout.findViewById(R.id.blockDialogBtnCancel);

        if (tvUserName.isShown()) tvName.setText(tvUserName.getText());
        else tvName.setText(tvUsername.getText());

        ivAvatar.setImageDrawable(avatar.getDrawable());

        btnCancel.setOnClickListener(onDialogButtonClickListener);
        btnBlock.setOnClickListener(onDialogButtonClickListener);

        builder.setView(alertLayout);
        unblockDialog = builder.create();
        Window window = unblockDialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (unblockDialog != null) unblockDialog.show();
    }

    /**
     * Set by the scroll listeners before a page request and cleared in each task's onPostExecute.
     */
    boolean loadingPoems = false;
    boolean loadingBooks = false;
    boolean loadingBlogs = false;

    /**
     * Non-static, so it reads the activity's coverDisplayOptions, resources and preferences. It
     * keeps the list it is given rather than copying it, so items appended to poems become visible
     * once showPoems2 notifies the inserted range.
     */
    private class PoemAdapter extends RecyclerView.Adapter<PoemAdapter.PoemViewHolder> {

        private ArrayList<BookSummary2> items;

        public PoemAdapter(ArrayList<BookSummary2> items) {
            this.items = items;
        }

        public class PoemViewHolder extends RecyclerView.ViewHolder {

            ImageView cover;
            TextView coverMask;
            TextView title;
            TextView text;
            CircleImageView avatar;
            TextView authorName;

            public PoemViewHolder(View view) {
                super(view);

                cover = view.findViewById(R.id.adapterPoemsProfileCover);
                coverMask = view.findViewById(R.id.adapterPoemsProfileCoverMask);
                title = view.findViewById(R.id.adapterPoemsProfileTvTitle);
                text = view.findViewById(R.id.adapterPoemsProfileTvText);
                avatar = view.findViewById(R.id.adapterPoemsProfileCvAuthorAvatar);
                authorName = view.findViewById(R.id.adapterPoemsProfileTvAuthorName);
            }
        }

        @Override
        public PoemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.profile_view_adapter_poems, parent, false);

            return new PoemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final PoemViewHolder holder, final int position) {

            // Every branch sets visibility and text colours explicitly, so a recycled holder never
            // keeps a previous poem's cover styling. With a cover, white text sits over the mask;
            // without one, charcoal text is used.
            if (!items.get(position).getCoverUrl().isEmpty()) {

                if (coverDisplayOptions == null) {
                    coverDisplayOptions =
                            new DisplayImageOptions.Builder()
                                    .showImageForEmptyUri(R.drawable.cover_preload_white)
                                    .cacheInMemory(false)
                                    .cacheOnDisk(true)
                                    .displayer(new FadeInBitmapDisplayer(300))
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                }

                // clear the recycled image before loading the new cover
                holder.cover.setImageBitmap(null);

                ImageLoader
                        .getInstance()
                        .displayImage(
                                items.get(position).getCoverUrl(),
                                holder.cover,
                                coverDisplayOptions);

                holder.cover.setVisibility(View.VISIBLE);
                holder.coverMask.setVisibility(View.VISIBLE);
                holder.title.setTextColor(getResources().getColor(R.color.white));
                holder.text.setTextColor(getResources().getColor(R.color.white));
                holder.authorName.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.cover.setVisibility(View.GONE);
                holder.coverMask.setVisibility(View.GONE);
                holder.title.setTextColor(getResources().getColor(R.color.charcoal_grey));
                holder.text.setTextColor(getResources().getColor(R.color.charcoal_grey));
                holder.authorName.setTextColor(getResources().getColor(R.color.charcoal_grey));
            }

            holder.title.setText(items.get(position).getTitle());
            holder.text.setText(items.get(position).getText());
            holder.authorName.setText(items.get(position).getUserLastName());

            ImageLoader
                    .getInstance()
                    .displayImage(
                            items.get(position).getUserAvatar(),
                            holder.avatar,
                            new DisplayImageOptions.Builder()
                                    .showImageForEmptyUri(R.drawable.empty_avatar)
                                    .cacheInMemory(false)
                                    .cacheOnDisk(true)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build());

            // The signed-in user's own poems open in PoemView. Others open in PoemScrollView in
            // "userPoems" mode, starting at this poem, with genre "0".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (items.get(position)
                            .getUserId()
                            .equals(getSharedPreferences("settings", MODE_PRIVATE)
                                    .getString(ID, ""))
                    ) {
                        startActivity(new Intent(getApplicationContext(), PoemView.class)
                                .putExtra("poemId", items.get(position).getId())
                                .putExtra("poemUserId", items.get(position).getUserId()));
                    } else {
                        startActivity(new Intent(getApplicationContext(), PoemScrollView.class)
                                .putExtra("type", "userPoems")
                                .putExtra("userId", items.get(position).getUserId())
                                .putExtra("firsPositionId", items.get(position).getId())
                                .putExtra("genre", "0"));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }
    }

    /**
     * Used for every empty task result, which covers both network failures and non-200 responses.
     */
    private void showConnectionError() {
        showSnackbar(
                getResources().getString(R.string.registrationCheckConnect),
                R.color.registration_tv_status_error);
    }

    /**
     * Holds the block confirmation dialog built by showBlockDialog, so its Cancel button can close
     * it.
     */
    AlertDialog unblockDialog;

    /**
     * Shared by the Block dialog and the Unblock menu item. BlockTask picks the direction from
     * isBlockedByViewer. It runs on the thread pool rather than the serial executor.
     */
    private void blockUser() {
        if (blockTask != null) {
            blockTask.cancel(false);
        }
        blockTask = new BlockTask();
        blockTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Follows the profile. The form sends the viewer's id as user_follow, the session id2, and the
     * profile id. An empty result shows the snackbar and puts the button back from the unchanged
     * follow state. "1" marks the profile as followed, updates the button and sends a push to a
     * different user. "2" opens Banned and closes the task's activities.
     */
    private class SubscribeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_follow", getSharedPreferences("settings", MODE_PRIVATE).getString(ID, ""))
                    .addFormDataPart("id2", getSharedPreferences("settings", MODE_PRIVATE).getString("id2", ""))
                    .addFormDataPart("user_id", user.getId());

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/subscribe_to_follow.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                showConnectionError();
                updateSubscribeButton();
                return;
            }

            if (result.equals("1") && user != null) {
                user.setDoUserFollow("1");
                updateSubscribeButton();
                if (!user
                        .getId()
                        .equals(getSharedPreferences("settings", MODE_PRIVATE).getString(ID, ""))) {
                    pushTask = new PushNotifyTask();
                    pushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }

            if (result.equals("2")) {
                startActivity(new Intent(getApplicationContext(), Banned.class));
                finishAffinity();
            }
        }
    }

    /**
     * Unfollows with the viewer and profile ids (no id2). "1" clears the follow state and restyles
     * the button. An empty result puts the button back as in SubscribeTask.
     */
    private class UnsubscribeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("user_follow", getSharedPreferences("settings", MODE_PRIVATE).getString(ID, ""))
                    .addFormDataPart("user_id", user.getId());

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/subscribe_un_follow.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

                if (response.code() != 200) {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) response.body().close();
                    return "";
                } else {
                    StringBuilder result = new StringBuilder();
                    if (response.body() != null) {
                        result.append(response.body().string());
                        response.body().close();
                    }
                    return result.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            if (result.isEmpty()) {
                showConnectionError();
                updateSubscribeButton();
                return;
            }

            if (result.equals("1") && user != null) {
                user.setDoUserFollow("0");
                updateSubscribeButton();
            }
        }
    }

    PushNotifyTask pushTask;

    /**
     * Sends a subscribe notification to the followed user, carrying the viewer's id, username and
     * avatar URL from settings. The response body is closed unread and failures are only printed.
     */
    private class PushNotifyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            MultipartBody.Builder formBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type_notification", "subscribe")
                    .addFormDataPart("to_user_id", user.getId())
                    .addFormDataPart("user_id", getSharedPreferences("settings", MODE_PRIVATE).getString(ID, ""))
                    .addFormDataPart("username", getSharedPreferences("settings", MODE_PRIVATE).getString("login_username", ""))
                    .addFormDataPart("url_user_avatar", getSharedPreferences("settings", MODE_PRIVATE).getString("login_avatar_url", ""));

            Request request = new Request.Builder()
                    .url("https://www.readhub.example/api/send_push_notification2.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient()
                        .newCall(request)
                        .execute();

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
     * The snackbar is attached to the content root and uses a fixed background colour, with the
     * message colour given by colorId.
     */
    public void showSnackbar(String msg, int colorId) {

        Snackbar snackbar = Snackbar.make(getWindow().getDecorView()
                .findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);

        TextView tvSnack = snackbar.getView().findViewById(R.id.snackbar_text);

        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.password_recovery_snack_bar_background));

        tvSnack.setTypeface(fontMedium);
        tvSnack.setTextColor(getResources().getColor(colorId));

        snackbar.show();
    }

    /**
     * On the viewer's own profile, tapping the profile entry plays a shake animation instead of
     * opening the same screen again. Nothing happens before user is set.
     */
    @Override
    public void onClickProfile(View view) {
        if (user != null) {
            if (!user.getId().equals(getSharedPreferences("settings", MODE_PRIVATE).getString(ID, ""))) {
                super.onClickProfile(view);
            } else {
                shakeAnimation(view);
            }
        }
    }

    public void onClickProfileView(View view) {
        // Back is handled before the null check so it works even before any profile data exists.
        if (view.getId() == R.id.profileViewBtnBack) onBackPressed();
        if (user == null) return;

        switch (view.getId()) {
            case R.id.profileViewIvFacebook:
                if (!user.getBio().startsWith("http://") && !user.getBio().startsWith("https://"))
                    user.setFacebook("http://" + user.getBio());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(user.getBio())));
                break;
            case R.id.profileViewIvInstagram:
                if (!user.getLastName().startsWith("http://") && !user.getLastName().startsWith("https://"))
                    user.setLastName("http://" + user.getLastName());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(user.getLastName())));
                break;
            case R.id.profileViewIvWeb:
                if (!user.getCountry().startsWith("http://") && !user.getCountry().startsWith("https://"))
                    user.setCountry("http://" + user.getCountry());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(user.getCountry())));
                break;
            // For a signed-in viewer, their own profile opens the dialog list, and another profile
            // opens a chat with this user passed as an extra.
            case R.id.profileViewBtnSendUserMsg:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    if (user != null) {
                        if (getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                            startActivity(new Intent(getApplicationContext(), DialogList.class));
                        } else {
                            startActivity(new Intent(getApplicationContext(), com.bravilia.android.messenger.Dialog.class).putExtra("user", user));
                        }
                    }
                } else {
                    SnackbarHelper
                            .getInstance()
                            .showNotLoginSnackbar(view);
                }
                break;
            // The viewer's own profile opens UserInfo. For another profile, the button is disabled
            // and restyled immediately according to getDoUserFollow ("0" shows unfollow, any other
            // value shows subscribe), then the matching task runs and re-enables it through
            // updateSubscribeButton.
            case R.id.profileViewBtnSubscribe:
                boolean isLoggedIn = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
                if (isLoggedIn) {
                    if (user != null) {
                        if (getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                            startActivity(new Intent(getApplicationContext(), UserInfo.class));
                        }
                        else {
                            btnSubscribe.setClickable(false);

                            if (user.getDoUserFollow().equals("0")) {
                                btnSubscribe.setBackground(getResources().getDrawable(R.drawable.profile_view_btn_un_subscribe));
                                btnSubscribe.setTextColor(getResources().getColor(R.color.white));
                                btnSubscribe.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow));

                                if (subscribeTask != null) {
                                    subscribeTask.cancel(false);
                                }
                                subscribeTask = new SubscribeTask();
                                subscribeTask.execute();
                            } else {
                                btnSubscribe.setBackground(getResources().getDrawable(R.drawable.profile_view_btn_subscribe));
                                btnSubscribe.setTextColor(getResources().getColor(R.color.home_page_content_text));
                                btnSubscribe.setText(getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe));

                                if (unsubscribeTask != null) {
                                    unsubscribeTask.cancel(false);
                                }
                                unsubscribeTask = new UnsubscribeTask();
                                unsubscribeTask.execute();
                            }
                        }
                    }
                } else {
                    SnackbarHelper
                            .getInstance()
                            .showNotLoginSnackbar(view);
                }
                break;
            case R.id.profileViewBtnSendGift:
                if (user != null &&
                        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                        && !getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                    startActivity(new Intent(getApplicationContext(), DescriptionGift.class).putExtra("userId", user.getId()));
                }
                break;
            case R.id.profileViewBtnStatistics:
                if (user != null && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId()) && "1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                    startActivity(new Intent(getApplicationContext(), MainStatistics.class));
                }
                break;
            // The "All" buttons and the stat blocks open AllBooksPoemsAndOther on a tab index: 2
            // from the poems button, 1 from books, 0 from blogs.
            case R.id.profileViewV2BtnAllPoems:
                startActivity(new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                        .putExtra("userId", user.getId())
                        .putExtra("userName", user.getUsername())
                        .putExtra("startTab", 2)
                );
                break;
            case R.id.profileViewV2BtnAllBooks:
                startActivity(new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                        .putExtra("userId", user.getId())
                        .putExtra("userName", user.getUsername())
                        .putExtra("startTab", 1)
                );
                break;
            case R.id.profileViewV2BtnAllBlogs:
                startActivity(new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                        .putExtra("userId", user.getId())
                        .putExtra("userName", user.getUsername())
                        .putExtra("startTab", 0)
                );
                break;
            // A signed-in viewer tapping the PRO badge on their own profile sees Success only when
            // their login_profit is "1". On another profile they see DescriptionPlay only when
            // their own login_profit is "0".
            case R.id.profileViewTvPro:
                if (user != null &&
                        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {

                    if (getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                        if ("1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                            startActivity(new Intent(getApplicationContext(), Success.class));
                        }
                    } else {
                        if ("0".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                            startActivity(new Intent(getApplicationContext(), DescriptionPlay.class));
                        }
                    }
                }
                break;
            case R.id.profileViewRlMainUserAvatar:
                if (user != null && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId()) && "1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                    startActivity(new Intent(getApplicationContext(), Success.class));
                }
                break;
            case R.id.profileViewStatsBlockRlSubscribersCount:
                startActivity(new Intent(getApplicationContext(), Followers.class).putExtra("user_id", user.getId()));
                break;
            case R.id.profileViewStatsBlockRlSubscriptionsCount:
                startActivity(new Intent(getApplicationContext(), Follow.class).putExtra("user_id", user.getId()));
                break;
            case R.id.profileViewStatsBlockRlBook:
                startActivity(new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                        .putExtra("userId", user.getId())
                        .putExtra("userName", user.getUsername())
                        .putExtra("startTab", 1)
                );
                break;
            case R.id.profileViewStatsBlockRlBlog:
                startActivity(new Intent(getApplicationContext(), AllBooksPoemsAndOther.class)
                        .putExtra("userId", user.getId())
                        .putExtra("userName", user.getUsername())
                        .putExtra("startTab", 0)
                );
                break;
        }
    }

    /**
     * Menu actions repeat the visibility conditions as checks, so an item that is shown by mistake
     * still does nothing for the wrong user.
     */
    public void onClickProfileViewMenu(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.profileViewMenuBan:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                        && isEditorOrModerator()
                        && user != null) {
                    showBanDialog();
                }
                break;
            case R.id.profileViewMenuBlock:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                        && !getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                    showBlockDialog();
                }
                break;

            case R.id.profileViewMenuUnBlock:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)
                        && !getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                    blockUser();
                }
                break;


            case R.id.profileViewMenuGiftPro:
                if (user != null && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && !getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                    startActivity(new Intent(getApplicationContext(), DescriptionGift.class).putExtra("userId", user.getId()));
                }
                break;
            case R.id.profileViewMenuStatistics:
                if (user != null && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId()) && "1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                    startActivity(new Intent(getApplicationContext(), MainStatistics.class));
                }
                break;
            case R.id.profileViewMenuDescriptionAndSettings:
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false) && getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
                    startActivity(new Intent(getApplicationContext(), UserInfo.class));
                }
                break;
            // The copied link is the site base followed by the lowercased, trimmed username.
            case R.id.profileViewMenuCopyLink:
                if (user != null) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData
                                .newPlainText("Readhub", "https://www.readhub.example/" + user.getUsername().toLowerCase().trim());
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(this, R.string.linkIsCopy, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    MenuItem menuStatistics;
    MenuItem menuGiftPro;
    /**
     * Item handles are looked up only for a signed-in session. Otherwise they keep their earlier
     * values, which are null on first creation, and the update methods skip them. Below API 21 the
     * overflow icon is replaced with a PNG drawable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_view_menu, menu);

        if (Build.VERSION.SDK_INT < 21)
            toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_png));

        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {

            menuDescriptionAndSettings = menu.findItem(R.id.profileViewMenuDescriptionAndSettings);
            menuBlock = menu.findItem(R.id.profileViewMenuBlock);
            menuUnBlock = menu.findItem(R.id.profileViewMenuUnBlock);

            menuBan = menu.findItem(R.id.profileViewMenuBan);

            menuStatistics = menu.findItem(R.id.profileViewMenuStatistics);
            menuGiftPro = menu.findItem(R.id.profileViewMenuGiftPro);

            updateMenuItems();
            updateBanMenuItem();
        }

        return true;
    }

    /**
     * For another user's profile, Block and Unblock are mutually exclusive according to
     * isBlockedByViewer, and gift PRO is shown unless the profile is blocked. For the viewer's own
     * profile, settings is shown, both block items are hidden, and statistics is shown for a
     * signed-in "1" login_profit. Items are only changed where the handle is non-null.
     */
    private void updateMenuItems() {
        if (user == null) {
            return;
        }

        if (!getSharedPreferences("settings", MODE_PRIVATE).getString(ID, "").equals(user.getId())) {
            if (menuBlock != null && menuUnBlock != null) {
                if (isBlockedByViewer) {
                    menuBlock.setVisible(false);
                    menuUnBlock.setVisible(true);
                } else {
                    menuBlock.setVisible(true);
                    menuUnBlock.setVisible(false);
                }
            }

            if (menuGiftPro != null) {
                menuGiftPro.setVisible(true);
                if (!notBlocked) {
                    menuGiftPro.setVisible(false);
                }
            }
        } else {
            if (menuDescriptionAndSettings != null) {
                menuDescriptionAndSettings.setVisible(true);
            }

            if (menuBlock != null) {
                menuBlock.setVisible(false);
            }

            if (menuUnBlock != null) {
                menuUnBlock.setVisible(false);
            }

            boolean isLoggedIn = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false);
            if (isLoggedIn && "1".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("login_profit", "0"))) {
                if (menuStatistics != null) {
                    menuStatistics.setVisible(true);
                }
            }
        }
    }

    /**
     * Cancels the pending tasks that have handles here, so their onPostExecute does not run
     * against the destroyed activity, and then calls CacheCleaner.clean.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loginUserTask != null)
            loginUserTask.cancel(false);
        if (profileLoadTask != null)
            profileLoadTask.cancel(false);
        if (booksLoadTask != null)
            booksLoadTask.cancel(false);
        if (poemsLoadTask != null)
            poemsLoadTask.cancel(false);

        if (subscribeTask != null)
            subscribeTask.cancel(false);
        if (unsubscribeTask != null)
            unsubscribeTask.cancel(false);

        CacheCleaner.clean();
    }
    /**
     * The layout is not set here. onResume inflates it on every resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Rebuilds the whole screen on each resume: new binding and layout, views bound again, all
     * item lists cleared so paging restarts at 0, needsLoad set again, then the load starts. The
     * adapter fields are not reset, which is why the show methods attach them again to the new
     * RecyclerViews.
     */
    @Override
    protected void onResume() {
        super.onResume();

        binding = DataBindingUtil.setContentView(this, R.layout.profile_view_v2);
        binding.setViewModel(ViewModelProviders.of(this).get(ProfileViewModel.class));

        ImageLoaderSetup.initImageLoader(getApplicationContext());
        bindViews();
        newBooks.clear();
        newPoems.clear();
        newBlogs.clear();
        poems.clear();
        books.clear();
        blogs.clear();
        needsLoad = true;
        loadProfileData();
        loadFonts();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // The root is looked up before setContentView swaps in an empty View, because after the
        // swap it can no longer be found. The detached tree is then taken apart.
        View root = findViewById(R.id.profileViewV2Main);
        setContentView(new View(this));
        releaseViewTree(root);

        CacheCleaner.clean();
    }
    /**
     * Works depth-first, from the given view down to every descendant. It clears background
     * callbacks and backgrounds, visits children before removeAllViews (removing first would leave
     * nothing to visit), and drops image bitmaps and drawables.
     */
    private void releaseViewTree(View v) {
        if (v == null) return;

        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
            v.setBackground(null);
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                releaseViewTree(vg.getChildAt(i));
            }
            vg.removeAllViews();
        }
        if (v instanceof ImageView) {
            ImageView iv = (ImageView)v;
            iv.setImageBitmap(null);
            iv.setBackground(null);
            iv.setImageDrawable(null);
        }
    }
}
