// Stand-in for the Play Store's billing service: it answers from a catalog of products (sku to price),
// which whoever creates it fills, and from the purchases that it holds. It answers unpaid:
// nothing is held unless a test's own call to pay buys it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
    public final Map<String, String> catalog = new LinkedHashMap<>();
    private final Map<String, String> purchases = new LinkedHashMap<>(); // purchase token to sku
    private final Context context;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    @Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalog.containsKey(sku))
                details.add(new JSONObject(Map.of("productId", sku, "price", catalog.get(sku))).toString());
        return answer(0, "DETAILS_LIST", details);
    }

    @Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku))
            return answer(4, null, null);
        Bundle b = answer(0, null, null);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (Map.Entry<String, String> p : purchases.entrySet())
            data.add(purchaseData(p.getValue(), p.getKey()));
        return answer(0, "INAPP_PURCHASE_DATA_LIST", data);
    }

    @Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? 0 : 8;
    }

    /** Holds a purchase of sku and gives back what a paid buy screen returns. */
    public Intent pay(String sku) {
        String token = UUID.randomUUID().toString();
        purchases.put(token, sku);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token));
    }

    private static String purchaseData(String sku, String token) {
        return new JSONObject(Map.of("productId", sku, "purchaseToken", token)).toString();
    }

    private static Bundle answer(int responseCode, String listKey, ArrayList<String> list) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", responseCode);
        if (listKey != null)
            b.putStringArrayList(listKey, list);
        return b;
    }
}
