/*
 * Implements HTTP Digest with nonces from a NonceGenerator. The challenge carries a fresh nonce,
 * the realm and the MD5 algorithm. processAuthorization keeps the client's directives only when
 * they contain a response and a nonce that the generator still accepts. createCallbackHandler then
 * hands those directives, with the request path and method, to a DigestCallbackHandler for the
 * login step.
 */
package com.drasatia.servlet.auth.digest;

import com.drasatia.auth.Realm;
import com.drasatia.servlet.auth.AuthScheme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.codehaus.httpcache4j.Directive;
import org.codehaus.httpcache4j.Directives;
import org.codehaus.httpcache4j.QuotedDirective;

/**
 * Implementation of Digest authentication scheme.
 */
public class DigestScheme extends AuthScheme {
	private Directives mDirectives;
	private final NonceGenerator mNonceGenerator;

	public DigestScheme(NonceGenerator pNonceGenerator, Realm pRealm,
			String pSubSystem) {
		// The login context name is fixed to "ece-digest".
		super("ece-digest", pRealm, pSubSystem);
		this.mNonceGenerator = pNonceGenerator;
	}

	@Override
	public String getSchemeName() {
		return DIGEST;
	}

	@Override
	public String getResponseHeaderValue() {
		List<Directive> directives = new ArrayList<Directive>();
		// Each call makes a new nonce valid for 120 seconds, so repeated challenges differ.
		directives.add(new QuotedDirective("nonce", mNonceGenerator.generate(120)));
		directives.add(new QuotedDirective("realm", getRealm()));
		directives.add(new QuotedDirective("algorithm", "MD5"));
		return getDirectivesValue(directives);
	}

	private String getDirectivesValue(Iterable<Directive> pDirectives) {
		return getSchemeName() + " " + new Directives(pDirectives).toString();
	}

	@Override
	public void processAuthorization(HttpServletRequest pRequest)
			throws IOException {
		String authorizationHeader = pRequest.getHeader("Authorization");
		if (authorizationHeader == null) {
			return;
		}
		int schemePos = authorizationHeader.indexOf(getSchemeName());
		if (schemePos < 0) { // Not our scheme, so be gone
			return;
		}
		Directives directives = new Directives(
				authorizationHeader.substring(schemePos + getSchemeName().length()).trim());
		String response = directives.get("response");
		// A header without a response or a nonce is ignored, and mDirectives stays as it was.
		if (StringUtils.isEmpty(response)) {
			return;
		}
		String nonce = directives.get("nonce");
		if (StringUtils.isEmpty(nonce)) {
			return;
		}
		if (mNonceGenerator.isStillValid(nonce)) {
			mDirectives = directives;
		} else {
			// An expired or mismatching nonce is reported by throwing FileNotFoundException
			// instead of returning.
			throw new FileNotFoundException();
		}
	}

	@Override
	public CallbackHandler createCallbackHandler(HttpServletRequest pRequest) {
		// We cannot fulfill DIGEST security if the authentication header is not
		// set through processAuthorization.
		return mDirectives == null ? null : new DigestCallbackHandler(
				mDirectives, URI.create(pRequest.getRequestURI()),
				pRequest.getMethod());
	}
}
