/*
 * Supplies static data-binding adapters that turn string, boolean and object values from layouts
 * into view state: icons and visibility from flags, text and colours, avatars and covers shown
 * through the shared image loader, drawer state and listeners, spinner setup and payment widgets.
 * Colours, strings and drawables that are used again and again are loaded on the first call that
 * needs them, kept in static fields and reused by later calls. Every image adapter initialises the
 * image loader from the application before it displays anything. Several flags arrive as strings,
 * and "true" in any case or "1" counts as set.
 */
package com.bravilia.android.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.databinding.BindingAdapter;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.bravilia.android.R;
import com.bravilia.android.objects.BookDetail;
import com.bravilia.android.objects.UserProfile2;
import com.bravilia.android.support.custom.CustomFontCheckBox;

import unnamed.DrawerStateViewModel;
import unnamed.NavigationHeaderBinding;
import unnamed.SpinnerAdapter;
import unnamed.SpinnerHolder;

public class BindingAdapters {

    /**
     * The own user id is re-read from the stored "id" on every call to setMyButton, so a change
     * of account is seen without a process restart.
     */
    private static String myUserId;

    /**
     * Prefix label and its colour for setAgeStatus, loaded together on its first call with a set
     * flag; ageLabel stays null until then and is the only guard for both.
     */
    private static String ageLabel;
    private static int ageLabelColor;

    /**
     * Follow-button resources, all six loaded in one pass by setFollowState while subscribeText is
     * still null, so that one field guards the whole group.
     */
    private static Drawable subscribeDrawable;
    private static Drawable unsubscribeDrawable;
    private static String subscribeText;
    private static String unfollowText;
    private static int subscribeTextColor;
    private static int unfollowTextColor;

    /**
     * Text colours for setHasCover; both are loaded again whenever either one still holds zero.
     */
    private static int darkTextColor;
    private static int lightTextColor;

    /**
     * Loaded on the first checked call of setDrawerCheckedBackground and used only as the template
     * for per-view copies.
     */
    private static Drawable drawerPressedDrawable;

    /**
     * A null listener leaves any listener already on the field in place rather than clearing it.
     */
    @BindingAdapter(value = {"android:addKeyListener"})
    public static void setKeyListener(EditText editText, View.OnKeyListener listener) {
        if (listener != null) {
            editText.setOnKeyListener(listener);
        }
    }

    /**
     * Hides the button when the profile's id equals the stored "id" and shows it otherwise. The
     * stored id defaults to an empty string, so with no stored id only a profile whose id is empty
     * is hidden. A null profile leaves visibility as it was.
     */
    @BindingAdapter(value = {"android:isMyButton"})
    public static void setMyButton(Button button, UserProfile2 value) {

        if (value == null)
            return;

        myUserId = GlobalApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("id", "");

        if (value.getId().equals(myUserId)) {
            button.setVisibility(View.GONE);
        }else {
            button.setVisibility(View.VISIBLE);
        }
    }

    @BindingAdapter(value = {"android:isLikedBlog"})
    public static void setLikedBlog(ImageView imageView, String value) {
        // Boolean.valueOf(null) and "1".equalsIgnoreCase(null) are both false, so null shows the
        // unliked icon; "true", "TRUE" and "1" all show the pressed one.
        boolean res = Boolean.valueOf(value) || "1".equalsIgnoreCase(value);
        if(imageView!=null) {
            if (res) {
                imageView.setImageResource(R.drawable.ic_like_blog_red_press_25_22);
            } else {
                imageView.setImageResource(R.drawable.ic_like_blog_red_25_23);
            }
        }
    }

    @BindingAdapter(value = {"android:isBookmarked"})
    public static void setBookmarked(ImageView imageView, String value) {
        // Same rule as setLikedBlog: "true" in any case or "1" means bookmarked, and anything
        // else, null included, does not.
        boolean res = Boolean.valueOf(value) || "1".equalsIgnoreCase(value);
        if(imageView!=null) {
            if (res) {
                imageView.setImageResource(R.drawable.ic_bookmark_red_15_20);
            } else {
                imageView.setImageResource(R.drawable.ic_bookmark_grey_15_20);
            }
        }
    }

