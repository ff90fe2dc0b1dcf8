/*
 * Runs a set of keyed processors in ascending key order and stops at the first one whose doBefore
 * returns false, then returns false itself. It returns true only when every processor, or none at
 * all, lets the request continue.
 */
package com.drasatia.presentation.servlet;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CompositeProcessor extends GenericProcessor
{
  /**
   * The TreeMap orders keys as strings, so "10" runs before "9". Adding a key that already exists
   * replaces the earlier processor.
   */
  Map mProcessors = new TreeMap();

  public void addProcessor(String pKey, Processor pProcessor)
  {
    mProcessors.put(pKey, pProcessor);
  }

  public boolean doBefore(ServletContext pContext, ServletRequest pRequest, ServletResponse pResponse) throws ServletException, IOException
  {
    if(mLogger.isDebugEnabled())
    {
      mLogger.debug("Applying processors " + mProcessors.keySet());
    }
    for(Iterator i = mProcessors.keySet().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      Processor processor = (Processor)mProcessors.get(key);

      // When a processor reports that it completed the request, the processors after it in key
      // order are skipped.
      if(!processor.doBefore(pContext, pRequest, pResponse))
      {
        mLogger.info("Processor " + key + " completed the request.");
        return false;
      }
    }
    return true;
  }
}
