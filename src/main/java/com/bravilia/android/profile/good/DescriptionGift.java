/*
 * Lets a user buy a Pro subscription as a gift for another user, who is chosen by the "userId"
 * intent extra. On create it reads cached prices, then fetches fresh prices and the recipient's
 * profile in background tasks. It shows monthly and yearly buy buttons priced in UAH for a
 * Ukrainian locale and in USD otherwise. Tapping a buy button records the period and swaps the
 * description for a message form. The form's buy button either reveals saved cards, where choosing
 * one sends a card payment request, or opens GoodWeb with the period, recipient and message, and
 * payment replies route to Success or Fail.
 */
package com.bravilia.android.profile.good;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.BankCard;
import com.bravilia.android.objects.UserAccount;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.ErrorActivity;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.GoodDescriptionGiftBinding;
import unnamed.ResponseCallback;

/**
 * Экран подарка Pro-подписки. Layout: {@code R.layout.good_description_gift}.
 */
public class DescriptionGift extends BaseActivity implements PurchaseCallback {

    GoodDescriptionGiftBinding binding;

    /**
     * Subscription period sent to the server and to GoodWeb, either "m" or "y"; it starts as "y"
     * and only the month and year buttons overwrite it.
     */
    String period = "y";
    /**
     * Prices are kept as strings, taken from the "settings" preferences or from the price
     * endpoint; "1" is the default read when nothing has been cached yet.
     */
    String priceMonthUah;
    String priceYearUah;
    String priceMonthUsd;
    String priceYearUsd;
    String monthLabel;
    String yearLabel;
    /**
     * Format from R.string.giftProTo, filled with monthLabel or yearLabel when a period is picked.
     */
    String titleFormat;
    /**
     * Recipient id from the "userId" extra, left empty when the extra is absent; it is sent as id,
     * gift_pro_id and giftUserId.
     */
    String giftUserId = "";

    Button buyMonthButton;
    Button buyYearButton;

    AppCompatImageView shadowMonth;
    AppCompatImageView shadowYear;

    CircleImageView avatarYear;
    CircleImageView avatarMonth;
    CircleImageView avatarMsg;

    ScrollView descriptionScroll;
    FrameLayout messageFrame;

    TextView titleView;

    EditText messageInput;

    /**
     * Trimmed message text, assigned only when a logged-in user taps the form's buy button;
     * onSubscriptionSelected reads it, so that tap must come first.
     */
    String giftMessage;

    ApiRequest payRequest;

