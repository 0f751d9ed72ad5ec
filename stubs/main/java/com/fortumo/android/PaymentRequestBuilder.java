// Stand-in for the Fortumo in-app payment SDK: builds a payment request.
package com.fortumo.android;

public class PaymentRequestBuilder {
    boolean consumable = true;
    String displayString;
    double creditsMultiplier = 1;
    int icon = -1;
    String priceAmount;
    String priceCurrency;
    String productName;
    String serviceId;
    String appSecret;

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        this.consumable = consumable;
        return this;
    }

    public PaymentRequestBuilder setDisplayString(String displayString) {
        this.displayString = displayString;
        return this;
    }

    public PaymentRequestBuilder setCreditsMultiplier(double creditsMultiplier) {
        this.creditsMultiplier = creditsMultiplier;
        return this;
    }

    public PaymentRequestBuilder setIcon(int icon) {
        this.icon = icon;
        return this;
    }

    public PaymentRequestBuilder setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
        return this;
    }

    public PaymentRequestBuilder setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public PaymentRequestBuilder setService(String serviceId, String appSecret) {
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(this);
    }
}
