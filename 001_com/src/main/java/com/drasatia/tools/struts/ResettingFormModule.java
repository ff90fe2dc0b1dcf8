/*
 * Calls every public method of a ResettingForm shaped like reset<Something>(ActionMapping,
 * HttpServletRequest), but only when the form's allowReset agrees.
 */
package com.drasatia.tools.struts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Title: ResettingFormModule Description: Invokes the form's public
 * reset methods taking an ActionMapping and an HttpServletRequest.
 * 
 */

public class ResettingFormModule {
    private static final String RESET_PREFIX = "reset";

    public void reset(final ActionMapping pMapping,
            final HttpServletRequest pRequest,
            final ResettingForm pForm) {
        if (!pForm.allowReset(pMapping, pRequest)) {
            return;
        }

        // getMethods includes inherited public methods and returns them in no defined order, so
        // the order the reset methods run in is not defined.
        final Method[] methods = pForm.getClass().getMethods();
        for (int i = 0, length = methods.length; i < length; i++) {
            final Method method = methods[i];
            // The length check excludes a method named plain "reset", such as ActionForm.reset.
            // isAssignableFrom accepts parameters declared as ActionMapping or HttpServletRequest
            // or as any supertype of them, such as Object.
            if (method.getName().startsWith(RESET_PREFIX)
                    && method.getName().length() > RESET_PREFIX.length()
                    && method.getReturnType()
                             .getName()
                             .equals("void")
                    && method.getParameterTypes().length == 2
                    && method.getParameterTypes()[0].isAssignableFrom(ActionMapping.class)
                    && method.getParameterTypes()[1].isAssignableFrom(HttpServletRequest.class)) {
                // Reflection failures and exceptions thrown by a reset method are printed and the
                // loop goes on; only an Error from the method is rethrown, which stops the
                // remaining resets.
                try {
                    method.invoke(pForm, new Object[] { pMapping, pRequest });
                } catch (final IllegalArgumentException pException) {
                    System.out.println("IllegalArgumentException: "
                            + pException);
                } catch (final IllegalAccessException pException) {
                    System.out.println("IllegalAccessException: "
                            + pException);
                } catch (final InvocationTargetException pException) {
                    if (pException.getTargetException() instanceof Error) {
                        throw (Error) pException.getTargetException();
                    }
                    System.out.println("pException: "
                            + pException.getTargetException());
                }
            }
        }
    }
}
