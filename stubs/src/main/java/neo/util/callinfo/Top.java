/*
 * Stand-in for the content engine's statistics API; see README.md.
 */
package neo.util.callinfo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * What threads work on: each thread marks the path it works on, and {@link #top()} sums, per
 * path, the time threads spent on it during the last {@link #WINDOW} ms.
 */
public class Top {

    /** The ms {@link #top()} looks back. */
    private static final long WINDOW = 2000;

    /** A stretch of time a thread spent on a path; mTo is -1 while it goes on. */
    private static final class Span {

        private final String mPath;

        private final long mFrom;

        private long mTo = -1;

        private Span(String pPath, long pFrom) {
            mPath = pPath;
            mFrom = pFrom;
        }
    }

    /** What each thread works on now. */
    private final Map<Thread, Span> mRunning = new HashMap<Thread, Span>();

    /** Ended spans, in the order they ended. */
    private final Deque<Span> mEnded = new ArrayDeque<Span>();

    /**
     * Marks what the calling thread works on from now on.
     *
     * @param pPath the path, or null for nothing.
     */
    public synchronized void start(String pPath) {
        long now = System.currentTimeMillis();
        Span span = mRunning.remove(Thread.currentThread());
        if (span != null) {
            span.mTo = now;
            mEnded.addLast(span);
        }
        if (pPath != null) {
            mRunning.put(Thread.currentThread(), new Span(pPath, now));
        }
        prune(now);
    }

    /**
     * @return per path, the ms threads spent on it during the last {@link #WINDOW} ms.
     */
    public synchronized Map<String, Long> top() {
        long now = System.currentTimeMillis();
        prune(now);
        Map<String, Long> result = new HashMap<String, Long>();
        for (Span span : mEnded) {
            add(result, span, span.mTo, now);
        }
        for (Span span : mRunning.values()) {
            add(result, span, now, now);
        }
        return result;
    }

    private static void add(Map<String, Long> pResult, Span pSpan, long pTo, long pNow) {
        long time = Math.max(0, pTo - Math.max(pSpan.mFrom, pNow - WINDOW));
        pResult.merge(pSpan.mPath, time, Long::sum);
    }

    private void prune(long pNow) {
        while (!mEnded.isEmpty() && mEnded.peekFirst().mTo < pNow - WINDOW) {
            mEnded.removeFirst();
        }
    }
}
