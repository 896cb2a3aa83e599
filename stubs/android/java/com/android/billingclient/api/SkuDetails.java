// Stand-in for Google Play Billing 3.x (not served by any registry): a local store where nobody pays.
package com.android.billingclient.api;

/** What the store tells about one product it sells. */
public class SkuDetails {

    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String title;
    private final String description;
    private final String subscriptionPeriod;

    SkuDetails(String sku, String type, String price, long priceAmountMicros, String title,
               String description, String subscriptionPeriod) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.title = title;
        this.description = description;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    /** The price before any introductory discount; the store offers none, so it is the price. */
    public String getOriginalPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    /** The product's title followed by the app's name in brackets, e.g. "Remove ads for 1 month (Webcams)". */
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** An ISO 8601 period, e.g. "P1M". */
    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + ", " + price + "}";
    }
}
