/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas;

import com.drasatia.auth.Realm;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module with a user name and password: a {@link NameCallback} gets the user
 * name, a {@link PasswordCallback} the password, a {@link TextInputCallback} with the prompt
 * <code>realm</code> the realm's name.
 */
public class BasicCallbackHandler implements CallbackHandler {

    private final String mUsername;

    private final String mPassword;

    private final Realm mRealm;

    public BasicCallbackHandler(String pUsername, String pPassword, Realm pRealm) {
        mUsername = pUsername;
        mPassword = pPassword;
        mRealm = pRealm;
    }

    @Override
    public void handle(Callback[] pCallbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : pCallbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(mUsername);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(mPassword.toCharArray());
            } else if (callback instanceof TextInputCallback
                    && "realm".equals(((TextInputCallback) callback).getPrompt())) {
                ((TextInputCallback) callback).setText(mRealm == null ? null : mRealm.getName());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
