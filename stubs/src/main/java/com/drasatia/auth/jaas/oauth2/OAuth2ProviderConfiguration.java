/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas.oauth2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import neo.nursery.GenericService;

/**
 * Where and how to sign in at an OAuth2 provider, with a client per application type.
 * <p>
 * Keys: <code>name</code>, <code>authorizationUrl</code>, <code>tokenUrl</code>,
 * <code>scope</code>; per application type <code>clientId.&lt;type&gt;</code>,
 * <code>clientSecret.&lt;type&gt;</code> and any number of
 * <code>authenticationParameter.&lt;type&gt;.&lt;parameter&gt;=&lt;value&gt;</code>.
 */
public class OAuth2ProviderConfiguration extends GenericService {

    private String mName;

    private String mAuthorizationUrl;

    private String mTokenUrl;

    private String mScope;

    private final Map<String, ClientIdAndSecret> mClients = new ConcurrentHashMap<String, ClientIdAndSecret>();

    /**
     * The client an application type signs in as.
     */
    public static class ClientIdAndSecret {

        private String mClientId;

        private String mClientSecret;

        private final Map<String, String> mAuthenticationParameters = new LinkedHashMap<String, String>();

        public String getClientId() {
            return mClientId;
        }

        public String getClientSecret() {
            return mClientSecret;
        }

        /**
         * @return the extra parameters of the authorization request, in configuration order.
         */
        public Map<String, String> getAuthenticationParameters() {
            return mAuthenticationParameters;
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String pName) {
        mName = pName;
    }

    public String getAuthorizationUrl() {
        return mAuthorizationUrl;
    }

    public void setAuthorizationUrl(String pAuthorizationUrl) {
        mAuthorizationUrl = pAuthorizationUrl;
    }

    public String getTokenUrl() {
        return mTokenUrl;
    }

    public void setTokenUrl(String pTokenUrl) {
        mTokenUrl = pTokenUrl;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String pScope) {
        mScope = pScope;
    }

    public void addClientId(String pApplicationType, String pClientId) {
        clientFor(pApplicationType).mClientId = pClientId;
    }

    public void addClientSecret(String pApplicationType, String pClientSecret) {
        clientFor(pApplicationType).mClientSecret = pClientSecret;
    }

    /**
     * @param pTypeAndName the application type, a dot, and the parameter's name.
     * @param pValue the parameter's value.
     */
    public void addAuthenticationParameter(String pTypeAndName, String pValue) {
        int dot = pTypeAndName.indexOf('.');
        if (dot <= 0) {
            throw new IllegalArgumentException("Expected <type>.<parameter>, got " + pTypeAndName);
        }
        ClientIdAndSecret client = clientFor(pTypeAndName.substring(0, dot));
        synchronized (client) {
            client.mAuthenticationParameters.put(pTypeAndName.substring(dot + 1), pValue);
        }
    }

    /**
     * @return the client of the application type, or null when that type has no client id.
     */
    public ClientIdAndSecret getClientIdAndSecretFor(String pApplicationType) {
        ClientIdAndSecret client = pApplicationType == null ? null : mClients.get(pApplicationType);
        return client == null || client.mClientId == null ? null : client;
    }

    private ClientIdAndSecret clientFor(String pApplicationType) {
        return mClients.computeIfAbsent(pApplicationType, pType -> new ClientIdAndSecret());
    }
}
