/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * The agreement a section asks of its readers: a text whose first word names the agreement
 * partner.
 */
public class AgreementInfo {

    private final String mAgreementInfo;

    public AgreementInfo(String pAgreementInfo) {
        mAgreementInfo = pAgreementInfo;
    }

    public String getAgreementInfo() {
        return mAgreementInfo;
    }
}
