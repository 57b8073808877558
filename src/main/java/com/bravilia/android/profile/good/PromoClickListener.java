package com.bravilia.android.profile.good;

/**
 * Button action of the confirm dialog shown by BaseActivity.showPromoDialog.
 */
public interface PromoClickListener {
    void onClick();
}
