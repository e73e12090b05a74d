// Stand-in for Google Play Billing's BillingClient: connects at once, offers the shop's coin packs
// and answers unpaid (no purchases, every billing flow cancelled) unless a test registers a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final int ITEM_NOT_OWNED = 8;

    // Stands for the store's product list: the shop's coin packs at the prices the shop shows.
    private static final List<SkuDetails> CATALOGUE = Arrays.asList(
            new SkuDetails("coins_2017_20", "0.99$"),
            new SkuDetails("coins_2017_50", "1.99$"),
            new SkuDetails("coins_2017_150", "4.99$"),
            new SkuDetails("coins_2017_450", "10.99$"),
            new SkuDetails("coins_2017_1400", "14.99$"),
            new SkuDetails("coins_2017_3500", "43.99$"),
            new SkuDetails("coins_2017_9000", "89.99$"));

    private static final List<SkuDetails> PRODUCTS = new CopyOnWriteArrayList<>();
    private static final List<Purchase> PURCHASES = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: the store offers this product, in place of a catalogue entry of the same sku. */
    public static void addProductForTest(SkuDetails product) {
        PRODUCTS.add(product);
    }

    /** Test hook: the user owns this paid, unconsumed purchase. */
    public static void addPurchaseForTest(Purchase purchase) {
        PURCHASES.add(purchase);
    }

    /** Test hook: only the catalogue, no purchases. */
    public static void resetForTest() {
        PRODUCTS.clear();
        PURCHASES.clear();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        List<SkuDetails> offered = new ArrayList<>(CATALOGUE);
        offered.addAll(PRODUCTS);
        for (SkuDetails product : offered) {
            if (params.getSkusList().contains(product.getSku())) {
                found.removeIf(earlier -> earlier.getSku().equals(product.getSku()));
                found.add(product);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(PURCHASES));
    }

    /** A billing flow ends unpaid: the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        main.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean owned = false;
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(token) && PURCHASES.remove(purchase)) {
                owned = true;
                break;
            }
        }
        BillingResult result = new BillingResult(owned ? BillingResponseCode.OK : ITEM_NOT_OWNED);
        main.post(() -> responseListener.onConsumeResponse(result, token));
    }
}
