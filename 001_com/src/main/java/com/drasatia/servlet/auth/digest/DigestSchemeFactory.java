/*
 * Supplies Digest schemes for requests whose Authorization header starts with exactly "Digest". It
 * passes along the nonce generator so that challenges and checks share its secret. It cannot build
 * a scheme from cookies and returns null there.
 */
package com.drasatia.servlet.auth.digest;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.AuthSchemeFactory;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class DigestSchemeFactory extends AuthSchemeFactory {
	@Override
	public AuthScheme create(HttpServletRequest pRequest,
			NonceGenerator pNonceGenerator, Realm pRealm, String pSubSystem) {
		return new DigestScheme(pNonceGenerator, pRealm, pSubSystem);
	}

	@Override
	public boolean supportsAuthType(String pAuthType) {
		return AuthScheme.DIGEST.equals(pAuthType);
	}

	@Override
	public AuthScheme create(Map<String, Cookie> pCookies,
			HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
			Realm pRealm, String pSubSystem) {
		return null;
	}
}
