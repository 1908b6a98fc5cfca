/*
 * Exercises BillingUtils against a BillingClient whose catalog and owned purchases each test seeds
 * through static helpers. Each test runs the main looper with idle() so that posted results arrive
 * before the asserts. The ids and tokens callbacks append a "call" marker and then each product id
 * or purchase token to the shared list got, so one assertion checks both how many callbacks ran
 * and what each one carried. setUp resets the client, closes BillingUtils' connection and blanks
 * three cached price strings, so readiness and prices from one test don't carry into the next.
 * Acknowledge outcomes are read back from the log under the analytics tag.
 */
package com.calvaza.android.util;

import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    private Activity activity;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingUtils.forceClose();
        // The chained assignment blanks three of the price fields; price_value_all_articles is not
        // touched here, and the test that reads it sets it first.
        BillingUtils.price_value_single_item = BillingUtils.price_value_all_guides
                = BillingUtils.price_value_all_inclusive = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Results are posted to the main looper; without running it, got would still be empty when
     * asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Pricing is in micros, millionths of the currency unit, so 4990000 stands for 4.99, with the
     * display text given separately.
     */
    private static ProductDetails subs(String id, long micros, String price) {
        return new ProductDetails(id, SUBS, list(new ProductDetails.SubscriptionOfferDetails(
                "offer", list(new ProductDetails.PricingPhase(micros, "USD", price)))), null);
    }

    /**
     * The one-time offer is fixed at 990000 micros shown as $0.99, which the price helpers store
     * as USD $0.99.
     */
    private static ProductDetails inapp(String id) {
        return new ProductDetails(id, INAPP, null, new ProductDetails.OneTimePurchaseOfferDetails(990000, "USD", "$0.99"));
    }

    private static Purchase purchase(int state, String token, String... products) {
        return new Purchase(Arrays.asList(products), state, token);
    }

    /**
     * Target of the method references for product queries: one "call" entry per callback, then the
     * ids in the order delivered.
     */
    private void ids(List<ProductDetails> list) {
        got.add("call");
        for (ProductDetails d : list) got.add(d.getProductId());
    }

    private void tokens(List<Purchase> list) {
        got.add("call");
        for (Purchase p : list) got.add(p.getPurchaseToken());
    }

    @Test
    public void querySkusListAnswersFromTheCatalog() {
        BillingClient.addCatalogProduct(inapp("item1"));
        BillingClient.addCatalogProduct(subs("sub1", 4990000, "$4.99"));
        // With the INAPP type, sub1 is left out as a subscription and x as absent from the
        // catalog, so a single callback carries only item1.
        BillingUtils.querySkusList(activity, this::ids, list("item1", "sub1", "x"), BillingUtils.SKU_TYPE.INAPP);
        idle();
        assertEquals(list("call", "item1"), got);
        assertTrue(BillingUtils.isReady());

        // After closing, the next query must reconnect by itself, which the ready state at the end
        // confirms.
        BillingUtils.forceClose();
        assertFalse(BillingUtils.isReady());
        BillingUtils.querySkusList(activity, this::ids, list("sub1"), BillingUtils.SKU_TYPE.SUBS);
        idle();
        assertEquals(list("call", "item1", "call", "sub1"), got);
        assertTrue(BillingUtils.isReady());
    }

    @Test
    public void initPricesSkipFreeOrZero() {
        BillingClient.addCatalogProduct(subs("com.calvaza.iwtmaster.cityguides", 4990000, "$4.99"));
        BillingClient.addCatalogProduct(subs("com.calvaza.iwtmaster.articles", 0, "$0.00"));
        BillingClient.addCatalogProduct(subs("com.calvaza.iwtmaster.cityguidesnarticles", 1, "Free"));
        BillingClient.addCatalogProduct(inapp("guide.paris"));
        BillingUtils.price_value_all_articles = "USD $1.99";
        // back to back, as at startup, before any client is ready
        BillingUtils.initSubscriptionsPrices(activity, this::ids);
        BillingUtils.initSingleItemPrice(activity, this::ids, "guide.paris");
        BillingUtils.initSingleItemPrice(activity, this::ids, "");
        idle();
        // The subscription callback adds a marker plus three ids (4 entries) and the single-item
        // one adds a marker plus guide.paris (2); the call with an empty id adds none, giving 6.
        assertEquals(6, got.size());
        // The price is stored as currency code, a space and the display text: 4990000 micros shown
        // as $4.99 becomes USD $4.99.
        assertEquals("USD $4.99", BillingUtils.price_value_all_guides);
        // The zero-micros phase leaves the value set before the calls untouched, and the phase
        // shown as Free leaves the inclusive price blank.
        assertEquals("USD $1.99", BillingUtils.price_value_all_articles);
        assertEquals("", BillingUtils.price_value_all_inclusive);
        assertEquals("USD $0.99", BillingUtils.price_value_single_item);
        // Entries from index 4 come from the single-item callback, so the subscription answer
        // arrived first although all three calls were queued together.
        assertEquals(list("call", "guide.paris"), got.subList(4, got.size()));
        // A product with neither a subscription offer nor a one-time offer formats as an empty
        // string.
        assertEquals("", BillingUtils.formatPriceSting(new ProductDetails("i", INAPP, null, null)));
    }

    @Test
    public void queryPurchasesListPerTypeAndOneCallbackForAll() {
        BillingClient.addOwnedPurchase(INAPP, purchase(PURCHASED, "in1", "item1"));
        BillingClient.addOwnedPurchase(SUBS, purchase(PURCHASED, "sub1", "s1"));
        // ALL queries both types but answers once, with in-app tokens before subscription tokens.
        BillingUtils.queryPurchasesList(activity, this::tokens, BillingUtils.SKU_TYPE.ALL);
        idle();
        assertEquals(list("call", "in1", "sub1"), got);

        got.clear();
        BillingUtils.queryPurchasesList(activity, this::tokens, BillingUtils.SKU_TYPE.INAPP);
        idle();
        BillingUtils.queryPurchasesList(activity, this::tokens, BillingUtils.SKU_TYPE.SUBS);
        idle();
        assertEquals(list("call", "in1", "call", "sub1"), got);
    }

    @Test
    public void launchPurchaseOnlyForACatalogProduct() {
        BillingClient.addCatalogProduct(inapp("item1"));
        BillingClient.addCatalogProduct(subs("sub1", 4990000, "$4.99"));
        BillingClient.addOwnedPurchase(INAPP, purchase(PURCHASED, "old", "item0"));
        // The null callback is accepted; the query serves only to bring the client to ready before
        // launching.
        BillingUtils.queryPurchasesList(activity, null, BillingUtils.SKU_TYPE.INAPP);
        idle();

        BillingUtils.BillingListResult listener = new BillingUtils.BillingListResult() {
            @Override
            public void onResult(BillingResult result, List<Purchase> purchases) {
                got.add(result.getResponseCode() + " " + purchases.size());
            }

            @Override
            public void onError(BillingResult result) {
            }
        };
        BillingUtils.launchPurchase(activity, listener, "unknown", BillingUtils.SKU_TYPE.INAPP);
        idle();
        // Neither an id missing from the catalog nor the ALL type reaches onResult; onError is
        // empty, so only onResult outcomes are recorded.
        BillingUtils.launchPurchase(activity, listener, "item1", BillingUtils.SKU_TYPE.ALL);
        idle();
        assertTrue(got.isEmpty());

        BillingUtils.launchPurchase(activity, listener, "item1", BillingUtils.SKU_TYPE.INAPP);
        idle();
        BillingUtils.launchPurchase(activity, listener, "sub1", BillingUtils.SKU_TYPE.SUBS);
        idle();
        // Each launch for a catalog product reports USER_CANCELED with no purchases, so the owned
        // item0 purchase never appears in a result.
        String canceled = BillingClient.BillingResponseCode.USER_CANCELED + " 0";
        assertEquals(list(canceled, canceled), got);
    }

    private List<String> events() {
        // Idles first so that events logged by posted tasks are included; the log keeps earlier
        // entries, so each call returns every event of the test so far.
        idle();
        List<String> out = new ArrayList<>();
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach(item -> out.add(item.msg));
        return out;
    }

    @Test
    public void acknowledgePurchaseNeedsAReadyClient() {
        List<Purchase> ps = list(purchase(PURCHASED, "t1", "a"), purchase(PENDING, "t2", "b"));
        ps.forEach(p -> BillingClient.addOwnedPurchase(INAPP, p));
        // Before any query has made the client ready, the call returns false and logs a single
        // fail event.
        assertFalse(BillingUtils.acknowledgePurchase(ps));
        assertEquals(list("upgrade_acknowledge_fail app=1"), events());

        BillingUtils.queryPurchasesList(activity, null, BillingUtils.SKU_TYPE.INAPP);
        idle();
        // only the PURCHASED one is acknowledged, and only while it is not yet
        assertTrue(BillingUtils.acknowledgePurchase(ps));
        assertTrue(BillingUtils.acknowledgePurchase(ps));
        // Across both ready calls there is exactly one ok event, with response code 0, after the
        // earlier fail event.
        assertEquals(list("upgrade_acknowledge_fail app=1", "upgrade_acknowledge_ok app=1 respCode=0"), events());
    }

    @Test
    public void getPurchaseVsHasPurchase() {
        Purchase p = purchase(PURCHASED, "t", "Guide.Paris", "extra");
        List<Purchase> ps = list(purchase(PURCHASED, "o", "other"), p);
        // getPurchase compares only each purchase's first product and ignores case, so Guide.Paris
        // matches but the second product, extra, does not.
        assertSame(p, BillingUtils.getPurchase(ps, "guide.paris"));
        assertNull(BillingUtils.getPurchase(ps, "extra"));
        // hasPurchase looks at every product but compares exactly, so extra is found while
        // guide.paris misses Guide.Paris.
        assertTrue(BillingUtils.hasPurchase(ps, "extra"));
        assertFalse(BillingUtils.hasPurchase(ps, "guide.paris"));
    }
}
