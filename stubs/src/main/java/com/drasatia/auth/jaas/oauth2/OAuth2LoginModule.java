/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas.oauth2;

import com.drasatia.auth.jaas.UserLoginModule;

import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.LoginException;

/**
 * <code>ece-oauth2</code>: an access token, accepted when the provider issued it and it has not
 * expired.
 */
public class OAuth2LoginModule extends UserLoginModule {

    protected String authenticate() throws LoginException {
        TextInputCallback token = new TextInputCallback("access_token");
        handle(token);
        String user = ProviderServlet.getUser(token.getText());
        if (user == null) {
            throw new Unauthorized("invalid_token", "The access token is unknown or has expired");
        }
        return user;
    }
}
