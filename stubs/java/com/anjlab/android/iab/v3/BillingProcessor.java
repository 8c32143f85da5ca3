// Stand-in for the anjlab in-app billing library (com.anjlab.android.iab.v3): there is no Play
// store here, so it always answers unpaid.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Billing client that owns no purchases: every product is unpaid and buying fails. */
public class BillingProcessor {
    /** Response code for "billing unavailable". */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (BillingProcessor.this.handler != null) BillingProcessor.this.handler.onBillingInitialized();
            }
        });
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Reads the owned purchases: succeeds once initialized, and there are none. */
    public boolean loadOwnedPurchasesFromGoogle() {
        return initialized;
    }

    public boolean isSubscribed(String productId) {
        return false;
    }

    /** No purchase can be made here: reports billing unavailable. */
    public boolean subscribe(Activity activity, String productId) {
        if (handler != null) handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }
}
