// Stand-in for Credential Manager's CustomCredential, the form a provider's own credential comes in.
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential { public CustomCredential(String type,Bundle data){ super(type,data); } }
