/*
 * Stand-in for the content engine's statistics API; see README.md.
 */
package neo.util.callinfo;

import java.util.ArrayList;
import java.util.List;

import neo.util.StatisticsSource;

/**
 * One call in a call tree: the URI called, when it started and stopped (wall clock and CPU time,
 * from its {@link StatisticsSource}), whether it was aborted, and the calls made within it.
 */
public class CallInfo {

    private final String mURI;

    private final StatisticsSource mSource;

    private final long mStartWall;

    private final long mStartCpu;

    private long mStopWall = -1;

    private long mStopCpu = -1;

    private boolean mAborted;

    /** The wall time offsets are reported from. */
    private long mOrigin;

    /** Set once {@link Statistics} has counted this call. */
    boolean mAssimilated;

    private final List<CallInfo> mCalls = new ArrayList<CallInfo>();

    /**
     * Starts a call now.
     *
     * @param pURI what is called.
     * @param pSource what the call is measured with.
     */
    public CallInfo(String pURI, StatisticsSource pSource) {
        mURI = pURI;
        mSource = pSource;
        mStartWall = pSource.wallTime();
        mStartCpu = pSource.cpuTime();
        mOrigin = mStartWall;
    }

    /**
     * Adds a call made within this one.
     */
    public void addCall(CallInfo pCall) {
        mCalls.add(pCall);
    }

    /**
     * The call has ended now; a later call of this moves its end.
     */
    public void stopped() {
        mStopWall = mSource.wallTime();
        mStopCpu = mSource.cpuTime();
    }

    /**
     * The call was given up now, before it ended.
     */
    public void aborted() {
        stopped();
        mAborted = true;
    }

    /**
     * Makes the start offsets of this call and every call within it count from pBase's start, or,
     * when pBase is null, from this call's own start.
     */
    public void relativeTo(CallInfo pBase) {
        setOrigin(pBase == null ? mStartWall : pBase.mStartWall);
    }

    private void setOrigin(long pOrigin) {
        mOrigin = pOrigin;
        for (CallInfo call : mCalls) {
            call.setOrigin(pOrigin);
        }
    }

    String getURI() {
        return mURI;
    }

    List<CallInfo> getCalls() {
        return mCalls;
    }

    boolean isAborted() {
        return mAborted;
    }

    /** @return ms from the origin to the start. */
    double getStart() {
        return (mStartWall - mOrigin) / 1e6;
    }

    /** @return ms of wall time from start to stop, or up to now while running. */
    double getTime() {
        return ((mStopWall < 0 ? mSource.wallTime() : mStopWall) - mStartWall) / 1e6;
    }

    /** @return ms of CPU time from start to stop, or -1 when not measured or still running. */
    double getCpuTime() {
        return mStartCpu < 0 || mStopCpu < 0 ? -1 : (mStopCpu - mStartCpu) / 1e6;
    }
}
