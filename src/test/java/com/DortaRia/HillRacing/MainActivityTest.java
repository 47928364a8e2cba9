package com.DortaRia.HillRacing;

import static com.DortaRia.HillRacing.Shop.finishTasks;
import static com.DortaRia.HillRacing.Shop.messages;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The text expected after the method name when a call comes before the service connects.
     */
    static final String NOT_CONNECTED = "Not connected, please check Internet connection and try again.";
    InAppBillingService store;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    // The service connects once the main looper runs: until finishTasks(), the activity is not connected.
    @Before public void start() {
        // A new store per test, so catalog entries and held purchases never carry from one test
        // into the next.
        store = Shop.bindStore();
        // The catalog is a LinkedHashMap, so these two products keep this order in later price
        // messages.
        store.catalog.put("coins_200000_1", "$0.99");
        store.catalog.put("coins_500000_1", "$1.99");
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.create().get();
    }

    /**
     * Returns the buy screen the activity started for result, or null when none was started.
     */
    IntentForResult buy(String sku) throws InterruptedException {
        activity.purchase(sku);
        finishTasks();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test public void startBindsTheStoreAndDestroyUnbindsIt() throws InterruptedException {
        finishTasks();
        assertSame(store, activity.mService);
        controller.destroy();
        // Exactly one unbound connection after destroy shows that the binding made during create
        // was released.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test public void initBeforeConnectRestoresHeldPurchasesOnConnect() throws InterruptedException {
        // pay holds these purchases in the store as if bought earlier; nothing reaches the
        // activity yet.
        store.pay("coins_200000_1");
        store.pay("coins_500000_1");
        activity.init();
        assertTrue(messages().isEmpty());
        finishTasks();
        assertEquals(asList("Shared.PurchaseRestored: coins_200000_1", "Shared.PurchaseRestored: coins_500000_1"), messages());
    }

    @Test public void getProductsSendsEachPriceThenLoaded() throws InterruptedException {
        finishTasks();
        activity.getProducts();
        finishTasks();
        // Each price message is sku, newline, price, in catalog order. CoinPricesLoaded carries an
        // empty message on success.
        assertEquals(asList("Shared.SetCoinPrice: coins_200000_1\n$0.99", "Shared.SetCoinPrice: coins_500000_1\n$1.99",
                "Shared.CoinPricesLoaded: "), messages());
    }

    @Test public void paidPurchaseIsReported() throws InterruptedException {
        finishTasks();
        IntentForResult buyScreen = buy("coins_500000_1");
        assertEquals(1888, buyScreen.requestCode);
        // The buy screen is the PURCHASE intent built by the store's getBuyIntent, with the sku as
        // an extra.
        assertEquals("coins_500000_1", buyScreen.intent.getStringExtra("sku"));
        // pay both holds the purchase and builds the paid reply, with RESPONSE_CODE 0 and the
        // purchase data.
        shadowOf(activity).receiveResult(buyScreen.intent, Activity.RESULT_OK, store.pay("coins_500000_1"));
        assertEquals(asList("Shared.PurchaseSuccess: coins_500000_1"), messages());
    }

    @Test public void notConnectedFailsGetProductsAndPurchase() {
        // finishTasks is never called here, so the service is not yet connected and both calls
        // must fail straight away.
        activity.getProducts();
        activity.purchase("coins_200000_1");
        assertEquals(asList("Shared.CoinPricesLoaded: " + NOT_CONNECTED, "Shared.PurchaseFailed: " + NOT_CONNECTED), messages());
    }

    @Test public void purchaseFailsWhenCancelledRefusedOrNotPaid() throws InterruptedException {
        finishTasks();
        // A cancelled result is expected to give PurchaseWasCancelled with an empty message.
        shadowOf(activity).receiveResult(buy("coins_200000_1").intent, Activity.RESULT_CANCELED, null);
        // RESULT_OK with RESPONSE_CODE 7 still fails, because only code 0 counts as paid.
        shadowOf(activity).receiveResult(buy("coins_200000_1").intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        // coins_1_1 is not in the catalog, so getBuyIntent answers code 4 and no buy screen
        // starts.
        assertEquals(null, buy("coins_1_1"));
        assertEquals(asList("Shared.PurchaseWasCancelled: ", "Shared.PurchaseFailed: Non-zero RESPONSE_CODE",
                "Shared.PurchaseFailed: getBuyIntent failed: 4"), messages());
    }
}
