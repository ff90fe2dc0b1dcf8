package com.drasatia.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import neo.nursery.GenericService;

/**
 * init and destroy are final and drive the GenericService start and stop. Subclasses hook in only
 * through startFilter and stopFilter.
 */
public abstract class NurseryServletFilter extends GenericService
    implements Filter
{
    public static final String CLASS_VERSION =
        "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: devuser $";

    protected NurseryServletFilter()
    {

    }

    public final void init(final FilterConfig pFilterConfig)
        throws ServletException
    {
        try
        {
            // Any exception from startFilter is wrapped in a ServletException, so the container
            // sees init as failed.
            start(new StartCommand()
            {

                public void start() throws IllegalStateException, IllegalArgumentException, Exception
                {
                    startFilter(pFilterConfig);
                }

            });
        }
        catch (Exception pCaught)
        {
            throw new ServletException(pCaught);
        }
    }

    /**
     * Called on the filter to start it. You must throw an
     * {@link IllegalStateException} if you can't start the filter, if you can't
     * and if it is uncertain to predict what will happen when you continue to
     * work with the filter.
     * 
     * @param pFilterConfig
     *            The filter configuration.
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     * @throws Exception
     */
    protected abstract void startFilter(FilterConfig pFilterConfig)
        throws IllegalStateException, IllegalArgumentException, Exception;

    public final void doFilter(
        ServletRequest pRequest,
        ServletResponse pResponse,
        FilterChain pChain) throws IOException, ServletException
    {
        // A disabled service passes the request straight down the chain, and process is never
        // called.
        if (!isServiceEnabled())
        {
            pChain.doFilter(pRequest, pResponse);
            return;
        }
        // When enabled, the service must be running before the request reaches process.
        assertServiceRunning();
        process(pRequest, pResponse, pChain);
    }

    protected abstract void process(
        ServletRequest pRequest,
        ServletResponse pResponse,
        FilterChain pChain) throws IOException, ServletException;

    /**
     * Called on the filter to stop it. An {@link IllegalStateException} is
     * thrown if the filter can't be stopped cleanly at this moment. It is
     * assumed that the filter will no longer receive any requests from the
     * servlet container, as it normally does when a {@link Filter}
     * {@link Filter#destroy()} is called. If an {@link Exception} is thrown, no
     * guarantees can be given of a successful filter shutdown, however the
     * {@link GenericService} containing the filter will still be stopped and
     * not include the filter in further processing.
     * 
     * 
     * @throws IllegalStateException
     * @throws Exception
     */

    protected abstract void stopFilter() throws IllegalStateException, Exception;

    /**
     * Implementation of {@link Filter#destroy()}. This is the end of the
     * filter's lifecycle as defined by the Servlet specification.
     * 
     * You must override {@link #stopFilter()} if you need the
     * {@link FilterConfig} in the end of the filter's lifecycle.
     */
    public final void destroy()
    {
        // A filter whose service is not running returns at once, so stopFilter is not called.
        if (!isServiceRunning())
        {
            return;
        }

        // We can not throw any {@link IllegalStateException}s or
        // {@link Exception}s to the original caller since
        // {@link Filter#destroy()} does not define any checked or unchecked
        // exceptions, nor does it have a write fo reporting an error. If it
        // must disappear, it will disappear - deal with it. ;-)
        try
        {
            // Only stop delegates to the subclass. The idle-stop step does nothing.
            stop(new StopCommand()
            {

                public void stopIdle() throws IllegalStateException, Exception
                {
                    // We don't care about this.
                }

                public void stop() throws IllegalStateException, Exception
                {
                    stopFilter();
                }

            });
        }
        catch (IllegalStateException pCaught)
        {
            // Stop failures are only logged, since destroy cannot report them to the container.
            mLogger.error(
                "The '"
                    + getClass().getName()
                    + "' filter can not be stopped cleanly at this time, however the filter will no longer recieve any filter requests, as it has been destroyed by the servlet container",
                    pCaught);
        }
        catch (Exception pCaught)
        {
            mLogger.error(
                "Not able to stop the '"
                    + getClass().getName()
                    + "' filter cleanly, however the filter will no longer recieve any filter requests, as it has been destroyed by the servlet container",
                    pCaught);
        }
    }

}
