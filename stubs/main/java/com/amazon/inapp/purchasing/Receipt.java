// Stand-in for Amazon's in-app purchasing SDK, a billing service: proof of an entitled item.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;

    Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
