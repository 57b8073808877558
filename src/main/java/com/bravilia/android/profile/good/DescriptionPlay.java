/*
 * Sells a Pro subscription through Google Play billing and confirms each purchase with the server.
 * The plan list is rebuilt from the view model's skuDetails, and billing initialization posts
 * listing details into loadedSkuDetails. The purchase button starts a subscription or a one-time
 * purchase for the selected product. Both a new purchase and the restore button send the product
 * id and purchase token to the gpurchase process endpoint, and one shared callback turns the reply
 * into a toast and a move to HomePage, Success or Fail. Free-trial availability is shown from a
 * stored copy of the purchase-information reply, then refreshed from the server.
 */
package com.bravilia.android.profile.good;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravilia.android.R;
import com.bravilia.android.home.HomePage;
import com.bravilia.android.profile.settings.DocumentationWithListActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.DatabaseWriteTask;
import com.bravilia.android.support.GlobalApplication;
import com.bravilia.android.support.SettingsStore;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.GoodDescriptionPlayBinding;
import unnamed.ProfileViewModel;
import unnamed.ResponseCallback;
import unnamed.SkuRowBinding;

public class DescriptionPlay extends BaseActivity {

    LinearLayout plansContainer;
    SubscriptionViewModel viewModel;
    ProfileViewModel promoModel;

    /**
     * Created in initBilling and released in onDestroy.
     */
    BillingProcessor billing;

    /**
     * Shared by new purchases and restores; set in bindViewModels, which runs before initBilling
     * so billing callbacks find it.
     */
    ResponseCallback purchaseCallback;
    ApiRequest infoRequest;

    /**
     * Инициализация видов
     */
    private void bindViewModels() {
        // Sets the layout and binds both view models, then wires the plan list, purchase callback
        // and restore button; it ends by applying the stored purchase information and requesting a
        // fresh copy.
        viewModel = new ViewModelProvider(this).get(SubscriptionViewModel.class);
        promoModel = new ViewModelProvider(this).get(ProfileViewModel.class);

        GoodDescriptionPlayBinding binding = DataBindingUtil.setContentView(this, R.layout.good_description_play);
        binding.setLifecycleOwner(this);
        binding.setViewModel(viewModel);
        binding.setProfileViewModel(promoModel);

        plansContainer = binding.plansLayout;

        viewModel.skuDetails
                .observe(this, skuDetails -> {
                    // Clearing first makes each emission replace the rows instead of adding to
                    // them; one SkuRow is inflated per entry, then loading is switched off.
                    plansContainer.removeAllViews();
                    for (int i = 0; i < skuDetails.size(); i++) {
                        SkuRowBinding skuBinding = SkuRowBinding.inflate((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
                        skuBinding.setSkuDetails(skuDetails.get(i));
                        skuBinding.setViewModel(viewModel);
                        plansContainer.addView(skuBinding.getRoot());
                    }
                    viewModel.isLoading.set(false);
                });

        purchaseCallback = new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseJson, ApiResponse response, Call call, String stringResponse) {
                // Three separate checks on the reply. "already pro" closes every screen in the
                // task and opens HomePage, "successfully" opens Success as a non-gift purchase,
                // and an error opens Fail with updatePro false, so a retry there reopens this
                // screen.
                if (response.getMessage().equals("already pro")) {
                    viewModel.isLoading.set(false);
                    Toast.makeText(getApplicationContext(), R.string.alreadyPro, Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(getApplicationContext(), HomePage.class)); // переход в домашнюю страницу
                    finishAffinity(); // закрытие всех запущенных экранов
                }
                if (response.getMessage().equals("successfully")) {
                    viewModel.isLoading.set(false);
                    startActivity(new Intent(getApplicationContext(), Success.class)
                            .putExtra("fromBuy", true)
                            .putExtra("gift", false));
                    finish();
                }
                if (response.isError()) {
                    viewModel.isLoading.set(false);
                    startActivity(new Intent(getApplicationContext(), Fail.class)
                            .putExtra("errorMsg", response.getMessage())
                            .putExtra("updatePro", false));
                    finish();
                }
            }
        };

        binding.restoreButton.setOnClickListener(view -> {
            // Subscription ids are checked only once billing is initialized, and each id in the
            // PurchasedSuccessfully state sends its own process request. If none match, or billing
            // is not ready, R.string.subscription_not_found is shown. Example: two owned ids send
            // two requests and show no toast.
            boolean success = false;
            if (billing.isInitialized()) {
                for (String productId : GlobalApplication.subscriptionIds) {
                    TransactionDetails details = billing.getSubscriptionTransactionDetails(productId);
                    if (details != null && details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
                        viewModel.isLoading.set(true);
                        success = true;
                        ApiRequest request = new ApiRequest(purchaseCallback);

                        request.addParam("productId", details.purchaseInfo.purchaseData.productId);
                        request.addParam("purchaseToken", details.purchaseInfo.purchaseData.purchaseToken);
                        request.send("https://www.bravilia.com/api/v1/gpurchase/process", null, null);
                    }
                }
            }

            if (!success) {
                Toast.makeText(DescriptionPlay.this, R.string.subscription_not_found, Toast.LENGTH_SHORT).show();
            }
        });

        // Applies the value loaded for the get_purchase_information key, the same key
        // loadPurchaseInfo writes, before the fresh request below.
        applyFreeTrialState(new DatabaseWriteTask().loadValue("get_purchase_information"));
        loadPurchaseInfo();
    }
    
