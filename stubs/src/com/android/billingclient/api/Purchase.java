// Stand-in for Google Play Billing's Purchase: a paid product with its token.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String purchaseToken;
    private final String sku;

    /**
     * Token and sku are taken as given, not read from originalJson as Play Billing's two-argument
     * constructor does.
     */
    public Purchase(String originalJson, String signature, String purchaseToken, String sku) {
        this.originalJson = originalJson;
        this.signature = signature;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        public PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
