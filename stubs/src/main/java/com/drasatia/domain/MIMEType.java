/*
 * Stand-in for the content engine's domain API; see README.md.
 */
package com.drasatia.domain;

import java.util.Locale;

/**
 * A media type, <code>type/subtype</code>, where either part may be the wildcard <code>*</code>.
 * Parameters (after <code>;</code>) are not kept.
 */
public final class MIMEType {

    /** Any image: <code>image/*</code>. */
    public static final MIMEType IMAGE_ALL = new MIMEType("image", "*");

    private static final String WILDCARD = "*";

    private final String mType;

    private final String mSubType;

    private MIMEType(String pType, String pSubType) {
        mType = pType;
        mSubType = pSubType;
    }

    /**
     * @param pValue a media type such as <code>image/png; q=0.9</code>; case does not matter.
     * @throws IllegalArgumentException when it has no type and subtype.
     */
    public static MIMEType valueOf(String pValue) {
        String value = pValue.trim();
        int semicolon = value.indexOf(';');
        if (semicolon >= 0) {
            value = value.substring(0, semicolon).trim();
        }
        int slash = value.indexOf('/');
        if (slash <= 0 || slash == value.length() - 1) {
            throw new IllegalArgumentException("Not a media type: " + pValue);
        }
        return new MIMEType(value.substring(0, slash).trim().toLowerCase(Locale.ROOT),
                value.substring(slash + 1).trim().toLowerCase(Locale.ROOT));
    }

    /**
     * @return whether every type pOther stands for is one this stands for: <code>image/*</code>
     *         includes <code>image/png</code>, not the other way round.
     */
    public boolean includes(MIMEType pOther) {
        if (pOther == null) {
            return false;
        }
        if (!WILDCARD.equals(mType) && !mType.equals(pOther.mType)) {
            return false;
        }
        return WILDCARD.equals(mSubType) || mSubType.equals(pOther.mSubType);
    }

    @Override
    public boolean equals(Object pObject) {
        return pObject instanceof MIMEType && toString().equals(pObject.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return mType + "/" + mSubType;
    }
}
