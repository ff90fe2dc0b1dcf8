/*
 * Tests three Struts form modules with mock objects. `ValidatingFormModule.validate` runs a form's
 * `validate` methods and turns bad signatures and thrown exceptions into `ActionErrors`.
 * `SimpleSearchForm.reset` keeps its fields when the mapping's parameter names the method
 * `navigate`. `ForwardingFormModule.findSuccess` turns a success URL into a forward, falling back
 * to the error URL and recording an error when the URL is on another server.
 */
package com.drasatia.tools.struts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.search.SimpleSearchForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The form modules: validation through a form's validate methods, reset through its reset
 * methods (not when navigating), and forwards to the success or error URL of the form.
 */
public class FormModulesTest {

    /**
     * Each `validate` method breaks one rule: an extra parameter, a non-void return, a thrown
     * exception, and a parameter that isn't `ActionErrors`. The test expects messages for the
     * first three only.
     */
    public static class Form extends ValidateForm {
        public void validateArguments(ActionErrors pErrors, String pExtra) {
        }

        public String validateReturn(ActionErrors pErrors) {
            return "";
        }

        public void validateThrowing(ActionErrors pErrors) {
            throw new IllegalStateException("broken");
        }

        public void validateOther(String pNotErrors) {
        }
    }

    /**
     * Formats each message as its key followed by its values, for example
     * `validate.error.signature.returnType[validateReturn, java.lang.String]`.
     */
    private static List<String> messages(ActionErrors pErrors, String pProperty) {
        List<String> result = new ArrayList<String>();
        for (Iterator i = pErrors.get(pProperty); i.hasNext();) {
            ActionMessage message = (ActionMessage) i.next();
            result.add(message.getKey() + Arrays.deepToString(message.getValues()));
        }
        return result;
    }

    @Test
    public void badSignaturesAndThrowingValidatorsBecomeErrors() {
        ActionErrors errors = new ValidatingFormModule().validate(null, null, new Form());
        List<String> global = messages(errors, ActionErrors.GLOBAL_ERROR);
        // Sorted so the assertion does not depend on the order in which the module finds the
        // methods by reflection.
        global.sort(null);
        assertEquals("[validate.error.signature.arguments[validateArguments, [class org.apache.struts.action.ActionErrors, "
                + "class java.lang.String]], validate.error.signature.returnType[validateReturn, java.lang.String]]",
                global.toString());
        // The thrown exception is filed under the property `throwing`, the method name after
        // `validate` with a lower-case first letter, with the exception class and message as
        // values.
        assertEquals("[validate.error.InvocationTargetException[java.lang.IllegalStateException, broken]]",
                messages(errors, "throwing").toString());
        // Two signature errors plus one thrown error make three; `validateOther` adds nothing.
        assertEquals(3, errors.size());
    }

    @Test
    public void navigatingKeepsTheFormAnythingElseResetsIt() {
        ActionMapping mapping = new ActionMapping();
        // The mapping parameter names the request parameter, here `method`, whose value `reset`
        // checks.
        mapping.setParameter("method");
        MockHttpServletRequest request = new MockHttpServletRequest();
        SimpleSearchForm form = new SimpleSearchForm();
        form.setSearchKey("4711");
        form.setPageLength("3");
        form.setPublicationId("1");

        request.setParameter("method", "navigate");
        form.reset(mapping, request);
        // With `method=navigate` all three fields keep their values.
        assertEquals("4711 3 1", form.getSearchKey() + " " + form.getPageLength() + " " + form.getPublicationId());

        request.setParameter("method", "search");
        form.reset(mapping, request);
        // Any other method clears the key and publication id and restores the default page length
        // of 10.
        assertEquals("null 10 null", form.getSearchKey() + " " + form.getPageLength() + " " + form.getPublicationId());
    }

    @Test
    public void aSuccessUrlOfAnotherServerGoesToTheErrorUrl() {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("success", "/result.jsp", false));
        MockHttpServletRequest request = new MockHttpServletRequest();
        // An empty anonymous subclass is enough to get an instance carrying the two URLs.
        ForwardForm form = new ForwardForm() {
        };
        form.setErrorUrl("/error.jsp");
        ForwardingFormModule module = new ForwardingFormModule();

        form.setSuccessUrl("http://localhost/found.jsp");
        // The mock request's server is localhost, so a success URL there is cut down to its path
        // and no error is stored.
        assertEquals("/found.jsp", module.findSuccess(mapping, form, request).getPath());
        assertNull(request.getAttribute(Globals.ERROR_KEY));

        form.setSuccessUrl("http://elsewhere.example/found.jsp");
        assertEquals("/error.jsp", module.findSuccess(mapping, form, request).getPath());
        // The message under `error.success` carries the request's own origin and the refused URL.
        assertEquals("[error.success[http://localhost, http://elsewhere.example/found.jsp]]",
                messages((ActionErrors) request.getAttribute(Globals.ERROR_KEY), "error.success").toString());
    }
}
