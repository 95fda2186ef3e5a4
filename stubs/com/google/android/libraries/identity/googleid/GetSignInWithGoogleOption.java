// Stand-in for the Google ID library's sign-in option: the server client id to make the ID token for.
package com.google.android.libraries.identity.googleid;

public class GetSignInWithGoogleOption {
  String cid; public String getServerClientId(){ return cid; }
  public static final class Builder extends GetSignInWithGoogleOption { public Builder(String serverClientId){ cid=serverClientId; } public GetSignInWithGoogleOption build(){ return this; } }
}
