package com.drasatia.servlet.auth;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.digest.NonceGenerator;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Factorize {@link AuthScheme} instances.
 */
public abstract class AuthSchemeFactory {
	/**
	 * Creates a new instance.
	 * 
	 * @param pRequest
	 *            A {@link HttpServletRequest}
	 * @param pNonceGenerator
	 *            The {@link NonceGenerator} to use.
	 * @param pRealm
	 *            The realm to use.
	 * @param pSubSystem
	 *            An application specific string that will be transmitted to
	 *            identify the system requiring authentication
	 * @return a new {@link AuthScheme}
	 */
	public abstract AuthScheme create(HttpServletRequest pRequest,
			NonceGenerator pNonceGenerator, Realm pRealm, String pSubSystem);

	/**
	 * Tells whether this factory implements the given authentication type.
	 * 
	 * @param pAuthTye
	 *            The authentication type
	 * @return <code>true</code> if the <code>pAuthTye</code> is implemented by
	 *         this factory.
	 */
	public boolean supportsAuthType(String pAuthTye) {
		// By default every type is declined, so a factory is chosen by auth type only when it
		// overrides this.
		return false;
	}

	/**
	 * An empty map means this factory does not apply to the request's cookies.
	 */
	public Map<String, Cookie> extractCookies(Cookie[] pCookies) {
		return Collections.emptyMap();
	}

	/**
	 * Cookie-based creation. It should receive the map that this factory's own extractCookies
	 * returned.
	 */
	public abstract AuthScheme create(Map<String, Cookie> pCookies,
			HttpServletRequest pRequest, NonceGenerator pNonceGenerator,
			Realm pRealm, String pSubSystem);
}
