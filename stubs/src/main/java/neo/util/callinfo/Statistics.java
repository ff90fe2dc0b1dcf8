/*
 * Stand-in for the content engine's statistics API; see README.md.
 */
package neo.util.callinfo;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Collects call trees: per group and URI, how many calls, how many aborted, and their wall and CPU
 * time. Each call tree it is given is logged with the totals of its URIs. A call counted once is
 * not counted again when its tree comes back.
 */
public class Statistics {

    private static final String NO_GROUP = "(no group)";

    private final Logger mLogger = Logger.getLogger(getClass());

    /** Group, then URI, to totals. */
    private final Map<String, Map<String, Totals>> mGroups = new TreeMap<String, Map<String, Totals>>();

    /** The totals of one URI. */
    private static final class Totals {

        private long mCalls;

        private long mAborted;

        private double mTime;

        private double mMaximumTime;

        private double mCpuTime;

        @Override
        public String toString() {
            return String.format("%d calls, %d aborted, %.1f ms avg, %.1f ms max, %.1f ms cpu avg",
                    mCalls, mAborted, mTime / mCalls, mMaximumTime, mCpuTime / mCalls);
        }
    }

    /**
     * Counts a call tree under a group and logs it.
     *
     * @param pRoot the tree's root.
     * @param pGroup the group, or null.
     */
    public void assimilate(CallInfo pRoot, String pGroup) {
        if (pRoot == null) {
            return;
        }
        String group = pGroup == null ? NO_GROUP : pGroup;
        StringBuilder log = new StringBuilder("Calls for group ").append(group).append(':');
        synchronized (mGroups) {
            Map<String, Totals> uris = mGroups.computeIfAbsent(group, pKey -> new TreeMap<String, Totals>());
            count(pRoot, uris);
            append(log, pRoot, uris, 1);
        }
        if (mLogger.isInfoEnabled()) {
            mLogger.info(log);
        }
    }

    private void count(CallInfo pCall, Map<String, Totals> pURIs) {
        if (!pCall.mAssimilated) {
            pCall.mAssimilated = true;
            Totals totals = pURIs.computeIfAbsent(pCall.getURI(), pKey -> new Totals());
            totals.mCalls++;
            if (pCall.isAborted()) {
                totals.mAborted++;
            }
            totals.mTime += pCall.getTime();
            totals.mMaximumTime = Math.max(totals.mMaximumTime, pCall.getTime());
            totals.mCpuTime += Math.max(0, pCall.getCpuTime());
        }
        for (CallInfo call : pCall.getCalls()) {
            count(call, pURIs);
        }
    }

    private void append(StringBuilder pLog, CallInfo pCall, Map<String, Totals> pURIs, int pDepth) {
        pLog.append(String.format("%n%" + (2 * pDepth) + "s+%.1f ms %s: %.1f ms%s [%s]", "", pCall.getStart(),
                pCall.getURI(), pCall.getTime(), pCall.isAborted() ? " (aborted)" : "", pURIs.get(pCall.getURI())));
        for (CallInfo call : pCall.getCalls()) {
            append(pLog, call, pURIs, pDepth + 1);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("Statistics");
        synchronized (mGroups) {
            for (Map.Entry<String, Map<String, Totals>> group : mGroups.entrySet()) {
                for (Map.Entry<String, Totals> uri : group.getValue().entrySet()) {
                    result.append(String.format("%n%s %s: %s", group.getKey(), uri.getKey(), uri.getValue()));
                }
            }
        }
        return result.toString();
    }
}
