package com.drasatia.servlet;

import org.apache.log4j.Logger;

/**
 * Class that is used from the servlet configuration to add attributes to the
 * servlet request.
 * 
 */
public class RequestAttributeSetter
{
    protected final Logger mLogger = Logger.getLogger(getClass());

    /**
     * Adds a value to the servlet request. Make sure that the value has a
     * useful {@link Object#toString()} implementation, see {@link ToStringStyle}.
     * 
     * @param pName
     *            The name of the property to add.
     * @param pValue
     *            The property value.
     */
    public void addProperty(String pName, Object pValue)
    {
        // The guard avoids building the message string when debug logging is off.
        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("Adding property '" + pName + "' with value '" + pValue + "' to request");
        }
        // The request is only set between RequestBus.requestInitialized and requestDestroyed on
        // this thread. Elsewhere it is null and setAttribute throws a NullPointerException.
        ThreadLocalServletRequest.getServletRequest().setAttribute(pName, pValue);
    }
}
