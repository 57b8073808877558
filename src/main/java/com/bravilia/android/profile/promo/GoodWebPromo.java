/*
 * Runs the promotion payment flow in a WebView and moves to a result screen when the page signals
 * an outcome. setupWebView builds the start address from the stored token, the device locale and
 * the intent extras, then loads it. PromoWebViewClient watches for three fixed "android:"
 * addresses. On any of them it hides the WebView, starts the matching activity (PromoStatus,
 * Success or Fail) and finishes this one. promotion, promotedId and promotedType are filled in
 * setupWebView and read later by the client, so setupWebView must run before any of those
 * addresses arrive.
 */
package com.bravilia.android.profile.promo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.objects.Promotion;
import com.bravilia.android.profile.good.Fail;
import com.bravilia.android.profile.good.Success;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class GoodWebPromo extends AppCompatActivity {
    WebView webView;
    Promotion promotion;
    String promotedId;
    String promotedType;
    TextView statusView;

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = (WebView)findViewById(R.id.goodWebWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PromoWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        try {
            // The token comes from the "settings" preferences and is URL-encoded into the query,
            // as is every later parameter.
            String url = "https://www.writersite.example/api/pay_portmone_android_promotion_start?token=" + URLEncoder.encode(String.valueOf(getSharedPreferences("settings", Context.MODE_PRIVATE).getString("token","")), "UTF-8");
            String lang = Locale.getDefault().getLanguage();
            // A lang parameter is added only for ru or uk. For example, a device set to "de" sends
            // none, and the server's default applies.
            if(lang != null && (lang.equals("ru") || lang.equals("uk"))) url += "&lang=" + URLEncoder.encode(lang, "UTF-8");
            String region = Locale.getDefault().getCountry();
            if(region != null) {
                // The country is lowercased before matching, so "UA" and "ua" both add
                // currency=UAH. Any other country adds no currency.
                switch(region.toLowerCase()) {
                    case "ua":
                        url += "&currency=" + URLEncoder.encode("UAH", "UTF-8");
                        break;
                }
            }
            // The promotion and promoted fields are read only when extras exist. Without extras
            // they stay null and the three ids are left out of the address.
            if(getIntent().getExtras() != null) {
                promotion = new Promotion(getIntent().getStringExtra("promotionJson"));
                promotedId = getIntent().getStringExtra("promoted_id");
                promotedType = getIntent().getStringExtra("promoted_type");
                url += "&promotion_id=" + URLEncoder.encode(promotion.getId(), "UTF-8");
                url += "&promoted_id=" + URLEncoder.encode(promotedId, "UTF-8");
                url += "&promoted_type=" + URLEncoder.encode(promotedType, "UTF-8");
            }
            webView.loadUrl(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.good_web);
        setupWebView();
    }

    public class PromoWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // the query holds the session token, so it is left out of the log
            Log.e("onPageStarted", "url: " + url.split("\\?")[0]);
            // Matching is on the whole address string, so an "android:" address with any query or
            // suffix does not match and falls through to the default branch.
            switch (url) {
                case "android:content_in_process":
                    if(webView != null) webView.setVisibility(View.GONE);
                    startActivity(new Intent(getApplicationContext(), PromoStatus.class).putExtra("promoted_id", promotedId).putExtra("promoted_type", promotedType));
                    finish();
                    break;
                case "android:success_pay_promo":
                    if(webView != null) webView.setVisibility(View.GONE);
                    // Only the success screen receives the promotion JSON. The fail and in-process
                    // screens get the promoted id and type instead.
                    startActivity(new Intent(getApplicationContext(), Success.class).putExtra("promo", true).putExtra("promotionJson", promotion.getRawJson()));
                    finish();
                    break;
                case "android:fail_pay_promo":
                    if(webView != null) webView.setVisibility(View.GONE);
                    startActivity(new Intent(getApplicationContext(), Fail.class).putExtra("promo", true).putExtra("promoted_id", promotedId).putExtra("promoted_type", promotedType));
                    finish();
                    break;
                default:
                    super.onPageStarted(view, url, favicon);
                    break;
            }
        }

        /**
         * This handles the same three addresses as onPageStarted, so an outcome is caught whether
         * it arrives as a navigation request or as a page start.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("shouldOverride", "url: " + url.split("\\?")[0]);
            switch (url) {
                case "android:content_in_process":
                    if(webView != null) webView.setVisibility(View.GONE);
                    startActivity(new Intent(getApplicationContext(), PromoStatus.class).putExtra("promoted_id", promotedId).putExtra("promoted_type", promotedType));
                    finish();
                    // Returning true stops the WebView from trying to load the "android:" address
                    // itself.
                    return true;
                case "android:success_pay_promo":
                    if(webView != null) webView.setVisibility(View.GONE);
                    startActivity(new Intent(getApplicationContext(), Success.class).putExtra("promo", true).putExtra("promotionJson", promotion.getRawJson()));
                    finish();
                    return true;
                case "android:fail_pay_promo":
                    if(webView != null) webView.setVisibility(View.GONE);
                    startActivity(new Intent(getApplicationContext(), Fail.class).putExtra("promo", true).putExtra("promoted_id", promotedId).putExtra("promoted_type", promotedType));
                    finish();
                    return true;
            }
            // For any other address, returning false lets the WebView load it as usual.
            return false;
        }
    }
}
