package com.drasatia.servlet.auth;

import com.drasatia.nursery.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

public abstract class CookieSchemeFactory extends AuthSchemeFactory {
	@Inject
	private String mProvider;
	@Inject
	private Set<String> mCookies = new HashSet<String>();
	@Inject
	private String mDomain;

	/**
	 * All or nothing: the matched cookies come back only when every configured name was found, on
	 * mDomain when one is set and the cookie tells its domain (browsers send a cookie's domain
	 * only in the old $Domain form). Otherwise the map is empty. When a name repeats, the last
	 * cookie wins.
	 */
	@Override
	public Map<String, Cookie> extractCookies(Cookie[] pCookies) {
		Map<String, Cookie> cookies = new HashMap<String, Cookie>();
		for (Cookie cookie : pCookies) {
			if (mCookies.contains(cookie.getName())) {
				if (mDomain != null) {
					if (cookie.getDomain() == null || mDomain.equals(cookie.getDomain())) {
						cookies.put(cookie.getName(), cookie);
					}
				} else {
					cookies.put(cookie.getName(), cookie);
				}
			}
		}
		return cookies.keySet().containsAll(mCookies) ? cookies
				: new HashMap<String, Cookie>();
	}
}
