// Stand-in for Credential Manager's GetCredentialException.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception { public GetCredentialException(String m){ super(m); } }
