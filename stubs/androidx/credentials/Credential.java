// Stand-in for Credential Manager's Credential: a type and its data.
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential { private final String type; private final Bundle data; protected Credential(String t,Bundle d){ type=t; data=d; } public String getType(){ return type; } public Bundle getData(){ return data; } }
