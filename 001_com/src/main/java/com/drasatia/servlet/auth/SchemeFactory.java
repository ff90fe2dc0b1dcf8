package com.drasatia.servlet.auth;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.basic.BasicScheme;
import com.drasatia.servlet.auth.digest.DigestScheme;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory class for creating the desired auth scheme (either {@link BasicScheme} or
 * {@link DigestScheme} at the moment) based on the authentication information and the
 * configuration parameters.
 *
 */
public class SchemeFactory {
  /**
   * Create an appropriate scheme.
   *
   * @param pRequest the request
   * @param pNonceGenerator the nonce generator
   * @param pDefaultAuthType the default auth type, will be used if none is set in the request
   * @param pRealm the realm of the schemes
   * @param pSubSystem the subsystem of the schemes
   * @return the scheme, <em>null</em> if none could be created
   */
  public static AuthScheme create(HttpServletRequest pRequest,
                                  NonceGenerator pNonceGenerator,
                                  String pDefaultAuthType,
                                  Realm pRealm,
                                  String pSubSystem) {
    AuthScheme basic = new BasicScheme(pRealm, pSubSystem);
    AuthScheme digest = new DigestScheme(pNonceGenerator, pRealm, pSubSystem);

    // Basic is passed before digest, so basic is checked first.
    String type = extractSchemeType(pRequest, pDefaultAuthType, basic, digest);

    if (basic.getSchemeName().equalsIgnoreCase(type)) return basic;
    if (digest.getSchemeName().equalsIgnoreCase(type)) return digest;

    // Also reached when the default type is null or matches neither scheme name.
    return null;
  }

  private static String extractSchemeType(HttpServletRequest pRequest,
                                          String pDefaultAuthType,
                                          AuthScheme ... pSchemes) {
    String auth = pRequest.getHeader("Authorization");

    if (auth != null) {
      for (AuthScheme scheme : pSchemes) {
        // Case-sensitive search anywhere in the header, not just its first token; the first scheme
        // in pSchemes whose name occurs wins.
        int index = auth.indexOf(scheme.getSchemeName());

        if (index != -1) {
          return scheme.getSchemeName();
        }
      }
    }

    // Reached when there is no Authorization header or it names neither scheme.
    return pDefaultAuthType;
  }
}
