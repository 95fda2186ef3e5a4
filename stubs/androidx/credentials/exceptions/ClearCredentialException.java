// Stand-in for Credential Manager's ClearCredentialException; the stand-in's clearing never fails.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {}
