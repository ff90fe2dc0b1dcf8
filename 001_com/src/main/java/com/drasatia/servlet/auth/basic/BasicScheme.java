/*
 * Implements HTTP Basic: it builds the challenge header carrying the realm, pulls a user name and
 * password out of the Authorization header, and turns them into a BasicCallbackHandler for the
 * login step. processAuthorization or the two setters must run before createCallbackHandler,
 * because the handler needs both values held in this instance's fields.
 */
package com.drasatia.servlet.auth.basic;

import com.drasatia.auth.Realm;
import com.drasatia.auth.jaas.BasicCallbackHandler;
import com.drasatia.servlet.auth.AuthScheme;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Basic authentication scheme using a {@link BasicCallbackHandler}
 */
public class BasicScheme extends AuthScheme {
	private String mUsername = null;
	private String mPassword = null;

	public BasicScheme(String pLoginContext, Realm pRealm, String pSubSystem) {
		super(pLoginContext, pRealm, pSubSystem);
	}

	/**
	 * Uses the login context name "ece-basic".
	 */
	public BasicScheme(Realm pRealm, String pSubSystem) {
		super("ece-basic", pRealm, pSubSystem);
	}

	@Override
	public String getSchemeName() {
		return BASIC;
	}

	@Override
	public String getResponseHeaderValue() {
		// For a realm named R the value is: Basic realm="R".
		StringBuilder builder = new StringBuilder();
		builder.append(BASIC).append(" ");
		builder.append("realm=").append("\"").append(getRealm()).append("\"");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		// Null fields concatenate as the text "null", so this never throws on them; it covers the
		// same fields as equals, so equal schemes hash alike.
		return (mUsername + mPassword + getRealm()).hashCode();
	}

	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof BasicScheme)) {
			return false;
		}
		// Login context and subsystem take no part in equality.
		BasicScheme other = (BasicScheme) pObject;
		return StringUtils.equals(mUsername, other.mUsername)
				&& StringUtils.equals(mPassword, other.mPassword)
				&& getRealm().equals(other.getRealm());
	}

	@Override
	public void processAuthorization(HttpServletRequest pRequest)
			throws IOException {
		String authorizationHeader = pRequest.getHeader("Authorization");
		if (authorizationHeader == null) {
			return;
		}
		// The scheme name is searched for anywhere in the header, not only at its start.
		int basicPos = authorizationHeader.indexOf(getSchemeName());
		if (basicPos < 0) { // Not basic, so be gone
			return;
		}
		// What follows the scheme name, e.g. "Basic abc=" gives "abc=".
		String authorization = authorizationHeader.substring(basicPos
				+ getSchemeName().length()).trim();
		String usernameAndPassword = null;
		// The request's character encoding, when set, is used both to read the base64 text and to
		// decode the credentials; otherwise UTF-8 is used. An unknown encoding name raises
		// UnsupportedEncodingException, which is an IOException.
		if (pRequest.getCharacterEncoding() != null) {
			byte[] bytes = authorization.getBytes(pRequest
					.getCharacterEncoding());
			usernameAndPassword = new String(Base64.decodeBase64(bytes),
					pRequest.getCharacterEncoding());
		} else {
			Charset utf8 = Charset.forName("UTF-8");
			byte[] bytes = authorization.getBytes(utf8);
			usernameAndPassword = new String(Base64.decodeBase64(bytes), utf8);
		}
		// Splits at the first colon, so the password may contain colons: "a:b:c" gives user "a"
		// and password "b:c". Without a colon there are no credentials.
		int colon = usernameAndPassword.indexOf(":");
		if (colon < 0) {
			return;
		}
		mUsername = usernameAndPassword.substring(0, colon);
		mPassword = usernameAndPassword.substring(colon + 1);
	}

	@Override
	public CallbackHandler createCallbackHandler(HttpServletRequest pRequest) {
		// Returns null until both the user name and the password are present.
		return mUsername != null && mPassword != null ? new BasicCallbackHandler(
				mUsername, mPassword, new Realm(getRealm()))
				: null;
	}

	/**
	 * Set the username
	 */
	public void setUsername(String pUsername) {
		mUsername = pUsername;
	}

	/**
	 * Set the password
	 */
	public void setPassword(String pPassword) {
		mPassword = pPassword;
	}
}
