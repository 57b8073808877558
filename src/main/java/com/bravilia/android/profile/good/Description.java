/*
 * Sells a monthly or yearly subscription. It shows both prices, the struck-through cost of twelve
 * monthly payments and the percent saved, then sends the purchase. Prices are read first from the
 * "settings" preferences and refreshed by a background POST whose result is saved back and
 * redrawn. A buy tap checks the stored profit flag, records the period, and either flags a
 * purchase on the list view model or opens GoodWeb. Choosing a saved card sends a pay request, and
 * onPurchaseResult turns its response into the success, failure or home screen. The default
 * locale's country chooses UAH or USD for display and payment.
 */
package com.bravilia.android.profile.good;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.BankCard;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.ImageLoaderSetup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.GoodDescriptionBinding;
import unnamed.ResponseCallback;

public class Description extends BaseActivity implements PurchaseCallback {

    /**
     * Comes from the intent extra. It lets a purchase proceed even when login_profit is not "0",
     * and it is forwarded as update_pro and to GoodWeb and Fail.
     */
    boolean updatePro = false;
    /**
     * Either "m" or "y", set by the last buy tap. It stays "m" until a yearly tap.
     */
    String period = "m";
    /**
     * Prices are kept as the strings stored or received and are parsed to float only in
     * updatePriceTexts.
     */
    String monthPriceUah;
    String yearPriceUah;
    String monthPriceUsd;
    String yearPriceUsd;
    String monthLabel;
    String yearLabel;
    ApiRequest payRequest;
    GoodDescriptionBinding binding;
    Button buyMonthButton;
    Button buyYearButton;
    TextView yearPriceText;
    TextView economyText;
    AppCompatImageView buyShadowMonth;
    AppCompatImageView buyShadowYear;
    CircleImageView avatarMonth;
    CircleImageView avatarYear;

