/*
 * Base class for context listeners that need component lookups. contextInitialized builds the
 * lookup support from the context's init parameters and only then calls the subclass hook, so
 * lookup and lookupFromInitParameter work inside onContextInitialized and afterwards. Both event
 * methods are final, so subclasses act only through the two abstract hooks.
 */
package com.drasatia.servlet;

import com.twelvemonkeys.servlet.ServletConfigException;

import java.net.URI;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import neo.nursery.BusException;

public abstract class NurseryAwareServletContextListener implements ServletContextListener {

  /**
   * Null until contextInitialized runs, so calling a lookup method earlier throws
   * NullPointerException.
   */
  private NurseryServletContextSupport mNuseryServletContextSupport;

  protected final <T> T lookupFromInitParameter(final String pName, final Class<T> pType) throws
          ServletConfigException {
    return mNuseryServletContextSupport.lookupFromInitParameter(pName, pType);
  }

  protected final <T> T lookup(final String pComponentPath, final Class<T> pType) throws
          BusException {
    return mNuseryServletContextSupport.lookup(URI.create(pComponentPath), pType);
  }

  public final void contextInitialized(final ServletContextEvent pEvent) {
    mNuseryServletContextSupport = new NurseryServletContextSupport(pEvent.getServletContext());

    onContextInitialized(pEvent);
  }

  public final void contextDestroyed(final ServletContextEvent pEvent) {
    onContextDestroyed(pEvent);
  }

  protected abstract void onContextInitialized(final ServletContextEvent pEvent);

  protected abstract void onContextDestroyed(final ServletContextEvent pEvent);
}
