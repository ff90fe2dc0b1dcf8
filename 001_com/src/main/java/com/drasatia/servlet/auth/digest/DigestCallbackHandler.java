package com.drasatia.servlet.auth.digest;

import com.drasatia.auth.jaas.CallbackProvider;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.httpcache4j.Directive;
import org.codehaus.httpcache4j.Directives;

/**
 * Copies the parsed Digest directives into login callbacks by directive name. It adds the request
 * URI and method needed to recompute the digest response.
 */
public class DigestCallbackHandler implements CallbackHandler {
	private final CallbackProvider mProvider = new CallbackProvider();
	private final URI mURI;
	private final String mMethod;
	private Directives mDirectives;

	public DigestCallbackHandler(Directives pDirectives, URI pURI,
			String pMethod) {
		mDirectives = pDirectives;
		mURI = pURI;
		mMethod = pMethod;
	}

	@Override
	public void handle(Callback[] pCallbacks) throws IOException,
			UnsupportedCallbackException {
		// When exactly seven callbacks are passed, we register them to our
		// callback provider

		if (pCallbacks != null && pCallbacks.length == 7) {
			// With any other count, callbacks registered by an earlier call stay in use.
			mProvider.register(Arrays.asList(pCallbacks));
		}

		// Then we request values from our registered callbacks that are
		// retrieved through the Authorization header
		if (!mProvider.isEmpty()) {
			for (Directive directive : mDirectives) {
				// Directives without a matching callback are ignored.
				if (mProvider.hasProvider(directive.getName())) {
					Callback callback = mProvider.get(directive.getName());
					mProvider.setValue(callback, directive.getValue());
				}
			}
		}
		// We set back the uri requested, unless it was already provided
		// through the Authorization HTTP header.
		String value = mProvider.getValue("uri");
		// An empty uri directive counts as absent.
		if (StringUtils.isEmpty(value)) {
			mProvider.setValue("uri", mURI.toString());
		}
		// We set back the method requested, so that the login component can
		// compute the digest response.
		mProvider.setValue("method", mMethod);
	}
}
