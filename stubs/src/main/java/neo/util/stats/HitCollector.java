/*
 * Stand-in for the content engine's statistics API; see README.md.
 */
package neo.util.stats;

import org.apache.log4j.Logger;

/**
 * Counts hits and the time they took: how many, how many failed, total and longest time.
 */
public class HitCollector {

    private final Logger mLogger = Logger.getLogger(getClass());

    private long mHits;

    private long mFailures;

    private long mTotalTime;

    private long mMaximumTime;

    /**
     * Counts one hit.
     *
     * @param pTime how long it took, in ms.
     * @param pSuccess whether it succeeded.
     */
    public synchronized void hit(long pTime, boolean pSuccess) {
        mHits++;
        if (!pSuccess) {
            mFailures++;
        }
        mTotalTime += pTime;
        mMaximumTime = Math.max(mMaximumTime, pTime);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Hit of " + pTime + " ms" + (pSuccess ? "" : " (failed)") + "; " + this);
        }
    }

    @Override
    public synchronized String toString() {
        return mHits + " hits, " + mFailures + " failed, " + mTotalTime + " ms in all, "
                + (mHits == 0 ? 0 : mTotalTime / mHits) + " ms average, " + mMaximumTime + " ms longest";
    }
}
