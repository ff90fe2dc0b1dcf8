/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas.oauth2;

import javax.security.auth.login.LoginException;

/**
 * A refused OAuth2 login, with the OAuth2 error code (such as <code>invalid_token</code>) and a
 * description.
 */
public class Unauthorized extends LoginException {

    private static final long serialVersionUID = 1L;

    private final String mError;

    private final String mDescription;

    /**
     * @param pError the OAuth2 error code.
     * @param pDescription what went wrong, or null.
     */
    public Unauthorized(String pError, String pDescription) {
        super(pDescription == null ? pError : pError + ": " + pDescription);
        mError = pError;
        mDescription = pDescription;
    }

    public String getError() {
        return mError;
    }

    public String getDescription() {
        return mDescription;
    }
}
