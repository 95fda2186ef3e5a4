// Stand-in for Google Play Billing's BillingFlowParams: the product to buy and the obfuscated account id.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
  ProductDetails details; String accountId;
  public static Builder newBuilder(){ return new Builder(); }
  public static final class Builder extends BillingFlowParams {
    public Builder setProductDetailsParamsList(List<ProductDetailsParams> l){ details=l.get(0).details; return this; }
    public Builder setObfuscatedAccountId(String id){ accountId=id; return this; }
    public BillingFlowParams build(){ return this; } }
  public static final class ProductDetailsParams { private ProductDetails details;
    public static ProductDetailsParams newBuilder(){ return new ProductDetailsParams(); }
    public ProductDetailsParams setProductDetails(ProductDetails d){ details=d; return this; }
    /**
     * This build accepts a missing ProductDetails; Play Billing's throws when none was set.
     */
    public ProductDetailsParams build(){ return this; } }
}
