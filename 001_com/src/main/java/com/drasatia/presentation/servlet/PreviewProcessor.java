/*
 * Processor whose doBefore always returns true, so every request continues down the chain. The
 * result matches the GenericProcessor default.
 */
package com.drasatia.presentation.servlet;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PreviewProcessor extends GenericProcessor
{
  public boolean doBefore(final ServletContext pContext, final ServletRequest pServletRequest, final ServletResponse pServletResponse) throws IOException, ServletException
  {
    return true;
  }
}
