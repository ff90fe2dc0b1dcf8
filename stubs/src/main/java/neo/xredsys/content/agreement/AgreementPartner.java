/*
 * Stand-in for the content engine's agreement API; see README.md.
 */
package neo.xredsys.content.agreement;

/**
 * Decides whether a request fulfils an agreement, and says in the response what the page must do
 * (cookies, attributes, status, error, forward, redirect or a Basic realm to log in to).
 */
public interface AgreementPartner {

    /** @return what the partner wants to see of a request. */
    AgreementConfig getAgreementConfig();

    void service(AgreementRequest pRequest, AgreementResponse pResponse) throws Exception;
}
