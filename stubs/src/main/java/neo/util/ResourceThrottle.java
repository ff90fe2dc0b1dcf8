/*
 * Stand-in for the content engine's utility API; see README.md.
 */
package neo.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Lets at most <code>maximumConcurrent</code> holders have a handle at the same time (key
 * <code>maximumConcurrent</code>, default 100; <code>overloadMessage</code> is what callers tell
 * those turned away).
 */
public class ResourceThrottle {

    private int mMaximumConcurrent = 100;

    private String mOverloadMessage = "The server is busy; please try again later.";

    /** Handles out, with what each was checked out for. */
    private final Map<Object, String> mHandles = Collections.synchronizedMap(new IdentityHashMap<Object, String>());

    public int getMaximumConcurrent() {
        return mMaximumConcurrent;
    }

    public void setMaximumConcurrent(int pMaximumConcurrent) {
        mMaximumConcurrent = pMaximumConcurrent;
    }

    public String getOverloadMessage() {
        return mOverloadMessage;
    }

    public void setOverloadMessage(String pOverloadMessage) {
        mOverloadMessage = pOverloadMessage;
    }

    /**
     * @param pDescription what the handle is for.
     * @return a handle, or null when maximumConcurrent handles are out.
     */
    public Object checkout(String pDescription) {
        synchronized (mHandles) {
            if (mHandles.size() >= mMaximumConcurrent) {
                return null;
            }
            Object handle = new Object();
            mHandles.put(handle, pDescription);
            return handle;
        }
    }

    /**
     * Gives a handle back; null or a handle not out changes nothing.
     */
    public void checkin(Object pHandle) {
        if (pHandle != null) {
            mHandles.remove(pHandle);
        }
    }

    /**
     * @return how many more handles can be checked out now.
     */
    public int getAvailableCapacity() {
        return Math.max(0, mMaximumConcurrent - mHandles.size());
    }

    @Override
    public String toString() {
        synchronized (mHandles) {
            return "ResourceThrottle " + mHandles.size() + "/" + mMaximumConcurrent + " out: " + mHandles.values();
        }
    }
}
