// Stand-in for the anjlab in-app billing library (com.anjlab.android.iab.v3); see BillingProcessor.
package com.anjlab.android.iab.v3;

/** Details of a purchase; the stand-in never makes one. */
public class TransactionDetails {
    public String productId;
}
