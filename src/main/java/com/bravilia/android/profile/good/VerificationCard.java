/*
 * Opens a card verification web page in a WebView and closes the screen when the page navigates to
 * one of two marker URLs. The start URL carries the saved token plus the same language and
 * currency rules as the payment page. CardWebClient shows a success or rejection toast for the
 * matching marker, hides the WebView and finishes.
 */
package com.bravilia.android.profile.good;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.annotation.SuppressLint;

public class VerificationCard extends AppCompatActivity {

	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	private void loadVerificationPage() {
		webView = (WebView)findViewById(R.id.goodWebWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new CardWebClient());
		webView.setWebChromeClient(new WebChromeClient());
		try {
			// Creating url
			String statisticsUrl = "https://www.app-backend.example/api/users/cards/verification?";
			// Unlike the payment page, only the token is sent; no user id is added.
			statisticsUrl += "token=" + URLEncoder.encode(String.valueOf(getSharedPreferences("settings", 0).getString("token", "")), "UTF-8");

			String lang = java.util.Locale.getDefault().getLanguage();
			if (lang != null) {
				// Only Russian and Ukrainian add lang; country "UA" alone adds currency=UAH.
				if (lang.equals("ru") || lang.equals("uk")) {
					statisticsUrl += "&lang=" + URLEncoder.encode(lang, "UTF-8");
				}
			}
			String currentCountry = java.util.Locale.getDefault().getCountry();
			if (currentCountry != null) {
				switch (currentCountry.toLowerCase()) {
					case "ua":
						statisticsUrl += "&currency=" + URLEncoder.encode("UAH", "UTF-8");
						break;
				}
			}

			webView.loadUrl(statisticsUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.good_web);

		loadVerificationPage();
	}

	public class CardWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Logs the URL without its query string.
			Log.e("onPageStarted", "url: " + url.split("\\?", 2)[0]);
			switch (url) {
				case "android:fail_verification_card":
					if (webView != null) {
						webView.setVisibility(View.GONE);
					}
					Toast.makeText(VerificationCard.this,
							getString(R.string.cardAddRejected), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case "android:success_verification_card":
					if (webView != null) {
						webView.setVisibility(View.GONE);
					}
					Toast.makeText(VerificationCard.this,
							getString(R.string.cardAdded), Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					super.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Logs the full URL, query string included.
			Log.e("shouldOverride", "url: " + url);
			switch (url) {
				case "android:fail_verification_card":
					if (webView != null){
						webView.setVisibility(View.GONE);
					}
					Toast.makeText(VerificationCard.this,
							getString(R.string.cardAddRejected), Toast.LENGTH_SHORT).show();
					finish();
					// Returning true keeps the WebView from loading the marker scheme itself.
					return true;
				case "android:success_verification_card":
					if (webView != null) {
						webView.setVisibility(View.GONE);
					}
					Toast.makeText(VerificationCard.this,
							getString(R.string.cardAdded), Toast.LENGTH_SHORT).show();
					finish();
					return true;
			}
			// Every other URL loads normally in the WebView.
			return false;
		}
	}
}
