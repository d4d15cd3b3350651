/*
 * Checks PaymentSDK's product lookup, buying, consuming, acknowledging and restoring against the
 * billing client. A purchase answers the buy call with a launch code, then reaches the script
 * separately as an onPurchasesUpdated code and an onHandlePurchases list. Both are collected
 * within call's two-second idle.
 */
package com.cynovia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PaymentTest extends ScriptTest {
    /**
     * One-time product options: prorationMode -1 and no offer tokens.
     */
    private static final String INAPP = "{\"prorationMode\": -1, \"isOfferPersonalized\": false}";

    private JSONObject buy(String type, String productId, String option) throws Exception {
        // The JSON is built by concatenation, so type and productId must hold no quotes.
        return call("PaymentSDK.buy", "{\"type\": \"" + type + "\", \"productIds\": [\"" + productId + "\"], \"option\": " + option + "}");
    }

    /** Buys with the store set to pay, and returns the purchase that the script was handed. */
    private JSONObject paidPurchase(String type, String productId, String option) throws Exception {
        BillingClient.payNextPurchase();
        // A code of 0 here only means the purchase flow was launched; the outcome comes in the
        // events read below.
        assertEquals(0, buy(type, productId, option).getInt("responseCode"));
        assertEquals("{\"code\":0}", received("onPurchasesUpdated").get(0));
        // Takes the first purchase of the first onHandlePurchases event.
        return new JSONObject(received("onHandlePurchases").get(0)).getJSONArray("purchases").getJSONObject(0);
    }

    private static List<String> productIds(JSONArray items) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Product details carry a single productId, while purchases carry a productIds array,
            // so both shapes can be listed.
            ids.add(item.has("productId") ? item.getString("productId") : item.getJSONArray("productIds").getString(0));
        }
        return ids;
    }

    private List<String> available() throws Exception {
        return productIds(call("PaymentSDK.getAvailableItems", "{}").getJSONArray("purchases"));
    }

    @Test
    public void getItemsAnswersKnownProductsWithTheirOffers() throws Exception {
        JSONObject answer = call("PaymentSDK.getItems", "{\"ids\": [\"coins_100\", \"unknown\"], \"subIds\": [\"vip_monthly\"]}");
        assertEquals(0, answer.getInt("code"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(List.of("coins_100", "vip_monthly"), productIds(products));
        // 990000 micros is 0.99 in the price's currency.
        assertEquals(990000, products.getJSONObject(0).getJSONObject("oneTimePurchaseOfferDetails").getLong("priceAmountMicros"));
        JSONObject offer = products.getJSONObject(1).getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        assertEquals("P1M", offer.getJSONArray("pricingPhases").getJSONObject(0).getString("billingPeriod"));
    }

    @Test
    public void cachedProductsComeFirstAndAreNotAskedAgain() throws Exception {
        call("PaymentSDK.getItems", "{\"ids\": [\"no_ads\"]}");
        JSONArray products = call("PaymentSDK.getItems", "{\"ids\": [\"coins_100\", \"no_ads\"]}").getJSONArray("products");
        // The cached no_ads comes before the newly fetched coins_100.
        assertEquals(List.of("no_ads", "coins_100"), productIds(products));
        List<String> queries = logs("PaymentSDK");
        // Only the store-query lines are kept: two queries in all, the second of which returned
        // one product, so the cached no_ads was not asked for again.
        queries.removeIf(log -> !log.startsWith("queryProductDetailsAsync"));
        assertEquals(2, queries.size());
        assertTrue(queries.get(1).endsWith("skuDetailsList = 1"));
    }

    @Test
    public void buyPaidHandsOnThePurchaseAndListsIt() throws Exception {
        JSONObject purchase = paidPurchase("inapp", "coins_100", INAPP);
        // The purchase state is 1 and the purchase is not yet acknowledged.
        assertEquals(1, purchase.getInt("purchaseStateAndroid"));
        assertFalse(purchase.getBoolean("isAcknowledgedAndroid"));
        assertEquals(List.of("coins_100"), available());
    }

    @Test
    public void buyUnpaidEndsCancelledWithNoPurchase() throws Exception {
        assertEquals(0, buy("inapp", "coins_100", INAPP).getInt("responseCode"));
        // Without payNextPurchase the launch still answers 0, but the update carries USER_CANCELED
        // and no purchase follows.
        assertEquals(List.of("{\"code\":" + BillingClient.BillingResponseCode.USER_CANCELED + "}"), received("onPurchasesUpdated"));
        assertTrue(received("onHandlePurchases").isEmpty());
        assertTrue(available().isEmpty());
    }

    @Test
    public void subscriptionNeedsItsOfferTokenAndReplacesTheOldPurchase() throws Exception {
        String option = "{\"isOfferPersonalized\": false, \"offerTokenArr\": [\"%s\"], \"prorationMode\": %s}";
        // A subscription bought without an offer token is refused with DEVELOPER_ERROR.
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                buy("subs", "vip_monthly", INAPP).getInt("responseCode"));
        JSONObject monthly = paidPurchase("subs", "vip_monthly", String.format(option, "vip_monthly/monthly", "-1"));
        assertTrue(monthly.getBoolean("autoRenewingAndroid"));

        // prorationMode 1 with the monthly purchase token switches plans, and afterwards only the
        // yearly purchase is listed.
        paidPurchase("subs", "vip_yearly", String.format(option, "vip_yearly/yearly",
                "1, \"purchaseToken\": \"" + monthly.getString("purchaseToken") + "\""));
        assertEquals(List.of("vip_yearly"), available());
    }

    @Test
    public void consumeAndAcknowledgeTakeOnlyKnownUnacknowledgedOrders() throws Exception {
        // An order ID the SDK does not hold answers -1000 for both calls.
        assertEquals(-1000, call("PaymentSDK.consume", "{\"orderId\": \"GPA.unknown\"}").getInt("responseCode"));
        assertEquals(-1000, call("PaymentSDK.acknowledge", "{\"orderId\": \"GPA.unknown\"}").getInt("responseCode"));

        String coins = paidPurchase("inapp", "coins_100", INAPP).getString("orderId");
        String noAds = paidPurchase("inapp", "no_ads", INAPP).getString("orderId");
        assertEquals(0, call("PaymentSDK.consume", "{\"orderId\": \"" + coins + "\"}").getInt("responseCode"));
        assertEquals(0, call("PaymentSDK.acknowledge", "{\"orderId\": \"" + noAds + "\"}").getInt("responseCode"));
        // The consumed coins_100 is gone, while the acknowledged no_ads remains available.
        assertEquals(List.of("no_ads"), available());
        // A second acknowledge of the same order is refused, like an unknown one.
        assertEquals(-1000, call("PaymentSDK.acknowledge", "{\"orderId\": \"" + noAds + "\"}").getInt("responseCode"));
    }

    @Test
    public void restoreResendsOnlyUnacknowledgedPurchases() throws Exception {
        String noAds = paidPurchase("inapp", "no_ads", INAPP).getString("orderId");
        paidPurchase("inapp", "coins_100", INAPP);
        call("PaymentSDK.acknowledge", "{\"orderId\": \"" + noAds + "\"}");

        // restore answers null itself and resends purchases through onHandlePurchases.
        assertNull(call("PaymentSDK.restore", "{}"));
        JSONArray restored = new JSONObject(received("onHandlePurchases").get(0)).getJSONArray("purchases");
        // no_ads was acknowledged above, so only coins_100 is resent.
        assertEquals(List.of("coins_100"), productIds(restored));
    }

    @Test
    public void isFeatureSupportedAnswersTheStore() throws Exception {
        assertTrue(call("PaymentSDK.isFeatureSupported", "{\"feature\": \"subscriptions\"}").getBoolean("result"));
        assertFalse(call("PaymentSDK.isFeatureSupported", "{\"feature\": \"unknown\"}").getBoolean("result"));
    }
}
