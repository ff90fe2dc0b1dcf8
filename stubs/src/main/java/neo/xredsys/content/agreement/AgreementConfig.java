/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content.agreement;

import java.util.Collections;
import java.util.Set;

/**
 * What an agreement partner wants to see of a request: the names of the cookies, headers,
 * parameters, request and session attributes to pass on, and whether the client's Basic
 * credentials go with them. A bus component (keys <code>cookieNames</code>,
 * <code>headerNames</code>, <code>requestParameterNames</code>,
 * <code>requestAttributeNames</code>, <code>sessionAttributeNames</code>: comma separated;
 * <code>authentication</code>: true or false).
 */
public class AgreementConfig {

    private Set<String> mCookieNames = Collections.emptySet();

    private Set<String> mHeaderNames = Collections.emptySet();

    private Set<String> mRequestParameterNames = Collections.emptySet();

    private Set<String> mRequestAttributeNames = Collections.emptySet();

    private Set<String> mSessionAttributeNames = Collections.emptySet();

    private boolean mAuthentication;

    public Set<String> getCookieNames() {
        return mCookieNames;
    }

    public void setCookieNames(Set<String> pNames) {
        mCookieNames = pNames;
    }

    public Set<String> getHeaderNames() {
        return mHeaderNames;
    }

    public void setHeaderNames(Set<String> pNames) {
        mHeaderNames = pNames;
    }

    public Set<String> getRequestParameterNames() {
        return mRequestParameterNames;
    }

    public void setRequestParameterNames(Set<String> pNames) {
        mRequestParameterNames = pNames;
    }

    public Set<String> getRequestAttributeNames() {
        return mRequestAttributeNames;
    }

    public void setRequestAttributeNames(Set<String> pNames) {
        mRequestAttributeNames = pNames;
    }

    public Set<String> getSessionAttributeNames() {
        return mSessionAttributeNames;
    }

    public void setSessionAttributeNames(Set<String> pNames) {
        mSessionAttributeNames = pNames;
    }

    public boolean getAuthentication() {
        return mAuthentication;
    }

    public void setAuthentication(boolean pAuthentication) {
        mAuthentication = pAuthentication;
    }
}
