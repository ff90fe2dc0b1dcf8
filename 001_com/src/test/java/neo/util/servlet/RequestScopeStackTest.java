/*
 * Tests `RequestScopeStack`, which keeps one stack per request and attribute name and keeps the
 * request attribute equal to the top of that stack. A value already in the attribute before the
 * first push sits at the bottom. Popping the last pushed value restores it, and one more pop
 * removes the attribute.
 */
package neo.util.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Push, peek and pop keep the request attribute equal to the top of its stack.
 */
public class RequestScopeStackTest {

    @Test
    public void theAttributeFollowsTheTopWithAnEarlierValueAtTheBottom() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletRequest other = new MockHttpServletRequest();
        RequestScopeStack stack = RequestScopeStack.getInstance();
        request.setAttribute("user", "page");

        stack.push(request, "user", "a");
        stack.push(request, "user", "b");
        // A push on another request changes neither this request's stack nor its attribute.
        stack.push(other, "user", "c");
        assertEquals("b", stack.peek(request, "user"));
        assertEquals("b", request.getAttribute("user"));

        stack.pop(request, "user");
        assertEquals("a", request.getAttribute("user"));
        stack.pop(request, "user");
        assertEquals("page", stack.peek(request, "user"));
        assertEquals("page", request.getAttribute("user"));
        // This third pop removes the earlier `page` value, so both `peek` and the attribute give
        // null.
        stack.pop(request, "user");
        assertNull(stack.peek(request, "user"));
        assertNull(request.getAttribute("user"));
        // The other request still holds its own pushed value.
        assertEquals("c", other.getAttribute("user"));
    }
}
