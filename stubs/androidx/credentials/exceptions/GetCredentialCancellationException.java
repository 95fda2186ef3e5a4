// Stand-in for Credential Manager's exception for a cancelled request.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException { public GetCredentialCancellationException(String m){ super(m); } }
