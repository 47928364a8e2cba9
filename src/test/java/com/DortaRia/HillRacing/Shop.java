/*
 * Runs MainActivity's billing calls from the command line. main runs this class's one test through
 * JUnit, prints any failure traces and exits with 0 or 1. The test splits the shop property into
 * words. Words containing = fill the store catalog before the activity is fully set up. Each other
 * word becomes an init, getProducts or purchase call, followed by finishTasks, and any buy screen
 * is answered as cancelled. bindStore, finishTasks and messages are shared with MainActivityTest.
 */
package com.DortaRia.HillRacing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric, plays Unity's scripts with the words of -Dshop
 * (sku=price for the store's catalog, then init, getProducts, purchase:sku) and prints the Unity messages.
 */
@RunWith(RobolectricTestRunner.class)
public class Shop {
    public static void main(String[] args) {
        // Going through JUnitCore gives the test its Robolectric runner, which a direct call from
        // main would not have.
        Result result = JUnitCore.runClasses(Shop.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Binds a new billing stand-in as the Play Store's service. */
    static InAppBillingService bindStore() {
        InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** Delivers what is posted to the main thread and lets every started AsyncTask finish. */
    static void finishTasks() throws InterruptedException {
        // The first idle runs posted work, such as a service connection, which may itself start
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after every
        // task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        // The second idle delivers what those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void run() throws InterruptedException {
        InAppBillingService store = bindStore();
        // With no property, trim and split give one empty word, which contains no =, so the loop
        // below throws unknown word.
        String[] words = System.getProperty("shop", "").trim().split("\\s+");
        // Splits at the first =, so "a=b=c" gives sku a the price "b=c". A repeated sku keeps the
        // later price.
        for (String word : words)
            if (word.contains("="))
                store.catalog.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        // setup() goes through create, start, resume and visible, unlike the tests, which call
        // create only.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        finishTasks();
        for (String word : words) {
            if (word.equals("init"))
                activity.init();
            else if (word.equals("getProducts"))
                activity.getProducts();
            else if (word.startsWith("purchase:"))
                activity.purchase(word.substring("purchase:".length()));
            else if (!word.contains("="))
                throw new IllegalArgumentException("unknown word: " + word);
            // Each word's work finishes before any buy screen is looked for, so a screen started
            // by a purchase is found here.
            finishTasks();
            IntentForResult buyScreen = shadowOf(activity).getNextStartedActivityForResult();
            if (buyScreen != null)
                shadowOf(activity).receiveResult(buyScreen.intent, Activity.RESULT_CANCELED, null);
        }
        // Destroy comes before printing, so anything logged during teardown is printed too.
        controller.destroy();
        messages().forEach(System.out::println);
    }

    /** The messages that MainActivity sent to Unity, in order. */
    static List<String> messages() {
        // Reads back, in logged order, the entries logged under the tag Unity.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
