/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * <code>ece-digest</code>: seven named text callbacks, the digest response checked as RFC 2617
 * computes it without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)).
 */
public class DigestLoginModule extends UserLoginModule {

    private static final String[] NAMES = {"username", "realm", "nonce", "uri", "response", "method", "algorithm"};

    protected String authenticate() throws LoginException {
        TextInputCallback[] callbacks = new TextInputCallback[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            callbacks[i] = new TextInputCallback(NAMES[i]);
        }
        handle(callbacks);
        String user = callbacks[0].getText();
        String ha1 = md5(user + ":" + callbacks[1].getText() + ":" + user(user).getPassword());
        String ha2 = md5(callbacks[5].getText() + ":" + callbacks[3].getText());
        if (!md5(ha1 + ":" + callbacks[2].getText() + ":" + ha2).equals(callbacks[4].getText())) {
            throw new FailedLoginException("Wrong digest response for " + user);
        }
        return user;
    }

    private static String md5(String pText) throws LoginException {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8))) {
                result.append(String.format("%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new LoginException(e.toString());
        }
    }
}
