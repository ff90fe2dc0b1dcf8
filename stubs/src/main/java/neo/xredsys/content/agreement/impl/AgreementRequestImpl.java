/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content.agreement.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.Section;
import neo.xredsys.content.agreement.AgreementRequest;

/**
 * A plain holder of what an agreement partner is told.
 */
public class AgreementRequestImpl implements AgreementRequest {

    private final Map<String, String> mCookies = new LinkedHashMap<String, String>();

    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    private final Map<String, String> mRequestParameters = new LinkedHashMap<String, String>();

    private final Map<String, Object> mRequestAttributes = new LinkedHashMap<String, Object>();

    private final Map<String, Object> mSessionAttributes = new LinkedHashMap<String, Object>();

    private String mUserName;

    private String mCredentials;

    private String mAgreementText;

    private Section mSection;

    private String mUrl;

    public void addCookie(String pName, String pValue) {
        mCookies.put(pName, pValue);
    }

    public String getCookie(String pName) {
        return mCookies.get(pName);
    }

    public Set<String> getCookieNames() {
        return mCookies.keySet();
    }

    public void addHeader(String pName, String pValue) {
        mHeaders.put(pName, pValue);
    }

    public String getHeader(String pName) {
        return mHeaders.get(pName);
    }

    public Set<String> getHeaderNames() {
        return mHeaders.keySet();
    }

    public void addRequestParameter(String pName, String pValue) {
        mRequestParameters.put(pName, pValue);
    }

    public String getRequestParameter(String pName) {
        return mRequestParameters.get(pName);
    }

    public Set<String> getRequestParameterNames() {
        return mRequestParameters.keySet();
    }

    public void addRequestAttribute(String pName, Object pValue) {
        mRequestAttributes.put(pName, pValue);
    }

    public Object getRequestAttribute(String pName) {
        return mRequestAttributes.get(pName);
    }

    public Set<String> getRequestAttributeNames() {
        return mRequestAttributes.keySet();
    }

    public void addSessionAttribute(String pName, Object pValue) {
        mSessionAttributes.put(pName, pValue);
    }

    public Object getSessionAttribute(String pName) {
        return mSessionAttributes.get(pName);
    }

    public Set<String> getSessionAttributeNames() {
        return mSessionAttributes.keySet();
    }

    public void setUserName(String pUserName) {
        mUserName = pUserName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setCredentials(String pCredentials) {
        mCredentials = pCredentials;
    }

    public String getCredentials() {
        return mCredentials;
    }

    public void setAgreementText(String pText) {
        mAgreementText = pText;
    }

    public String getAgreementText() {
        return mAgreementText;
    }

    public void setSection(Section pSection) {
        mSection = pSection;
    }

    public Section getSection() {
        return mSection;
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    public String getUrl() {
        return mUrl;
    }
}
