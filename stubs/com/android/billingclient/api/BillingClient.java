// Stand-in for Play Billing's BillingClient (its own builder here), keeping the process's store: one-time products, the
// purchases owned and how the next sheet ends. It starts empty and unpaid; only a test's calls to its statics change it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.*;

public class BillingClient {
  public static final class BillingResponseCode { public static final int OK=0, USER_CANCELED=1, SERVICE_UNAVAILABLE=2, BILLING_UNAVAILABLE=3, ITEM_ALREADY_OWNED=7; }
  public static final class ProductType { public static final String INAPP="inapp"; }
  public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult r,List<Purchase> purchases); }
  public interface ProductDetailsResponseListener { void onProductDetailsResponse(BillingResult r,QueryProductDetailsResult result); }
  public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult r,List<Purchase> purchases); }
  public static final class QueryProductDetailsResult { private final List<ProductDetails> list; QueryProductDetailsResult(List<ProductDetails> l){ list=l; } public List<ProductDetails> getProductDetailsList(){ return list; } }

  private static final Map<String,String> catalog=new LinkedHashMap<>(); private static final List<Purchase> owned=new ArrayList<>(); private static Integer sheet; private static boolean available=true;
  public static void addProduct(String id,String formattedPrice){ catalog.put(id,formattedPrice); }
  /** The next sheet ends in this Purchase.PurchaseState; null, the default, has the user cancel it. */
  public static void setSheet(Integer state){ sheet=state; }
  /** An unavailable store fails setup, queries and billing flows. */
  public static void setAvailable(boolean a){ available=a; }
  public static List<Purchase> owned(){ return owned; }
  public static void reset(){ catalog.clear(); owned.clear(); sheet=null; available=true; }

  private PurchasesUpdatedListener listener; private boolean ready; private final Handler main=new Handler(Looper.getMainLooper());
  public static BillingClient newBuilder(Context c){ return new BillingClient(); }
  public BillingClient setListener(PurchasesUpdatedListener l){ listener=l; return this; }
  public BillingClient enablePendingPurchases(PendingPurchasesParams p){ return this; }
  public BillingClient enableAutoServiceReconnection(){ return this; }
  /**
   * This build checks nothing and returns this client. Play Billing's build() throws when no
   * purchases listener is set or pending purchases are not enabled.
   */
  public BillingClient build(){ return this; }
  public boolean isReady(){ return ready; }
  public void endConnection(){ ready=false; }
  private static BillingResult answer(int code){ return new BillingResult(available?BillingResponseCode.OK:code); }
  public void startConnection(BillingClientStateListener l){ ready=available; BillingResult r=answer(BillingResponseCode.BILLING_UNAVAILABLE); main.post(()->l.onBillingSetupFinished(r)); }
  /**
   * This stub answers queries before any startConnection, checking only the available flag. Play
   * Billing instead reports SERVICE_DISCONNECTED to a client that is not connected.
   */
  public void queryProductDetailsAsync(QueryProductDetailsParams p,ProductDetailsResponseListener l){ List<ProductDetails> found=new ArrayList<>(); if(available) for(QueryProductDetailsParams.Product q:p.products) if(ProductType.INAPP.equals(q.type)&&catalog.containsKey(q.id)) found.add(new ProductDetails(q.id,catalog.get(q.id))); BillingResult r=answer(BillingResponseCode.SERVICE_UNAVAILABLE); main.post(()->l.onProductDetailsResponse(r,new QueryProductDetailsResult(found))); }
  public void queryPurchasesAsync(QueryPurchasesParams p,PurchasesResponseListener l){ List<Purchase> found=new ArrayList<>(); if(available&&ProductType.INAPP.equals(p.type)) found.addAll(owned); BillingResult r=answer(BillingResponseCode.SERVICE_UNAVAILABLE); main.post(()->l.onQueryPurchasesResponse(r,found)); }
  /** Opens the sheet; the purchases listener gets how it ended once it closes. */
  public BillingResult launchBillingFlow(Activity a,BillingFlowParams p){
    // A client that never connected gets SERVICE_UNAVAILABLE (2) here, where Play Billing gives
    // SERVICE_DISCONNECTED (-1).
    if(!ready||!available) return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
    String id=p.details.getProductId(); Integer state=sheet; sheet=null;
    main.post(()->{ for(Purchase o:owned) if(o.getProducts().contains(id)){ listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED),null); return; }
      if(state==null){ listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED),null); return; }
      Purchase n=new Purchase(id,UUID.randomUUID().toString(),"GPA."+UUID.randomUUID(),state,p.accountId); owned.add(n); listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),List.of(n)); });
    return new BillingResult(BillingResponseCode.OK);
  }
}
