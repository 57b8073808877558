/*
 * Callbacks for a purchase flow: a subscription chosen with the previously selected BankCard, the
 * ApiResponse result, or cancellation.
 */
package com.bravilia.android.profile.good;

import com.bravilia.android.objects.BankCard;

import unnamed.ApiResponse;

public interface PurchaseCallback {
	void onSubscriptionSelected(BankCard previouslySelectedCard);
	void onPurchaseResult(ApiResponse results);
	void onPurchaseCancelled();
}
