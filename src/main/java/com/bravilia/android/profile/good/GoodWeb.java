/*
 * Shows a payment web page in a WebView and turns the page's "android:" marker navigations into
 * app screens. loadPaymentPage builds the start URL from the saved user id and token, the device
 * locale and the launch extras (period, renewal flag, gift recipient and message), then loads it.
 * PaymentWebClient watches for three marker URLs. On each one it hides the WebView and opens the
 * home, failure or success screen, forwarding the gift and renewal state recorded while the URL
 * was built. loadPaymentPage must run after setContentView so that the WebView exists.
 */
package com.bravilia.android.profile.good;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.annotation.SuppressLint;

public class GoodWeb extends AppCompatActivity {

	WebView webView;
	String period;
	/**
	 * The gift fields are set only when the launch extras carry giftUserId along with a period;
	 * PaymentWebClient later reads them to fill the Fail and Success intents.
	 */
	boolean gift = false;
	String giftUserId = "";
	String giftMsg = "";

	@SuppressLint("SetJavaScriptEnabled")
	private void loadPaymentPage() {
		webView = (WebView)findViewById(R.id.goodWebWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PaymentWebClient());
		webView.setWebChromeClient(new WebChromeClient());
		try {
			// Creating url
			String statisticsUrl = "https://www.app-backend.example/api/pay_portmone_android_start?" +
					"user_id=" + URLEncoder.encode(String.valueOf(getSharedPreferences("settings", 0).getString("id", "")), "UTF-8");
			statisticsUrl += "&token=" + URLEncoder.encode(String.valueOf(getSharedPreferences("settings", 0).getString("token", "")), "UTF-8");

			String lang = java.util.Locale.getDefault().getLanguage();
			if (lang != null) {
				// Only Russian and Ukrainian add a lang parameter; every other language sends
				// none.
				if (lang.equals("ru") || lang.equals("uk")) {
					statisticsUrl += "&lang=" + URLEncoder.encode(lang, "UTF-8");
				}
			}
			String currentCountry = java.util.Locale.getDefault().getCountry();
			if (currentCountry != null) {
				// Only the country "UA", in any case, adds currency=UAH; no other country adds a
				// currency parameter.
				switch (currentCountry.toLowerCase()) {
					case "ua":
						statisticsUrl += "&currency=" + URLEncoder.encode("UAH", "UTF-8");
						break;
				}
			}
			// With no extras at all, period stays null and no period, gift or description
			// parameters are sent.
			if (getIntent().getExtras() != null) {
				period = getIntent().getExtras().getString("period");
				if (period != null) {
					statisticsUrl += "&period=" + URLEncoder.encode(period, "UTF-8");
					String descrFormat = getString(R.string.proDescription);
					String descr;
					// For example, "y" fills the proDescription format with the year string, while
					// an unknown period uses the raw format without String.format.
					switch (period) {
						case "m":
							descr = String.format(descrFormat, getString(R.string.month));
							break;
						case "y":
							descr = String.format(descrFormat, getString(R.string.year));
							break;
						default:
							descr = descrFormat;
							break;
					}
					boolean renewFromRejected = getIntent().getBooleanExtra("updatePro", false);
					if (renewFromRejected) {
						descr = getString(R.string.renew) + " " + descr;
						statisticsUrl += "&update_pro=" + URLEncoder.encode("1", "UTF-8");
					}

					if (getIntent().hasExtra("giftUserId")) {
						gift = true;
						giftUserId = getIntent().getExtras().getString("giftUserId", "");
						// The gift prefix is added after the renew prefix, so a gift renewal reads
						// gift text, then renew text, then the description.
						descr = getString(R.string.giftPro2) + " " + descr;
						statisticsUrl += "&gift_pro_id=" + URLEncoder.encode(giftUserId, "UTF-8");
						if (getIntent().hasExtra("giftMsg")) {
							giftMsg = getIntent().getExtras().getString("giftMsg", "");
							statisticsUrl += "&gift_msg=" + URLEncoder.encode(giftMsg, "UTF-8");
						}
					}
					statisticsUrl += "&description=" + URLEncoder.encode(descr, "UTF-8");

				} else {
					// Extras exist but carry no period, so period falls back to "m", yet no period
					// parameter is added to the URL.
					period = "m";
				}
			}

			webView.loadUrl(statisticsUrl);
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure nothing is loaded and the WebView stays blank.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_web);

		loadPaymentPage();
	}

	/**
	 * Both callbacks handle the same marker URLs, so a marker is acted on whether it arrives as a
	 * navigation or as a page start. Only the navigation path shows the alreadyPro toast.
	 */
	public class PaymentWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			switch (url) {
				case "android:already":
					if (webView != null){
						webView.setVisibility(View.GONE);
					}
					startActivity(new Intent(getApplicationContext(), HomePage.class));
					// finishAffinity also closes the activities below this one in the task, so
					// HomePage becomes the screen left open.
					finishAffinity();
					break;
				case "android:fail_pay":
					if (webView != null){
						webView.setVisibility(View.GONE);
					}
					Intent intent = new Intent(getApplicationContext(), Fail.class);
					if (gift) {
						intent.putExtra("gift_pro_id", giftUserId);
					}
					// The renewal flag from the launch intent is forwarded whether or not this is
					// a gift.
					intent.putExtra("updatePro", getIntent().getBooleanExtra("updatePro", false));
					startActivity(intent);
					finish();
					break;
				case "android:success_pay":
					if (webView != null) {
						webView.setVisibility(View.GONE);
					}
					startActivity(new Intent(getApplicationContext(), Success.class).putExtra("fromBuy", true).putExtra("gift", gift));
					finish();
					break;
				default:
					super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			switch (url) {
				case "android:already":
					if (webView != null){
						webView.setVisibility(View.GONE);
					}
					Toast.makeText(getApplicationContext(), R.string.alreadyPro, Toast.LENGTH_SHORT).show();
					startActivity(new Intent(getApplicationContext(), HomePage.class));
					finishAffinity();
					// Returning true stops the WebView from trying to load the marker scheme
					// itself.
					return true;
				case "android:fail_pay":
					if (webView != null){
						webView.setVisibility(View.GONE);
					}
					Intent intent = new Intent(getApplicationContext(), Fail.class);
					if (gift) {
						intent.putExtra("gift_pro_id", giftUserId);
					}
					intent.putExtra("updatePro", getIntent().getBooleanExtra("updatePro", false));
					startActivity(intent);
					finish();
					return true;
				case "android:success_pay":
					if (webView != null) {
						webView.setVisibility(View.GONE);
					}
					startActivity(new Intent(getApplicationContext(), Success.class).putExtra("fromBuy", true).putExtra("gift", gift));
					finish();
					return true;
			}
			// Any other URL is left for the WebView to load normally.
			return false;
		}
	}
}
