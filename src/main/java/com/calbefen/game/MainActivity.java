/*
 * Hosts the web game full-screen in a WebView and gives it a JavaScript bridge to list and buy two
 * in-app packs, restore purchases, and sign in or out with a Google ID token. Each bridge call
 * moves to the UI thread and checks that the current page is on the start URL's host. Only then
 * does it hand off to the billing or credential code. Results come back only as evaluated
 * JavaScript that calls optional window callbacks, each guarded with && so a missing handler is
 * skipped. Product details from Play are cached in a map that later purchase launches read, and a
 * volatile flag stops a second sign-in while one is running.
 */
package com.calbefen.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * These are the only ids queried for details and the only ids buy accepts; any other id is
   * ignored.
   */
  private static final List<String> PRODUCTS = Arrays.asList("founder_pack","supporter_pack");
  /**
   * details is filled by loadProducts and read by launch, both on the UI thread. host is set once
   * in onCreate and compared against each page URL. io has a single thread, so sign-in network
   * work runs off the UI thread one job at a time.
   */
  private WebView web; private CredentialManager creds; private BillingClient billing; private final ExecutorService io = Executors.newSingleThreadExecutor(); private volatile boolean signingIn; private final Map<String,ProductDetails> details = new HashMap<>(); private String host;

  /**
   * requestWindowFeature must run before setContentView, which is why the view is attached last.
   */
  @Override protected void onCreate(Bundle s){
    super.onCreate(s); requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) getWindow().getAttributes().layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    // Media may start without a tap. The stock user agent keeps its content and gets an app marker
    // appended.
    web=new WebView(this); web.setBackgroundColor(Color.parseColor("#0b1224")); WebSettings w=web.getSettings(); w.setJavaScriptEnabled(true); w.setDomStorageEnabled(true); w.setDatabaseEnabled(true); w.setMediaPlaybackRequiresUserGesture(false); w.setCacheMode(WebSettings.LOAD_DEFAULT); w.setUserAgentString(w.getUserAgentString()+" CalbefenApp/1.8");
    // host comes from the same URL loaded below; if it were null, ownPage would reject every
    // bridge call and every link would open externally. The bridge is added before any load so the
    // first page already sees CalbefenNative.
    host=Uri.parse("https://game-host.example/?source=app").getHost(); creds=CredentialManager.create(this); web.addJavascriptInterface(new Bridge(),"CalbefenNative");
    // For an OK result, each purchase is forwarded with restore=false. A cancel sends 'cancelled',
    // and ITEM_ALREADY_OWNED runs restore so the page still receives the owned purchase. Any other
    // code becomes a quoted message, e.g. code 6 gives "Purchase failed (6)". Pending one-time
    // purchases are enabled, so sendPurchase can report state "pending".
    billing=BillingClient.newBuilder(this).setListener((r,p)->{ if(r.getResponseCode()==BillingClient.BillingResponseCode.OK&&p!=null) for(Purchase pp:p) sendPurchase(pp,false); else if(r.getResponseCode()==BillingClient.BillingResponseCode.USER_CANCELED) js("window.onCalbefenPurchaseError&&window.onCalbefenPurchaseError('cancelled')"); else if(r.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) restore(); else js("window.onCalbefenPurchaseError&&window.onCalbefenPurchaseError("+JSONObject.quote("Purchase failed ("+r.getResponseCode()+")")+")"); }).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).enableAutoServiceReconnection().build();
    // URLs on the game's host stay in the WebView. Any other URL is handed to an ACTION_VIEW
    // activity, and if none can open it the exception is swallowed while the navigation stays
    // blocked.
    web.setWebChromeClient(new WebChromeClient()); web.setWebViewClient(new WebViewClient(){ @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ Uri u=r.getUrl(); if(host!=null&&host.equals(u.getHost())) return false; try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){} return true; }});
    // On API 33 and up, back gestures go through the dispatcher; older versions reach
    // onBackPressed. A saved bundle restores history instead of reloading the start URL.
    setContentView(web); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::handleBack); hideBars(); if(s!=null) web.restoreState(s); else web.loadUrl("https://game-host.example/?source=app");
  }
  /**
   * Bridge methods run on a WebView thread, so each posts to the UI thread before touching the
   * WebView or billing. signIn sets signingIn before queuing startSignIn and done clears it, so
   * repeated taps during a request do nothing. signOut ignores both success and error, so the page
   * gets no result.
   */
  private class Bridge { @JavascriptInterface public boolean available(){return true;} @JavascriptInterface public boolean billing(){return true;} @JavascriptInterface public void billingProducts(){ runOnUiThread(()->{ if(ownPage()) withBilling(()->loadProducts()); }); } @JavascriptInterface public void buy(String id,String uid){ runOnUiThread(()->{ if(ownPage()&&PRODUCTS.contains(id)) withBilling(()->launch(id,uid)); }); } @JavascriptInterface public void restorePurchases(){ runOnUiThread(()->{ if(ownPage()) withBilling(()->restore()); }); } @JavascriptInterface public void signIn(){ runOnUiThread(()->{ if(!ownPage()||signingIn) return; signingIn=true; io.execute(()->startSignIn()); }); } @JavascriptInterface public void signOut(){ runOnUiThread(()->{ if(ownPage()) creds.clearCredentialStateAsync(new ClearCredentialStateRequest(),null,uiExecutor(),new CredentialManagerCallback<Void,ClearCredentialException>(){public void onResult(Void r){} public void onError(ClearCredentialException e){}}); }); } }

  /**
   * If billing is already connected, r runs at once. Otherwise it connects first and runs r on the
   * UI thread only when setup returns OK; any other code goes to the purchase error callback. The
   * disconnect callback is empty, so r is dropped if setup never finishes.
   */
  private void withBilling(Runnable r){ if(billing.isReady()) r.run(); else billing.startConnection(new BillingClientStateListener(){ public void onBillingSetupFinished(BillingResult res){ runOnUiThread(()->{ if(res.getResponseCode()==BillingClient.BillingResponseCode.OK) r.run(); else js("window.onCalbefenPurchaseError&&window.onCalbefenPurchaseError("+JSONObject.quote("Google Play is not available ("+res.getResponseCode()+")")+")"); }); } public void onBillingServiceDisconnected(){} }); }
  private void loadProducts(){ loadProducts(null); }
  /**
   * Queries all PRODUCTS in one request and caches each returned entry by id. It sends the page a
   * JSON array as a string, such as [{"id":"founder_pack","price":"..."}]; an entry without a
   * one-time offer gets an empty price. A non-OK code still sends "[]". after runs last, so launch
   * can retry against the refreshed cache.
   */
  private void loadProducts(Runnable after){ List<QueryProductDetailsParams.Product> p=new ArrayList<>(); for(String id:PRODUCTS) p.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build()); billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(p).build(),(r,res)->runOnUiThread(()->{ JSONArray a=new JSONArray(); if(r.getResponseCode()==BillingClient.BillingResponseCode.OK) for(ProductDetails d:res.getProductDetailsList()){ details.put(d.getProductId(),d); try{ ProductDetails.OneTimePurchaseOfferDetails o=d.getOneTimePurchaseOfferDetails(); a.put(new JSONObject().put("id",d.getProductId()).put("price",o!=null?o.getFormattedPrice():"")); }catch(Exception e){} } js("window.onCalbefenProducts&&window.onCalbefenProducts("+JSONObject.quote(a.toString())+")"); if(after!=null) after.run(); })); }
  /**
   * If details are missing, it loads them once and retries; a second miss reports an error rather
   * than looping. A non-empty uid is sent as the account id cut to 64 characters, so a
   * 70-character uid sends only its first 64. USER_CANCELED from the launch call is not reported
   * here.
   */
  private void launch(String id,String uid){ ProductDetails d=details.get(id); if(d==null){ loadProducts(()->{ if(details.containsKey(id)) launch(id,uid); else js("window.onCalbefenPurchaseError&&window.onCalbefenPurchaseError('This pack is not available in Google Play yet')"); }); return; } BillingFlowParams.Builder b=BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build())); if(uid!=null&&!uid.isEmpty()) b.setObfuscatedAccountId(uid.length()>64?uid.substring(0,64):uid); BillingResult br=billing.launchBillingFlow(this,b.build()); if(br.getResponseCode()!=BillingClient.BillingResponseCode.OK&&br.getResponseCode()!=BillingClient.BillingResponseCode.USER_CANCELED) js("window.onCalbefenPurchaseError&&window.onCalbefenPurchaseError("+JSONObject.quote("Purchase failed ("+br.getResponseCode()+")")+")"); }
  /**
   * Sends every in-app purchase Play returns with restore=true, then calls onCalbefenRestoreDone
   * with the count. A non-OK result or a null list gives a count of 0.
   */
  private void restore(){ billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),(r,l)->runOnUiThread(()->{ int n=0; if(r.getResponseCode()==BillingClient.BillingResponseCode.OK&&l!=null) for(Purchase p:l){ sendPurchase(p,true); n++; } js("window.onCalbefenRestoreDone&&window.onCalbefenRestoreDone("+n+")"); })); }
  /**
   * Makes one callback per product id in the purchase, each with a JSON string. The JSON holds the
   * token, the order id (empty when absent), the state and the restore flag; PURCHASED maps to
   * "purchased", PENDING to "pending" and anything else to "unknown". A JSON error is logged and
   * skips the remaining ids.
   */
  private void sendPurchase(Purchase p,boolean restore){ try{ for(String id:p.getProducts()) js("window.onCalbefenPurchase&&window.onCalbefenPurchase("+JSONObject.quote(new JSONObject().put("product",id).put("token",p.getPurchaseToken()).put("orderId",p.getOrderId()==null?"":p.getOrderId()).put("state",p.getPurchaseState()==Purchase.PurchaseState.PURCHASED?"purchased":p.getPurchaseState()==Purchase.PurchaseState.PENDING?"pending":"unknown").put("restore",restore).toString())+")"); }catch(Exception e){Log.w("Calbefen","purchase",e);} }
  /**
   * The host is checked again when the posted code runs, so a result that arrives after leaving
   * the game's host is dropped.
   */
  private void js(String code){ runOnUiThread(()->{ if(ownPage()) web.evaluateJavascript(code,null); }); }
  /**
   * The current URL must exist and its host must equal host exactly, so a subdomain or about:blank
   * fails.
   */
  private boolean ownPage(){ String u=web.getUrl(); return u!=null&&host!=null&&host.equals(Uri.parse(u).getHost()); }

  /**
   * Makes Credential Manager callbacks run on the UI thread.
   */
  private Executor uiExecutor(){ return r->runOnUiThread(r); }
  // Reads the Google client id from the server's /config, then asks Credential Manager for a Google ID token.
  private void startSignIn(){ String cid=""; try{ URLConnection conn=new URL("https://"+host+"/config").openConnection(); conn.setConnectTimeout(8000); conn.setReadTimeout(8000); try(InputStream ins=conn.getInputStream(); Scanner sc=new Scanner(ins,"UTF-8").useDelimiter("\\A")){ cid=new JSONObject(sc.hasNext()?sc.next():"{}").optString("googleClientId",""); } }catch(Exception e){Log.w("Calbefen","config",e);} if(cid==null||cid.isEmpty()||"null".equals(cid)){ done(null,"Sign-in is not available right now"); return; } GetCredentialRequest req=new GetCredentialRequest.Builder().addCredentialOption(new GetSignInWithGoogleOption.Builder(cid).build()).build(); runOnUiThread(()->creds.getCredentialAsync(this,req,new CancellationSignal(),uiExecutor(),new CredentialManagerCallback<GetCredentialResponse,GetCredentialException>(){ public void onResult(GetCredentialResponse r){ Credential c=r.getCredential(); if(c instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())){ try{ done(GoogleIdTokenCredential.createFrom(c.getData()).getIdToken(),null); }catch(Exception e){done(null,"Sign-in failed");} } else done(null,"Sign-in failed"); } public void onError(GetCredentialException e){ Log.w("Calbefen","sign-in",e); done(null,(e instanceof GetCredentialCancellationException)?"Sign-in cancelled":"Sign-in failed"); } })); }
  /**
   * signingIn is cleared before the host check, so a later signIn is allowed even if this result
   * is dropped. A non-null token goes to onCalbefenSignIn; otherwise err goes to
   * onCalbefenSignInError.
   */
  private void done(String t,String err){ runOnUiThread(()->{ signingIn=false; if(!ownPage()) return; web.evaluateJavascript(t!=null?"window.onCalbefenSignIn&&window.onCalbefenSignIn("+JSONObject.quote(t)+")":"window.onCalbefenSignInError&&window.onCalbefenSignInError("+JSONObject.quote(err)+")",null); }); }

  /**
   * Sticky immersive mode lets a swipe show the bars briefly before they hide again.
   */
  private void hideBars(){ web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
  /**
   * Focus return and onResume both reapply the flags, because the system can clear them while the
   * window is in the background.
   */
  @Override public void onWindowFocusChanged(boolean f){ super.onWindowFocusChanged(f); if(f) hideBars(); }
  /**
   * Pairs with restoreState in onCreate so a recreated activity keeps the page and its history.
   */
  @Override protected void onSaveInstanceState(Bundle s){ super.onSaveInstanceState(s); web.saveState(s); }
  @Override protected void onPause(){ super.onPause(); web.onPause(); }
  @Override protected void onResume(){ super.onResume(); web.onResume(); hideBars(); }
  /**
   * Ends the billing connection and shuts down io, which accepts no new sign-in jobs, before the
   * WebView is destroyed.
   */
  @Override protected void onDestroy(){ if(billing!=null) billing.endConnection(); io.shutdown(); web.destroy(); super.onDestroy(); }
  /**
   * Goes back in WebView history when possible; otherwise it moves the task to the background
   * instead of finishing, so the game keeps running.
   */
  private void handleBack(){ if(web.canGoBack()) web.goBack(); else moveTaskToBack(true); }
  @Override public void onBackPressed(){ handleBack(); }
}
