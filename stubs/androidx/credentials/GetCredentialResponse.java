// Stand-in for Credential Manager's GetCredentialResponse.
package androidx.credentials;

public final class GetCredentialResponse { private final Credential c; public GetCredentialResponse(Credential c){ this.c=c; } public Credential getCredential(){ return c; } }
