package com.drasatia.servlet.auth;

import com.drasatia.auth.Realm;

import java.io.IOException;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authentication scheme is responsible for communicating with the client.
 * Transmitting various HTTP headers according to the specifics of the
 * authentication scheme, and probably also parsing various incoming headers.
 */
public abstract class AuthScheme {
	/**
	 * These names are compared with the first token of the Authorization header, and they start
	 * each challenge value.
	 */
	public static final String BASIC = "Basic";
	public static final String DIGEST = "Digest";
	public static final String BEARER = "Bearer";
	private String mRealm = "";
	private String mSubSystem = "";
	private final String mLoginContext;

	/**
	 * Only the realm's name is kept, so pRealm must not be null and later changes to that Realm
	 * object are not seen here.
	 */
	public AuthScheme(String pLoginContext, Realm pRealm, String pSubSystem) {
		super();
		this.mLoginContext = pLoginContext;
		this.mRealm = pRealm.getName();
		mSubSystem = pSubSystem;
	}

	public String getRealm() {
		return mRealm;
	}

	public String getSubSystem() {
		return mSubSystem;
	}

	/**
	 * Get the name of the header that a client is to present this
	 * authentication scheme.
	 */
	public String getResponseHeaderName() {
		return "WWW-Authenticate";
	}

	/**
	 * Get the name of the authentication scheme. Useful to aid logging of the
	 * authentication scheme actually used.
	 */
	public abstract String getSchemeName();

	/**
	 * Get the value of the header that a client is to present this
	 * authentication scheme with.
	 */
	public abstract String getResponseHeaderValue();

	/**
	 * Sub classes should implement the processing of the HTTP Authorization
	 * header that is set by a client accessing a resource.
	 */
	public abstract void processAuthorization(HttpServletRequest pRequest)
			throws IOException;

	/**
	 * addHeader appends rather than replaces, so a response can carry several challenges.
	 */
	public void addAuthenticateHeader(HttpServletResponse pResponse)
			throws IOException {
		pResponse.addHeader(getResponseHeaderName(), getResponseHeaderValue());
	}

	/**
	 * Create a callback handler to collect and set the needed data for our
	 * authentication scheme
	 * 
	 * @param pRequest
	 *            the current request
	 * 
	 * @return a callback handler
	 */
	public abstract CallbackHandler createCallbackHandler(
			HttpServletRequest pRequest);

	/**
	 * Returns the name of the login context used by this authentication
	 * scheme.
	 * 
	 * @return the login context name
	 */
	public final String getLoginContext() {
		return mLoginContext;
	}

	/**
	 * Subclasses may vary the challenge by failure. The default ignores pException and sends the
	 * plain challenge.
	 */
	public void addAuthenticateHeader(HttpServletResponse pResponse,
			Exception pException) throws IOException {
		addAuthenticateHeader(pResponse);
	}
}
