/*
 * Shows the state of a content promotion fetched from the server. onCreate initialises the image
 * loader and calls initViews, which finds the views, works out which content to ask about from the
 * intent extras, and calls loadPromotion. When the request succeeds, the reply is parsed into a
 * PromotionBook and showPromotion fills the views based on its status.
 */
package com.bravilia.android.profile.promo;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.PromotionBook;
import com.bravilia.android.support.DateFormatter;
import com.bravilia.android.support.ImageLoaderSetup;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ResponseCallback;

public class PromoStatus extends AppCompatActivity {
    TextView titleView;
    TextView promoView;
    TextView messageView;
    ImageView iconView;
    PromotionBook promotion;
    ApiRequest request;

    String contentId = "";
    String contentType = "";

    private void initViews() {
        iconView = (ImageView)findViewById(R.id.promoStatusIvIconPromo);
        titleView = (TextView)findViewById(R.id.promoStatusTvTitle);
        promoView = (TextView)findViewById(R.id.promoStatusTvPromo);
        messageView = (TextView)findViewById(R.id.promoStatusTvMessage);

        // The three checks run in order and each later match overwrites the earlier ones, so
        // promoted_id with promoted_type wins over poemId, and poemId wins over bookId. For
        // example, extras with both bookId and poemId give contentType "poem".
        if(getIntent().hasExtra("bookId")) {
            contentId = getIntent().getStringExtra("bookId");
            contentType = "book";
        }
        if(getIntent().hasExtra("poemId")) {
            contentId = getIntent().getStringExtra("poemId");
            contentType = "poem";
        }
        if(getIntent().hasExtra("promoted_id") && getIntent().hasExtra("promoted_type")) {
            contentId = getIntent().getStringExtra("promoted_id");
            contentType = getIntent().getStringExtra("promoted_type");
        }

        // The request needs contentId and contentType, so it is sent only after they are resolved
        // above.
        loadPromotion();
    }

    private void showPromotion() {
        ImageLoader.getInstance().displayImage(promotion.getPromotion().getLogoUrl(), iconView);
        // Only "access" and "waiting" change the text. Any other status leaves the layout's text
        // as is, with only the logo loaded.
        switch (promotion.getStatus()) {
            case "access":
                titleView.setText(R.string.advertised);
                // The HTML template gets the promotion's display name and its short-formatted
                // expiry date.
                messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.promoAccessDescription), promotion.getPromotion().getDisplayName(), DateFormatter.getInstance().formatShortDate(promotion.getExpireAt()))));
                break;
            case "waiting":
                // getDays must parse as an integer. It picks the plural form and also fills the
                // count, so "7" gives the days plural for 7.
                int days = Integer.parseInt(promotion.getPromotion().getDays());
                titleView.setText(R.string.waitingModeration);
                promoView.setText(R.string.promotion);
                // This appends to the "promotion" string just set, giving a line of the label, the
                // promotion name and the day count.
                promoView.setText(promoView.getText() + " " + promotion.getPromotion().getDisplayName() + " " +
                        getResources().getQuantityString(R.plurals.days, days, days));
                promoView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.promoModerationDescription);
                break;
        }
    }

    public void loadPromotion() {
        request = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject json, ApiResponse response, Call call, String result) {
                Log.e("promoStatus", result);
                // The promotion sits under data, then promotion_content, in the reply. Those keys
                // must exist for the parse to succeed.
                JsonObject o = new JsonParser().parse(result).getAsJsonObject();
                JsonObject data = o.getAsJsonObject("data");
                promotion = new PromotionBook(data.getAsJsonObject("promotion_content"));
                showPromotion();
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String error) {

            }
        });
        request.addParam("promoted_id", contentId);
        request.addParam("promoted_type", contentType);
        request.send("https://www.writersite.example/api/get_promotion_info", iconView, this);
    }

    public void onClickPromoStatus(View v) {
        int id = v.getId();
        switch(id) {
            // Both back-button ids close the screen the same way.
            case R.id.promoStatusBtnBack:
            case R.id.promoChoiceTypeBtnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_status);
        // The image loader is set up before initViews, because showPromotion later calls
        // ImageLoader.getInstance().displayImage, which needs an initialised loader.
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
    }
}
