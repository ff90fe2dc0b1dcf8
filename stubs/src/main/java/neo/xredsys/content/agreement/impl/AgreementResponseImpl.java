/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content.agreement.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import neo.xredsys.content.agreement.AgreementResponse;

/**
 * A plain holder of what an agreement partner tells the page to do.
 */
public class AgreementResponseImpl implements AgreementResponse {

    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    private final Map<String, Object> mRequestAttributes = new LinkedHashMap<String, Object>();

    private final Map<String, Object> mSessionAttributes = new LinkedHashMap<String, Object>();

    private int mStatus;

    private int mError;

    private String mForward;

    private String mRedirect;

    private String mBasicAuthenticationRealm;

    public void setCookie(String pName, String pValue) {
        mCookies.put(pName, pValue);
    }

    public String getCookie(String pName) {
        return mCookies.get(pName);
    }

    public Set<String> getCookieNames() {
        return mCookies.keySet();
    }

    public void setHeader(String pName, String pValue) {
        mHeaders.put(pName, pValue);
    }

    public String getHeader(String pName) {
        return mHeaders.get(pName);
    }

    public Set<String> getHeaderNames() {
        return mHeaders.keySet();
    }

    public void setRequestAttribute(String pName, Object pValue) {
        mRequestAttributes.put(pName, pValue);
    }

    public Object getRequestAttribute(String pName) {
        return mRequestAttributes.get(pName);
    }

    public Set<String> getRequestAttributeNames() {
        return mRequestAttributes.keySet();
    }

    public void setSessionAttribute(String pName, Object pValue) {
        mSessionAttributes.put(pName, pValue);
    }

    public Object getSessionAttribute(String pName) {
        return mSessionAttributes.get(pName);
    }

    public Set<String> getSessionAttributeNames() {
        return mSessionAttributes.keySet();
    }

    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setError(int pError) {
        mError = pError;
    }

    public int getError() {
        return mError;
    }

    public void setForward(String pForward) {
        mForward = pForward;
    }

    public String getForward() {
        return mForward;
    }

    public void setRedirect(String pRedirect) {
        mRedirect = pRedirect;
    }

    public String getRedirect() {
        return mRedirect;
    }

    public void setBasicAuthenticationRealm(String pRealm) {
        mBasicAuthenticationRealm = pRealm;
    }

    public String getBasicAuthenticationRealm() {
        return mBasicAuthenticationRealm;
    }
}
