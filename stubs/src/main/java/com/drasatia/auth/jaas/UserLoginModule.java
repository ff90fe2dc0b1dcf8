/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas;

import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.User;

/**
 * A login module checking credentials against the users of the ObjectLoader. On commit the subject
 * gets a principal named after the user, which is how APIUtil.getUser finds the user again.
 */
public abstract class UserLoginModule implements LoginModule {

    private Subject mSubject;

    private CallbackHandler mCallbackHandler;

    private Principal mPrincipal;

    private boolean mCommitted;

    public void initialize(Subject pSubject, CallbackHandler pCallbackHandler, Map<String, ?> pSharedState,
            Map<String, ?> pOptions) {
        mSubject = pSubject;
        mCallbackHandler = pCallbackHandler;
    }

    /**
     * @return the name of the user whose credentials the callbacks gave.
     * @throws LoginException when they don't match.
     */
    protected abstract String authenticate() throws LoginException;

    /** Fills the callbacks through the handler. */
    protected void handle(Callback... pCallbacks) throws LoginException {
        try {
            mCallbackHandler.handle(pCallbacks);
        } catch (Exception e) {
            throw (LoginException) new LoginException("The credentials can't be read: " + e).initCause(e);
        }
    }

    /** @throws FailedLoginException for an unknown user. */
    protected static User user(String pUserName) throws FailedLoginException {
        try {
            return IOAPI.getAPI().getObjectLoader().getUserByName(pUserName);
        } catch (NoSuchObjectException e) {
            throw new FailedLoginException("No user " + pUserName);
        }
    }

    public boolean login() throws LoginException {
        final String name = authenticate();
        mPrincipal = new Principal() {
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return "User " + name;
            }
        };
        return true;
    }

    public boolean commit() {
        if (mPrincipal == null) {
            return false;
        }
        mSubject.getPrincipals().add(mPrincipal);
        mCommitted = true;
        return true;
    }

    public boolean abort() {
        if (mCommitted) {
            logout();
        }
        mPrincipal = null;
        return true;
    }

    public boolean logout() {
        mSubject.getPrincipals().remove(mPrincipal);
        mCommitted = false;
        return true;
    }
}
