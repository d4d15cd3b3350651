/*
 * Stand-in for Google Play Billing (see BillingClient): a catalogue product, one-time or a
 * subscription with one auto-renewing base plan.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class ProductDetails {
    /** The stand-in's store sells in US dollars. */
    private static final String CURRENCY = "USD";
    private final String productId;
    private final String productType;
    private final String name;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, String productType, String name, String description,
                           OneTimePurchaseOfferDetails oneTime, List<SubscriptionOfferDetails> offers) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        this.description = description;
        this.oneTimePurchaseOfferDetails = oneTime;
        this.subscriptionOfferDetails = offers;
    }

    static ProductDetails inApp(String productId, String name, String description, long priceMicros) {
        return new ProductDetails(productId, BillingClient.ProductType.INAPP, name, description,
                new OneTimePurchaseOfferDetails(priceMicros), null);
    }

    static ProductDetails subscription(String productId, String name, String description,
                                       String basePlanId, String billingPeriod, long priceMicros) {
        // The library's offer tokens are opaque strings from the store, while this stub builds
        // them from the two IDs, so vip_monthly gets the token vip_monthly/monthly, which
        // launchBillingFlow then checks.
        SubscriptionOfferDetails basePlan = new SubscriptionOfferDetails(basePlanId,
                productId + "/" + basePlanId, new PricingPhase(priceMicros, billingPeriod));
        return new ProductDetails(productId, BillingClient.ProductType.SUBS, name, description,
                null, Collections.singletonList(basePlan));
    }

    private static String format(long priceMicros) {
        // The library gives the store's own price string for the player's country, while this stub
        // always gives US dollars in US format, so 990000 micros shows as $9.90 on any device.
        return Currency.getInstance(CURRENCY).getSymbol(Locale.US)
                + String.format(Locale.US, "%.2f", priceMicros / 1e6);
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The library's title also names the app, while this stub returns the bare name, the same as
     * getName().
     */
    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;

        OneTimePurchaseOfferDetails(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return CURRENCY;
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerToken, PricingPhase phase) {
            this.basePlanId = basePlanId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** A base plan has no offer ID. */
        public String getOfferId() {
            return null;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** An auto-renewing phase: it recurs with no end, so its cycle count is 0. */
    public static class PricingPhase {
        private static final int INFINITE_RECURRING = 1;
        private final long priceAmountMicros;
        private final String billingPeriod;

        PricingPhase(long priceAmountMicros, String billingPeriod) {
            this.priceAmountMicros = priceAmountMicros;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return format(priceAmountMicros);
        }

        public String getPriceCurrencyCode() {
            return CURRENCY;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getBillingCycleCount() {
            return 0;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public int getRecurrenceMode() {
            return INFINITE_RECURRING;
        }
    }
}
