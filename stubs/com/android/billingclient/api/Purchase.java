/*
 * Stand-in for Google Play Billing (see BillingClient): a purchase as the store records it, read
 * from the fields of its JSON.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final Map<String, Object> json;

    Purchase(Map<String, Object> json) {
        this.json = json;
    }

    /** The store's record after acknowledgement; this one stays as it was handed out. */
    Purchase acknowledged() {
        Map<String, Object> copy = new HashMap<>(json);
        copy.put("acknowledged", true);
        return new Purchase(copy);
    }

    public List<String> getProducts() {
        return (List<String>) json.get("productIds");
    }

    public String getOrderId() {
        return (String) json.get("orderId");
    }

    public long getPurchaseTime() {
        return (Long) json.get("purchaseTime");
    }

    public String getOriginalJson() {
        return new JSONObject(json).toString();
    }

    public String getPurchaseToken() {
        return (String) json.get("purchaseToken");
    }

    public String getDeveloperPayload() {
        return (String) json.getOrDefault("developerPayload", "");
    }

    /** The stand-in has no store key to sign with: a checksum of the JSON stands in. */
    public String getSignature() {
        return Integer.toHexString(getOriginalJson().hashCode());
    }

    /** The JSON's state 0 is purchased; any other is pending. */
    public int getPurchaseState() {
        return (Integer) json.get("purchaseState") == 0 ? PurchaseState.PURCHASED : PurchaseState.PENDING;
    }

    public boolean isAcknowledged() {
        return (Boolean) json.get("acknowledged");
    }

    public String getPackageName() {
        return (String) json.get("packageName");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String account = (String) json.get("obfuscatedAccountId");
        String profile = (String) json.get("obfuscatedProfileId");
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    public boolean isAutoRenewing() {
        return (Boolean) json.get("autoRenewing");
    }
}
