/*
 * Stand-in for Google Play Billing (com.android.billingclient.api). The served client talks only to
 * the Play Store's billing service, which no machine here has. This store knows a small catalogue,
 * holds the purchases owned through this client (none at start) and answers unpaid: a purchase
 * flow ends as USER_CANCELED unless a test's own call to payNextPurchase() has set it to pay.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    private static final List<String> FEATURES =
            Arrays.asList(FeatureType.SUBSCRIPTIONS, FeatureType.SUBSCRIPTIONS_UPDATE);
    private static final List<ProductDetails> CATALOGUE = Arrays.asList(
            ProductDetails.inApp("coins_100", "100 Coins", "A pouch of 100 coins", 990_000L),
            ProductDetails.inApp("no_ads", "No Ads", "Removes the ads for good", 2_990_000L),
            ProductDetails.subscription("vip_monthly", "VIP Monthly", "VIP pass, billed monthly",
                    "monthly", "P1M", 4_990_000L),
            ProductDetails.subscription("vip_yearly", "VIP Yearly", "VIP pass, billed yearly",
                    "yearly", "P1Y", 49_990_000L));
    private static boolean paysNextPurchase;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** A test's own call: the next purchase flow is paid for instead of cancelled. */
    public static void payNextPurchase() {
        paysNextPurchase = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** The stand-in makes no pending purchases, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // The library's build() throws IllegalArgumentException when no listener is set or
            // enablePendingPurchases() was never called; this stub builds either way.
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private static ProductDetails product(String productId) {
        for (ProductDetails details : CATALOGUE) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private Purchase ownedPurchase(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The library binds to the Play Store's service and reports setup later, while this stub is
     * ready at once, calls the listener before returning and never reports a disconnect.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        // The answer is fixed by FEATURES, not by the device: the two listed features give OK and
        // any other gives FEATURE_NOT_SUPPORTED.
        return FEATURES.contains(feature) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Unknown feature " + feature);
    }

    /** Answers the known IDs of the asked type, in the order asked. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        // This stub answers before returning and never checks ready, as do its other query,
        // consume and acknowledge calls; the library answers later and gives SERVICE_DISCONNECTED
        // without a connection.
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            ProductDetails details = product(asked.productId);
            if (details != null && details.getProductType().equals(asked.productType)) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (product(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), found);
    }

    /**
     * Checks the flow as the store does (products given, a subscription's offer token one of its
     * own, an old purchase token owned), then ends it through the listener a second later, the
     * player's time on the purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored: the library shows its purchase screen over it, while this stub
        // shows nothing.
        List<String> productIds = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            List<ProductDetails.SubscriptionOfferDetails> offers = product.productDetails.getSubscriptionOfferDetails();
            if (offers != null && offers.stream().noneMatch(o -> o.getOfferToken().equals(product.offerToken))) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "No valid offer token for " + product.productDetails.getProductId());
            }
            productIds.add(product.productDetails.getProductId());
        }
        if (productIds.isEmpty()) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "No product to buy");
        }
        Purchase replaced = null;
        if (params.subscriptionUpdateParams != null) {
            replaced = ownedPurchase(params.subscriptionUpdateParams.oldPurchaseToken);
            if (replaced == null) {
                return result(BillingResponseCode.ITEM_NOT_OWNED, "Old purchase not owned");
            }
        }
        boolean paid = paysNextPurchase;
        paysNextPurchase = false;
        Purchase old = replaced;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Not paid"), null);
                return;
            }
            Map<String, Object> json = new HashMap<>();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productIds", productIds);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            json.put("autoRenewing", product(productIds.get(0)).getSubscriptionOfferDetails() != null);
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            Purchase purchase = new Purchase(json);
            owned.remove(old);
            owned.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }, 1000);
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        owned.remove(purchase);
        responseListener.onConsumeResponse(purchase == null
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned")
                : result(BillingResponseCode.OK, ""), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = ownedPurchase(params.purchaseToken);
        if (purchase != null) {
            owned.set(owned.indexOf(purchase), purchase.acknowledged());
        }
        responseListener.onAcknowledgePurchaseResponse(purchase == null
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned")
                : result(BillingResponseCode.OK, ""));
    }
}