    /**
     * With a cover, text turns white and an image view is shown; without one, text turns black and
     * an image view is gone. Views of other types are left unchanged.
     */
    @BindingAdapter(value = {"android:isHasCover"})
    public static void setHasCover(View view, boolean value) {
        if (lightTextColor == 0 || darkTextColor == 0) {
            lightTextColor = GlobalApplication.getAppContext().getResources().getColor(R.color.white);
            darkTextColor = GlobalApplication.getAppContext().getResources().getColor(R.color.black);
        }
        if (value) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(lightTextColor);
            } else if (view instanceof ImageView) {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(darkTextColor);
            } else if (view instanceof ImageView) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the exact string "1" counts as followed, so "true" shows the subscribe state. Any other
     * non-null value shows subscribe, and null leaves the button unchanged.
     */
    @BindingAdapter(value = {"android:isFollow"})
    public static void setFollowState(Button button, String state) {
        if (state == null)
            return;

        if (subscribeText == null) {
            subscribeDrawable = GlobalApplication.getAppContext().getResources().getDrawable(R.drawable.users_list_page_btn_subscribe);
            unsubscribeDrawable = GlobalApplication.getAppContext().getResources().getDrawable(R.drawable.users_list_page_btn_un_subscribe);
            subscribeTextColor = GlobalApplication.getAppContext().getResources().getColor(R.color.home_page_content_text);
            unfollowTextColor = GlobalApplication.getAppContext().getResources().getColor(R.color.white);
            subscribeText = GlobalApplication.getAppContext().getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorSubscribe);
            unfollowText = GlobalApplication.getAppContext().getResources().getString(R.string.homePageContentBlockPopularAuthorsBtnAuthorUnFollow);
        }

