// Stand-in for Credential Manager's GetCredentialRequest.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
  final List<Object> options=new ArrayList<>();
  /**
   * Empty option lists pass here; the library's request rejects them.
   */
  public static final class Builder extends GetCredentialRequest { public Builder addCredentialOption(Object option){ options.add(option); return this; } public GetCredentialRequest build(){ return this; } }
}
