/*
 * Holds back incoming requests until the bootstrapper reports that it has finished. Before that
 * point, only requests that carry a parameter named by the bootstrapper's token go on down the
 * chain. Every other request is refused, either with HTTP 503 or by closing the output stream, as
 * mSendServiceUnavailable selects. After bootstrapping, every request passes straight through.
 * init must run first, because it fetches the bootstrapper that doFilterImpl reads.
 */
package com.drasatia.presentation.servlet;

import com.twelvemonkeys.servlet.GenericFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.GlobalBus;
import neo.xredsys.config.InitialBootstrapper;

import org.apache.log4j.Logger;

/**
 * Filter for bootstrapping.  If the bootstrapper has not finished bootstrapping, this
 * filter will stop processing of incoming requests that do not carry the bootstrapper's token.
 */
public class BootstrapFilter extends GenericFilter
{
  protected final Logger mLogger = Logger.getLogger(getClass());
  protected InitialBootstrapper mBootstrapper;
  /**
   * True answers refused requests with 503. False only closes the output stream, without setting
   * an error status.
   */
  private boolean mSendServiceUnavailable = true;

  public void init() throws ServletException
  {
    super.init();
    // doFilterImpl calls the bootstrapper without a null check, so this lookup has to yield an
    // instance.
    mBootstrapper = (InitialBootstrapper)GlobalBus.lookupSafe("/neo/io/content/InitialBootstrapper");
    if(mLogger.isInfoEnabled())
    {
      mLogger.info("Started bootstrap filter");
    }
  }

  public boolean getSendServiceUnavailable()
  {
    return mSendServiceUnavailable;
  }

  public void setSendServiceUnavailable(boolean pSendServiceUnavailable)
  {
    mSendServiceUnavailable = pSendServiceUnavailable;
  }

  protected void doFilterImpl(final ServletRequest pServletRequest, final ServletResponse pServletResponse, final FilterChain pFilterChain) throws IOException, ServletException
  {
    if(!mBootstrapper.isBootstrapped())
    {
      // Only the presence of the token parameter is checked, not its value, so an empty value
      // still lets the request through.
      if(pServletRequest.getParameter(mBootstrapper.getToken()) == null)
      {
        if(mLogger.isInfoEnabled())
        {
          mLogger.info("Request stopped by BootstrapFilter");
        }
        // This is called once for each refused request, for as long as bootstrapping has not
        // finished.
        mBootstrapper.allowIncomingRequests();
        if(mSendServiceUnavailable)
        {
          if(mLogger.isDebugEnabled())
          {
            mLogger.debug("Sending HTTP 503 service unavailable");
          }
          ((HttpServletResponse)pServletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        }
        else
        {
          if(mLogger.isDebugEnabled())
          {
            mLogger.debug("Closing output stream of the ServletRequest");
          }
          // Closing the stream ends the response with no body and no explicit error status.
          pServletResponse.getOutputStream().close();
        }
      }
      else
      {
        if(mLogger.isDebugEnabled())
        {
          mLogger.debug("Allowing request from bootstrapper");
        }
        pFilterChain.doFilter(pServletRequest, pServletResponse);
      }
    }
    else
    {
      pFilterChain.doFilter(pServletRequest, pServletResponse);
    }
  }
}
