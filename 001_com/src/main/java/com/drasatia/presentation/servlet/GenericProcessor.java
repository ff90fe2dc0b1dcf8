/*
 * Base class for processors. Its doBefore returns true, so the request continues. Subclasses share
 * a logger named for their runtime class and a helper that pushes a keyed value onto the
 * request-scoped stack.
 */
package com.drasatia.presentation.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import neo.util.servlet.RequestScopeStack;

import org.apache.log4j.Logger;

/**
 * Base processor that lets every request continue.
 */
public abstract class GenericProcessor implements Processor
{
  protected final Logger mLogger = Logger.getLogger(this.getClass());

  public boolean doBefore(final ServletContext pContext, final ServletRequest pRequest, final ServletResponse pResponse) throws ServletException, IOException
  {
    return true;
  }

  protected void pushAttribute(final ServletRequest pServletRequest, final String key, final Object object)
  {
    // Every processor pushes onto the one shared RequestScopeStack instance, keyed by this
    // request.
    RequestScopeStack.instance.push(pServletRequest, key, object);
  }
}
