/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content.agreement;

import java.util.Set;

import neo.xredsys.api.Section;

/**
 * What an agreement partner is told of a page request.
 */
public interface AgreementRequest {

    void addCookie(String pName, String pValue);

    String getCookie(String pName);

    Set<String> getCookieNames();

    void addHeader(String pName, String pValue);

    String getHeader(String pName);

    Set<String> getHeaderNames();

    void addRequestParameter(String pName, String pValue);

    String getRequestParameter(String pName);

    Set<String> getRequestParameterNames();

    void addRequestAttribute(String pName, Object pValue);

    Object getRequestAttribute(String pName);

    Set<String> getRequestAttributeNames();

    void addSessionAttribute(String pName, Object pValue);

    Object getSessionAttribute(String pName);

    Set<String> getSessionAttributeNames();

    void setUserName(String pUserName);

    String getUserName();

    void setCredentials(String pCredentials);

    String getCredentials();

    /** @param pText the agreement text after its first word. */
    void setAgreementText(String pText);

    String getAgreementText();

    void setSection(Section pSection);

    Section getSection();

    void setUrl(String pUrl);

    String getUrl();
}
