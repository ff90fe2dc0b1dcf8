/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content.agreement;

import java.util.Set;

/**
 * What an agreement partner tells the page to do. A status or error of 0 means none.
 */
public interface AgreementResponse {

    void setCookie(String pName, String pValue);

    String getCookie(String pName);

    Set<String> getCookieNames();

    void setHeader(String pName, String pValue);

    String getHeader(String pName);

    Set<String> getHeaderNames();

    void setRequestAttribute(String pName, Object pValue);

    Object getRequestAttribute(String pName);

    Set<String> getRequestAttributeNames();

    void setSessionAttribute(String pName, Object pValue);

    Object getSessionAttribute(String pName);

    Set<String> getSessionAttributeNames();

    void setStatus(int pStatus);

    int getStatus();

    void setError(int pError);

    int getError();

    void setForward(String pForward);

    String getForward();

    void setRedirect(String pRedirect);

    String getRedirect();

    void setBasicAuthenticationRealm(String pRealm);

    String getBasicAuthenticationRealm();
}
