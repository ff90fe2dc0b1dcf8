/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * A section the {@link ObjectLoader} holds: id, name, publication, parent section and the
 * agreement it may ask of its readers.
 */
public class Section implements IOObject {

    /** The object type in a section's hash key. */
    static final int TYPE = 2;

    private final int mId;

    private String mName;

    private int mPublicationId;

    private int mParentId;

    private boolean mAgreementRequired;

    private String mAgreement;

    Section(int pId) {
        mId = pId;
    }

    /** Sets a field from the loader's configuration. */
    void set(String pField, String pValue) {
        if ("name".equals(pField)) {
            mName = pValue;
        } else if ("publication".equals(pField)) {
            mPublicationId = Integer.parseInt(pValue.trim());
        } else if ("parent".equals(pField)) {
            mParentId = Integer.parseInt(pValue.trim());
        } else if ("agreementRequired".equals(pField)) {
            mAgreementRequired = Boolean.parseBoolean(pValue.trim());
        } else if ("agreement".equals(pField)) {
            mAgreement = pValue;
        } else {
            throw new IllegalArgumentException("Unknown section field: " + pField);
        }
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    /** @return the id of the parent section; 0 for a top section. */
    public int getParentId() {
        return mParentId;
    }

    public boolean isAgreementRequired() {
        return mAgreementRequired;
    }

    /** @return the agreement, or null when none is configured. */
    public AgreementInfo getAgreementInfo() {
        return mAgreement == null ? null : new AgreementInfo(mAgreement);
    }

    public IOHashKey getHashKey() {
        return new IOHashKey(TYPE, mId, mPublicationId);
    }
}
