/*
 * Robolectric tests that start MainActivity from the launcher intent and check the WebView it
 * hosts, the CalbefenNative bridge, and the guarded window callbacks it sends back to the page.
 * The Page shadow records every evaluated script in order, so a test compares the exact strings
 * the activity sends. Before each test, launch resets the static billing store and the sign-in
 * flags. Tests then call the bridge by reflection and run the main looper until the expected
 * number of answers arrives. Between them, the tests cover billing products, purchases, restores,
 * the own-page guard, sign-in, links, back navigation, recreation, immersive mode and lifecycle.
 */
package com.calbefen.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.*;

import androidx.credentials.CredentialManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.*;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registering Page in shadows replaces Robolectric's default WebView shadow, so the activity's
 * WebView records scripts through it.
 */
@RunWith(RobolectricTestRunner.class) @Config(shadows=MainActivityTest.Page.class)
public class MainActivityTest {
  /** The page: keeps every script the app sends it, in order. */
  @Implements(WebView.class) public static class Page extends ShadowWebView { final List<String> seen=new ArrayList<>();
    /**
     * Calling super first keeps getLastEvaluatedJavascript working, while seen keeps the full
     * history for tests that need answers before the last.
     */
    @Implementation @Override protected void evaluateJavascript(String s,ValueCallback<String> c){ super.evaluateJavascript(s,c); seen.add(s); } }
  /**
   * START is the URL the activity must load first. LEVEL is on the same host, so it serves as an
   * in-app link and as a history entry.
   */
  static final String START="https://game-host.example/?source=app", LEVEL="https://game-host.example/level", FOUNDER="founder_pack";
  Intent launcher; ActivityController<MainActivity> ctl; MainActivity app; WebView web; Page page;

  @Before public void launch(){
    // The stub store, its flags and the gamehost.dir property are static and outlive a test.
    // Clearing gamehost.dir points GameHost back at its default folder after signInFailures
    // changes it.
    BillingClient.reset(); CredentialManager.cancelChooser=false; System.clearProperty("gamehost.dir");
    launcher=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calbefen.game");
    ctl=Robolectric.buildActivity(MainActivity.class,launcher).setup(); found();
  }
  /**
   * This assumes the WebView is the first child of the content view. It must run again after
   * recreate, because the activity and its WebView are both replaced.
   */
  void found(){ app=ctl.get(); web=(WebView)((ViewGroup)app.findViewById(android.R.id.content)).getChildAt(0); page=Shadow.extract(web); }
  void idle(){ shadowOf(Looper.getMainLooper()).idle(); }
  /** Calls the bridge as the page does. */
  Object bridge(String name,Object... args) throws Exception { Object b=page.getJavascriptInterface("CalbefenNative"); for(Method m:b.getClass().getMethods()) if(m.getName().equals(name)){ m.setAccessible(true); return m.invoke(b,args); } throw new NoSuchMethodException(name); }
  /** Calls the bridge, then runs the UI thread until that many answers reach the page (5 s at most); gives the last. */
  String call(String name,int answers,Object... args) throws Exception { int n=page.seen.size()+answers; bridge(name,args); idle(); for(int i=0;i<500&&page.seen.size()<n;i++){ Thread.sleep(10); idle(); } return page.getLastEvaluatedJavascript(); }
  /**
   * For example, js("onCalbefenRestoreDone","1") gives
   * window.onCalbefenRestoreDone&&window.onCalbefenRestoreDone(1).
   */
  static String js(String fn,String arg){ return "window."+fn+"&&window."+fn+"("+arg+")"; }
  /**
   * This parses the single JSON value after the first '('. JSONTokener stops there, so the closing
   * ')' is never read. The cast holds only for string arguments, such as a purchase's JSON text or
   * an ID token.
   */
  static String arg(String script) throws Exception { return (String)new JSONTokener(script.substring(script.indexOf('(')+1)).nextValue(); }
  static String error(String message){ return js("onCalbefenPurchaseError",JSONObject.quote(message)); }

  @Test public void start(){
    assertEquals(MainActivity.class.getName(),launcher.getComponent().getClassName()); assertEquals(START,page.getLastLoadedUrl()); assertNotNull(page.getJavascriptInterface("CalbefenNative"));
    // 0x480 is 0x400 (FLAG_FULLSCREEN) plus 0x80 (FLAG_KEEP_SCREEN_ON); masking demands both bits.
    assertTrue(app.getWindow().hasFeature(Window.FEATURE_NO_TITLE)); assertEquals(0x480,app.getWindow().getAttributes().flags&0x480); // FLAG_FULLSCREEN|FLAG_KEEP_SCREEN_ON
    assertEquals(0xff0b1224,page.getBackgroundColor()); WebSettings w=web.getSettings(); assertTrue(w.getJavaScriptEnabled()&&w.getDomStorageEnabled()&&w.getUserAgentString().endsWith(" CalbefenApp/1.8"));
    assertEquals("Calbefen",app.getString(app.getApplicationInfo().labelRes)); assertEquals(R.mipmap.ic_launcher,app.getApplicationInfo().icon); assertNotNull(app.getDrawable(R.mipmap.ic_launcher));
  }

