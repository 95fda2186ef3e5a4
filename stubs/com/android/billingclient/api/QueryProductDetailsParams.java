// Stand-in for Google Play Billing's QueryProductDetailsParams.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
  List<Product> products;
  public static QueryProductDetailsParams newBuilder(){ return new QueryProductDetailsParams(); }
  public QueryProductDetailsParams setProductList(List<Product> p){ products=p; return this; }
  /**
   * This build checks nothing; Play Billing's rejects an empty product list.
   */
  public QueryProductDetailsParams build(){ return this; }
  public static final class Product { String id, type;
    public static Product newBuilder(){ return new Product(); }
    public Product setProductId(String i){ id=i; return this; }
    public Product setProductType(String t){ type=t; return this; }
    public Product build(){ return this; } }
}
