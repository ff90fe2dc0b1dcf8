/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas;

import javax.security.auth.login.FailedLoginException;

/**
 * <code>ece-ng</code>: a user name and the user's token, given as the password.
 */
public class NGLoginModule extends BasicLoginModule {

    @Override
    protected String secret(String pUserName) throws FailedLoginException {
        return user(pUserName).getToken();
    }
}
