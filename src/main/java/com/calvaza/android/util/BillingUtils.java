/*
 * Wraps the Play Billing client in static helpers that connect, look up products, launch
 * purchases, list owned purchases, acknowledge them and cache formatted prices. Every call shares
 * one static billingClient and one static pList. launchPurchase always builds a fresh client
 * through createClient, and execRunnableQuery does so only when the current one is not ready;
 * createClient first ends the previous client's connection if it is ready. Product and purchase
 * queries run through execRunnableQuery, either at once on a ready client or after a new client's
 * setup returns OK. Purchase results land in pList, and purchased but unacknowledged items are
 * acknowledged on whatever client billingClient holds at that moment.
 */
package com.calvaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvaza.android.entity.InAppProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so all callers share one client, one purchase list and one set of cached
 * prices.
 */
public class BillingUtils {

    /**
     * These start empty and are overwritten only when a lookup yields a non-empty price that does
     * not contain "free". initSingleItemPrice fills the first one, and initSubscriptionsPrices
     * fills the other three.
     */
    public static String price_value_single_item = "";
    public static String price_value_all_guides = "";
    public static String price_value_all_articles = "";
    public static String price_value_all_inclusive = "";

    /**
     * Null until launchPurchase or execRunnableQuery builds a client. It is replaced rather than
     * reused, and isReady, forceClose and acknowledgePurchase read whichever client it holds at
     * the time.
     */
    private static BillingClient billingClient;
    /**
     * Cleared and refilled by each purchase update in launchPurchase and by each
     * queryPurchasesList run. It is handed out by reference through the listeners and
     * getPurchaseList, so callers see later changes to it.
     */
    private final static List<Purchase> pList = new ArrayList<>();

    /**
     * May return null, or a client that is not connected.
     */
    public static BillingClient getBillingClient() {
        return billingClient;
    }

    public interface PurchasesListResult {
        void onResult(final List<Purchase> purchaseList);
    }

    /**
     * onError is called only by launchPurchase, when the product lookup returns a non-OK code.
     * onResult receives every purchase update from the client that launchPurchase built.
     */
    public interface BillingListResult {
        void onResult(final BillingResult billingResult, final List<Purchase> purchases);
        void onError(final BillingResult billingResult);
    }

    public interface SkuListResult {
        void onResult(final List<ProductDetails> list);
    }

    /**
     * Caller-side codes that map to the library's product type strings. Only queryPurchasesList
     * honours ALL; launchPurchase and querySkusList return silently on it.
     */
    public interface SKU_TYPE {
        int ALL = 1;
        int INAPP = 2;
        int SUBS = 3;
    }

    /**
     * Starts a purchase that does not replace an existing subscription.
     */
    public static void launchPurchase(final Context ctx, final BillingListResult bListener, final String skuToSell, final int skuType) {
        launchPurchase(ctx, bListener, skuToSell, skuType, null);
    }

