package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingUtilsTest {

    private static final String SUBS = BillingClient.ProductType.SUBS;
    private static final String INAPP = BillingClient.ProductType.INAPP;
    private Activity activity;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingUtils.forceClose();
        BillingUtils.price_value_single_item = "";
        BillingUtils.price_value_all_guides = "";
        BillingUtils.price_value_all_articles = "";
        BillingUtils.price_value_all_inclusive = "";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ProductDetails subs(String id, long micros, String formatted) {
        return new ProductDetails(id, SUBS, Collections.singletonList(new ProductDetails.SubscriptionOfferDetails(
                "offer", Collections.singletonList(new ProductDetails.PricingPhase(micros, "USD", formatted)))), null);
    }

    private static ProductDetails inapp(String id, String formatted) {
        return new ProductDetails(id, INAPP, null, new ProductDetails.OneTimePurchaseOfferDetails(990000, "USD", formatted));
    }

    private static Purchase purchase(int state, String token, String... products) {
        return new Purchase(Arrays.asList(products), state, token);
    }

    private void collectIds(List<ProductDetails> list) {
        got.add("call");
        for (ProductDetails d : list) got.add(d.getProductId());
    }

    private void collectTokens(List<Purchase> list) {
        got.add("call");
        for (Purchase p : list) got.add(p.getPurchaseToken());
    }

    @Test
    public void querySkusListAnswersWithTheCatalogProductsOfTheType() {
        BillingClient.addCatalogProduct(inapp("item1", "$0.99"));
        BillingClient.addCatalogProduct(subs("sub1", 4990000, "$4.99"));
        assertFalse(BillingUtils.isReady());
        BillingUtils.querySkusList(activity, this::collectIds,
                new ArrayList<>(Arrays.asList("item1", "sub1", "missing")), BillingUtils.SKU_TYPE.INAPP);
        idle();
        assertEquals(Arrays.asList("call", "item1"), got);
        assertTrue(BillingUtils.isReady());

        // ALL is not a product type here: no answer at all
        BillingUtils.querySkusList(activity, this::collectIds,
                new ArrayList<>(Collections.singletonList("sub1")), BillingUtils.SKU_TYPE.ALL);
        idle();
        assertEquals(2, got.size());

        // a closed client is rebuilt on the next query
        BillingUtils.forceClose();
        assertFalse(BillingUtils.isReady());
        BillingUtils.querySkusList(activity, this::collectIds,
                new ArrayList<>(Collections.singletonList("sub1")), BillingUtils.SKU_TYPE.SUBS);
        idle();
        assertEquals(Arrays.asList("call", "item1", "call", "sub1"), got);
        assertTrue(BillingUtils.isReady());
    }

    @Test
    public void initPricesSetTheFieldsAndSkipFreeOrZero() {
        BillingClient.addCatalogProduct(subs("com.calvaza.iwtmaster.cityguides", 4990000, "$4.99"));
        BillingClient.addCatalogProduct(subs("com.calvaza.iwtmaster.articles", 0, "$0.00"));
        BillingClient.addCatalogProduct(subs("com.calvaza.iwtmaster.cityguidesnarticles", 1, "Free"));
        BillingClient.addCatalogProduct(inapp("guide.paris", "$0.99"));
        BillingUtils.price_value_all_articles = "USD $1.99";
        BillingUtils.initSubscriptionsPrices(activity, this::collectIds);
        idle();
        assertEquals(4, got.size());
        assertEquals("USD $4.99", BillingUtils.price_value_all_guides);
        assertEquals("USD $1.99", BillingUtils.price_value_all_articles);
        assertEquals("", BillingUtils.price_value_all_inclusive);
        assertEquals("", BillingUtils.price_value_single_item);

        BillingUtils.initSingleItemPrice(activity, this::collectIds, "guide.paris");
        idle();
        assertEquals("USD $0.99", BillingUtils.price_value_single_item);
        BillingUtils.initSingleItemPrice(activity, this::collectIds, "");
        idle();
        assertEquals(Arrays.asList("call", "guide.paris"), got.subList(4, got.size()));
    }

    @Test
    public void formatPriceStingPerProductType() {
        assertEquals("USD $4.99", BillingUtils.formatPriceSting(subs("s", 4990000, "$4.99")));
        assertEquals("", BillingUtils.formatPriceSting(subs("s", 0, "$0.00")));
        assertEquals("USD $0.99", BillingUtils.formatPriceSting(inapp("i", "$0.99")));
        assertEquals("", BillingUtils.formatPriceSting(new ProductDetails("i", INAPP, null, null)));
    }

    @Test
    public void queryPurchasesListPerTypeAndOneCallbackForAll() {
        BillingClient.addOwnedPurchase(INAPP, purchase(Purchase.PurchaseState.PURCHASED, "in1", "item1"));
        BillingClient.addOwnedPurchase(SUBS, purchase(Purchase.PurchaseState.PURCHASED, "sub1", "s1"));
        BillingUtils.queryPurchasesList(activity, this::collectTokens, BillingUtils.SKU_TYPE.ALL);
        idle();
        assertEquals(Arrays.asList("call", "in1", "sub1"), got);

        got.clear();
        BillingUtils.queryPurchasesList(activity, this::collectTokens, BillingUtils.SKU_TYPE.INAPP);
        idle();
        BillingUtils.queryPurchasesList(activity, this::collectTokens, BillingUtils.SKU_TYPE.SUBS);
        idle();
        assertEquals(Arrays.asList("call", "in1", "call", "sub1"), got);
        assertEquals(1, BillingUtils.getPurchaseList().size());
    }

    @Test
    public void launchPurchaseOnlyForACatalogProductAndReportsTheCancel() {
        BillingClient.addCatalogProduct(inapp("item1", "$0.99"));
        BillingClient.addCatalogProduct(subs("sub1", 4990000, "$4.99"));
        BillingClient.addOwnedPurchase(INAPP, purchase(Purchase.PurchaseState.PURCHASED, "old", "item0"));
        BillingUtils.queryPurchasesList(activity, null, BillingUtils.SKU_TYPE.INAPP);
        idle();
        assertEquals(1, BillingUtils.getPurchaseList().size());

        BillingUtils.BillingListResult listener = new BillingUtils.BillingListResult() {
            @Override
            public void onResult(BillingResult result, List<Purchase> purchases) {
                got.add("result " + result.getResponseCode() + " " + purchases.size());
            }

            @Override
            public void onError(BillingResult result) {
                got.add("error " + result.getResponseCode());
            }
        };
        BillingUtils.launchPurchase(activity, listener, "unknown", BillingUtils.SKU_TYPE.INAPP);
        idle();
        BillingUtils.launchPurchase(activity, listener, "item1", BillingUtils.SKU_TYPE.SUBS);
        idle();
        BillingUtils.launchPurchase(activity, listener, "item1", BillingUtils.SKU_TYPE.ALL);
        idle();
        assertTrue(got.isEmpty());

        BillingUtils.launchPurchase(activity, listener, "item1", BillingUtils.SKU_TYPE.INAPP);
        idle();
        BillingUtils.launchPurchase(activity, listener, "sub1", BillingUtils.SKU_TYPE.SUBS);
        idle();
        assertEquals(Arrays.asList("result " + BillingClient.BillingResponseCode.USER_CANCELED + " 0",
                "result " + BillingClient.BillingResponseCode.USER_CANCELED + " 0"), got);
    }

    private List<String> events() {
        idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) out.add(item.msg);
        return out;
    }

    @Test
    public void acknowledgePurchaseNeedsAReadyClientAndAcksOnlyPurchased() {
        List<Purchase> list = Arrays.asList(purchase(Purchase.PurchaseState.PURCHASED, "t1", "a"),
                purchase(Purchase.PurchaseState.PENDING, "t2", "b"));
        BillingClient.addOwnedPurchase(INAPP, list.get(0));
        BillingClient.addOwnedPurchase(INAPP, list.get(1));
        assertFalse(BillingUtils.acknowledgePurchase(list));
        assertEquals(Collections.singletonList("upgrade_acknowledge_fail app=1"), events());

        BillingUtils.queryPurchasesList(activity, null, BillingUtils.SKU_TYPE.INAPP);
        idle();
        assertTrue(BillingUtils.acknowledgePurchase(list));
        assertEquals(Arrays.asList("upgrade_acknowledge_fail app=1",
                "upgrade_acknowledge_ok app=1 respCode=0"), events());
        assertTrue(list.get(0).isAcknowledged());
        assertFalse(list.get(1).isAcknowledged());

        // an acknowledged purchase is not sent again
        assertTrue(BillingUtils.acknowledgePurchase(list));
        assertEquals(2, events().size());
    }

    @Test
    public void getPurchaseMatchesTheFirstProductIgnoringCaseHasPurchaseAnyExactly() {
        Purchase p = purchase(Purchase.PurchaseState.PURCHASED, "t", "Guide.Paris", "extra");
        List<Purchase> list = Arrays.asList(purchase(Purchase.PurchaseState.PURCHASED, "o", "other"), p);
        assertSame(p, BillingUtils.getPurchase(list, "guide.paris"));
        assertNull(BillingUtils.getPurchase(list, "extra"));
        assertNull(BillingUtils.getPurchase(null, "other"));
        assertTrue(BillingUtils.hasPurchase(list, "extra"));
        assertFalse(BillingUtils.hasPurchase(list, "guide.paris"));
        assertFalse(BillingUtils.hasPurchase(Collections.emptyList(), "other"));
    }
}
