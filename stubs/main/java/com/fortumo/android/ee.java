// Stand-in for the Fortumo in-app payment SDK: tidies a product name.
package com.fortumo.android;

public class ee {
    public static String a(String productName) {
        return productName == null ? null : productName.trim();
    }
}
