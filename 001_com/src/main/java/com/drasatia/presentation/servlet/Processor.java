package com.drasatia.presentation.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Request processing run before the filter chain or a Struts forward.
 */
public interface Processor
{
  /**
   * Processes the request; returns true to let the filter chain continue, false when the
   * processor has completed the request itself.
   */
  boolean doBefore(ServletContext pContext, ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException;
}
