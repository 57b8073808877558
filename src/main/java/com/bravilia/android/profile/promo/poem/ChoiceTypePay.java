/*
 * Lets the user pay for one chosen promotion plan for a poem, either with a plan they already own
 * or with a bank card. The poem and plan arrive as JSON extras from Choice. initViews binds them
 * and loads the user's active plans, and tapping one of those goes through onPromotionSelected to
 * a confirm dialog. Every payment path is gated by checkOffer, which needs the public offer box
 * ticked. Both payment requests end in onPurchaseResult, which reads the server message, moves to
 * the status, success or failure screen, and closes this one.
 */
package com.bravilia.android.profile.promo.poem;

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
import com.bravilia.android.objects.Book2;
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

import unnamed.ActivityChoiceTypePayBinding;
import unnamed.ApiRequest;
import unnamed.ApiResponse;
import unnamed.PromotionListAdapter;
import unnamed.PromotionClickListener;
import unnamed.ResponseCallback;

public class ChoiceTypePay extends BaseActivity implements PurchaseCallback {

    /**
     * Modes for showDialog, which picks its texts and its submit action from them.
     */
    final int DIALOG_PAY = 11;
    final int DIALOG_CHANGE_PLAN = 12;
    final int DIALOG_OFFER = 10;

    RoundedImageView poemCover;
    View poemCoverMask;
    TextView titleView;
    TextView textView;
    CircleImageView authorAvatar;
    TextView authorName;

    ImageView promoIcon;
    TextView promoNameView;
    TextView promoDaysView;

    Book2 poem;
    /**
     * The plan being paid for; it is replaced when the user confirms a change of plan, and its id
     * is sent with either payment.
     */
    Promotion promotion;
    /**
     * Active plans the user owns, rebuilt on every have-promotions response.
     */
    ArrayList<Promotion> promotions;

    /**
     * Mirrors the offer checkbox; checkOffer reads it before any payment starts.
     */
    boolean offerAccepted;

    CustomFontCheckBox offerCheckBox;

    /**
     * Holds the last dialog built, so the shared button listener can close it.
     */
    AlertDialog promoDialog2;

    ApiRequest havePromotionsRequest;
    ApiRequest usePromotionRequest;
    ApiRequest cardPaymentRequest;

    ActivityChoiceTypePayBinding binding;

    RecyclerView promotionsList;

    /**
     * Returns true when the offer is accepted. Otherwise it shows the offer dialog and returns
     * false, so callers stop before paying.
     */
    private boolean checkOffer() {
        if (!offerAccepted) {
            showDialog(null, DIALOG_OFFER);
            return false;
        }

        return true;
    }

