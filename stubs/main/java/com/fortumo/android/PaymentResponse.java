// Stand-in for the Fortumo in-app payment SDK: the outcome of a payment.
package com.fortumo.android;

import android.content.Intent;

public class PaymentResponse {
    private int billingStatus;
    private String creditAmount;
    private String creditName;
    private String paymentCode;
    private String priceAmount;
    private String priceCurrency;
    private String productName;
    private String serviceId;
    private String sku;
    private String userId;

    public PaymentResponse() {
    }

    /** From the payment screen's result. */
    public PaymentResponse(Intent data) {
        billingStatus = data.getIntExtra("com.fortumo.android.result.BILLINGSTATUS", Fortumo.BILLING_STATUS_NOT_SENT);
        productName = data.getStringExtra(PaymentRequest.EXTRA + "PRODUCT_NAME");
        serviceId = data.getStringExtra(PaymentRequest.EXTRA + "SERVICE_ID");
        priceAmount = data.getStringExtra(PaymentRequest.EXTRA + "PRICE_AMOUNT");
        priceCurrency = data.getStringExtra(PaymentRequest.EXTRA + "PRICE_CURRENCY");
    }

    protected void a(int billingStatus) {
        this.billingStatus = billingStatus;
    }

    protected void a(String productName) {
        this.productName = productName;
    }

    protected void b(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    protected void c(String userId) {
        this.userId = userId;
    }

    protected void d(String serviceId) {
        this.serviceId = serviceId;
    }

    protected void e(String creditName) {
        this.creditName = creditName;
    }

    protected void f(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    protected void g(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    protected void h(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    protected void i(String sku) {
        this.sku = sku;
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getProductName() {
        return productName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSku() {
        return sku;
    }

    public String getUserId() {
        return userId;
    }
}
