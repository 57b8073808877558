/*
 * Shows one poem by id together with the promotion plans that can be bought for it, and hands a
 * chosen plan to ChoiceTypePay. onCreate sets the layout and the image loader before initViews
 * runs. initViews binds the views, shows any promotions stored on an earlier visit, then starts
 * the poem and promotions requests. The poem response fills the poem field, which the promotion
 * click handler later serialises. The promotions response is saved under the same key that
 * initViews reads, so the next visit starts from the latest list.
 */
package com.bravilia.android.profile.promo.poem;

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
import com.bravilia.android.R;
import com.bravilia.android.objects.Book2;
import com.bravilia.android.objects.Promotion;
import com.bravilia.android.support.DatabaseWriteTask;
import com.bravilia.android.support.ImageLoaderSetup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.PromotionClickListener;
import unnamed.PromotionListAdapter;
import unnamed.ResponseCallback;
import unnamed.ApiResponse;

public class Choice extends AppCompatActivity {

    /**
     * Starts empty and is replaced by the "poemId" extra; it is the only parameter the poem
     * request sends.
     */
    String poemId = "";
    RoundedImageView poemCover;
    View poemCoverMask;
    TextView titleView;
    TextView textView;
    CircleImageView authorAvatar;
    TextView authorName;

    /**
     * Set only when the poem request succeeds; the promotion click handler reads its raw JSON, so
     * it stays null until then.
     */
    Book2 poem;

    RecyclerView promotionsList;

    ApiRequest poemRequest;
    ApiRequest promotionsRequest;


    /**
     * Replaced on every showPromotions call, once for the stored list and again for the fresh one.
     */
    ArrayList<Promotion> promotions;

    private void initViews() {
        // Without the extra the activity is asked to finish, but finish does not return, so the
        // view lookups and requests below still run.
        if (getIntent().hasExtra("poemId")) {
            poemId = getIntent().getStringExtra("poemId");
        } else {
            finish();
        }

        poemCover = findViewById(R.id.promoPoemCover);
        poemCoverMask = findViewById(R.id.promoPoemCoverMask);
        titleView = findViewById(R.id.promoPoemTvTitle);
        textView = findViewById(R.id.promoPoemTvText);
        authorAvatar = findViewById(R.id.promoPoemCvAuthorAvatar);
        authorName = findViewById(R.id.promoPoemTvAuthorName);

        promotionsList = findViewById(R.id.promoChoiceRvMain);


        // show the stored promotions before the fresh ones arrive
        showPromotions(new DatabaseWriteTask().loadValue("get_all_promotions_poem"));

        // The two requests run independently, so the poem and the list may arrive in either order.
        requestPoem();

        requestPromotions();
    }

    /**
     * Applies one of two fixed looks. With a cover, the cover and its mask are shown and all text
     * is white over them. Without one, both are set to GONE, taking no space, and the text turns
     * black with a grey author name.
     */
    private void applyPoemStyle(Book2 b) {
        int white = getResources().getColor(R.color.white);
        int black = getResources().getColor(R.color.black);
        int cool_grey = getResources().getColor(R.color.cool_grey);

        if (b.isHasCover()) {
            poemCover.setVisibility(View.VISIBLE);
            poemCoverMask.setVisibility(View.VISIBLE);
            titleView.setTextColor(white);
            textView.setTextColor(white);
            authorName.setTextColor(white);
        } else {
            poemCover.setVisibility(View.GONE);
            poemCoverMask.setVisibility(View.GONE);
            titleView.setTextColor(black);
            textView.setTextColor(black);
            authorName.setTextColor(cool_grey);
        }
    }

    /**
     * Fills title, text and author from the Book2 and loads the avatar; the cover image is
     * requested only when the poem has one. Both loads cache on disk only and decode to RGB_565,
     * which uses two bytes per pixel instead of four.
     */
    private void bindPoem(Book2 b) {
        titleView.setText(b.getTitle());
        textView.setText(b.getText());
        authorName.setText(b.getUser().getName());
        ImageLoader.getInstance().displayImage(b.getUser().getAvatarUrl(), authorAvatar, new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_avatar)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build());

        if (b.isHasCover()) {
            ImageLoader.getInstance().displayImage(b.getCoverUrl(), poemCover, new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.cover_preload_white)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build());
        }

        applyPoemStyle(b);
    }

    /**
     * Expects an object whose data.promotions is an array, which Promotion.parseAll turns into the
     * list. An empty string returns before parsing and leaves any existing adapter in place. Each
     * call installs a new layout manager and adapter rather than updating the old ones.
     */
    private void showPromotions(String json) {
        Log.e("response", json);

        if (json.isEmpty()) {
            return;
        }

        JsonParser parser = new JsonParser();

        JsonObject object = parser.parse(json).getAsJsonObject();

        JsonObject data = object.getAsJsonObject("data");

        JsonArray array = data.getAsJsonArray("promotions");

        promotions = Promotion.parseAll(array);

        promotionsList.setLayoutManager(new LinearLayoutManager(this));
        // Tapping a plan opens ChoiceTypePay with the raw JSON of the poem and of the plan; that
        // screen rebuilds both from the poemJson and promotionJson extras.
        promotionsList.setAdapter(new PromotionListAdapter(promotions, new PromotionClickListener() {
            @Override
            public void onItemReceived(Promotion promotion) {
                startActivity(new Intent(getApplicationContext(), ChoiceTypePay.class)
                        .putExtra("poemJson", poem.getRawJson())
                        .putExtra("promotionJson", promotion.getRawJson()));
            }
        }));
        promotionsList.setNestedScrollingEnabled(false);
    }

    /**
     * Posts poem_id to the poem endpoint. On success data.poem becomes the poem field and is
     * bound; failures are ignored, leaving the views as laid out.
     */
    public void requestPoem() {
        String url = "https://www.books-app.example/api/get_poem_by_id";
        poemRequest = new ApiRequest(new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call client, String json) {
                JsonParser parse = new JsonParser();
                JsonObject object = parse.parse(json).getAsJsonObject();
                JsonObject o = object.getAsJsonObject("data");
                poem = new Book2(o.getAsJsonObject("poem"));
                bindPoem(poem);
            }

            @Override
            public void onFailure(ApiResponse response, Call client, String message) {

            }
        });
        poemRequest.addParam("poem_id", poemId);
        poemRequest.send(url, poemCoverMask, this);
    }

    /**
     * Fetches every plan for poems. On success the raw body is stored under
     * "get_all_promotions_poem" before it is shown, and initViews reads that key on the next
     * visit. A failure keeps whatever the stored copy showed.
     */
    public void requestPromotions() {
        String url = "https://www.books-app.example/api/get_all_promotions/poem";
        promotionsRequest = new ApiRequest(new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call client, String json) {
                new DatabaseWriteTask("get_all_promotions_poem", json).execute();
                showPromotions(json);
            }

            @Override
            public void onFailure(ApiResponse response, Call client, String message) {
            }

        });

        promotionsRequest.send(url, poemCoverMask, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_poem_choice);

        // Runs before initViews because bindPoem uses the shared ImageLoader instance.
        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
    }

}
