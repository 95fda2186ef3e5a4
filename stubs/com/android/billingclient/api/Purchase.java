// Stand-in for Google Play Billing's Purchase; purchase states keep Play's values.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
  public static final class PurchaseState { public static final int PURCHASED=1, PENDING=2; }
  private final String product, token, orderId, accountId; private final int state;
  Purchase(String p,String t,String o,int s,String a){ product=p; token=t; orderId=o; state=s; accountId=a; }
  public List<String> getProducts(){ return List.of(product); }
  public String getPurchaseToken(){ return token; }
  public String getOrderId(){ return orderId; }
  public int getPurchaseState(){ return state; }
  /**
   * The stub reads the account id straight off the purchase. Play Billing's Purchase gives it
   * through getAccountIdentifiers().
   */
  public String getObfuscatedAccountId(){ return accountId; }
}
