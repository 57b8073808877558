// Test stand-in for the Play Store billing service (Google Play is not rebuilt); only tests bind it.
package com.bravilia.android.profile.good;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the Play Store's billing service (none runs here): it lists the Pro plans, owns the
 * subscriptions a test gives it, and hands out a buy intent. Its purchases carry no valid signature.
 */
public class PlayBilling extends IInAppBillingService.Stub {

    final List<String> owned = new ArrayList<>();    // product ids of owned subscriptions

    /** makes this the service that the billing library binds to */
    PlayBilling install() {
        // Registers this binder with Robolectric's application shadow for the billing bind intent
        // aimed at com.android.vending, so binding with that intent connects here. Tests call it
        // before building a screen that binds.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), this);
        return this;
    }

    /**
     * Builds one purchase JSON: token "token-" plus the id, purchaseState 0, auto-renewing, and
     * the app's package name. The id is inserted unescaped, so it must contain no quote
     * characters.
     */
    static String purchase(String productId) {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId
                + "\",\"purchaseState\":0,\"autoRenewing\":true,\"packageName\":\"com.bravilia.android\"}";
    }

    /**
     * Every reply Bundle starts from here with RESPONSE_CODE 0, the billing API's OK code.
     */
    static Bundle answer() {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        return b;
    }

    @Override
    public int isBillingSupported(int version, String pkg, String type) {
        // Billing is reported as supported for every version and type.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
        // Each plan row holds a product id, an ISO-8601 period and a dollar price. Only ids named
        // in the request's ITEM_ID_LIST are returned, and that list must be present.
        // price_amount_micros is the price times one million, cast to a long.
        String[][] plans = {{"pro1month", "P1M", "2.99"}, {"pro6month", "P6M", "14.99"}, {"pro1year", "P1Y", "26.99"}};
        ArrayList<String> details = new ArrayList<>();
        for (String[] p : plans)
            if (skus.getStringArrayList("ITEM_ID_LIST").contains(p[0]))
                details.add("{\"productId\":\"" + p[0] + "\",\"type\":\"subs\",\"title\":\"Pro\",\"description\":\"Pro\",\"price\":\"$"
                        + p[2] + "\",\"price_currency_code\":\"USD\",\"price_amount_micros\":" + (long) (Double.parseDouble(p[2]) * 1e6)
                        + ",\"subscriptionPeriod\":\"" + p[1] + "\"}");
        Bundle b = answer();
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
        Bundle b = answer();
        // The buy intent is an immutable PendingIntent around an empty Intent. The test then
        // delivers the purchase result itself through onActivityResult.
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int version, String pkg, String type, String token) {
        ArrayList<String> ids = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // Only the subs type lists owned ids; any other type gets three empty lists. Each owned id
        // adds its purchase JSON and an empty signature, at the same index in all three lists.
        if (type.equals("subs")) for (String id : owned) {
            ids.add(id);
            data.add(purchase(id));
            signatures.add("");
        }
        Bundle b = answer();
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int version, String pkg, String token) {
        return 0;
    }

    @Override
    public int stub(int version, String pkg, String type) {
        return 0;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int version, String pkg, List<String> old, String sku, String type, String payload) {
        // Replacement buys ignore the old skus and answer as getBuyIntent does.
        return getBuyIntent(version, pkg, sku, type, payload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int version, String pkg, String sku, String type, String payload, Bundle extra) {
        // Extra-params buys ignore the extra Bundle and answer as getBuyIntent does.
        return getBuyIntent(version, pkg, sku, type, payload);
    }

    @Override
    public Bundle getPurchaseHistory(int version, String pkg, String type, String token, Bundle extra) {
        // Purchase history answers with the OK code and no lists.
        return answer();
    }

    @Override
    public int isBillingSupportedExtraParams(int version, String pkg, String type, Bundle extra) {
        return 0;
    }
}
