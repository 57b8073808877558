/*
 * Pays for promoting one book with a chosen promotion plan, received from Choice as bookJson,
 * userJson and promotionJson extras. initViews shows the book and the plan and loads the plans the
 * user already owns, and onCreate then binds the inherited card list through onPurchaseCancelled.
 * Both payment entry points are gated by the public-offer checkbox via isOfferAccepted. Tapping an
 * owned plan opens a confirm or change-plan dialog that may call payWithOwnPromotion. The
 * bank-card row either reveals saved cards or opens the web payment screen, and
 * onSubscriptionSelected pays with a given card. selectedPromotion is the shared state every
 * request sends and the dialogs may replace. onPurchaseResult turns each server reply into a
 * status, success or fail screen.
 */
package com.bravilia.android.profile.promo.book;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravilia.android.R;
import com.bravilia.android.objects.BankCard;
import com.bravilia.android.objects.BookSummary;
import com.bravilia.android.objects.Promotion;
import com.bravilia.android.profile.good.Fail;
import com.bravilia.android.profile.good.PurchaseCallback;
import com.bravilia.android.profile.good.Success;
import com.bravilia.android.profile.promo.GoodWebPromo;
import com.bravilia.android.profile.promo.PromoStatus;
import com.bravilia.android.profile.settings.DocumentationWithListActivity;
import com.bravilia.android.support.BaseActivity;
import com.bravilia.android.support.ImageLoaderSetup;
import com.bravilia.android.support.custom.CustomFontCheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.ChoiceTypePayBinding;
import unnamed.PromotionListAdapter;
import unnamed.PromotionClickListener;
import unnamed.ResponseCallback;

public class ChoiceTypePay extends BaseActivity implements PurchaseCallback {

    RoundedImageView coverImage;
    TextView titleView;
    TextView genresView;
    CircleImageView avatarView;
    TextView userNameView;
    ImageView promoIcon;
    TextView promoNameView;
    TextView promoDaysView;
    CustomFontCheckBox offerCheckBox;
    RecyclerView promotionsList;

    ArrayList<Promotion> promotions;
    /**
     * The plan being paid for; starts as the promotionJson extra, can be replaced through the
     * CHANGE_PLAN dialog, and its id is what both payment requests send.
     */
    Promotion selectedPromotion;
    BookSummary book;

    ApiRequest havePromotionsRequest;
    ApiRequest useMyRequest;
    ApiRequest payCardRequest;

    /**
     * Most recently built dialog; the button listeners cancel it through this field, and each new
     * dialog overwrites it.
     */
    AlertDialog dialog;

    /**
     * Mirrors offerCheckBox; onPromotionSelected and the bank-card row both check it through
     * isOfferAccepted.
     */
    boolean offerAccepted;

    /**
     * Action codes for showPromoDialog, used both to set up the dialog's texts and to choose what
     * its submit button does; only their distinctness matters.
     */
    final int CHANGE_PLAN = 12;
    final int PAY = 11;
    final int CONFIRM_OFFER = 10;

    ChoiceTypePayBinding binding;

    /**
     * Besides the base behaviour, rebinds the inherited listViewModel to the layout and to the
     * cards RecyclerView; onCreate calls it once so the card list is bound from the start.
     */
    @Override
    public void onPurchaseCancelled() {
        super.onPurchaseCancelled();
        binding.setViewModel(listViewModel);
        bindRecyclerView(listViewModel, binding.cardsLayout.cardsList);
    }

    @Override
    public void onPurchaseResult(ApiResponse response) {
        // The three checks are independent rather than else-if. The exact message strings "content
        // in process" and "successfully. wait for confirmation" lead to PromoStatus and Success,
        // and any error response leads to Fail with its message and the book's id and type; each
        // of these paths closes this screen.
        if (response.getMessage().equals("content in process")) {
            startActivity(new Intent(getApplicationContext(), PromoStatus.class)
                    .putExtra("bookId", book.getId())
            );
            finish();
        }

        if (response.getMessage().equals("successfully. wait for confirmation")) {
            startActivity(new Intent(getApplicationContext(), Success.class)
                    .putExtra("promo", true)
                    .putExtra("promotionJson", selectedPromotion.getRawJson())
            );
            finish();
        }

        if (response.isError()) {
            startActivity(new Intent(getApplicationContext(), Fail.class)
                    .putExtra("promo", true)
                    .putExtra("errorMsg", response.getMessage())
                    .putExtra("promoted_id", book.getId())
                    .putExtra("promoted_type", "book")
            );
            finish();
        }
    }

