/*
 * Picks the scheme for a request by asking other factories in turn. A request with an
 * Authorization header goes to the first registered auth-type factory that accepts the header's
 * first word. A request without one goes to the first cookie factory that finds its full set of
 * cookies. Registration order therefore decides which factory wins, and null comes back when
 * nothing matches.
 */
package com.drasatia.servlet.auth;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CompositeAuthSchemeFactory extends AuthSchemeFactory {
	private List<AuthSchemeFactory> mAuthTypeFactories = new ArrayList<AuthSchemeFactory>();
	private List<CookieSchemeFactory> mCookieSchemeFactories = new ArrayList<CookieSchemeFactory>();

	@Override
	public AuthScheme create(HttpServletRequest pRequest,
			NonceGenerator pNonceGenerator, Realm pRealm, String pSubSystem) {
		// When the header is present, cookies are never consulted, even if no factory accepts the
		// scheme name.
		String authType = extractAuthType(pRequest);
		if (authType != null) {
			for (AuthSchemeFactory factory : mAuthTypeFactories) {
				if (factory.supportsAuthType(authType)) {
					return factory.create(pRequest, pNonceGenerator, pRealm,
							pSubSystem);
				}
			}
		} else {
			Cookie[] cookies = pRequest.getCookies();
			// getCookies returns null when the request carries no cookies, so this check also
			// guards the loop.
			if (cookies == null || cookies.length == 0) {
				return null;
			}
			for (CookieSchemeFactory factory : mCookieSchemeFactories) {
				Map<String, Cookie> extracted = factory.extractCookies(cookies);
				// An empty map means this factory's cookies were not all present, so the next
				// factory is tried.
				if (!extracted.isEmpty()) {
					return factory.create(extracted, pRequest, pNonceGenerator,
							pRealm, pSubSystem);
				}
			}
		}
		return null;
	}

	private String extractAuthType(HttpServletRequest pRequest) {
		String authHeader = pRequest.getHeader("Authorization");
		if (authHeader == null) {
			return null;
		}
		// Trimming first keeps leading spaces from giving an empty scheme name; for example, "
		// Digest nonce=x" gives "Digest".
		String trimmed = authHeader.trim();
		// A header that is only the scheme name has no space.
		return trimmed.indexOf(" ") < 0 ? trimmed : trimmed.substring(0, trimmed.indexOf(" "));
	}

	public void addAuthType(String pAuthType, AuthSchemeFactory pFactory) {
		mAuthTypeFactories.add(pFactory);
	}

	public void addCookieFactory(String pProvider, CookieSchemeFactory pFactory) {
		mCookieSchemeFactories.add(pFactory);
	}

	public List<AuthSchemeFactory> getAuthTypeFactories() {
		return mAuthTypeFactories;
	}

	public List<CookieSchemeFactory> getCookieSchemeFactories() {
		return mCookieSchemeFactories;
	}

	@Override
	public AuthScheme create(Map<String, Cookie> pCookies,
			HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
			Realm pRealm, String pSubSystem) {
		return null;
	}
}