    /**
     * Returns with no callback when ctx is null, when skuType is not INAPP or SUBS, or when
     * skuToSell is null or empty. Otherwise it rebuilds the client, connects, looks up that one
     * product and launches the billing flow on ctx, which must be an Activity.
     */
    public static void launchPurchase(final Context ctx, final BillingListResult bListener, final String skuToSell, final int skuType, final InAppProduct skuExisting) {
        if(ctx == null) {
            Utils.printMsg("BillingUtils:ctx is null");
            return;
        }
        Utils.printMsg(ctx.getClass().getName() + "@BillingUtils.launchPurchase()");

        final String productType;

        switch (skuType) {
            case SKU_TYPE.INAPP:
                productType = BillingClient.ProductType.INAPP;
                break;
            case SKU_TYPE.SUBS:
                productType = BillingClient.ProductType.SUBS;
                break;
            default:
                return;
        }

        if(skuToSell == null || skuToSell.isEmpty())
            return;

        // The client is rebuilt so its purchase-update listener reports to this bListener. Earlier
        // listeners stop receiving updates once the client is replaced. The callbacks below use
        // this client, even if a later call has replaced billingClient by then.
        final BillingClient client = billingClient = createClient(ctx, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                Utils.printMsg("onPurchasesUpdated().getResponseCode()=" + billingResult.getResponseCode());
                // Each update replaces pList with just this batch and acknowledges any purchased,
                // unacknowledged items. It then reports pList even when the batch is null or
                // empty, for example after a cancelled flow.
                pList.clear();
                if(purchaseList != null && !purchaseList.isEmpty()) {
                    pList.addAll(purchaseList);
                    acknowledgePurchase(purchaseList);
                }
                if(bListener != null)
                    bListener.onResult(billingResult, pList);
            }
        });

        // At this point billingClient is the same object as client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.printMsg("launchPurchase().onBillingSetupFinished().getResponseCode()=" + billingResult.getResponseCode());
                // When setup fails, only a toast is shown and bListener is never called.
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(skuToSell)
                            .setProductType(productType)
                            .build());

                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();

                    client.queryProductDetailsAsync(queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     QueryProductDetailsResult productDetailsResult) {
                                    // Delegates to the list overload below, so both callback
                                    // shapes share one path.
                                    onProductDetailsResponse(billingResult, productDetailsResult.getProductDetailsList());
                                }

                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    Utils.printMsg("launchPurchase().onProductDetailsResponse().getResponseCode()=" + billingResult.getResponseCode());
                                    // A non-OK code goes to onError, and the method still
                                    // continues. If the list does not hold exactly one product, no
                                    // flow is launched and no further callback follows.
                                    if(billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK && bListener != null)
                                        bListener.onError(billingResult);

                                    if(productDetailsList.size() == 1) {
                                        ProductDetails productDetails = productDetailsList.get(0);
                                        List<BillingFlowParams.ProductDetailsParams> productParams = new ArrayList<>();
                                        Utils.printMsg("launchPurchase().onProductDetailsResponse().skuDetails@=" + productDetails.getProductId());
                                        // A subscription needs an offer token, and the token of
                                        // the product's first offer is used. One-time products are
                                        // passed without a token.
                                        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                            String offerToken = productDetails.getSubscriptionOfferDetails().get(0)
                                                    .getOfferToken();
                                            productParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .setOfferToken(offerToken)
                                                            .build());
                                        } else {
                                            productParams.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .build());
                                        }
                                        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productParams);
                                        // When the caller holds a subscription with a non-empty
                                        // purchase token, that token is attached so the flow
                                        // changes the existing subscription instead of adding a
                                        // second one.
                                        if(productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                            if (skuExisting != null && !skuExisting.getPurchaseToken().isEmpty()) {
                                                Utils.printMsg("launchPurchase().onProductDetailsResponse().setOldPurchaseToken@=" + skuExisting.getPurchaseToken());
                                                paramsBuilder.setSubscriptionUpdateParams(
                                                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                                        .setOldPurchaseToken(skuExisting.getPurchaseToken())
                                                                        .setSubscriptionReplacementMode(2)
                                                                        .build());
                                            }
                                        }
                                        // The outcome of the flow arrives in onPurchasesUpdated
                                        // above, not here. The cast requires ctx to be an
                                        // Activity.
                                        client.launchBillingFlow((Activity)ctx, paramsBuilder.build());
                                    }

                                }
                            }
                    );
                } else {
                    Utils.Show.showToast(ctx, "Google Play Billing setup failed(2).");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Utils.printMsg("launchPurchase().onBillingServiceDisconnected()");
                // A dropped connection is ended, not retried; the next launchPurchase builds a new
                // client.
                client.endConnection();
            }
        });
    }

    /**
     * Looks up product details for every id in skuList. It returns silently on a null ctx or on a
     * skuType other than INAPP or SUBS, and a failed setup also leaves sListener uncalled.
     */
    public static void querySkusList(final Context ctx, final SkuListResult sListener, final ArrayList<String> skuList, final int skuType) {
        if (ctx == null) {
            Utils.printMsg("BillingUtils:ctx is null");
            return;
        }
        Utils.printMsg(ctx.getClass().getName() + "@BillingUtils.querySkusList()");

        final String productType;

        switch (skuType) {
            case SKU_TYPE.INAPP:
                productType = BillingClient.ProductType.INAPP;
                break;
            case SKU_TYPE.SUBS:
                productType = BillingClient.ProductType.SUBS;
                break;
            default:
                return;
        }

        execRunnableQuery(ctx, new Runnable() {
            @Override
            public void run() {

                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String sku : skuList) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(sku)
                                    .setProductType(productType)
                                    .build());
                }

                QueryProductDetailsParams.Builder queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder().setProductList(productList);

                // The client here is ready, because execRunnableQuery runs this only after
                // isReady() is true or after it has stored the newly set-up client.
                getBillingClient().queryProductDetailsAsync(
                        queryProductDetailsParams.build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(final BillingResult billingResult,
                                                                 final QueryProductDetailsResult productDetailsResult) {
                                onProductDetailsResponse(billingResult, productDetailsResult.getProductDetailsList());
                            }

                            public void onProductDetailsResponse(final BillingResult billingResult,
                                                                 final List<ProductDetails> productDetailsList) {
                                Utils.printMsg("querySkusList().onProductDetailsResponse().getResponseCode()=" + billingResult.getResponseCode());
                                // The list is passed on whatever the response code was, and
                                // sListener never sees the BillingResult.
                                if(sListener != null)
                                    sListener.onResult(productDetailsList);
                            }
                        }
                );
            }
        });
    }

    /**
     * Collects owned purchases of the chosen types into pList and calls pListener once every
     * requested type has answered OK. With ALL, both queries run together and the single callback
     * fires after the second answer; for example, 2 INAPP purchases and 1 SUBS purchase give one
     * list of 3. A type that answers non-OK stays in tasks, so pListener is never called, and a
     * skuType outside 1 to 3 queries nothing.
     */
    public static void queryPurchasesList(final Context ctx, final PurchasesListResult pListener, final int skuType) {
        if (ctx == null) {
            Utils.printMsg("BillingUtils:ctx is null");
            return;
        }
        Utils.printMsg(ctx.getClass().getName() + "@BillingUtils.queryPurchasesList()");

        execRunnableQuery(ctx, new Runnable() {
            // Product types whose purchases have not been delivered yet
            private final ArrayList<String> tasks = new ArrayList<>();

            @Override
            public void run() {
                // Clearing first keeps results from earlier runs or purchase updates out of this
                // run.
                pList.clear();

                if(skuType == SKU_TYPE.ALL || skuType == SKU_TYPE.INAPP)
                    tasks.add(BillingClient.ProductType.INAPP);
                if(skuType == SKU_TYPE.ALL || skuType == SKU_TYPE.SUBS)
                    tasks.add(BillingClient.ProductType.SUBS);

                Utils.printMsg("BillingUtils.queryPurchasesList() @tasks.size=" + tasks.size());

                // Both types are added to tasks before either query starts, so the first answer
                // cannot find tasks empty and report early.
                if(tasks.contains(BillingClient.ProductType.INAPP)) {
                    getBillingClient().queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    tasks.remove(BillingClient.ProductType.INAPP);
                                    Utils.printMsg("BillingClient.SkuType.INAPP @tasks.size=" + tasks.size() + " @purchases.size=" + purchases.size());
                                    deliverPurchases(purchases);
                                }
                            }
                        }
                    );
                }

                if(tasks.contains(BillingClient.ProductType.SUBS)) {
                    getBillingClient().queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        tasks.remove(BillingClient.ProductType.SUBS);
                                        Utils.printMsg("BillingClient.SkuType.SUBS @tasks.size=" + tasks.size() + " @purchases.size=" + purchases.size());
                                        deliverPurchases(purchases);
                                    }
                                }
                            }
                    );
                }
            }
            // Appends one type's purchases to pList and reports only when no requested type is
            // still pending.
            private void deliverPurchases(final List<Purchase> purchases) {
                if(!purchases.isEmpty())
                    pList.addAll(purchases);
                if(pListener != null && tasks.isEmpty())
                    pListener.onResult(pList);
            }
        });
    }

    /**
     * Ends the current client's connection if it is ready, then builds a new client. The new
     * client is returned unconnected and not stored, so the caller must assign it and call
     * startConnection. Pending one-time purchases are enabled; acknowledgePurchase passes over
     * such purchases because it handles only the PURCHASED state.
     */
    public static BillingClient createClient(final Context ctx, final PurchasesUpdatedListener pListener) {
        Utils.printMsg("BillingUtils.createClient()");
        forceClose();
        final PendingPurchasesParams pendingPurchasesParams =
                PendingPurchasesParams
                        .newBuilder()
                        .enableOneTimeProducts()
                        .build();

        return BillingClient
                .newBuilder(ctx)
                .setListener(pListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();
    }

    /**
     * False when no client exists or when the client is not connected.
     */
    public static boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Ends only a ready client, and billingClient keeps pointing at it afterwards.
     */
    public static void forceClose() {
        Utils.printMsg("BillingUtils.forceClose()@" + isReady());
        if(isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Has an empty body; disconnecting is done by forceClose.
     */
    public static void close() {}

    /**
     * Runs exec at once on a ready client. Otherwise it replaces the client, connects, and runs
     * exec on that client, made billingClient again, only after setup returns OK. On failure exec
     * never runs and the query's listener is never called.
     */
    private static void execRunnableQuery(final Context ctx, final Runnable exec) {
        Utils.printMsg("BillingUtils.execRunnableQuery()");
        if(isReady()) {
            exec.run();
            return;
        }
        // This update listener acknowledges purchases but neither touches pList nor notifies
        // anyone, unlike the one in launchPurchase.
        final BillingClient client = billingClient = createClient(ctx, new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                Utils.printMsg("onPurchasesUpdated().getResponseCode()=" + billingResult.getResponseCode());
                if(purchaseList != null && !purchaseList.isEmpty())
                    acknowledgePurchase(purchaseList);
            }
        });
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.printMsg("execRunnableQuery().onBillingSetupFinished().getResponseCode()="
                        + billingResult.getResponseCode());
                    if(billingResult.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK) {
                    // Stored again because another call may have replaced billingClient while
                    // setup was pending, and exec reads the client through getBillingClient().
                    billingClient = client;
                    exec.run();
                    } else
                        Utils.Show.showToast(ctx, "Google Play Billing setup failed(2).");
            }
            @Override
            public void onBillingServiceDisconnected() {
                Utils.printMsg("execRunnableQuery().onBillingServiceDisconnected()");
                client.endConnection();
            }
        });
    }

    /**
     * Returns the first purchase whose first product id equals sku ignoring case, or null. Unlike
     * hasPurchase, it compares only the first product of each purchase.
     */
    public static Purchase getPurchase(final List<Purchase> pList, String sku) {
        if (pList != null && !pList.isEmpty()) {
            for (Purchase p : pList) {
            if(p.getProducts().get(0).equalsIgnoreCase(sku)) {
                Utils.printMsg("BillingUtils.getPurchase()@sku=" + sku + "@TRUE");
                return p;
            }
        }
        }
        Utils.printMsg("BillingUtils.getPurchase()@sku=" + sku + "@FALSE");
        return null;
    }

    /**
     * A case-sensitive check across all product ids of each purchase; a null or empty list gives
     * false.
     */
    public static boolean hasPurchase(final List<Purchase> pList, String sku) {
        if (pList != null && !pList.isEmpty()) {
            for (Purchase p : pList) {
                if (p.getProducts().contains(sku)) {
                    Utils.printMsg("BillingUtils.hasPurchase()@sku=" + sku + "@TRUE");
                    return true;
                }
            }
        }
        Utils.printMsg("BillingUtils.hasPurchase()@sku=" + sku + "@FALSE");
        return false;
    }

    /**
     * Builds the currency code, a space and the formatted price; for example, 4.99 formatted in
     * EUR gives "EUR €4.99". For a subscription it uses the first pricing phase of the first
     * offer, and a zero amount in that phase leaves the result empty. Any exception during the
     * lookup is printed and yields the empty string, which callers treat as no price.
     */
    public static String formatPriceSting(final ProductDetails skuDetails) {
        String format = "";
        try {
            if(skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                ProductDetails.PricingPhase pricingPhase = skuDetails.getSubscriptionOfferDetails()
                        .get(0).getPricingPhases().getPricingPhaseList().get(0);

                if (pricingPhase.getPriceAmountMicros() != 0)
                    format = pricingPhase.getPriceCurrencyCode()
                            + " " + pricingPhase.getFormattedPrice();
            } else {
                format = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()
                        + " " + skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.printMsg("BillingUtils.formatPriceSting()@sku=" + skuDetails.getProductId() + "@format=" + format);
        return format;
    }



    ///************************************************* INIT PRICES **************************************************************/

    public static void initSubscriptionsPrices(final Context ctx, final SkuListResult sListener) {
        Utils.printMsg("BillingUtils.initSubscriptionsPrices()");
        BillingUtils.SkuListResult sListener_new = new BillingUtils.SkuListResult() {
            @Override
            public void onResult(final List<ProductDetails> skuDetailsList) {

                if (!skuDetailsList.isEmpty()) {
                    Utils.printMsg("initSubscriptionsPrices()#BillingUtils.SkuListResult.size(): " + skuDetailsList.size());

                    for (ProductDetails skuDetails : skuDetailsList) {

                        String price_value = formatPriceSting(skuDetails);
                        // Empty or "free" prices are skipped, so any price stored earlier is kept;
                        // ids not matched below are ignored.
                        if (price_value.isEmpty() || price_value.toLowerCase().contains("free"))
                            continue;

                        // Each of the three requested subscription ids fills one price field, so
                        // the order of the result list does not matter.
                        if (skuDetails.getProductId().equals("com.calvaza.iwtmaster.cityguides"))
                            price_value_all_guides = price_value;
                        else if (skuDetails.getProductId().equals("com.calvaza.iwtmaster.articles"))
                            price_value_all_articles = price_value;
                        else if (skuDetails.getProductId().equals("com.calvaza.iwtmaster.cityguidesnarticles"))
                            price_value_all_inclusive = price_value;

                        Utils.printMsg("BillingUtils.initSubscriptionsPrices = " + price_value);
                    }
                }
                // sListener receives the full list, including the entries that were skipped.
                if (sListener != null)
                    sListener.onResult(skuDetailsList);
            }
        };
        final ArrayList<String> subsList = new ArrayList<>();
        subsList.add("com.calvaza.iwtmaster.cityguidesnarticles");
        subsList.add("com.calvaza.iwtmaster.cityguides");
        subsList.add("com.calvaza.iwtmaster.articles");
        BillingUtils.querySkusList(ctx, sListener_new, subsList, SKU_TYPE.SUBS);
    }

    public static void initSingleItemPrice(final Context ctx, final SkuListResult sListener, final String sku) {
        Utils.printMsg("BillingUtils.initSingleItemPrice()@sku=" + sku);

        // An empty or null sku returns before any query, so sListener is never called.
        if(sku == null || sku.isEmpty()) return;

        BillingUtils.SkuListResult sListener_new = new BillingUtils.SkuListResult() {
            @Override
            public void onResult(final List<ProductDetails> skuDetailsList) {

                if (!skuDetailsList.isEmpty()) {

                    Utils.printMsg("initSingleItemPrice()#BillingUtils.SkuListResult.size(): " + skuDetailsList.size());

                    // Only the first entry is read, since only one sku was requested.
                    ProductDetails skuDetails = skuDetailsList.get(0);
                        String price_value = formatPriceSting(skuDetails);
                        if (!price_value.isEmpty() && !price_value.toLowerCase().contains("free")) {
                            price_value_single_item = price_value;
                            Utils.printMsg("BillingUtils.initSingleItemPrice = " + price_value);
                        }
                }
                if(sListener != null)
                    sListener.onResult(skuDetailsList);
            }
        };
        final ArrayList<String> subsList = new ArrayList<>();
        subsList.add(sku);
        BillingUtils.querySkusList(ctx, sListener_new, subsList, SKU_TYPE.INAPP);
    }

    /**
     * Acknowledges each non-null purchase that is PURCHASED and not yet acknowledged, using the
     * current billingClient, which must be ready. It returns true once the requests are sent, not
     * when they succeed, and false for a null list or an unready client. Pending and
     * already-acknowledged purchases are passed over.
     */
    public static boolean acknowledgePurchase(final List<Purchase> purchaseList) {
        if(purchaseList != null && billingClient != null && billingClient.isReady()) {
            for (Purchase purchase : purchaseList) {
                if(purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if(!purchase.isAcknowledged()) {

                        Utils.printMsg("acknowledgePurchase.getPurchaseToken()=" + purchase.getPurchaseToken());

                        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                Utils.printMsg("onAcknowledgePurchaseResponse().getResponseCode()=" + billingResult.getResponseCode());
                                Bundle bundle = new Bundle();
                                bundle.putInt("respCode", billingResult.getResponseCode());
                                // The response code goes into the event bundle under respCode.
                                Utils.logEvent(Utils.getAppContext(), "app", "upgrade_acknowledge_ok", bundle);
                            }
                        };

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                    }
                }
            }
            return true;
        }
        // notify only when ack is not possible
        Utils.logEvent(Utils.getAppContext(), "app", "upgrade_acknowledge_fail");
        return false;
    }

    /**
     * Returns the shared pList itself, raw-typed, and it changes with later queries and updates.
     */
    public static List getPurchaseList() {
        return pList;
    }
}
