/*
 * Shows a confirmation screen after a Pro purchase, a renewal or a promotion. onCreate picks a
 * layout from the fromBuy and gift extras. When promo is set it swaps in the promotion layout and
 * fills it from promotionJson; otherwise it shows the stored Pro end date and starts DateLoadTask.
 * The task posts id and id2 to the server, takes valid_to from the first array element, formats
 * it, shows it and saves it to settings, so the next visit starts from that value.
 */
package com.bravilia.android.profile.good;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.objects.Promotion;
import com.bravilia.android.support.HttpClientHolder;
import com.bravilia.android.support.DateFormatter;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class Success extends AppCompatActivity {

	TextView dateText;
	String dateTemplate;

	private void loadDateText() {
		dateText = (TextView)findViewById(R.id.goodSuccessTv2);
		// The trailing space separates the template text from the date appended after it.
		dateTemplate = getResources().getString(R.string.goodSuccessTv2) + " ";

		dateText.setText(dateTemplate +
				getSharedPreferences("settings", 0).getString("login_profit_date", ""));
		// if fails, text will stays the same

		// downloading up-to-date date
		new DateLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void bindPromotion() {
		ImageView icon = (ImageView)findViewById(R.id.goodSuccessPromoIvIcon);
		TextView info = (TextView)findViewById(R.id.goodSuccessPromoTvInfo);

		Promotion app = new Promotion(getIntent().getStringExtra("promotionJson"));

		ImageLoader.getInstance().displayImage(app.getIconUrl(), icon);

		// getDays must be a decimal integer string; the number picks the plural form and fills the
		// count.
		int days = Integer.parseInt(app.getDays());
		info.setText(R.string.promotion);
		// The resource text is set first and then read back, so the title and day count are
		// appended to the localized prefix.
		info.setText(info.getText() + " " + app.getTitle() + " " +
				getResources().getQuantityString(R.plurals.days, days, days)
		);
	}

	public void onClickGoodSuccess(View v) {
		switch (v.getId()) {
			case R.id.goodSuccessBtnBack:
				onBackPressed();
				break;
			case R.id.goodSuccessBtnToMain:
				startActivity(new Intent(getApplicationContext(), HomePage.class));
				// finishAffinity also closes the screens below this one, so HomePage is left on
				// its own.
				finishAffinity();
				break;
			case R.id.goodSuccessBtnUpdatePro:
				startActivity(new Intent(getApplicationContext(), DescriptionPlay.class).
						putExtra("updatePro", true));
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("fromBuy", false)) {
			if (getIntent().getBooleanExtra("gift", false)) {
				setContentView(R.layout.good_success_gift);
			} else {
				setContentView(R.layout.good_success);
			}
		} else {
			setContentView(R.layout.good_success_renew);
		}

		// This check comes after the first setContentView, so the promo layout replaces the other
		// layouts, and no date is fetched in that case.
		if (getIntent().getBooleanExtra("promo", false)) {
			setContentView(R.layout.good_success_promo);
			bindPromotion();
		} else {
			loadDateText();
		}
	}

	// downloads and sets the up-to-date end date of pro
	private class DateLoadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			RequestBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("id", getSharedPreferences("settings", 0).getString("id", ""))
					.addFormDataPart("id2", getSharedPreferences("settings", 0).getString("id2", ""))
					.build();

			RequestBody body = RequestBody.create(null, new byte[0]);

			Request request = new Request.Builder()
					.url("https://www.app-backend.example/api/get_login_user_date_pro.php")
					.method("POST", body)
					.post(formBody)
					.build();
			try {
				Response response = HttpClientHolder.getClient().newCall(request).execute();
				okhttp3.ResponseBody rb = response.body();

				// Any non-200 code or IOException yields "", which onPostExecute ignores, so the
				// cached date stays on screen.
				switch (response.code()) {
					case 200:
						String str = "";
						if (rb != null) {
							str = rb.string();
							rb.close();
						}
						return str;
					default:
						Log.e("resp", " \n"+"code " + response.code());
						if (rb != null) {
							rb.close();
						}
						return "";
				}
			} catch (IOException e) {
				e.printStackTrace();

				return "";

			}
		}

		@Override
		protected void onPostExecute(String res) {
			// An empty result means the request failed, and the cached text is kept.
			if (res.isEmpty()) {
				return;
			}

			JSONArray subsList;
			String dateStr;
			try {
				subsList = new JSONArray(res);
				// Only the first element is used; an empty array or a missing valid_to throws
				// JSONException, which leaves the screen unchanged.
				dateStr = subsList.getJSONObject(0).getString("valid_to");
				dateStr = DateFormatter.getInstance().formatShortDate(dateStr);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// Runs on the main thread, so the view can be updated here directly.
			dateText.setText(dateTemplate + dateStr);
			SharedPreferences.Editor editor = getSharedPreferences("settings", 0).edit();
			editor.putString("login_profit_date", dateStr);
			editor.apply();
		}
	}
}
