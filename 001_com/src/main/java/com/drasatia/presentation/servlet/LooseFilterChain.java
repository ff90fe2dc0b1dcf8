/*
 * Collects filter builders under string keys and turns them into initialized filters in sorted key
 * order. It then runs those filters ahead of a final target: the caller's FilterChain, a forward,
 * or an include through a RequestDispatcher. Calls must come in order: addConfig first, then
 * buildChain, and only then filter, forward or include, since these read the list that buildChain
 * fills. Each run makes a new Chain cursor over the shared filter list, so concurrent requests
 * keep separate positions.
 */
package com.drasatia.presentation.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Category;

/**
 * A composite filter chain.  This filter will run a loose set of filters. The order
 * of processing filters is determined by the sorted keys the filters are added with.
 *
 * The class will call the doFilter method for each filter it finds in the filterconfiguration.
 * When the last filter has run, the FilterChain passed in is called.
 */
public class LooseFilterChain
{
    /**
     * Holds the initialized filters in build order. Every Chain created per request reads this
     * same list.
     */
    private List mMyChain = new ArrayList();
    private Category mLogger = Category.getInstance(this.getClass());
    /**
     * Keys sort as strings, so "10" comes before "2". Adding a name that already exists replaces
     * its builder.
     */
    private SortedMap mConfig = new TreeMap();

    /**
     * Adds an FilterChainConfigBuilder object to this filterchain.
     */
    public void addConfig(String name, FilterChainConfigBuilder config)
    {
        mConfig.put(name, config);
    }
    
    public Map getConfig()
    {
        // The result is a read-only view rather than a copy, so configs added later show up in it.
        return Collections.unmodifiableSortedMap(mConfig);
    }

    private List getMyChain()
    {
        return mMyChain;
    }

