// Stand-in for Google Play Billing's ProductDetails of a one-time product.
package com.android.billingclient.api;

public final class ProductDetails {
  private final String id; private final OneTimePurchaseOfferDetails offer=new OneTimePurchaseOfferDetails();
  ProductDetails(String id,String price){ this.id=id; offer.price=price; }
  public String getProductId(){ return id; }
  public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails(){ return offer; }
  public static final class OneTimePurchaseOfferDetails { private String price; public String getFormattedPrice(){ return price; } }
}
