/*
 * Shows one book's header (cover, title, genres, author name and avatar) above a list of promotion
 * plans for it, and opens ChoiceTypePay when a plan is tapped. onCreate sets the layout and the
 * image loader, then initViews reads the bookId extra, renders any promotions response stored
 * under the key get_all_promotions, and sends two requests. The book request fills bookJson,
 * userJson and the header, while the promotions request stores its response under the same key and
 * re-renders the list. A tap forwards bookJson, userJson and the plan's raw JSON as they stand at
 * that moment.
 */
package com.bravilia.android.profile.promo.book;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.Promotion;
import com.bravilia.android.support.DatabaseWriteTask;
import com.bravilia.android.support.ImageLoaderSetup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.PromotionClickListener;
import unnamed.PromotionListAdapter;
import unnamed.ResponseCallback;

public class Choice extends AppCompatActivity {

    /**
     * Sent as the book_id parameter of the book request; stays empty when the intent carries no
     * bookId extra.
     */
    String bookId = "";

    /**
     * Raw JSON of the book and of its nested user, filled only by a successful book request; a
     * plan tapped before that forwards these empty strings to ChoiceTypePay.
     */
    String bookJson = "";
    String userJson = "";

    RoundedImageView coverImage;
    TextView titleView;
    TextView genresView;
    CircleImageView avatarView;
    TextView userNameView;
    RecyclerView promotionsList;
    ArrayList<Promotion> promotions;

    ApiRequest bookRequest;
    ApiRequest promotionsRequest;

    private void initViews() {
        if (getIntent().hasExtra("bookId")) {
            bookId = getIntent().getStringExtra("bookId");
        } else {
            finish();
        }

        coverImage = findViewById(R.id.promoChoiceCoverBook);
        titleView = findViewById(R.id.promoChoiceTitleBook);
        genresView = findViewById(R.id.promoChoiceGenresBook);
        avatarView = findViewById(R.id.promoChoiceUserAvatar);
        userNameView = findViewById(R.id.promoChoiceUserName);
        promotionsList = findViewById(R.id.promoChoiceRvMain);

        // Show the cached promotions first, then refresh them from the server
        String promotionsResponse = new DatabaseWriteTask().loadValue("get_all_promotions");
        // Rendering the stored response before the requests go out lets the list appear without
        // waiting for the network; loadPromotions returns at once when given an empty string.
        loadPromotions(promotionsResponse);

        // Both requests are sent here one after the other, and their callbacks fill the header and
        // the list independently of each other.
        requestBookInfo();
        requestPromotions();
    }

    private void bindBookInfo(BookSummary book) {
        titleView.setText(book.getTitle());
        genresView.setText(book.getGenreNames());
        userNameView.setText(book.getUser().getName());

        // Both images are cached on disk only, not in memory, and decoded as RGB_565 (2 bytes per
        // pixel instead of 4 for ARGB_8888); the cover falls back to book_cover_empty for an empty
        // URL, and the avatar fades in over 300 ms.
        ImageLoader.getInstance().displayImage(book.getCoverThumbUrl(), coverImage,
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.book_cover_empty)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());

        ImageLoader.getInstance().displayImage(book.getUser().getAvatarUrl(), avatarView,
                new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
    }

    private void loadPromotions(String response) {
        Log.e("response", response);
        if (response.isEmpty()) {
            return;
        }

        // Expects a body shaped like {"data":{"promotions":[...]}}; each call replaces the
        // promotions list and sets a fresh adapter, so the network response supersedes the stored
        // one.
        JsonObject data = new JsonParser().parse(response).getAsJsonObject();
        JsonArray promosJson = data.getAsJsonObject("data").getAsJsonArray("promotions");

        promotions = Promotion.parseAll(promosJson);

        promotionsList.setLayoutManager(new LinearLayoutManager(this));
        promotionsList.setAdapter(new PromotionListAdapter(promotions, new PromotionClickListener() {
            @Override
            public void onPromotionClick(Promotion promotion) {
                startActivity(new Intent(getApplicationContext(), ChoiceTypePay.class)
                        .putExtra("bookJson", bookJson)
                        .putExtra("userJson", userJson)
                        .putExtra("promotionJson", promotion.getRawJson())
                );
            }
        }));

        promotionsList.setNestedScrollingEnabled(false);
    }

    public void requestBookInfo() {
        String URL = "https://www.readers-portal.example/api/get_book_by_id";

        bookRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String s) {}

            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String s) {
                // The book sits under data.book; bookJson keeps the whole book object and userJson
                // its user member, and ChoiceTypePay rebuilds its BookSummary from bookJson.
                JsonObject data = new JsonParser().parse(s).getAsJsonObject().getAsJsonObject("data");
                BookSummary book = new BookSummary(data.getAsJsonObject("book"));
                bookJson = data.getAsJsonObject("book").toString();
                userJson = data.getAsJsonObject("book").getAsJsonObject("user").toString();

                bindBookInfo(book);
            }
        });
        bookRequest.addParam("book_id", bookId);
        bookRequest.send(URL, titleView, this);
    }

    public void requestPromotions() {
        String URL = "https://www.readers-portal.example/api/get_all_promotions/book";

        promotionsRequest = new ApiRequest(new ResponseCallback(){
            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String response) {}

            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String response) {
                // Stores the raw response under the same key initViews reads, so the next opening
                // of this screen shows these plans before its own request returns.
                new DatabaseWriteTask("get_all_promotions", response).execute();
                loadPromotions(response);
            }
        });
        promotionsRequest.send(URL, titleView, this);
    }

    /**
     * Click handler dispatched by view id; only the back button is handled, and other ids do
     * nothing.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.promoChoiceBtnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_promo_choice);

        // The shared ImageLoader is set up before initViews so that bindBookInfo can use
        // ImageLoader.getInstance() when the book arrives.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }

}
