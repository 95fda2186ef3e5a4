// Stand-in for Credential Manager's ClearCredentialException.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception { public ClearCredentialException(String m){ super(m); } }
