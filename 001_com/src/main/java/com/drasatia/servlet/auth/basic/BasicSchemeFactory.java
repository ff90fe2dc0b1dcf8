/*
 * Supplies Basic schemes for requests whose Authorization header starts with exactly "Basic". It
 * ignores the request and the nonce generator, and it cannot build a scheme from cookies.
 */
package com.drasatia.servlet.auth.basic;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.AuthScheme;
import com.drasatia.servlet.auth.AuthSchemeFactory;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class BasicSchemeFactory extends AuthSchemeFactory {
	@Override
	public AuthScheme create(HttpServletRequest pRequest,
			NonceGenerator pNonceGenerator, Realm pRealm, String pSubSystem) {
		// A new scheme is made on each call, since the scheme keeps the credentials of one request
		// in its fields.
		return new BasicScheme(pRealm, pSubSystem);
	}

	@Override
	public boolean supportsAuthType(String pAuthType) {
		return BasicScheme.BASIC.equals(pAuthType);
	}

	@Override
	public AuthScheme create(Map<String, Cookie> pCookies,
			HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
			Realm pRealm, String pSubSystem) {
		return null;
	}
}