  @Test public void probes() throws Exception { assertEquals(true,bridge("available")); assertEquals(true,bridge("billing")); }

  @Test public void products() throws Exception {
    BillingClient.addProduct(FOUNDER,"$4.99"); BillingClient.addProduct("supporter_pack","$9.99");
    // Products come in the stub catalog's insertion order. The page receives the array as a JSON
    // string, hence the second quoting.
    assertEquals(js("onCalbefenProducts",JSONObject.quote("[{\"id\":\"founder_pack\",\"price\":\"$4.99\"},{\"id\":\"supporter_pack\",\"price\":\"$9.99\"}]")),call("billingProducts",1));
  }

  @Test public void storeFailures() throws Exception {
    // With the store down, the stub's startConnection answers BILLING_UNAVAILABLE, and that code
    // (3) appears in the message.
    BillingClient.setAvailable(false); assertEquals(error("Google Play is not available (3)"),call("billingProducts",1));
    BillingClient.addProduct(FOUNDER,"$4.99"); BillingClient.setAvailable(true); call("billingProducts",1); BillingClient.setAvailable(false); // connected, then the store goes away
    // The stub client stays ready after setAvailable(false). So the query yields an empty list,
    // launchBillingFlow returns SERVICE_UNAVAILABLE (2), and a restore finds 0 purchases.
    assertEquals(js("onCalbefenProducts","\"[]\""),call("billingProducts",1)); assertEquals(error("Purchase failed (2)"),call("buy",1,FOUNDER,"u"));
    assertEquals(js("onCalbefenRestoreDone","0"),call("restorePurchases",1));
  }

  @Test public void buy() throws Exception {
    // uid is 70 characters (10 × 7), longer than the 64 the account id keeps.
    BillingClient.addProduct(FOUNDER,"$4.99"); BillingClient.setSheet(Purchase.PurchaseState.PURCHASED); String uid="0123456789".repeat(7);
    // The test waits for two scripts and parses the last, the purchase object.
    JSONObject p=new JSONObject(arg(call("buy",2,FOUNDER,uid))); Purchase owned=BillingClient.owned().get(0);
    assertEquals(FOUNDER+" "+owned.getPurchaseToken()+" "+owned.getOrderId()+" purchased false",p.get("product")+" "+p.get("token")+" "+p.get("orderId")+" "+p.get("state")+" "+p.get("restore"));
    assertEquals(uid.substring(0,64),owned.getObfuscatedAccountId());
  }

  @Test public void buyFailures() throws Exception {
    // Cancel errors arrive single-quoted, not through JSONObject.quote, so error() does not fit
    // here.
    BillingClient.addProduct(FOUNDER,"$4.99"); assertEquals(js("onCalbefenPurchaseError","'cancelled'"),call("buy",2,FOUNDER,"u"));
    assertEquals(js("onCalbefenPurchaseError","'This pack is not available in Google Play yet'"),call("buy",2,"supporter_pack","u"));
    // Unlike supporter_pack above, gold_pack draws no script at all.
    int n=page.seen.size(); call("buy",0,"gold_pack","u"); assertEquals(n,page.seen.size());
    // The second sheet meets ITEM_ALREADY_OWNED in the stub, and the app answers as a restore of
    // one purchase.
    BillingClient.setSheet(Purchase.PurchaseState.PURCHASED); call("buy",1,FOUNDER,"u"); assertEquals(js("onCalbefenRestoreDone","1"),call("buy",2,FOUNDER,"u")); // owned: a restore
  }

  @Test public void restore() throws Exception {
    BillingClient.addProduct(FOUNDER,"$4.99"); BillingClient.addProduct("supporter_pack","$9.99");
    BillingClient.setSheet(Purchase.PurchaseState.PURCHASED); call("buy",2,FOUNDER,""); BillingClient.setSheet(Purchase.PurchaseState.PENDING); call("buy",2,"supporter_pack","");
    // Three answers arrive here: two purchase objects flagged restore, in buy order, and then the
    // count that call returns.
    int n=page.seen.size(); assertEquals(js("onCalbefenRestoreDone","2"),call("restorePurchases",3)); String got="";
    for(String s:page.seen.subList(n,n+2)){ JSONObject p=new JSONObject(arg(s)); got+=p.get("product")+" "+p.get("state")+" "+p.get("restore")+" "; }
    assertEquals("founder_pack purchased true supporter_pack pending true ",got);
  }

