// Stand-in for Google Play Billing's QueryPurchasesParams.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
  String type;
  public static QueryPurchasesParams newBuilder(){ return new QueryPurchasesParams(); }
  public QueryPurchasesParams setProductType(String t){ type=t; return this; }
  /**
   * There is no check here; Play Billing's throws without a product type.
   */
  public QueryPurchasesParams build(){ return this; }
}
