// Stand-in for Google Play Billing's PendingPurchasesParams; the stand-in store always allows pending purchases.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
  public static PendingPurchasesParams newBuilder(){ return new PendingPurchasesParams(); }
  public PendingPurchasesParams enableOneTimeProducts(){ return this; }
  public PendingPurchasesParams build(){ return this; }
}