    /**
     * Creates and starts the billing processor; its callbacks use viewModel and purchaseCallback,
     * which bindViewModels sets first.
     */
    private void initBilling() {
        billing = new BillingProcessor(this,
                "YOUR_GOOGLE_PLAY_LICENSE_KEY",
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onPurchaseHistoryRestored() {
                    }

                    @Override
                    public void onBillingInitialized() {
                        // Owned purchases are loaded before the listing details are posted;
                        // postValue lets the update come from any thread.
                        billing.loadOwnedPurchasesFromGoogle();
                        viewModel.loadedSkuDetails.postValue(billing.getSubscriptionListingDetails(GlobalApplication.subscriptionIds));
                    }

                    @Override
                    public void onProductPurchased(String productId, TransactionDetails details) {
                        // A completed Play purchase is sent with its token to the server, and
                        // purchaseCallback handles the reply.
                        viewModel.isLoading.set(true);
                        ApiRequest request = new ApiRequest(purchaseCallback);

                        request.addParam("productId", productId);
                        request.addParam("purchaseToken", details.purchaseInfo.purchaseData.purchaseToken);
                        request.send("https://www.bravilia.com/api/v1/gpurchase/process", null, null);
                    }

                    @Override
                    public void onBillingError(int errorCode, Throwable error) {
                        Toast.makeText(DescriptionPlay.this, R.string.gpay_error, Toast.LENGTH_SHORT).show();
                    }
                });
        billing.initialize();
    }

    /**
     * Expects {"data":{"is_free_available":...}}, where "1" enables the free trial and any other
     * value, e.g. "0", disables it. An empty string returns early, and malformed JSON or a missing
     * key is caught, leaving the state as it was.
     */
    private void applyFreeTrialState(String response) {
        Log.d("response", response);
        if(response.isEmpty()) return;
        try {
            final JsonObject object = JsonParser.parseString(response).getAsJsonObject();
            String isFree = object.getAsJsonObject("data")
                    .get("is_free_available")
                    .getAsString();
            viewModel.setFreeAvailable(isFree.equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadPurchaseInfo() {
        // On success, stores the raw reply for the next launch and applies it; failures are
        // ignored, so the stored value stays in effect.
        infoRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject responseJson, ApiResponse response, Call call, String stringResponse) {
                new DatabaseWriteTask("get_purchase_information", stringResponse)
                        .execute();
                applyFreeTrialState(stringResponse);
            }

            @Override
            public void onFailure(ApiResponse response, Call call, String stringResponse) {}
        });
        infoRequest.send("https://www.bravilia.com/api/v1/gpurchase/information", null, this);
    }

    // Покупка Pro
    public void startPurchaseFlow() {
        // Nothing happens until a plan is selected. Subscriptions go through subscribe and other
        // products through purchase, both passing the SettingsStore id as the developer payload.
        if(viewModel.selectedSku.get() != null) {
            if (viewModel.selectedSku.get().isSubscription) {
                billing.subscribe(DescriptionPlay.this, viewModel.selectedSku.get().productId, SettingsStore.getId());
            } else {
                billing.purchase(DescriptionPlay.this, viewModel.selectedSku.get().productId, SettingsStore.getId());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor takes the results it started; only the others reach the default
        // handling.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClickPurchase(View view) {
        startPurchaseFlow();
    }

    public void onClickTerm(View view) {
        // Opens the subscription terms document, selected by the abbreviation tou_sub.
        startActivity(new Intent(getApplicationContext(), DocumentationWithListActivity.class)
                .putExtra("abbreviation", "tou_sub")
                .putExtra("title", getString(R.string.terms_and_conditions)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: bindViewModels creates viewModel and purchaseCallback, which the
        // billing callbacks use.
        bindViewModels();
        initBilling();
    }

    @Override
    public void onDestroy() {
        // Releases billing before super; the null check covers an activity whose billing was never
        // created.
        if (billing != null) {
            billing.release();
        }
        super.onDestroy();
    }
}
