/*
 * Holds an immutable section id and remaining path, plus a redirect flag that only the
 * three-argument constructor sets; it is false otherwise.
 */
package com.drasatia.servlet;

public class SectionWrapper
{
    private final int mSectionId;
    private final String mRemainingPath;
    private boolean mRedirect = false;

    public SectionWrapper(int pSectionId, String pRemainingPath)
    {
        mSectionId = pSectionId;
        mRemainingPath = pRemainingPath;
    }

    public SectionWrapper(int pSectionId, String pRemainingPath, boolean pRedirect)
    {
        // Delegates to the two-argument constructor so both final fields are assigned.
        this(pSectionId, pRemainingPath);
        mRedirect = pRedirect;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public String getRemainingPath() {
        return mRemainingPath;
    }

    public boolean isRedirect() {
        return mRedirect;
    }
}
