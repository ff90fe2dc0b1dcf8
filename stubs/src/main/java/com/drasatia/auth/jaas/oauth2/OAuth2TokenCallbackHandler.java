/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas.oauth2;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module with an OAuth2 access token: every {@link TextInputCallback} gets it.
 */
public class OAuth2TokenCallbackHandler implements CallbackHandler {

    private final String mAccessToken;

    public OAuth2TokenCallbackHandler(String pAccessToken) {
        mAccessToken = pAccessToken;
    }

    @Override
    public void handle(Callback[] pCallbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : pCallbacks) {
            if (callback instanceof TextInputCallback) {
                ((TextInputCallback) callback).setText(mAccessToken);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