    /**
     * Pays for selectedPromotion with the given card, sending card, plan and book ids with type
     * book; the inherited listViewModel is closed on both failure and success, and only success
     * goes on to onPurchaseResult.
     */
    @Override
    public void onSubscriptionSelected(BankCard card) {
        String URL = "https://www.readers-portal.example/api/pay_android_promotion_use_card";

        payCardRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String s) {
                Log.e("payCardPromotionRequest", s);
                listViewModel.close();
            }

            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String response) {
                Log.e("payCardPromotionRequest", response);
                listViewModel.close();
                onPurchaseResult(apiResponse);
            }
        });
        payCardRequest.addParam("card_id", card.getId());
        payCardRequest.addParam("promotion_id", selectedPromotion.getId());
        payCardRequest.addParam("promoted_id", book.getId());
        payCardRequest.addParam("promoted_type", "book");

        // A currency parameter is added only for Ukraine: a locale such as uk_UA gives country UA,
        // lowered to ua, so UAH is sent, while en_US gives us and no currency is sent.
        String country = Locale.getDefault().getCountry();
        if (country != null) {
            String cn = country.toLowerCase();
            switch (cn) {
                case "ua" : payCardRequest.addParam("currency", "UAH");
            }
        }

        payCardRequest.send(URL, promoNameView, this);
    }

    // Reminds the user to accept the public offer before paying
    private boolean isOfferAccepted() {
        // The CONFIRM_OFFER branch of showPromoDialog never reads the promotion, so null is
        // passed; the dialog only shows the offer text and a close button, and returning false
        // stops the caller's payment step.
        if (!this.offerAccepted) {
            showPromoDialog(null, CONFIRM_OFFER);
            return false;
        }
        return true;
    }

    private void initViews() {
        coverImage = findViewById(R.id.promoChoiceTypePayCoverBook);
        titleView = findViewById(R.id.promoChoiceTypePayTitleBook);
        genresView = findViewById(R.id.promoChoiceTypePayGenresBook);
        avatarView = findViewById(R.id.promoChoiceTypePayUserAvatar);
        userNameView = findViewById(R.id.promoChoiceTypePayUserName);

        promoIcon = findViewById(R.id.promoChoiceTypeIvPromoIcon);
        promoNameView = findViewById(R.id.promoChoiceTypeTvPromoName);
        promoDaysView = findViewById(R.id.promoChoiceTypeTvPromoDays);
        promotionsList = findViewById(R.id.promoChoiceTypeRvHavePromotion);
        offerCheckBox = findViewById(R.id.promoChoiceTypeCbOffer);
        // The listener keeps offerAccepted in step with later taps, and the line after it copies
        // the state the box already has at setup.
        offerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                offerAccepted = isChecked;
            }
        });

        offerAccepted = offerCheckBox.isChecked();

        // Runs before the extras are checked; its callback fills promotionsList whenever the reply
        // arrives.
        loadHavePromotions();

        // All three extras must be present; book and selectedPromotion are rebuilt from bookJson
        // and promotionJson, and without them the screen finishes.
        if (getIntent().hasExtra("bookJson") &&
            getIntent().hasExtra("userJson") &&
            getIntent().hasExtra("promotionJson")
        ) {
            book = new BookSummary(getIntent().getStringExtra("bookJson"));
            selectedPromotion = new Promotion(getIntent().getStringExtra("promotionJson"));
            bindBookInfo(book);
            bindPromotionInfo();
        } else {
            finish();
        }
    }

    /**
     * After the offer check, a plan whose alias differs from the selected one opens the
     * change-plan dialog, and the same alias opens the pay dialog, which spends the owned plan.
     */
    private void onPromotionSelected(Promotion promotion) {
        if (isOfferAccepted()) {
            if (!promotion.getAlias().equals(selectedPromotion.getAlias())) {
                showPromoDialog(promotion, CHANGE_PLAN);
            } else {
                showPromoDialog(promotion, PAY);
            }
        }
    }

    /**
     * Same header binding as Choice, except the avatar has no fade-in; the cover shows
     * book_cover_empty for an empty URL, and both images are disk-cached only and decoded as
     * RGB_565.
     */
    private void bindBookInfo(BookSummary book) {
        titleView.setText(book.getTitle());
        genresView.setText(book.getGenreNames());
        userNameView.setText(book.getUser().getName());

        ImageLoader.getInstance().displayImage(book.getCoverThumbUrl(), coverImage,
                new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.book_cover_empty)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());

        ImageLoader.getInstance().displayImage(book.getUser().getAvatarUrl(), avatarView,
                new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build());
    }

    private void bindPromotionInfo() {
        ImageLoader.getInstance().displayImage(selectedPromotion.getLogoUrl(), promoIcon);
        promoNameView.setText(selectedPromotion.getDisplayName());

        // days arrives as a string and is parsed here; getQuantityString picks the plural form for
        // the count and also formats it in, so "7" becomes 7 in both the form choice and the text.
        int days = Integer.parseInt(selectedPromotion.getDays());

        promoDaysView.setText(getResources().getQuantityString(
                R.plurals.days, days, days
        ));
    }

    /**
     * One layout serves all three actions: the switch sets texts per action, and a single listener
     * on both buttons runs the action only for submit, then cancels the dialog for either button.
     */
    private void showPromoDialog(final Promotion promotion, int action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        View view = getLayoutInflater().inflate(R.layout.promo_change_type_view, null, false);
        TextView title = view.findViewById(R.id.promoAnotherTvTitle);
        TextView message = view.findViewById(R.id.promoAnotherTvMessage);
        Button submit = view.findViewById(R.id.promoAnotherBtnSubmit);
        Button cancel = view.findViewById(R.id.promoAnotherBtnCancel);

        switch (action) {
            // The plan's display name is formatted into the message and button strings, which are
            // rendered as HTML.
            case CHANGE_PLAN : {
                title.setText(R.string.chooseAnotherPlan);
                message.setText(Html.fromHtml(String.format(
                        getResources().getString(R.string.promoChooseAnotherPlanMessage),
                        promotion.getDisplayName()
                )));
                submit.setText(Html.fromHtml(String.format(
                        getResources().getString(R.string.changeTo),
                        promotion.getDisplayName()
                )));
                break;
            }

            case PAY : {
                title.setText(R.string.pay);
                message.setText(R.string.confirmationPayUsePromoMsg);
                submit.setText(R.string.toPay);
                break;
            }

            // No title or cancel button; submit only closes the dialog, since the click handler's
            // switch has no CONFIRM_OFFER case.
            case CONFIRM_OFFER : {
                title.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                message.setText(R.string.promoPayPublicOfferContract2);
                submit.setText(R.string.drawer_close);
                break;
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.promoAnotherBtnSubmit) {
                    // PAY spends the owned selectedPromotion; CHANGE_PLAN makes the tapped plan
                    // the selected one and refreshes the plan row without paying.
                    switch (action) {
                        case PAY : {
                            payWithOwnPromotion();
                            break;
                        }

                        case CHANGE_PLAN : {
                            selectedPromotion = promotion;
                            bindPromotionInfo();
                            break;
                        }
                    }
                }
                if (dialog != null)
                    dialog.cancel();
            }
        };

        submit.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);

        builder.setView(view);
        dialog = builder.create();
        // A transparent window background lets only the inflated layout's own background show.
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (dialog != null)
            dialog.show();
    }

    private void showChangePlanDialog(Promotion promotion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        View view = getLayoutInflater().inflate(R.layout.promo_change_type_view, null, false);
        TextView title = view.findViewById(R.id.promoAnotherTvTitle);
        TextView message = view.findViewById(R.id.promoAnotherTvMessage);
        Button submit = view.findViewById(R.id.promoAnotherBtnSubmit);
        Button cancel = view.findViewById(R.id.promoAnotherBtnCancel);

        message.setText(Html.fromHtml(String.format(
                getResources().getString(R.string.promoChooseAnotherPlanMessage),
                promotion.getDisplayName()
        )));

        submit.setText(Html.fromHtml(String.format(
                getResources().getString(R.string.changeTo),
                promotion.getDisplayName()
        )));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.promoAnotherBtnSubmit) {
                    selectedPromotion = promotion;
                    bindPromotionInfo();
                }
                if (dialog != null)
                    dialog.cancel();
            }
        };

        submit.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);

        builder.setView(view);
        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (dialog != null)
            dialog.show();
    }

    /**
     * Fetches every promotion and keeps those whose active user promotion count is not the string
     * "0", that is, plans the user already holds; counts "0" and "2" keep only the second. Each
     * reply builds a new list and adapter, and a tap goes through onPromotionSelected.
     */
    public void loadHavePromotions() {
        String URL = "https://www.readers-portal.example/api/have_promotions";

        havePromotionsRequest = new ApiRequest(new ResponseCallback(){
            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String response) {}

            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String response) {
                Log.e("havePromotionRequest", response);
                promotions = new ArrayList<>();

                JsonObject data = new JsonParser().parse(response).getAsJsonObject();
                JsonArray promosJson = data.getAsJsonObject("data").getAsJsonArray("promotions");
                for (int i = 0; i < promosJson.size(); i++) {
                    Promotion promotion = new Promotion(promosJson.get(i).getAsJsonObject());
                    if (!promotion.getActiveUserPromotionCount().equals("0")) {
                        promotions.add(promotion);
                    }
                }

                promotionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                promotionsList.setAdapter(new PromotionListAdapter(promotions, new PromotionClickListener() {
                    @Override
                    public void onPromotionClick(Promotion promotion) {
                        onPromotionSelected(promotion);
                    }
                }));
            }
        });
        havePromotionsRequest.send(URL, promoNameView, this);
    }
    
    /**
     * Spends an owned plan: sends selectedPromotion's id with the book id and type book, without
     * card or currency; on success the reply goes to onPurchaseResult and the owned list is
     * requested again.
     */
    public void payWithOwnPromotion() {
        String URL = "https://www.readers-portal.example/api/pay_android_promotion_use_my";

        useMyRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse apiResponse, Call call, String s) {
                Log.e("promotionUseMyRequest", s);
            }

            @Override
            public void onSuccess(JSONObject jsonObject, ApiResponse apiResponse, Call call, String response) {
                Log.e("promotionUseMyRequest", response);
                onPurchaseResult(apiResponse);
                loadHavePromotions();
            }
        });
        useMyRequest.addParam("promotion_id", selectedPromotion.getId());
        useMyRequest.addParam("promoted_id", book.getId());
        useMyRequest.addParam("promoted_type", "book");
        useMyRequest.send(URL, promoNameView, this);
    }

    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.promoChoiceTypeBtnBack:
                onBackPressed();
                break;

            // After the offer check, saved cards in the inherited listViewModel are shown by
            // setting showCards; with none, the web payment screen opens with the plan JSON and
            // the promoted book's id and type.
            case R.id.promoChoiceTypeRlPayBankCard: {
                if (isOfferAccepted()) {
                    if (listViewModel.getCards() != null && !listViewModel.getCards().isEmpty()) {
                        listViewModel.showCards.set(true);
                    } else {
                        startActivity(new Intent(this, GoodWebPromo.class)
                                .putExtra("promotionJson", selectedPromotion.getRawJson())
                                .putExtra("promoted_id", book.getId())
                                .putExtra("promoted_type", "book")
                        );
                    }
                }
                break;
            }

            // Changing the plan goes back to the previous screen, the plan list from which this
            // screen was opened.
            case R.id.promoChoiceTypeTvBtnPromoChange:
                onBackPressed();
                break;

            // Opens the public offer text through the documentation screen, keyed by the
            // abbreviation public_offer.
            case R.id.promoChoiceTypeTvOfferLegacy:
                startActivity(new Intent(getApplicationContext(), DocumentationWithListActivity.class)
                    .putExtra("abbreviation", "public_offer")
                    .putExtra("title", getString(R.string.aboutAppPublicOffer))
                );
                break;
        }    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // DataBindingUtil.setContentView both sets the layout and returns the binding, which must
        // exist before onPurchaseCancelled uses it below; initViews runs first so the views and
        // extras are in place.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_choice_type_pay);

        ImageLoaderSetup.initImageLoader(getApplicationContext());
        initViews();
        onPurchaseCancelled();
    }
}
