/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * <code>ece-basic</code>: a user name and the user's password.
 */
public class BasicLoginModule extends UserLoginModule {

    protected String authenticate() throws LoginException {
        NameCallback name = new NameCallback("user");
        PasswordCallback password = new PasswordCallback("password", false);
        handle(name, password);
        String secret = password.getPassword() == null ? null : new String(password.getPassword());
        if (secret == null || !secret.equals(secret(name.getName()))) {
            throw new FailedLoginException("Wrong credentials for " + name.getName());
        }
        return name.getName();
    }

    /** What the password must be for the user. */
    protected String secret(String pUserName) throws FailedLoginException {
        return user(pUserName).getPassword();
    }
}