    public void buildChain(ServletContext pContext) throws ServletException
    {
        // Ascending key order here fixes the order in which the filters run on each request.
        for (Iterator i = mConfig.keySet().iterator(); i.hasNext();)
        {
            String key = (String)i.next();
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Adding filter number " + key + " to mConfig.");
            }
            FilterChainConfigBuilder builder = (FilterChainConfigBuilder)mConfig.get(key);
            // The servlet context is set before the config is fetched and init is called, so the
            // filter sees the context from init onward.
            builder.setServletContext(pContext);
            FilterConfig config = builder.getFilterConfig();
            Filter filter = builder.getFilter();
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Initializing filter " + config.getFilterName());
            }
            // If init throws, the exception leaves buildChain. Filters added before it stay in the
            // list, and the remaining builders are never built.
            filter.init(config);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Success, adding to mConfig.");
            }
            mMyChain.add(filter);
        }
        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("Chain initialized with " + mMyChain.size() + " items");
        }
    }


    
    public void filter(ServletRequest pServletRequest, 
                       ServletResponse pServletResponse, 
                       FilterChain pFilterChain) throws IOException, ServletException
    {
        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("Setting up filter mConfig before continuing on standard filter mConfig.");
        }
        // A new Chain per call starts its index at zero, so state never leaks between requests.
        Chain c = new Chain(getMyChain(), pFilterChain);
        c.doFilter(pServletRequest, pServletResponse);         
    }
    
    /**
     * Executes the filter chain and then forwards the request to the target resource.
     */
    public void forward(ServletRequest pServletRequest, 
                        ServletResponse pServletResponse, 
                        RequestDispatcher pDispatcher) throws IOException, ServletException
    {        
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("Setting up filter mConfig before forwarding.");
        }
        // The forward runs only if every filter passes the request on.
        Chain c = new Chain(getMyChain(), new ForwardFilterChain(pDispatcher));

        c.doFilter(pServletRequest, pServletResponse);                
    }

    /**
     * Executes the filter chain and then includes content from the target resource.
     * @throws ServletException if the filter chain or the dispatched resource
     *                          returns an error.
     */
    public void include(ServletRequest pServletRequest, 
                        ServletResponse pServletResponse, 
                        RequestDispatcher pDispatcher) throws IOException, ServletException
    {
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("Setting up filter mConfig before including.");
        }
        // The include runs only after all filters have passed the request on.
        Chain c = new Chain(getMyChain(), new IncludeFilterChain(pDispatcher));

        c.doFilter(pServletRequest, pServletResponse);                
    }

    /**
     * Counts built filters, not configs, so it is zero before buildChain even when configs have
     * been added.
     */
    public int getSize()
    {
        return mMyChain.size();
    }

    /**
     * A filterchain that forwards to a dispatcher.
     */
    private static class ForwardFilterChain implements FilterChain
    {
        private Category mLogger = Category.getInstance(this.getClass());
        private final RequestDispatcher mDispatcher;

        public ForwardFilterChain(RequestDispatcher pDispatcher)
        {            
            mDispatcher = pDispatcher;
        }

        public void doFilter(ServletRequest pServletRequest, ServletResponse pServletResponse) throws IOException, ServletException
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Completed filter mConfig, will now forward the request.");
            }
            mDispatcher.forward(pServletRequest, pServletResponse);
        }
    }

    private static class IncludeFilterChain implements FilterChain
    {
        private Category mLogger = Category.getInstance(this.getClass());
        private final RequestDispatcher mDispatcher;

        public IncludeFilterChain(RequestDispatcher pDispatcher)
        {            
            mDispatcher = pDispatcher;
        }

        public void doFilter(ServletRequest pServletRequest, ServletResponse pServletResponse) throws IOException, ServletException
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Completed filter mConfig, will now include the dispatcher.");
            }
            mDispatcher.include(pServletRequest, pServletResponse);
        }
    }

    /**
     * a filter chain.
     */
    private static class Chain implements FilterChain
    {
        private Category mLogger = Category.getInstance(this.getClass());
        /**
         * Position of the next filter to run. It starts at zero and advances once for each filter
         * invoked.
         */
        private int mIndex;
        private List mFilters;
        private FilterChain mLast;

        public Chain(List pFilters, FilterChain pLast)
        {
            mFilters = pFilters;
            mLast = pLast;
        }

        public void doFilter(ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException
        {
            // With two filters A and B: the first call runs A and sets the index to 1. A's call
            // back into the chain runs B and sets it to 2. B's call finds 2 equal to the size and
            // runs mLast. A filter that never calls the chain stops the run, and mLast is skipped.
            if (mIndex < mFilters.size())
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("Applying filter number " + mIndex);
                }
                Filter next = (Filter)mFilters.get(mIndex);
                // The index advances before the filter runs, because the filter calls back into
                // this same object to reach the next one.
                mIndex++;
                next.doFilter(pRequest, pResponse, this);
            }
            else
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("No more filters to process.");
                }
                mLast.doFilter(pRequest, pResponse);
            }
        }
    }

    /**
     * A class for building the filterchain.
     */
    public static class FilterChainConfigBuilder
    {
        /**
         * The builder and the FilterConfig handed to the filter are the same object, so parameters
         * added later are still visible to it.
         */
        private final Config mConfig = new Config();
        private Filter mFilter;

        public FilterChainConfigBuilder()
        {
        }

        public void addInitParameter(String pName, String pValue)
        {
            mConfig.addInitParameter(pName,pValue);
        }

        public void setServletContext(ServletContext pServletContext)
        {
            mConfig.setServletContext(pServletContext);
        }

        public void setFilterName(String pFilterName)
        {
            mConfig.setFilterName(pFilterName);
        }

        public FilterConfig getFilterConfig()
        {
            return mConfig;
        }

        public Filter getFilter()
        {
            return mFilter;
        }

        public void setFilter(Filter pFilter)
        {
            mFilter = pFilter;
        }

        /**
         * Its setters have package access, so only code in this package, such as the builder, can
         * change a config.
         */
        public static class Config implements FilterConfig
        {
            private ServletContext mServletContext;
            private String mFilterName;
            /**
             * Adding a parameter with an existing name replaces its value.
             */
            private Map mParams = new HashMap();

            public String getFilterName()
            {
                return mFilterName;
            }

            void setFilterName(String pFilterName)
            {
                mFilterName = pFilterName;
            }

            public ServletContext getServletContext()
            {
                return mServletContext;
            }

            void setServletContext(ServletContext pServletContext)
            {
                mServletContext = pServletContext;
            }

            public String getInitParameter(String pName)
            {
                // Returns null when no parameter of that name was added.
                return (String)mParams.get(pName);
            }

            void addInitParameter(String pName, String pValue)
            {
                mParams.put(pName, pValue);
            }

            public Enumeration getInitParameterNames()
            {
                // Returns a snapshot of the names in HashMap order, which is unspecified.
                return new Vector(mParams.keySet()).elements();
            }
        }
    }
}