  @Test public void ownPageGuard() throws Exception {
    // No idle follows, so the product answer is still queued when the page moves to another host.
    BillingClient.addProduct(FOUNDER,"$4.99"); bridge("billingProducts"); web.loadUrl("https://other.example/"); // the answer meets another host's page
    // The sleep and idle give late background answers the chance to post; none may reach the page.
    call("billingProducts",0); call("buy",0,FOUNDER,"u"); call("restorePurchases",0); call("signIn",0); Thread.sleep(100); idle(); assertTrue(page.seen.isEmpty());
  }

  @Test public void signIn() throws Exception {
    String s=call("signIn",1); assertTrue(s,s.startsWith("window.onCalbefenSignIn&&"));
    // The ID token's payload is its second dot-separated part, in URL-safe base64.
    JSONObject claims=new JSONObject(new String(Base64.decode(arg(s).split("\\.")[1],Base64.URL_SAFE)));
    // aud is the client id the activity asked for, and sub is the account the stub signed in.
    assertEquals("1077-calbefen.apps.googleusercontent.com",claims.get("aud")); assertEquals(CredentialManager.signedIn,claims.get("sub"));
  }

  @Test public void signInFailures() throws Exception {
    CredentialManager.cancelChooser=true; bridge("signIn"); assertEquals(js("onCalbefenSignInError","\"Sign-in cancelled\""),call("signIn",1)); // the second call is ignored
    // Only the cancelled answer is ever sent.
    Thread.sleep(100); idle(); assertEquals(1,page.seen.size());
    // GameHost now serves an empty JSON object as /config, which makes sign-in report it is
    // unavailable.
    Path host=Files.createTempDirectory("host"); Files.writeString(host.resolve("config.json"),"{}"); System.setProperty("gamehost.dir",host.toString());
    assertEquals(js("onCalbefenSignInError","\"Sign-in is not available right now\""),call("signIn",1));
  }

  @Test public void signOut() throws Exception { CredentialManager.signedIn="account"; call("signOut",0); assertNull(CredentialManager.signedIn); }

  /**
   * Every method of the proxy returns the Uri, so it works only while the client reads nothing but
   * getUrl.
   */
  boolean open(String url){ return page.getWebViewClient().shouldOverrideUrlLoading(web,(WebResourceRequest)Proxy.newProxyInstance(getClass().getClassLoader(),new Class<?>[]{WebResourceRequest.class},(p,m,a)->Uri.parse(url))); }
  @Test public void links(){
    // A same-host URL stays in the WebView (false). Another host goes to an ACTION_VIEW intent and
    // is not loaded (true).
    assertFalse(open(LEVEL)); assertTrue(open("https://other.example/x")); Intent i=shadowOf(app).getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW+" https://other.example/x",i.getAction()+" "+i.getDataString());
    // checkActivities(true) makes startActivity fail when nothing resolves the intent, yet the
    // client must still return true.
    shadowOf(app.getApplication()).checkActivities(true); assertTrue(open("https://other.example/y")); // no app takes it
  }

  /**
   * The first press goes back in the WebView. With no history left, the second press still leaves
   * the activity running.
   */
  @Test public void back(){ page.pushEntryToHistory(START); page.pushEntryToHistory(LEVEL); app.onBackPressed(); assertEquals(1,page.getGoBackInvocations()); assertFalse(app.isFinishing()); app.onBackPressed(); assertFalse(app.isFinishing()); }

  /**
   * The new WebView shows LEVEL, so the page's URL survives recreation.
   */
  @Test public void recreation(){ page.pushEntryToHistory(LEVEL); WebView old=web; ctl.recreate(); found(); assertNotSame(old,web); assertEquals(LEVEL,web.getUrl()); }

  @Test public void immersiveAndLifecycle() throws Exception {
    int hide=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; assertEquals(hide,web.getSystemUiVisibility()&hide);
    // After the flags are cleared, resuming must apply them again.
    web.setSystemUiVisibility(0); ctl.pause(); assertTrue(page.wasOnPauseCalled()); ctl.resume(); assertEquals(hide,web.getSystemUiVisibility()&hide);
    web.setSystemUiVisibility(0); app.onWindowFocusChanged(true); assertEquals(hide,web.getSystemUiVisibility()&hide);
    // After a products call the private billing client is connected, and destroying the activity
    // must end that connection.
    call("billingProducts",1); Field f=MainActivity.class.getDeclaredField("billing"); f.setAccessible(true); BillingClient b=(BillingClient)f.get(app);
    assertTrue(b.isReady()); ctl.pause().stop().destroy(); assertFalse(b.isReady());
  }
}
