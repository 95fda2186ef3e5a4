// Stand-in for the Google ID library's credential: an ID token carried in a CustomCredential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
  public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL="com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
  public GoogleIdTokenCredential(String idToken){ super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,new Bundle()); getData().putString("id_token",idToken); }
  public static GoogleIdTokenCredential createFrom(Bundle data){ return new GoogleIdTokenCredential(data.getString("id_token")); }
  public String getIdToken(){ return getData().getString("id_token"); }
}
