// Stand-in for Credential Manager, also playing the Google account provider: for a GetSignInWithGoogleOption it signs
// an account in with an unsigned ID token made for the option's client id. signedIn is that account, or null; a
// test's own cancelChooser has the account chooser cancel.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.*;

import com.google.android.libraries.identity.googleid.*;

import java.util.UUID;
import java.util.concurrent.Executor;

public final class CredentialManager {
  public static volatile boolean cancelChooser; public static volatile String signedIn;
  public static CredentialManager create(Context c){ return new CredentialManager(); }
  public void getCredentialAsync(Context c,GetCredentialRequest req,CancellationSignal sig,Executor ex,CredentialManagerCallback<GetCredentialResponse,GetCredentialException> cb){
    String cid=null; for(Object o:req.options) if(o instanceof GetSignInWithGoogleOption) cid=((GetSignInWithGoogleOption)o).getServerClientId();
    if(cid==null){ ex.execute(()->cb.onError(new GetCredentialException("No credential matches the request"))); return; }
    // A null CancellationSignal throws here, though Credential Manager accepts null.
    if(cancelChooser||sig.isCanceled()){ ex.execute(()->cb.onError(new GetCredentialCancellationException("The account chooser was cancelled"))); return; }
    String account=UUID.randomUUID().toString(), token=part("{\"alg\":\"none\"}")+"."+part("{\"aud\":"+org.json.JSONObject.quote(cid)+",\"sub\":\""+account+"\"}")+".";
    signedIn=account; ex.execute(()->cb.onResult(new GetCredentialResponse(new GoogleIdTokenCredential(token))));
  }
  private static String part(String json){ return Base64.encodeToString(json.getBytes(),Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP); }
  public void clearCredentialStateAsync(ClearCredentialStateRequest req,CancellationSignal sig,Executor ex,CredentialManagerCallback<Void,ClearCredentialException> cb){ signedIn=null; ex.execute(()->cb.onResult(null)); }
}