    /**
     * Reads cached prices and labels and finds every view before starting the two background
     * fetches, because both tasks write their results into these views.
     */
    private void loadViews(){
        priceMonthUah = getSharedPreferences("settings", MODE_PRIVATE).getString("prices_m_uah","1");
        priceYearUah = getSharedPreferences("settings", MODE_PRIVATE).getString("prices_y_uah","1");
        priceMonthUsd = getSharedPreferences("settings", MODE_PRIVATE).getString("prices_m_usd","1");
        priceYearUsd = getSharedPreferences("settings", MODE_PRIVATE).getString("prices_y_usd","1");

        if(getIntent().hasExtra("userId")) {
            giftUserId = getIntent().getStringExtra("userId");
        }
        titleFormat = getResources().getString(R.string.giftProTo);
        monthLabel = getResources().getString(R.string.month);
        yearLabel = getResources().getString(R.string.year);

        buyMonthButton = findViewById(R.id.goodDescriptionGiftBtnBuyMonth);
        buyYearButton = findViewById(R.id.goodDescriptionGiftBtnBuyYear);
        shadowMonth = findViewById(R.id.goodDescriptionGiftBtnBuyShadowMonth);
        shadowYear = findViewById(R.id.goodDescriptionGiftBtnBuyShadowYear);
        avatarMonth = findViewById(R.id.goodDescriptionGiftCiMainUserAvatarMonth);
        avatarYear = findViewById(R.id.goodDescriptionGiftCiMainUserAvatarYear);
        avatarMsg = findViewById(R.id.goodDescriptionGiftCiMainUserAvatarMsg);
        messageFrame = findViewById(R.id.goodDescriptionGiftFlMessage);
        titleView = findViewById(R.id.goodDescriptionGiftGiftTvTitle);
        messageInput = findViewById(R.id.goodDescriptionGiftGiftEtMsg);
        descriptionScroll = findViewById(R.id.goodDescriptionGiftSvDescription);

        // A cached year UAH price other than "1" means an earlier fetch stored prices, so the
        // buttons are labelled at once; with the default "1" they wait for FetchPricesTask.
        if(!priceYearUah.equals("1")){
            updatePriceLabels();
        }

        new FetchPricesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new FetchProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets USD labels first and then overwrites them with UAH when the default locale's country is
     * "UA" in any letter case, so every other country, including an empty one, keeps USD; it also
     * makes both buttons and their shadows visible.
     */
    private void updatePriceLabels() {
        final String priceFormat = getResources().getString(R.string.goodDescriptionGiftBtnBuy);
        final String usd = getResources().getString(R.string.usd);
        // Format arguments are price, currency label and period label, e.g. priceMonthUsd, the usd
        // string and monthLabel for the month button.
        buyMonthButton.setText(String.format(priceFormat, priceMonthUsd, usd, monthLabel));
        buyYearButton.setText(String.format(priceFormat, priceYearUsd, usd, yearLabel));
        String locale = Locale.getDefault().getCountry();
        if (locale != null) {
            switch (locale.toLowerCase()) {
                case "ua":
                    final String uah = getResources().getString(R.string.uah);
                    buyMonthButton.setText(String.format(priceFormat, priceMonthUah, uah, monthLabel));
                    buyYearButton.setText(String.format(priceFormat, priceYearUah, uah, yearLabel));
                    break;
            }
        }

        buyYearButton.setVisibility(View.VISIBLE);
        buyMonthButton.setVisibility(View.VISIBLE);
        shadowMonth.setVisibility(View.VISIBLE);
        shadowYear.setVisibility(View.VISIBLE);
    }

    /**
     * Routes a payment reply: the message "successfully" opens Success flagged as a gift, while an
     * error opens Fail with the message and gift_pro_id, which Fail uses to reopen this screen for
     * the same recipient on retry. Any other reply leaves the screen open.
     */
    @Override
    public void onPurchaseResult(ApiResponse response) {
        if (response.getMessage().equals("successfully")) {
            startActivity(new Intent(getApplicationContext(), Success.class)
                    .putExtra("fromBuy", true)
                    .putExtra("gift", true));
            finish();
        }
        if (response.isError()) {
            startActivity(new Intent(getApplicationContext(), Fail.class)
                    .putExtra("errorMsg", response.getMessage())
                    .putExtra("gift_pro_id", giftUserId));
            finish();
        }
    }

    /**
     * After the base handling, rebinds listViewModel (a field from a supertype) to the layout and
     * to the card list container; onCreate also calls this, which is how the card list is first
     * bound.
     */
    @Override
    public void onPurchaseCancelled() {
        super.onPurchaseCancelled();

        binding.setListViewModel(listViewModel);
        bindRecyclerView(listViewModel, binding.cardsLayout.container);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the message form and restores the description; only from the
        // description does it leave the screen.
        if (messageFrame.isShown()) {
            messageFrame.setVisibility(View.GONE);
            descriptionScroll.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    public void onClickGoodDescriptionGift(View view) {
        switch (view.getId()) {
            case R.id.goodDescriptionGiftBtnBack:
                onBackPressed();
                break;
            // Both period buttons only set the period and the form title and open the message
            // form; payment starts from the form's buy button.
            case R.id.goodDescriptionGiftBtnBuyMonth:
                titleView.setText(String.format(titleFormat, monthLabel));
                period = "m";
                messageFrame.setVisibility(View.VISIBLE);
                descriptionScroll.setVisibility(View.GONE);
                break;
            case R.id.goodDescriptionGiftBtnBuyYear:
                titleView.setText(String.format(titleFormat, yearLabel));
                period = "y";
                messageFrame.setVisibility(View.VISIBLE);
                descriptionScroll.setVisibility(View.GONE);
                break;
            case R.id.goodDescriptionGiftGiftBtnBuy:
                // Checks the is_login flag; a user without it gets the R.string.alreadyPro toast
                // and is sent to HomePage with every screen in the task closed.
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                    giftMessage = messageInput.getText().toString().trim();

                    // With saved cards, the card list is shown and payment continues in
                    // onSubscriptionSelected for the card picked. Without cards, GoodWeb gets the
                    // period and recipient, plus giftMsg only when the trimmed text is not empty,
                    // and this screen finishes.
                    if(listViewModel.getCards() != null && !listViewModel.getCards().isEmpty()) {
                        listViewModel.showCards.set(true);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), GoodWeb.class);
                        intent.putExtra("period", period)
                                .putExtra("giftUserId", giftUserId);
                        if (!giftMessage.isEmpty()) {
                            intent.putExtra("giftMsg", giftMessage);
                        }
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Показ уведомления "Вы уже PRO" и переход на домашнюю страницу
                    Toast.makeText(getApplicationContext(), R.string.alreadyPro, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), HomePage.class));
                    finishAffinity(); // закрытие всех запущенных экранов
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        // The binding must exist before loadViews finds views; onPurchaseCancelled runs last to
        // bind the card list into it.
        binding = DataBindingUtil.setContentView(this, R.layout.good_description_gift);

        ImageLoaderSetup.initImageLoader(getApplicationContext());
        loadViews();
        onPurchaseCancelled();
    }

    /**
     * Sends a card payment for the gift. Both callbacks hide the progress, but only success goes
     * on to onPurchaseResult, so a failure keeps the user here. Example: a yearly gift from
     * Ukraine with no message sends period=y, gift_pro_id, card_id and currency=UAH; the same gift
     * elsewhere sends no currency.
     */
    @Override
    public void onSubscriptionSelected(BankCard card) {
        payRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse response, Call call, String stringResponse) {
                Log.e("payCardRequest", stringResponse);
                listViewModel.hideProgress();
            }

            @Override
            public void onSuccess(JSONObject responseJson, ApiResponse response, Call call, String stringResponse) {
                Log.e("payCardRequest", stringResponse);
                listViewModel.hideProgress();
                onPurchaseResult(response);
            }
        });
        payRequest.addParam("period", period);
        payRequest.addParam("gift_pro_id", giftUserId);
        payRequest.addParam("card_id", card.getId());
        if (!giftMessage.isEmpty()) {
            payRequest.addParam("gift_msg", giftMessage);
        }
        final String locale = Locale.getDefault().getCountry();

        if(locale != null)
            switch (locale.toLowerCase()) {
                case "ua":
                    payRequest.addParam("currency", "UAH");
                    break;
            }

        payRequest.send("https://www.bravilia.com/api/pay_portmone_android_pro_use_card", binding.cardsLayout.container, this);
    }

    /**
     * Loads current prices off the main thread; it returns the body text on HTTP 200, and an empty
     * string on any other code or on an IOException.
     */
    private class FetchPricesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... args) {
            String result = "";
            // A POST with an empty body; the endpoint takes no parameters.
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/check_prices.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .build();
            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                ResponseBody body = response.body();

                if (response.code() == 200) {
                    if (body != null) {
                        result = body.string();
                        body.close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (body != null) {
                        body.close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String resp) {
            Log.e("prices", resp);
            // An empty result keeps the cached prices and the current labels.
            if (resp.isEmpty()) {
                return;
            }
            try {
                // Expects a JSON array whose first object has month_uah, year_uah, month_usd and
                // year_usd; a missing key or a non-array throws JSONException and nothing is
                // stored.
                JSONArray data = new JSONArray(resp);
                try {
                    priceMonthUah = data.getJSONObject(0).getString("month_uah");
                    priceYearUah = data.getJSONObject(0).getString("year_uah");
                    priceMonthUsd = data.getJSONObject(0).getString("month_usd");
                    priceYearUsd = data.getJSONObject(0).getString("year_usd");

                    // Stored under the same keys loadViews reads, so the next launch shows these
                    // prices immediately.
                    SharedPreferences.Editor prices = getSharedPreferences("settings", MODE_PRIVATE).edit();
                    prices.putString("prices_m_uah", priceMonthUah);
                    prices.putString("prices_m_usd", priceMonthUsd);
                    prices.putString("prices_y_uah", priceYearUah);
                    prices.putString("prices_y_usd", priceYearUsd);
                    prices.apply();

                    // Relabels and shows the buttons with the new prices.
                    updatePriceLabels();

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the profile for giftUserId to show its avatar; the logged-in user's id is added as
     * login_user_id when is_login is set.
     */
    private class FetchProfileTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... args) {
            String result = "";

            MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            formBuilder.addFormDataPart("0", "0");
            formBuilder.addFormDataPart("id", giftUserId);
            if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("is_login", false)) {
                formBuilder.addFormDataPart("login_user_id", getSharedPreferences("settings", MODE_PRIVATE).getString("id", ""));
            }
            // post() replaces the empty body set by method(), so the multipart form is what gets
            // sent.
            Request request = new Request.Builder()
                    .url("https://www.bravilia.com/api/get_more_data_profile_user.php")
                    .method("POST", RequestBody.create(null, new byte[0]))
                    .post(formBuilder.build())
                    .build();

            try {
                Response response = HttpClientHolder.getClient().newCall(request).execute();
                if (response.code() == 200) {
                    if (response.body() != null) {
                        result = response.body().string();
                        response.body().close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (response.body() != null) {
                        response.body().close();
                    }
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String resp) {
            Log.e("Информация о Польз.", resp);
            // The literal reply "error" opens ErrorActivity and finishes this screen.
            if (resp.equals("error")) {
                startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
                finish();
            }
            try {
                // The profile is the first object of the returned array. The same avatar goes to
                // all three image views, falling back to R.drawable.empty_avatar for an empty URI,
                // cached on disk but not in memory, and decoded as RGB_565.
                JSONArray data = new JSONArray(resp);
                UserAccount userAccount = new UserAccount(data.getJSONObject(0));
                if (avatarYear != null) {
                    ImageLoader.getInstance().displayImage(userAccount.getAvatar(), avatarYear, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
                }
                if (avatarMonth != null) {
                    ImageLoader.getInstance().displayImage(userAccount.getAvatar(), avatarMonth, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
                }
                if (avatarMsg != null) {
                    ImageLoader.getInstance().displayImage(userAccount.getAvatar(), avatarMsg, new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.empty_avatar)
                            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
