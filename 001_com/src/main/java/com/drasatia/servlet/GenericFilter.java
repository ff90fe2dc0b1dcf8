package com.drasatia.servlet;

import com.twelvemonkeys.servlet.ServletConfigException;

import java.net.URI;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import neo.nursery.BusException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Base filter adding nursery component lookup and log4j logging named after the concrete subclass.
 */
public abstract class GenericFilter extends com.twelvemonkeys.servlet.GenericFilter {

  protected final Logger mLogger = Logger.getLogger(getClass());

  protected Level mLoggingLevel = Level.INFO;

  private NurseryServletContextSupport mSupport;

  @Override
  public void init(final FilterConfig pConfig) throws ServletException {
    // Created before super.init so lookups work from code run during initialisation. Before init,
    // lookups fail with NullPointerException.
    mSupport = new NurseryServletContextSupport(pConfig);

    super.init(pConfig);
  }

  /**
   * @see NurseryServletContextSupport#lookupFromInitParameter(String, Class)
   * @see com.twelvemonkeys.servlet.GenericFilter
   */
  protected final <T> T lookupFromInitParameter(final String pName, final Class<T> pType)
          throws ServletConfigException {
    return mSupport.lookupFromInitParameter(pName, pType);
  }

  /**
   * Looks up a component by the given component path.
   * <p>
   * The component path is a URI that specifies the component to be looked up.
   * <p>
   * The URI authority part must either be absent or <code>//global</code>. If absent, the component
   * is looked up within the application bus. If present, the component is looked up within the
   * global bus. Only the path part of the URI is used for the lookup.
   *
   * @param pComponentPath the path to the component to lookup.
   * @param pType          the expected component type.
   * @return the component looked up, cast to the given type.
   * @throws BusException if the component could not be looked up or the authority is not allowed
   * @see NurseryServletContextSupport#lookup(URI, Class)
   */
  protected final <T> T lookup(final String pComponentPath, final Class<T> pType)
          throws BusException {
    // A malformed path throws IllegalArgumentException from URI.create, not BusException.
    return mSupport.lookup(URI.create(pComponentPath), pType);
  }

  public void log(final String pMessage) {
    // Plain messages use mLoggingLevel, INFO unless a subclass changes it. Messages with an
    // exception always log at ERROR.
    mLogger.log(mLoggingLevel, pMessage);
  }

  public void log(final String pMessage, final Throwable pException) {
    mLogger.error(pMessage, pException);
  }


}