    private void initViews() {
        // "1" is the default for a missing price, and the check further down relies on it.
        monthPriceUah = getSharedPreferences("settings", 0).getString("prices_m_uah", "1");
        yearPriceUah = getSharedPreferences("settings", 0).getString("prices_y_uah", "1");
        monthPriceUsd = getSharedPreferences("settings", 0).getString("prices_m_usd", "1");
        yearPriceUsd = getSharedPreferences("settings", 0).getString("prices_y_usd", "1");
        updatePro = getIntent().getBooleanExtra("updatePro", false);
        monthLabel = getResources().getString(R.string.month);
        yearLabel = getResources().getString(R.string.year);

        buyMonthButton = findViewById(R.id.goodDescriptionBtnBuyMonth);
        buyYearButton = findViewById(R.id.goodDescriptionBtnBuyYear);
        buyShadowMonth = findViewById(R.id.goodDescriptionBtnBuyShadowMonth);
        buyShadowYear = findViewById(R.id.goodDescriptionBtnBuyShadowYear);
        avatarMonth = findViewById(R.id.goodDescriptionCiMainUserAvatarMonth);
        avatarYear = findViewById(R.id.goodDescriptionCiMainUserAvatarYear);
        yearPriceText = findViewById(R.id.goodDescriptionTvRealPriceYear);
        economyText = findViewById(R.id.goodDescriptionTvEconomy);

        // Both avatars load the stored avatar URL; an empty URL shows empty_avatar. Images are
        // cached on disk only and decoded as RGB_565.
        if (avatarYear != null)
            ImageLoader.getInstance().displayImage(getSharedPreferences("settings", 0).getString("login_avatar_url", ""), avatarYear, new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        if (avatarMonth != null)
            ImageLoader.getInstance().displayImage(getSharedPreferences("settings", 0).getString("login_avatar_url", ""), avatarMonth, new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_avatar).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());

        // Only the yearly UAH price is tested. Cached texts appear immediately when it is stored;
        // otherwise they wait for the fetch.
        if (!yearPriceUah.equals("1")) {
            updatePriceTexts();
        }
        // The thread pool executor lets the fetch run alongside other AsyncTasks instead of
        // queuing behind them.
        new FetchPricesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills USD labels first and overwrites them with UAH values when the country, lowercased, is
     * "ua". Parsing a non-numeric price throws NumberFormatException, which FetchPricesTask
     * catches.
     */
    private void updatePriceTexts() {
        String t = getResources().getString(R.string.goodDescriptionBtnBuy);
        String currency = getResources().getString(R.string.usd);
        String yp = getResources().getString(R.string.goodDescriptionTvRealPriceYear);
        // Full-year cost at the monthly rate; for example, monthly "5" gives 60.
        float yearPrice = Float.valueOf(monthPriceUsd) * 12;
        float yearDiscount = Float.parseFloat(yearPriceUsd);
        String discount = getResources().getString(R.string.goodDescriptionTvEconomy);
        buyMonthButton.setText(String.format(t, monthPriceUsd, currency, monthLabel));
        buyYearButton.setText(String.format(t, yearPriceUsd, currency, yearLabel));
        String locale = Locale.getDefault().getCountry();
        if (locale != null) {
            switch (locale.toLowerCase()) {
                case "ua":
                    currency = getResources().getString(R.string.uah);
                    yearPrice = Float.valueOf(monthPriceUah) * 12;
                    yearDiscount = Float.parseFloat(yearPriceUah);
                    buyMonthButton.setText(String.format(t, monthPriceUah, currency, monthLabel));
                    buyYearButton.setText(String.format(t, yearPriceUah, currency, yearLabel));
                    break;
            }
        }
        // percent saved by paying yearly instead of twelve monthly payments
        float savedFloat = (yearPrice - yearDiscount) / (yearPrice / 100);
        // With yearPrice 60 and a yearly price of 48: (60 - 48) / 0.6 = 20. Ceil rounds any
        // fraction up, so 19.2 shows as 20.
        int saved = (int) Math.ceil(savedFloat);
        // The buttons and shadows are made visible only here, so until prices exist they keep the
        // visibility the layout gives them.
        buyYearButton.setVisibility(View.VISIBLE);
        buyMonthButton.setVisibility(View.VISIBLE);
        buyShadowMonth.setVisibility(View.VISIBLE);
        buyShadowYear.setVisibility(View.VISIBLE);
        // The struck-through total is rounded to a whole number; for example, 59.9 shows as 60.
        yearPriceText.setText(String.format(yp, Integer.valueOf(Math.round(yearPrice)), currency));
        yearPriceText.setPaintFlags(yearPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        economyText.setText(String.format(discount, saved));
    }

    /**
     * Runs the base handling, then rebinds listViewModel to the layout and the content recycler.
     * onCreate uses it for the first binding, so it must follow setContentView.
     */
    @Override
    public void onPurchaseCancelled() {
        super.onPurchaseCancelled();
        binding.setViewModel(listViewModel);
        bindRecyclerView(listViewModel, binding.content.recycler);
    }

    @Override
    public void onPurchaseResult(ApiResponse response) {
        // The three checks are independent. "already pro" returns home and clears the task stack
        // via finishAffinity. "successfully" opens Success as a non-gift purchase. An error opens
        // Fail with the server message.
        if (response.getMessage().equals("already pro")) {
            Toast.makeText(getApplicationContext(), R.string.alreadyPro, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(getApplicationContext(), HomePage.class));
            finishAffinity();
        }
        if (response.getMessage().equals("successfully")) {
            startActivity(new Intent(getApplicationContext(), Success.class).putExtra("fromBuy", true).putExtra("gift", false));
            finish();
        }
        if (response.isError()) {
            startActivity(new Intent(getApplicationContext(), Fail.class).putExtra("errorMsg", response.getMessage()).putExtra("updatePro", updatePro));
            finish();
        }
    }

    public void onClickGoodDescription(View v) {
        switch (v.getId()) {
            case R.id.goodDescriptionBtnBack:
                onBackPressed();
                break;
            case R.id.goodDescriptionBtnBuyMonth:
                // A login_profit of "0", which is also the default when absent, allows buying.
                // Otherwise only an upgrade (updatePro) proceeds, and everyone else is sent home
                // with the already-pro message.
                String login_profit = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_profit", "0");
                if ("0".equals(login_profit) || updatePro) {
                    period = "m";
                    // With a selected SKU, the purchase is requested through the view model's
                    // flag. Without one, the web payment screen opens with the period and this
                    // screen closes.
                    if (listViewModel.getSelectedSku() != null) {
                        listViewModel.purchaseRequested.set(true);
                    } else {
                        startActivity(new Intent(getApplicationContext(), GoodWeb.class).putExtra("period", period).putExtra("updatePro", updatePro));
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.alreadyPro, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), HomePage.class));
                    finishAffinity();
                }
                break;
            // Same as the monthly branch, except the period is "y".
            case R.id.goodDescriptionBtnBuyYear:
                String login_profit2 = getSharedPreferences("settings", Context.MODE_PRIVATE).getString("login_profit", "0");
                if ("0".equals(login_profit2) || updatePro) {
                    period = "y";
                    if (listViewModel.getSelectedSku() != null) {
                        listViewModel.purchaseRequested.set(true);
                    } else {
                        startActivity(new Intent(getApplicationContext(), GoodWeb.class).putExtra("period", period).putExtra("updatePro", updatePro));
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.alreadyPro, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), HomePage.class));
                    finishAffinity();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must precede initViews, which looks up views, and the image loader must
        // be initialised before initViews displays avatars.
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.good_description);
        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
        onPurchaseCancelled();
    }

    /**
     * Runs when a saved card is chosen. The period sent is whatever the last buy tap set.
     */
    @Override
    public void onSubscriptionSelected(BankCard card) {
        payRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse response, Call call, String result) {
                Log.e("payCardRequest", result);
                // Both outcomes hide the progress indicator; only success forwards the response to
                // onPurchaseResult.
                listViewModel.hideProgress();
            }

            @Override
            public void onSuccess(JSONObject json, ApiResponse response, Call call, String result) {
                Log.e("payCardRequest", result);
                listViewModel.hideProgress();
                onPurchaseResult(response);
            }
        });
        payRequest.addParam("period", period);
        payRequest.addParam("card_id", card.getId());
        // update_pro is added only for upgrades, and currency "UAH" only when the country is "ua".
        // Otherwise no currency parameter is sent.
        if (updatePro) payRequest.addParam("update_pro", "1");
        String locale = Locale.getDefault().getCountry();
        if (locale != null) {
            switch (locale.toLowerCase()) {
                case "ua":
                    payRequest.addParam("currency", "UAH");
                    break;
            }
        }
        payRequest.send("https://www.storyhub.example/api/pay_portmone_android_pro_use_card", binding.content.recycler, this);
    }

    private class FetchPricesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String resp = "";
            // A POST with an empty body and no media type.
            RequestBody formBody = RequestBody.create(null, new byte[0]);
            Request request = new Request.Builder()
                    .url("https://www.storyhub.example/api/check_prices.php")
                    .method("POST", formBody)
                    .build();
            try {
                OkHttpClient client = HttpClientHolder.getClient();
                Response response = client.newCall(request).execute();
                ResponseBody body = response.body();
                // Only a 200 response yields text. Any other code, a null body or an IOException
                // returns an empty string, which onPostExecute ignores.
                if (response.code() == 200) {
                    if (body != null) {
                        resp = body.string();
                        body.close();
                    }
                } else {
                    Log.e("resp", " \ncode " + response.code());
                    if (body != null) body.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resp;
        }

        @Override
        protected void onPostExecute(final String answer) {
            Log.e("prices", answer);
            if (answer.isEmpty()) return;
            JSONArray array;
            try {
                array = new JSONArray(answer);
                try {
                    // Only the first array object is read. A missing key throws JSONException, and
                    // any fields already assigned keep their new values while nothing is saved.
                    monthPriceUah = array.getJSONObject(0).getString("month_uah");
                    yearPriceUah = array.getJSONObject(0).getString("year_uah");
                    monthPriceUsd = array.getJSONObject(0).getString("month_usd");
                    yearPriceUsd = array.getJSONObject(0).getString("year_usd");
                    // Saved under the same keys initViews reads, so the next visit shows these
                    // prices before the fetch returns.
                    SharedPreferences.Editor editor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    editor.putString("prices_m_uah", monthPriceUah);
                    editor.putString("prices_m_usd", monthPriceUsd);
                    editor.putString("prices_y_uah", yearPriceUah);
                    editor.putString("prices_y_usd", yearPriceUsd);
                    editor.apply();
                    updatePriceTexts();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