    private void initViews() {
        poemCover = findViewById(R.id.promoPoemCover);
        poemCoverMask = findViewById(R.id.promoPoemCoverMask);
        titleView = findViewById(R.id.promoPoemTvTitle);
        textView = findViewById(R.id.promoPoemTvText);
        authorAvatar = findViewById(R.id.promoPoemCvAuthorAvatar);
        authorName = findViewById(R.id.promoPoemTvAuthorName);

        promoIcon = findViewById(R.id.promoChoiceTypeIvPromoIcon);
        promoNameView = findViewById(R.id.promoChoiceTypeTvPromoName);
        promoDaysView = findViewById(R.id.promoChoiceTypeTvPromoDays);

        promotionsList = findViewById(R.id.promoChoiceTypeRvHavePromotion);

        offerCheckBox = findViewById(R.id.promoChoiceTypeCbOffer);

        // The listener keeps offerAccepted in step with later taps; the line after it reads the
        // starting state, which the listener does not report.
        offerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                offerAccepted = isChecked;
            }
        });

        offerAccepted = offerCheckBox.isChecked();

        // Sent before the extras are checked, so the owned list loads while the poem and plan are
        // being bound.
        requestHavePromotions();

        // Both extras are needed; Book2 and Promotion are built from their raw JSON strings.
        if (getIntent().hasExtra("poemJson") && getIntent().hasExtra("promotionJson")) {
            poem = new Book2(getIntent().getStringExtra("poemJson"));
            promotion = new Promotion(getIntent().getStringExtra("promotionJson"));

            bindPoem(poem);
            bindPromotion();
        } else {
            finish();
        }
    }

    /**
     * A tapped plan of the same type as the chosen one offers to pay with it; a different type
     * offers to switch the chosen plan first. For example, if a type A plan is chosen and the user
     * taps an owned type A plan, DIALOG_PAY opens.
     */
    private void onPromotionSelected(Promotion p) {
        if (checkOffer()) {
            if (p.getType().equals(promotion.getType())) {
                showDialog(p, DIALOG_PAY);
            } else {
                showDialog(p, DIALOG_CHANGE_PLAN);
            }
        }
    }

    /**
     * Same two looks as in Choice: white text over a shown cover and mask, or black text with a
     * grey author name when both are GONE.
     */
    private void applyPoemStyle(Book2 b) {
        int white = getResources().getColor(R.color.white);
        int black = getResources().getColor(R.color.black);
        int cool_grey = getResources().getColor(R.color.cool_grey);

        if (b.isHasCover()) {
            poemCover.setVisibility(View.VISIBLE);
            poemCoverMask.setVisibility(View.VISIBLE);
            titleView.setTextColor(white);
            textView.setTextColor(white);
            authorName.setTextColor(white);
        } else {
            poemCover.setVisibility(View.GONE);
            poemCoverMask.setVisibility(View.GONE);
            titleView.setTextColor(black);
            textView.setTextColor(black);
            authorName.setTextColor(cool_grey);
        }
    }

    /**
     * Avatar and cover load with disk cache only and RGB_565 decoding; the cover is skipped when
     * the poem has none.
     */
    private void bindPoem(Book2 b) {
        titleView.setText(b.getTitle());
        textView.setText(b.getText());
        authorName.setText(b.getUser().getName());
        ImageLoader.getInstance().displayImage(b.getUser().getAvatarUrl(), authorAvatar, new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_avatar)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build());

        if (b.isHasCover()) {
            ImageLoader.getInstance().displayImage(b.getCoverUrl(), poemCover, new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.cover_preload_white)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build());
        }

        applyPoemStyle(b);
    }

    private void bindPromotion() {
        ImageLoader.getInstance().displayImage(promotion.getLogoUrl(), promoIcon);
        promoNameView.setText(promotion.getDisplayName());
        // getDays holds the count as text, and Integer.parseInt turns it into the number that
        // picks the plural form and fills the format. For example, "5" gives the days plural for
        // 5. A non-numeric value throws NumberFormatException.
        promoDaysView.setText(getResources().getQuantityString(R.plurals.days, Integer.parseInt(promotion.getDays()), Integer.parseInt(promotion.getDays())));
    }

    /**
     * Builds one layout for all three modes. p is used only by DIALOG_CHANGE_PLAN, and the offer
     * dialog passes null.
     */
    private void showDialog(final Promotion p, final int dialogType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        View view = getLayoutInflater().inflate(R.layout.promo_change_type_view, null, false);
        final TextView promoAnotherTvTitle = view.findViewById(R.id.promoAnotherTvTitle);
        final TextView promoAnotherTvMessage = view.findViewById(R.id.promoAnotherTvMessage);
        final Button promoAnotherBtnSubmit = view.findViewById(R.id.promoAnotherBtnSubmit);
        final Button promoAnotherBtnCancel = view.findViewById(R.id.promoAnotherBtnCancel);

        switch (dialogType) {
            case DIALOG_PAY:
                promoAnotherTvTitle.setText(R.string.pay);
                promoAnotherTvMessage.setText(R.string.confirmationPayUsePromoMsg);
                promoAnotherBtnSubmit.setText(R.string.toPay);
                break;
            case DIALOG_CHANGE_PLAN:
                promoAnotherTvTitle.setText(R.string.chooseAnotherPlan);
                // The plan name is inserted into an HTML string resource and rendered with
                // Html.fromHtml, so markup in the resource shows as styling.
                promoAnotherTvMessage.setText(Html.fromHtml(String.format(getResources().getString(R.string.promoChooseAnotherPlanMessage), p.getDisplayName())));
                promoAnotherBtnSubmit.setText(Html.fromHtml(String.format(getResources().getString(R.string.changeTo), p.getDisplayName())));
                break;
            // The offer notice has no title or cancel button; its only button just closes it.
            case DIALOG_OFFER:
                promoAnotherTvTitle.setVisibility(View.GONE);
                promoAnotherBtnCancel.setVisibility(View.GONE);
                promoAnotherTvMessage.setText(R.string.promoPayPublicOfferContract2);
                promoAnotherBtnSubmit.setText(R.string.drawer_close);
                break;
        }

        // Shared by both buttons, but only submit acts. Pay spends the owned plan, change plan
        // swaps the chosen plan and rebinds it, and offer does nothing. Any tap then closes the
        // dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() ==  R.id.promoAnotherBtnSubmit) {
                    switch (dialogType) {
                        case DIALOG_PAY:
                            useOwnedPromotion();
                            break;
                        case DIALOG_CHANGE_PLAN:
                            // Replaces the plan that later payments send; the owned list is not
                            // reloaded.
                            promotion = p;
                            bindPromotion();
                            break;
                    }
                }

                if (promoDialog2 != null) {
                    promoDialog2.cancel();
                }
            }
        };

        promoAnotherBtnSubmit.setOnClickListener(listener);
        promoAnotherBtnCancel.setOnClickListener(listener);

        builder.setView(view);
        promoDialog2 = builder.create();

        // A transparent window background lets the inflated layout draw its own shape.
        Window window = promoDialog2.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        if (promoDialog2 != null) {
            promoDialog2.show();
        }
    }

    /**
     * After the base class handles the cancel, puts the inherited card list view model back into
     * the binding and reattaches the card picker list.
     */
    @Override
    public void onPurchaseCancelled() {
        super.onPurchaseCancelled();
        binding.setViewModel(listViewModel);
        bindRecyclerView(listViewModel, binding.cardPicker.cardsList);
    }

    /**
     * Loads the user's owned poem plans, keeping those Promotion.parseActive returns. Each
     * response installs a new adapter, and failures leave the list as it was.
     */
    public void requestHavePromotions() {
        String url = "https://www.books-app.example/api/have_promotions/poem";
        havePromotionsRequest = new ApiRequest(new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call client, String json) {
                Log.e("havePromotionRequest", json);
                JsonParser parse = new JsonParser();
                JsonObject object = parse.parse(json).getAsJsonObject();
                JsonObject o = object.getAsJsonObject("data");
                JsonArray array = o.getAsJsonArray("promotions");


                promotions = Promotion.parseActive(array);

                promotionsList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                // The parameter named promotion hides the field; the field changes only when a
                // change of plan is confirmed.
                promotionsList.setAdapter(new PromotionListAdapter(promotions, new PromotionClickListener() {
                    @Override
                    public void onItemReceived(Promotion promotion) {
                        onPromotionSelected(promotion);
                    }
                }));
                promotionsList.setNestedScrollingEnabled(false);
            }

            @Override
            public void onFailure(ApiResponse response, Call client, String message) {

            }
        });

        havePromotionsRequest.send(url, promoNameView, this);
    }

    /**
     * Spends an owned plan on this poem, sending the chosen plan's id with the poem as the target.
     * On success the result is routed and the owned list reloaded; failures are only logged.
     */
    public void useOwnedPromotion() {
        String url = "https://www.books-app.example/api/pay_android_promotion_use_my";
        usePromotionRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse response, Call client, String message) {
                Log.e("promotionUseMyRequest", message);
            }

            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call client, String json) {
                Log.e("promotionUseMyRequest", json);

                onPurchaseResult(response);
                requestHavePromotions();
            }
        });

        usePromotionRequest.addParam("promotion_id", promotion.getId());
        usePromotionRequest.addParam("promoted_id", poem.getId());
        usePromotionRequest.addParam("promoted_type", "poem");
        usePromotionRequest.send(url, promoNameView, this);
    }

    /**
     * The three checks run one after another, each comparing exact text. "content in process"
     * opens PromoStatus for the poem, and the waiting-for-confirmation message opens Success with
     * the plan. An error opens Fail with the message and target. Each of these closes this screen.
     */
    @Override
    public void onPurchaseResult(ApiResponse response) {
        if (response.getMessage().equals("content in process")) {
            startActivity(new Intent(getApplicationContext(), PromoStatus.class).putExtra("poemId", poem.getId()));
            finish();
        }

        if (response.getMessage().equals("successfully. wait for confirmation")) {
            startActivity(new Intent(getApplicationContext(), Success.class)
                    .putExtra("promo", true)
                    .putExtra("promotionJson", promotion.getRawJson()));
            finish();
        }

        if (response.isError()) {
            startActivity(new Intent(getApplicationContext(), Fail.class)
                    .putExtra("promo", true)
                    .putExtra("errorMsg", response.getMessage())
                    .putExtra("promoted_id", poem.getId())
                    .putExtra("promoted_type", "poem"));
            finish();
        }
    }

    /**
     * Dispatches by view id. The plan-change control goes back to the previous screen, where
     * another plan can be picked.
     */
    public void onClickListener(View v) {
        switch (v.getId()) {
            case R.id.promoChoiceTypeBtnBack:
                onBackPressed();
                break;
            case R.id.promoChoiceTypeTvOfferLegacy:
                startActivity(new Intent(getApplicationContext(), DocumentationWithListActivity.class)
                        .putExtra("abbreviation", "public_offer")
                        .putExtra("title", getString(R.string.aboutAppPublicOffer)));
                break;
            // Only after the offer check passes: with cards loaded, the picker is shown through
            // showCards; with none, the web payment screen opens with the plan and target.
            case R.id.promoChoiceTypeRlPayBankCard:
                if (checkOffer()) {
                    if (listViewModel.getCards() != null && !listViewModel.getCards().isEmpty()) {
                        listViewModel.showCards.set(true);
                    } else {
                        startActivity(new Intent(this, GoodWebPromo.class)
                                .putExtra("promotionJson", promotion.getRawJson())
                                .putExtra("promoted_id", poem.getId())
                                .putExtra("promoted_type", "poem"));
                    }
                }
                break;
            case R.id.promoChoiceTypeTvBtnPromoChange:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_choice_type_pay_poem);

        ImageLoaderSetup.initImageLoader(getApplicationContext());

        initViews();
        // Binds the card picker once at start by reusing the cancel handler.
        onPurchaseCancelled();
    }

    /**
     * Pays for the chosen plan with the picked card. onPaymentFinished runs on both outcomes,
     * before any result is routed.
     */
    @Override
    public void onSubscriptionSelected(BankCard bankCard) {
        String url = "https://www.books-app.example/api/pay_android_promotion_use_card";
        cardPaymentRequest = new ApiRequest(new ResponseCallback() {
            @Override
            public void onFailure(ApiResponse response, Call client, String message) {
                Log.e("payCardPromotionRequest", message);
                listViewModel.onPaymentFinished();
            }

            @Override
            public void onSuccess(JSONObject result, ApiResponse response, Call client, String json) {
                Log.e("payCardPromotionRequest", json);
                listViewModel.onPaymentFinished();
                onPurchaseResult(response);
            }
        });

        cardPaymentRequest.addParam("card_id", bankCard.getId());
        cardPaymentRequest.addParam("promotion_id", promotion.getId());
        cardPaymentRequest.addParam("promoted_id", poem.getId());
        cardPaymentRequest.addParam("promoted_type", "poem");

        // getCountry gives the default locale's country code, so a "UA" locale becomes "ua" and
        // adds currency UAH. Any other country, or an empty code, sends no currency.
        String lang = Locale.getDefault().getCountry();

        // users in Ukraine pay in hryvnia
        if (lang != null) {
            switch (lang.toLowerCase()) {
                case "ua": {
                    cardPaymentRequest.addParam("currency", "UAH");
                }
            }
        }

        cardPaymentRequest.send(url, promoNameView, this);
    }
}
