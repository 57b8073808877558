/*
 * Holds billing product details for a subscription screen and the user's current choice. A list
 * posted to proSkusLiveData is sorted by productId into trial, month, six-month and year fields.
 * mergedSkusLiveData then receives a three-item list in month, six-month, year order, and lists
 * posted to skusLiveData are appended to it. The default selection is the trial product when
 * trialSelected is set and the month product otherwise. purchaseSelected subscribes or buys once
 * through the BillingProcessor, depending on the selected product, and the helpers turn ISO-8601
 * period codes into day counts or labels.
 */
package com.bravilia.android.profile.good;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.bravilia.android.R;
import com.bravilia.android.support.GlobalApplication;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionViewModel extends AndroidViewModel {

	public MutableLiveData<List<SkuDetails>> skusLiveData = new MutableLiveData<>();

	public MutableLiveData<List<SkuDetails>> proSkusLiveData = new MutableLiveData<>();

	public MediatorLiveData<List<SkuDetails>> mergedSkusLiveData = new MediatorLiveData<>();

	public ObservableField<SkuDetails> selectedSku = new ObservableField<>();
	public ObservableBoolean trialAvailable = new ObservableBoolean(true);
	public ObservableBoolean trialSelected = new ObservableBoolean(false);
	public ObservableField<SkuDetails> trialSku = new ObservableField<>();
	public ObservableField<SkuDetails> monthSku = new ObservableField<>();
	public ObservableField<SkuDetails> sixMonthSku = new ObservableField<>();
	public ObservableField<SkuDetails> yearSku = new ObservableField<>();
	/** Other names of fields above, as the screen and the product layout read them. */
	public MutableLiveData<List<SkuDetails>> loadedSkuDetails = proSkusLiveData;
	public LiveData<List<SkuDetails>> skuDetails = mergedSkusLiveData;
	public ObservableField<SkuDetails> product = selectedSku;
	public ObservableBoolean isLoading = new ObservableBoolean(true);

	public SubscriptionViewModel(@NonNull Application application) {
		super(application);

		// Unknown product ids are skipped. A field keeps its earlier value when a later list lacks
		// that product, so the merged list may hold old or null entries.
		mergedSkusLiveData.addSource(proSkusLiveData,	new Observer<List<SkuDetails>>() {
			@Override
			public void onChanged(List<SkuDetails> skuDetails) {
				if (skuDetails != null) {
					List<SkuDetails> list = new ArrayList<>();

					for (int i = 0; i < skuDetails.size(); i++) {
						switch(skuDetails.get(i).productId) {
							case "freetrial7days":
								trialSku.set(skuDetails.get(i));
								break;
							case "pro1month":
								monthSku.set(skuDetails.get(i));
								break;
							case "pro6month":
								sixMonthSku.set(skuDetails.get(i));
								break;
							case "pro1year":
								yearSku.set(skuDetails.get(i));
								break;
						}
					}

					// order: month, six months, year
					list.add(monthSku.get());
					list.add(sixMonthSku.get());
					list.add(yearSku.get());
					mergedSkusLiveData.setValue(list);
					// Runs after the fields are set so that the default selection picks up the
					// freshly loaded products.
					selectDefaultSku();

				}
			}
		});
		mergedSkusLiveData.addSource(skusLiveData,
				new Observer<List<SkuDetails>>() {
					@Override
					public void onChanged(List<SkuDetails> skuDetails) {
						if (skuDetails != null) {
							// Items are appended to the existing list object each time, so a list
							// posted twice appears twice. If no product list has arrived yet, the
							// merged value stays null.
							List<SkuDetails> mergedList = mergedSkusLiveData.getValue();

							if (mergedList != null) {
								mergedList.addAll(skuDetails);
							}
							mergedSkusLiveData.setValue(mergedList);
						}
					}
				}
		);
	}

	/**
	 * Example: "P6M" gives "183". Codes not listed, such as "P3M", come back unchanged, and null
	 * gives "".
	 */
	public String periodToDays(String period) {
		if (period == null) return "";
		switch (period) {
			case "P1W":
				return "7";
			case "P1M":
				return "30";
			case "P6M":
				return "183";
			case "P1Y":
				return "365";
		}
		return period;
	}

	/**
	 * "P1W" and "P3M" return fixed English text; the other listed codes use localized strings.
	 */
	public String periodToLabel(String period) {
		if (period == null) return "";
		switch (period) {
			case "P1W":
				return "week";
			case "P1M":
				return GlobalApplication.getAppContext().getString(R.string.month);
			case "P3M":
				return "three months";
			case "P6M":
				return GlobalApplication.getAppContext().getString(R.string.six_months);
			case "P1Y":
				return GlobalApplication.getAppContext().getString(R.string.year);
		}
		return period;
	}

	/**
	 * Example: title "Pro", priceText "5" and period "P1M" give "Pro 5/" followed by the month
	 * string. An empty period leaves out the suffix.
	 */
	public String describeSku(SkuDetails sku) {
		String label = sku.title + " " + sku.priceText;
		if (!sku.subscriptionPeriod.isEmpty()) {
			label += "/" + periodToLabel(sku.subscriptionPeriod);
		}
		return label;
	}

	/**
	 * Does nothing when no product is selected yet.
	 */
	public void purchaseSelected(Activity activity, BillingProcessor bp) {
		if (selectedSku.get() != null) {
			if (selectedSku.get().isSubscription == true) {
				bp.subscribe(activity, selectedSku.get().productId);
			} else {
				bp.purchase(activity, selectedSku.get().productId);
			}
		}
	}

	public void setSelectedSku(SkuDetails sku) {
		selectedSku.set(sku);
	}

	/**
	 * The ObservableField wrappers are never null, but their value may be, which leaves the
	 * selection null until products load.
	 */
	public void selectDefaultSku() {
		if (trialSelected.get()) {
			if (trialSku != null) selectedSku.set( trialSku.get() );
		} else {
			if (monthSku != null) selectedSku.set( monthSku.get() );
		}
	}

	public void setFreeAvailable(boolean value) {
		trialAvailable.set(value);
	}

	/**
	 * Re-picking the default replaces any product the user chose by hand.
	 */
	public void setTrialSelected(boolean value) {
		trialSelected.set(value);
		selectDefaultSku();
	}
}
