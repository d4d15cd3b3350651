/*
 * Bridges Google Play Billing to script code. init builds one BillingClient with this object as
 * its purchase listener and registers script events for product lookup, purchase listing, restore,
 * buying, consuming, acknowledging and feature checks. Each handler goes through runOnUiThread,
 * which connects the client if needed and then runs the work on the Activity's UI thread. Two
 * caches are shared across calls: productDetailsMap keeps product details by product ID, and
 * purchaseMap keeps purchases by order ID so consume and acknowledge can act only on orders seen
 * earlier. Replies are maps with code 0 plus data or a billing response code; restore replies
 * null, and purchase updates are pushed as separate script events.
 */
package com.cynovia.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.cynovia.core.JsbBridgeWrapper;
import com.cynovia.core.SDKInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentSDK implements SDKInterface, PurchasesUpdatedListener {
    /**
     * A no-argument callback that requestConnection runs once the billing client is usable.
     */
    private interface ICallback {
        void invoke();
    }

    private static String TAG = PaymentSDK.class.getSimpleName();
    private Context context;
    /**
     * Built in init; onDestroy ends its connection and sets it to null.
     */
    private BillingClient mBillingClient;
    /**
     * Details are added after each successful query and never removed here, so later lookups for a
     * cached ID are answered without a new query.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Filled by purchase queries and purchase updates; a purchase with an order ID that is already
     * present replaces the earlier entry.
     */
    private Map<String, Purchase> purchaseMap = new HashMap<>();

    @Override
    public void init(Context context, Map<String, Object> param) {
        this.context = context;

        // setup billing client
        mBillingClient = BillingClient.newBuilder(this.context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // setup script event listener
        setupListeners();
    }

    /**
     * Flattens product details into nested maps for the bridge. One-time offer data is added only
     * when present, and subscription offers only when the list is non-empty, each carrying its
     * pricing phases in order.
     */
    private Map<String, Object> encodeProductDetails(@NonNull ProductDetails details) {
        Map<String, Object> params = new HashMap<>();
        params.put("productId", details.getProductId());
        params.put("title", details.getTitle());
        params.put("description", details.getDescription());
        params.put("productType", details.getProductType());
        params.put("name", details.getName());

        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
        if(oneTimePurchaseOfferDetails != null) {
            Map<String, Object> oneTimePurchaseOfferParams = new HashMap<>();
            oneTimePurchaseOfferParams.put("priceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
            oneTimePurchaseOfferParams.put("formattedPrice", oneTimePurchaseOfferDetails.getFormattedPrice());
            // The price is in micros, millionths of the currency unit; for example, 1.99 becomes
            // 1990000.
            oneTimePurchaseOfferParams.put("priceAmountMicros", oneTimePurchaseOfferDetails.getPriceAmountMicros());
            params.put("oneTimePurchaseOfferDetails", oneTimePurchaseOfferParams);
        }

        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = details.getSubscriptionOfferDetails();
        if(subscriptionOfferDetailsList != null && subscriptionOfferDetailsList.size() > 0) {
            List<Map<String, Object>> subscriptionOffers = new ArrayList<>();
            for(ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : subscriptionOfferDetailsList) {
                Map<String, Object> subscriptionOfferDetailObject = new HashMap<>();
                subscriptionOfferDetailObject.put("basePlanId", subscriptionOfferDetails.getBasePlanId());
                subscriptionOfferDetailObject.put("offerId", subscriptionOfferDetails.getOfferId());
                subscriptionOfferDetailObject.put("offerToken", subscriptionOfferDetails.getOfferToken());
                subscriptionOfferDetailObject.put("offerTags", subscriptionOfferDetails.getOfferTags());

                List<Map<String, Object>> pricingPhasesArray = new ArrayList<>();
                for (ProductDetails.PricingPhase pricingPhase : subscriptionOfferDetails.getPricingPhases().getPricingPhaseList()) {
                    Map<String, Object> pricingPhaseObject = new HashMap<>();
                    pricingPhaseObject.put("formattedPrice", pricingPhase.getFormattedPrice());
                    pricingPhaseObject.put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
                    pricingPhaseObject.put("billingPeriod", pricingPhase.getBillingPeriod());
                    pricingPhaseObject.put("billingCycleCount", pricingPhase.getBillingCycleCount());
                    pricingPhaseObject.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
                    pricingPhaseObject.put("recurrenceMode", pricingPhase.getRecurrenceMode());
                    pricingPhasesArray.add(pricingPhaseObject);
                }
                subscriptionOfferDetailObject.put("pricingPhases", pricingPhasesArray);
                subscriptionOffers.add(subscriptionOfferDetailObject);
            }
            params.put("subscriptionOfferDetails", subscriptionOffers);
        }
        return params;
    }

    /**
     * The order ID is written under both "transactionId" and "orderId". The account identifier
     * keys are added only when the purchase carries account identifiers, so script must allow for
     * them to be missing.
     */
    private Map<String, Object> encodePurchase(Purchase purchase) {
        Map<String, Object> purchaseParam = new HashMap<>();
        purchaseParam.put("productIds", purchase.getProducts());
        purchaseParam.put("transactionId", purchase.getOrderId());
        purchaseParam.put("transactionDate", purchase.getPurchaseTime());
        purchaseParam.put("transactionReceipt", purchase.getOriginalJson());
        purchaseParam.put("orderId", purchase.getOrderId());

        purchaseParam.put("purchaseToken", purchase.getPurchaseToken());
        purchaseParam.put("developerPayloadAndroid", purchase.getDeveloperPayload());
        purchaseParam.put("signatureAndroid", purchase.getSignature());
        purchaseParam.put("purchaseStateAndroid", purchase.getPurchaseState());
        purchaseParam.put("isAcknowledgedAndroid", purchase.isAcknowledged());
        purchaseParam.put("packageNameAndroid", purchase.getPackageName());

        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers != null) {
            purchaseParam.put("obfuscatedAccountIdAndroid", accountIdentifiers.getObfuscatedAccountId());
            purchaseParam.put("obfuscatedProfileIdAndroid", accountIdentifiers.getObfuscatedProfileId());
        }
        purchaseParam.put("autoRenewingAndroid", purchase.isAutoRenewing());
        return purchaseParam;
    }

    /**
     * Runs the callback at once if the client is ready; otherwise it starts a connection and runs
     * the callback only when setup reports OK. If setup reports any other code, the callback never
     * runs, so the script request that depends on it gets no reply.
     */
    private void requestConnection(ICallback callback) {
        if (mBillingClient.isReady()) {
            callback.invoke();
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        callback.invoke();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }
    }

    /**
     * Ensures a connection first and then posts the work to the Activity's UI thread, so the
     * context must be an Activity.
     */
    private void runOnUiThread(Runnable runnable) {
        requestConnection(() -> {
            ((Activity) context).runOnUiThread(runnable);
        });
    }

    private void setupListeners() {
        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.getItems", (args, resolver) -> {
                    // get arguments
                    List<String> ids = (List<String>) args.get("ids");
                    // Either list may be absent; a null list is skipped by
                    // queryProductDetailsAsync, and the IDs are queried as in-app products or as
                    // subscriptions respectively.
                    List<String> subIds = (List<String>) args.get("subIds");

                    // start execute task
                    runOnUiThread(() ->
                            queryProductDetailsAsync(ids, subIds).addOnCompleteListener(task -> {
                                List<Object> list = new ArrayList<>();
                                // The query task is always completed with a list; when the billing
                                // query fails, the list holds only the cached details.
                                for (ProductDetails p : task.getResult()) {
                                    list.add(encodeProductDetails(p));
                                }

                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("products", list);
                                resolver.invoke(result);
                            }));
                });

        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.getAvailableItems", (args, resolver) -> {
                    // start execute task
                    runOnUiThread(() ->
                            queryPurchasesAsync().addOnCompleteListener(task -> {
                                List<Object> list = new ArrayList<>();
                                // The list merges in-app and subscription purchases, and each
                                // purchase is also recorded in purchaseMap by the query.
                                for (Purchase p : task.getResult()) {
                                    list.add(encodePurchase(p));
                                }

                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("purchases", list);
                                resolver.invoke(result);
                            }));
                });

        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.restore", (args, resolver) -> {
                    // start execute task
                    runOnUiThread(() ->
                            queryPurchasesAsync().addOnCompleteListener(task -> {
                                // Only unacknowledged purchases are passed on, and they go out
                                // through the onHandlePurchases event rather than in the reply.
                                // That event is dispatched even when the list is empty, and the
                                // reply itself is null.
                                List<Purchase> purchases = new ArrayList<>();
                                for (Purchase p : task.getResult()) {
                                    if (!p.isAcknowledged()) {
                                        purchases.add(p);
                                    }
                                }
                                handlePurchases(purchases);
                                resolver.invoke(null);
                            }));
                });

        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.buy", (args, resolver) -> {
                    // get arguments
                    String type = (String) args.get("type");
                    List<String> skuArr = (List<String>) args.get("productIds");
                    Map<String, Object> option = (Map<String, Object>) args.get("option");

                    runOnUiThread(() ->
                            initiatePurchaseFlow(type, skuArr, option).addOnCompleteListener(task -> {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                // This is only the code from launching the purchase screen; the
                                // outcome of the purchase arrives later through
                                // onPurchasesUpdated.
                                result.put("responseCode", task.getResult());
                                resolver.invoke(result);
                            }));
                });

        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.consume", (args, resolver) -> {
                    // get arguments
                    String orderId = (String) args.get("orderId");

                    runOnUiThread(() ->
                            consumeAsync(orderId).addOnCompleteListener(task -> {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("responseCode", task.getResult());
                                resolver.invoke(result);
                            }));
                });

        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.acknowledge", (args, resolver) -> {
                    // get arguments
                    String orderId = (String) args.get("orderId");

                    runOnUiThread(() ->
                            acknowledgeAsync(orderId).addOnCompleteListener(task -> {
                                Map<String, Object> result = new HashMap<>();
                                result.put("code", 0);
                                result.put("responseCode", task.getResult());
                                resolver.invoke(result);
                            }));
                });

        JsbBridgeWrapper.getInstance()
                .addScriptEventListener("PaymentSDK.isFeatureSupported", (args, resolver) -> {
                    // get arguments
                    String feature = (String) args.get("feature");

                    runOnUiThread(() -> {
                        // The feature check is synchronous, so the reply is sent in the same
                        // UI-thread run.
                        Boolean isSupported = isFeatureSupported(feature);
                        Map<String, Object> result = new HashMap<>();
                        result.put("code", 0);
                        result.put("result", isSupported);
                        resolver.invoke(result);
                    });
                });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying the manager.");

        // The connection is ended only if the client is ready, and the reference is dropped either
        // way.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
        mBillingClient = null;
    }

    /**
     * Returns true only for an OK response; any other code is logged and reported as false.
     */
    private boolean isFeatureSupported(String feature) {
        // Check if the feature is supported for current user
        BillingResult result = mBillingClient.isFeatureSupported(feature);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + result.getResponseCode());
        }
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Splits the requested IDs into cached and uncached ones. Cached details go straight into the
     * result, and the uncached ones are sent in one query, each tagged with its type. For example,
     * with ids [a, b] and subIds [s], where a is cached, the result starts as [a] and the query
     * asks for b as in-app and s as subscription. Found details are then appended and cached, so
     * cached entries always come first.
     */
    private Task<List<ProductDetails>> queryProductDetailsAsync(List<String> skusInappList, List<String> skusSubsList) {
        List<ProductDetails> productDetailsList = new ArrayList<>();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        if (skusInappList != null) {
            for (String s : skusInappList) {
                if (this.productDetailsMap.containsKey(s)) {
                    productDetailsList.add(this.productDetailsMap.get(s));
                } else {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(s)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
            }
        }
        if (skusSubsList != null) {
            for (String s : skusSubsList) {
                if (this.productDetailsMap.containsKey(s)) {
                    productDetailsList.add(this.productDetailsMap.get(s));
                } else {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(s)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                }
            }
        }

        // When every ID is cached or none was given, an already completed task is returned and
        // billing is not contacted.
        if(productList.size() > 0) {
            TaskCompletionSource<List<ProductDetails>> completionSource = new TaskCompletionSource<>();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            mBillingClient.queryProductDetailsAsync(params, (billingResult, skuDetailsList) -> {
                Log.e(TAG, "queryProductDetailsAsync code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , skuDetailsList = " + skuDetailsList.size());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails skuDetails : skuDetailsList) {
                        productDetailsList.add(skuDetails);
                        this.productDetailsMap.put(skuDetails.getProductId(), skuDetails);
                    }
                }
                // The result is set for any response code; on failure it contains only the cached
                // details.
                completionSource.setResult(productDetailsList);
            });
            return completionSource.getTask();
        } else {
            return Tasks.forResult(productDetailsList);
        }
    }

    /**
     * Billing calls this after a purchase flow or another purchase change. On OK, the purchases
     * are recorded and pushed as onHandlePurchases first. The onPurchasesUpdated event with the
     * response code is then always dispatched, so script also learns of cancelled or failed flows.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchases(purchases);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("code", billingResult.getResponseCode());

        JsbBridgeWrapper.getInstance().dispatchEventToScript("onPurchasesUpdated", params);
    }

    /**
     * Records each purchase in purchaseMap under its order ID so consume and acknowledge can find
     * it, then sends all of them as one list in the onHandlePurchases event.
     */
    private void handlePurchases(List<Purchase> purchases) {
        Map<String, Object> params = new HashMap<>();
        List<Object> list = new ArrayList<>();
        for (Purchase p : purchases) {
            purchaseMap.put(p.getOrderId(), p);
            list.add(encodePurchase(p));
        }
        params.put("purchases", list);

        JsbBridgeWrapper.getInstance().dispatchEventToScript("onHandlePurchases", params);
    }

    /**
     * Reads the purchase options, gets product details from the cache or a query, builds the flow
     * parameters and launches the billing screen. The option values are cast directly:
     * prorationMode must be an integer and isOfferPersonalized a boolean.
     */
    private Task<Integer> initiatePurchaseFlow(@NonNull String type,
                                               @NonNull List<String> skuArr,
                                               @Nullable Map<String, Object> opt) {
        TaskCompletionSource<Integer> completionSource = new TaskCompletionSource<>();
        String oldSkuPurchaseToken = (String) opt.get("purchaseToken");
        int prorationMode = (int) opt.get("prorationMode");
        String obfuscatedAccountId = (String) opt.get("obfuscatedAccountId");
        String obfuscatedProfileId = (String) opt.get("obfuscatedProfileId");
        List<String> offerTokenArr = (List<String>) opt.get("offerTokenArr");
        boolean isOfferPersonalized = (boolean) opt.get("isOfferPersonalized");

        // Query the product details async
        queryProductDetailsAsync(BillingClient.ProductType.INAPP.equals(type) ? skuArr : null,
                BillingClient.ProductType.SUBS.equals(type) ? skuArr : null)
                .addOnCompleteListener(task -> {
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    List<ProductDetails> skuDetailsList = task.getResult();
                    // Offer tokens are matched by position in the details list: with details
                    // [subA, subB] and tokens [t1], subA gets t1 and subB gets none. Because
                    // cached details come first in that list, positions follow the result order,
                    // which can differ from the order in skuArr.
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        ProductDetails skuDetails = skuDetailsList.get(i);
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder();
                        productDetailsParams.setProductDetails(skuDetails);

                        if(BillingClient.ProductType.SUBS.equals(skuDetails.getProductType()) && offerTokenArr != null && i < offerTokenArr.size()) {
                            productDetailsParams.setOfferToken(offerTokenArr.get(i));
                        }

                        productDetailsParamsList.add(productDetailsParams.build());
                    }

                    BillingFlowParams.Builder flowParams =
                            BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setIsOfferPersonalized(isOfferPersonalized);

                    if (obfuscatedAccountId != null) {
                        flowParams.setObfuscatedAccountId(obfuscatedAccountId);
                    }
                    if (obfuscatedProfileId != null) {
                        flowParams.setObfuscatedProfileId(obfuscatedProfileId);
                    }
                    // An old purchase token turns this purchase into a subscription update that
                    // replaces that purchase.
                    if (oldSkuPurchaseToken != null) {
                        BillingFlowParams.SubscriptionUpdateParams.Builder updateParam = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                        updateParam.setOldPurchaseToken(oldSkuPurchaseToken);

                        // -1 means no replacement mode was given
                        if (prorationMode != -1) {
                            updateParam.setReplaceProrationMode(prorationMode);
                        }
                        flowParams.setSubscriptionUpdateParams(updateParam.build());
                    }

                    BillingFlowParams params = flowParams.build();
                    BillingResult result = mBillingClient.launchBillingFlow((Activity) context, params);
                    if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "initiatePurchaseFlow: " + result.getResponseCode());
                    }
                    // The task completes with the launch response code, whether or not the launch
                    // succeeded.
                    completionSource.setResult(result.getResponseCode());
                });
        return completionSource.getTask();
    }

    /**
     * Consumes only a known purchase that is in the PURCHASED state and not yet acknowledged. Any
     * other case, including an unknown order ID, completes at once with -1000 and does not contact
     * billing.
     */
    private Task<Integer> consumeAsync(String orderId) {
        TaskCompletionSource<Integer> completionSource = new TaskCompletionSource<>();
        Purchase item = purchaseMap.get(orderId);
        if(item != null && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !item.isAcknowledged()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(item.getPurchaseToken())
                    .build();
            ConsumeResponseListener listener = (billingResult, outToken) -> {
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consumeAsync: " + billingResult.getResponseCode());
                }
                // The task carries the billing response code from the consume call, OK or not.
                completionSource.setResult(billingResult.getResponseCode());
            };

            // Calling the consumer async method
            mBillingClient.consumeAsync(consumeParams, listener);
        }  else {
            completionSource.setResult(-1000);
        }
        return completionSource.getTask();
    }

    /**
     * Follows the same eligibility rule as consumeAsync: an unknown, non-purchased or already
     * acknowledged order completes at once with -1000.
     */
    private Task<Integer> acknowledgeAsync(String orderId) {
        TaskCompletionSource<Integer> completionSource = new TaskCompletionSource<>();
        Purchase item = purchaseMap.get(orderId);
        if(item != null && item.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !item.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(item.getPurchaseToken())
                    .build();
            AcknowledgePurchaseResponseListener listener = billingResult -> {
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "acknowledgeAsync: " + billingResult.getResponseCode());
                }
                completionSource.setResult(billingResult.getResponseCode());
            };

            // Calling the acknowledge async method
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }  else {
            completionSource.setResult(-1000);
        }
        return completionSource.getTask();
    }

    /**
     * Queries the owned purchases of one product type. A failing response is only logged, and the
     * task always completes with a non-null list, which is empty when billing returns null.
     */
    private Task<List<Purchase>> _doQueryPurchasesAsync(String type) {
        TaskCompletionSource<List<Purchase>> completionSource = new TaskCompletionSource<>();

        QueryPurchasesParams queryParam = QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build();
        mBillingClient.queryPurchasesAsync(queryParam, (billingResult, list) -> {
            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "queryPurchasesAsync: type:" + type + ":" + billingResult.getResponseCode());
            }
            completionSource.setResult(list == null ? new ArrayList<>() : list);
        });
        return completionSource.getTask();
    }

    /**
     * Starts the in-app and subscription queries together, and each one appends its purchases to
     * the shared list in its own continuation. whenAllComplete waits for both before every
     * purchase is recorded in purchaseMap and the merged list is returned. The order of the two
     * groups depends on which query finishes first.
     */
    private Task<List<Purchase>> queryPurchasesAsync() {
        List<Purchase> list = new ArrayList<>();

        return Tasks.whenAllComplete(
                _doQueryPurchasesAsync(BillingClient.ProductType.INAPP).continueWith(task -> {
                    list.addAll(task.getResult());
                    return null;
                }),
                _doQueryPurchasesAsync(BillingClient.ProductType.SUBS).continueWith(task -> {
                    list.addAll(task.getResult());
                    return null;
                }))
        .continueWith(task -> {
            for(Purchase item : list) {
                purchaseMap.put(item.getOrderId(), item);
            }
            return list;
        });
    }
}
