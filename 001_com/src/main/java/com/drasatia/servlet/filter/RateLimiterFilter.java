/*
 * Throttles each request per user, with separate limits for reads and writes. process takes the
 * user stored earlier in the request attribute com.drasatia.user, fetches that user's RateLimiter
 * from a cache keyed by user id, and passes the request on only when the limiter grants it.
 * startFilter must run first: it checks the five injected limits and builds the cache, and
 * stopFilter drops it. Each cached limiter pairs a per-second rate with a running count, and a
 * request passes only when both allow it.
 */
package com.drasatia.servlet.filter;

import com.drasatia.nursery.Inject;
import com.drasatia.servlet.NurseryServletFilter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.xredsys.api.User;

import org.apache.commons.lang.Validate;

public class RateLimiterFilter extends NurseryServletFilter {
    /**
     * Lower-case method names counted as reads. acquire lower-cases the request method before the
     * lookup, so GET, Get and get all match. Every other method, such as POST or DELETE, counts as
     * a write.
     */
    private final Set<String> mReadMethods = Collections.unmodifiableSet(new HashSet<String>() {{
        add("get");
        add("head");
        add("options");
    }});

    /**
     * Built in startFilter. An entry expires mExpireAfter minutes after it is loaded, and the next
     * request then loads a fresh limiter, which restarts that user's running counts at zero.
     */
    private LoadingCache<Integer, RateLimiter> mCache;

    // @-Annotation(s) ----------------------------------------------------------------------------------------------------------------------------------------

    @Inject
    private int mExpireAfter;
    @Inject
    private int mMaximumNumberOfReads;
    @Inject
    private int mMaximumNumberOfWrites;
    @Inject
    private int mMaximumNumberOfReadsPerSecond;
    @Inject
    private int mMaximumNumberOfWritesPerSecond;

    // Life-cycle ===================================================================================

    @Override
    protected void startFilter(final FilterConfig pFilterConfig) throws Exception {
        // All five limits must be positive, so a missing or zero injected value stops the filter
        // from starting.
        Validate.isTrue(mExpireAfter > 0, "expireAfter must be larger than 0");
        Validate.isTrue(mMaximumNumberOfReads > 0, "maximumNumberOfReads must be larger than 0");
        Validate.isTrue(mMaximumNumberOfWrites > 0, "maximumNumberOfWrites must be larger than 0");
        Validate.isTrue(mMaximumNumberOfReadsPerSecond > 0, "maximumNumberOfReadsPerSecond must be larger than 0");
        Validate.isTrue(mMaximumNumberOfWritesPerSecond > 0, "maximumNumberOfWritesPerSecond must be larger than 0");
        
        mCache = CacheBuilder.newBuilder()
                .expireAfterWrite(mExpireAfter, TimeUnit.MINUTES)
                .build(new CacheLoader<Integer, RateLimiter>() {
                    @Override
                    public RateLimiter load(final Integer pKey) throws Exception {
                        return new RateLimiter();
                    }
                });
    }

    // Access =======================================================================================

    @Override
    protected void process(final ServletRequest pServletRequest, final ServletResponse pServletResponse, final FilterChain pFilterChain)
            throws IOException, ServletException {

        final User user = (User)pServletRequest.getAttribute("com.drasatia.user");
        
        // Without a user there is no key to limit by, so the request is refused with 406 rather
        // than passed on.
        if (user == null) {
            ((HttpServletResponse) pServletResponse).sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "No user found");
        } else if (getRateLimiterFor(user).acquire(((HttpServletRequest) pServletRequest).getMethod())) {
            pFilterChain.doFilter(pServletRequest, pServletResponse);
        } else {
            ((HttpServletResponse)pServletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "You have reached your rate limit");
        }
    }

    private RateLimiter getRateLimiterFor(final User pUser) throws ServletException {
        try {
            // get loads a new RateLimiter on the first request for an id, so every user gets one
            // without any setup.
            return mCache.get(pUser.getId());
        } catch (ExecutionException e) {
            throw new ServletException("Could not retrieve rate limiter for user " + pUser.getUserName(), e);
        }
    }

    @Override
    protected void stopFilter() throws Exception {
        mCache = null;
    }

    // Per-user limits, kept separately for reads and writes.
    class RateLimiter {
        private com.google.common.util.concurrent.RateLimiter mReadPrSecond;
        private com.google.common.util.concurrent.RateLimiter mWritePrSecond;

        private AtomicLong mReadPrHour;
        private AtomicLong mWritePrHour;

        /**
         * Reads the outer filter's limits, so limiters can only be created after startFilter has
         * checked them.
         */
        RateLimiter() {
            mReadPrSecond = com.google.common.util.concurrent.RateLimiter.create(mMaximumNumberOfReadsPerSecond);
            mWritePrSecond = com.google.common.util.concurrent.RateLimiter.create(mMaximumNumberOfWritesPerSecond);

            mReadPrHour = new AtomicLong();
            mWritePrHour = new AtomicLong();
        }

        boolean acquire(final String pMethod) {
            return mReadMethods.contains(pMethod.toLowerCase())
                    ? acquire(mReadPrSecond, mReadPrHour, mMaximumNumberOfReads)
                    : acquire(mWritePrSecond, mWritePrHour, mMaximumNumberOfWrites);
        }

        private boolean acquire(final com.google.common.util.concurrent.RateLimiter pPrSecond, final AtomicLong pPrHour, final int pMaximumPrHour) {
            // Guava's tryAcquire returns false at once when no permit is free. Because of &&, the
            // count rises only when that permit is granted. The count keeps rising past the limit:
            // with a limit of 3, the fourth granted call makes it 4, which fails, and every later
            // call fails until the cache entry expires.
            return pPrSecond.tryAcquire() && pPrHour.incrementAndGet() <= pMaximumPrHour;
        }
    }
}