        if (state.equals("1")) {
            // A new Drawable is built from the cached one's constant state for each button, so no
            // two buttons hold the same Drawable instance.
            button.setBackground(unsubscribeDrawable.getConstantState().newDrawable());
            button.setTextColor(unfollowTextColor);
            button.setText(unfollowText);
        } else {
            button.setBackground(subscribeDrawable.getConstantState().newDrawable());
            button.setTextColor(subscribeTextColor);
            button.setText(subscribeText);
        }
    }

    /**
     * The label is put in front of whatever text the view holds at the time of the call. A false
     * or null flag leaves the text untouched.
     */
    @BindingAdapter(value = {"android:ageStatusBlog"})
    public static void setAgeStatus(TextView textView, String value) {
        boolean res = Boolean.valueOf(value) || "1".equalsIgnoreCase(value);

        if (res) {
            if(ageLabel == null) {
                ageLabel = GlobalApplication.getAppContext().getResources().getString(R.string.age18);
                ageLabelColor = GlobalApplication.getAppContext().getResources().getColor(R.color.cool_grey_two);
            }
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(ageLabel).append(" ").append(textView.getText());

            final ForegroundColorSpan fcs2 = new ForegroundColorSpan(ageLabelColor);
            // Only the label is coloured. For a label of length 3 the span covers indices 0 to 2,
            // and the space and the old text keep their own colour. With EXCLUSIVE_EXCLUSIVE, text
            // inserted at either edge of the span does not take the colour.
            sb.setSpan(fcs2, 0, ageLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(sb);
        }
    }

    @BindingAdapter(value = {"android:blogDate"})
    public static void setBlogDate(TextView textView, String value) {
        textView.setText(DateFormatter.getInstance().formatTimeAgo(value, GlobalApplication.getAppContext()));
    }

    @BindingAdapter(value = {"android:numToK"})
    public static void setNumToK(TextView textView, String value) {
        textView.setText(NumberFormatter.getInstance().formatCompact(value));
    }

    /**
     * A null last-visit value leaves visibility as it was; otherwise the view is shown only when
     * DateFormatter reports the time as online.
     */
    @BindingAdapter(value = {"android:setOnline"})
    public static void setOnline(View view, String lastVisit) {
        if (lastVisit == null)
            return;
        boolean online = DateFormatter.getInstance().isOnline(lastVisit);
        if (online)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * The placeholder avatar covers loading, an empty URL and failure. The result fades in over
     * 300 ms and is cached on disk but not in memory.
     */
    @BindingAdapter(value = {"android:setAvatarImageUrl"})
    public static void setAvatarImageUrl(ImageView image, String url) {

        ImageLoaderSetup.initImageLoaderFromApp();

        // Clearing first means a reused view never shows the previous image while the new request
        // runs.
        image.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(
                url
                , image
                , new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.empty_avatar)
                        .showImageForEmptyUri(R.drawable.empty_avatar)
                        .showImageOnFail(R.drawable.empty_avatar)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build()
        );
    }

    /**
     * Unlike setAvatarImageUrl, this sets no loading placeholder and no fade, and it also caches
     * in memory, so showing the same URL again can come from memory.
     */
    @BindingAdapter(value = {"android:setAvatarImageUrlNoAnimation"})
    public static void setAvatarImageUrlNoAnimation(ImageView image, String url) {

        ImageLoaderSetup.initImageLoaderFromApp();

        image.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(
                url
                , image
                , new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.empty_avatar)
                        .showImageOnFail(R.drawable.empty_avatar)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build()
        );

    }

    @BindingAdapter(value = {"android:drawerCheckMenu"})
    public static void setDrawerCheckedBackground(View view, boolean isChecked) {
        if(isChecked) {
            // Every checked drawer item gets its own copy of one cached Drawable. A false value
            // leaves the current background unchanged.
            if(drawerPressedDrawable==null){
                drawerPressedDrawable = GlobalApplication.getAppContext().getResources().getDrawable(R.drawable.drawer_btn_pressed);
            }
            view.setBackground(drawerPressedDrawable.getConstantState().newDrawable());
        }
    }

    /**
     * Listeners are added, not replaced, so each call with a non-null listener registers one more
     * on the layout.
     */
    @BindingAdapter(value = {"android:addListenerBind"})
    public static void setDrawerListener(DrawerLayout drawerLayout, DrawerLayout.SimpleDrawerListener listener) {
        if (listener != null) {
            drawerLayout.addDrawerListener(listener);
        }
    }

    /**
     * Expects the navigation view to have a header at index 0. The view model is set on that
     * header's binding exactly as given.
     */
    @BindingAdapter(value = {"android:inflateDrawerVM"})
    public static void bindDrawerState(NavigationView navigationView, DrawerStateViewModel viewModel) {
        NavigationHeaderBinding headerBinding = NavigationHeaderBinding.bind(navigationView.getHeaderView(0));
        if (headerBinding != null) {
            headerBinding.setViewModel(viewModel);
        }
    }

    /**
     * Both directions use Gravity.START, so the drawer has to sit on the start edge for this to
     * move it.
     */
    @BindingAdapter(value = {"android:isOpenDrawer"})
    public static void setDrawerOpen(DrawerLayout drawerLayout, boolean value) {
        if (value) {
            drawerLayout.openDrawer(Gravity.START);
        } else {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @BindingAdapter(value = {"android:scrollBarDrawer"})
    public static void setNavigationViewFlag(NavigationView view, boolean value) {
        if (view != null) {
            // The first child of a NavigationView is taken as the Material menu list, so the
            // scroll bar setting acts on the menu list and not on the outer view.
            NavigationMenuView navigationMenuView = (NavigationMenuView) view.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(value);
            }
        }
    }

    @BindingAdapter(value = {"android:setImg"})
    public static void setImg(View view, int resId) {
        // A resource id of 0 is ignored, and so are views that are not ImageViews.
        if (resId != 0 && view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
    }

    @BindingAdapter(value = {"android:setBlogAttaches"})
    public static void setBlogAttaches(LinearLayout linearLayout, BookDetail blog) {

        // All children are removed first, so binding again rebuilds the row instead of adding to
        // it. A null blog or a null attachment list leaves the row empty.
        linearLayout.removeAllViews();

        if (blog != null && blog.getAttachments() != null) {
            // One rounded thumbnail view is created and added per attachment, in list order, and
            // that attachment's thumbnail URL is loaded into it.
            for (int i = 0; i < blog.getAttachments().size(); i++) {
                RoundedImageView img = new RoundedImageFactory().createRoundedImageView(linearLayout.getContext());
                linearLayout.addView(img);
                ImageLoaderSetup.initImageLoaderFromApp();
                ImageLoader.getInstance().displayImage(
                        blog.getAttachments().get(i).getThumbUrl()
                        , img
                        , new DisplayImageOptions.Builder()
                                .cacheInMemory(false)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build());
            }
        }
    }

    @BindingAdapter(value = {"android:counter"})
    public static void setCounter(TextView textView, String value) {
        // Text shows only for a non-null value other than "0". "0" is still written into the view
        // before it is hidden, while null hides the view and leaves the old text in place.
        if (value != null) {
            textView.setText(value);
            if (!value.equals("0")) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a new adapter from the holder's items on each call, then applies the holder's
     * selection and after that attaches its listener. A null spinner or holder does nothing.
     */
    @BindingAdapter(value = {"android:setUpSpinnerHolder"})
    public static void setUpSpinnerHolder(Spinner spinner, SpinnerHolder holder) {
        if (spinner != null && holder != null) {
            SpinnerAdapter adapter = new SpinnerAdapter(
                    spinner.getContext(),
                    R.layout.spinner_text,
                    holder.getItems()
            );
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(holder.getSelection());
            spinner.setOnItemSelectedListener(holder.getOnItemSelectedListener());
        }
    }

    /**
     * An empty URL or a failed load shows the empty cover image. No loading placeholder is set, so
     * the cleared view stays blank until the cover arrives or fails.
     */
    @BindingAdapter(value = {"android:setBookCoverImageUrl"})
    public static void setBookCoverImageUrl(ImageView image, String url) {

        ImageLoaderSetup.initImageLoaderFromApp();

        image.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(
                url
                , image
                , new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.book_cover_empty)
                        .showImageOnFail(R.drawable.book_cover_empty)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build()
        );

    }

    /**
     * No fallback images are set, so an empty URL or a failed load leaves the cleared view blank.
     */
    @BindingAdapter(value = {"android:setPoemCoverImageUrl"})
    public static void setPoemCoverImageUrl(ImageView image, String url) {

        ImageLoaderSetup.initImageLoaderFromApp();

        image.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(
                url
                , image
                , new DisplayImageOptions.Builder()
                        .displayer(new FadeInBitmapDisplayer(300))
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build()
        );

    }

    @BindingAdapter(value = {"android:setPicPaySystem"})
    public static void setPicPaySystem(ImageView view, String system) {

        if (view == null)
            return;

        // The two known system names are compared after toLowerCase, so capitalisation does not
        // matter. Any other value, null included, shows the combined logo.
        if (system != null) {
            if (system.toLowerCase().equals("visa")) {
                view.setImageResource(R.drawable.ic_visa);
            } else if (system.toLowerCase().equals("mastercard")) {
                view.setImageResource(R.drawable.ic_mastercard);
            } else {
                view.setImageResource(R.drawable.logo_mastercard_visa);
            }
        } else {
            view.setImageResource(R.drawable.logo_mastercard_visa);
        }
    }

    @BindingAdapter(value = {"android:setDefaultPay"})
    public static void setDefaultPay(CustomFontCheckBox view, String paymentId) {
        android.util.Log.e("setDefaultPay", "dp=" + paymentId + " " + view);
        if (view == null)
            return;

        // Payment id "1" marks the default method: the box is checked and locked against clicks.
        // Any other id, and any value CacheCleaner.valueOrNull turns into null, leaves the box
        // unchecked and enabled.
        if (CacheCleaner.valueOrNull(paymentId) != null) {
            if (paymentId.equals("1")) {
                view.setClickable(false);
                view.setEnabled(false);
                view.setChecked(true);
            } else {
                view.setClickable(true);
                view.setEnabled(true);
                view.setChecked(false);
            }
        } else {
            view.setClickable(true);
            view.setEnabled(true);
            view.setChecked(false);
        }
    }

    @BindingAdapter(value = {"android:textOrHide"})
    public static void setTextOrHide(TextView view, String text) {
        // The text is cleared as well as hidden, so a reused view holds no stale text. A null text
        // is treated as empty.
        if(text == null || text.isEmpty()){
            view.setVisibility(View.GONE);
            view.setText("");
        }else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }
}
