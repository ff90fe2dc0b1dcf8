package neo.util.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * This class implements a simple stack of arbitrary objects. Objects may be stored on the
 * Request object. This makes this facility simple, but prone to lack of precision.
 */

public final class RequestScopeStack {

    
    /************************************************************************
     * Construction and destruction. 
     ************************************************************************/

    /**
     * Private constructor.
     */
    private RequestScopeStack() {
    }
    
    
    /************************************************************************
     * Class data 
     ************************************************************************/

    /** The singleton instance. Production code should use {@link #getInstance()} instead. */
    public static final RequestScopeStack instance = new RequestScopeStack();
    
    /** Cache of attribute names to their stack names. */
    private Map mStrings = new HashMap();
    
    
	/************************************************************************
	 * Utility methods.
	 ************************************************************************/

	/**
	 * Gets the static singleton instance of this class.
	 *
	 * @return Returns the instance.
	 */
	public static RequestScopeStack getInstance() {
		return instance;
	}

    /**************************************************************************************************
     * Instance methods 
     **************************************************************************************************/

	/**
	 * Pushes a new value on the named stack and updates the actual attribute value.
	 * @param request the request object to operate on.
	 * @param attribute the request attribute name to push.
	 * @param value the value to push.
	 *
	 */
	public void push(ServletRequest request, String attribute, Object value) {
		// The plain attribute always mirrors the top of the stack.
		stack(request, attribute).add(value);
		request.setAttribute(attribute, value);
	}

	/**
	 * Pops and removes the top of the stack and resets the actual attribute value.
	 * @param request the request object to operate on.
	 * @param attribute the request attribute name to pop.
	 */
	public void pop(ServletRequest request, String attribute) {
		List stack = stack(request, attribute);
        int end = stack == null ? 0 : stack.size();
        // Popping an empty stack clears the attribute instead of failing.
        if (end == 0) {
			request.removeAttribute(attribute);
			return;
		}
		// After push A, push B, the attribute is B. The first pop restores A, and the second
		// removes the attribute.
		stack.remove(end - 1);
		if(peek(request, attribute)!=null)
			request.setAttribute(attribute, peek(request, attribute));
		else
			request.removeAttribute(attribute);
	}

	/**
	 * Returns the current top of the stack (i.e., the last object pushed on the stack) or null
	 * if the stack is empty;
	 * @param request the request object to operate on.
	 * @param attribute the request attribute name to peek.
	 * @return the object from the stack, null if the stack is empty
	 */
	public Object peek(ServletRequest request, String attribute) {
		List stack = stack(request, attribute);
		if (stack == null)
			return null;
		if(stack.size()==0)
			return null;
		return stack.get(stack.size()-1);
	}

	/**
	 * Lookup (and optionally create) the indexed List to store the object under
	 * a particular request attribute
	 * @param request the request object to operate on.
	 * @param attribute the request attribute name.
	 * @return The attached list
	 */
	private List stack(ServletRequest request, String attribute) {
		// Each request keeps its own list under "<name>-stack", for example "user" is kept under
		// "user-stack", so requests never share stacks.
		String stackName = stackNameForAttribute(attribute);
		List stack = (List) request.getAttribute(stackName);
		if (stack == null) {
            stack = new ArrayList();
            request.setAttribute(stackName, stack);
			// An attribute set directly before the first push becomes the bottom entry. After
			// setting X and pushing Y, a pop restores X.
			if (request.getAttribute(attribute) != null) {
                stack.add(request.getAttribute(attribute));
            }
		}
		return stack;
	}

    /**
     * Returns the stack name for an attribute name (the name with <code>-stack</code> appended),
     * cached in a Map so the same String instance is returned for the same name.
     * @param s the attribute name
     * @return the cached stack name
     */
	private String internString(String s) {
		String is;
		if (s == null)
			return null;

		synchronized (mStrings) {
			is = (String) mStrings.get(s);
		}
		if (is != null)
			return is;
        
		// The cache keys on the attribute name and lives as long as the singleton, so it holds one
		// entry per distinct name used.
		StringBuffer tmp = new StringBuffer(s);
		tmp.append("-stack");
		is = tmp.toString();
		synchronized (mStrings) {
			mStrings.put(s, is);
		}
		return is;
	}

    /**
     * Mangles and internalizes a <code>RequestAttribute</code> name by adding
     * <code>-stack</code> to the end.
     * @param attribute the attribute name to map
     * @return the stack symbol String
     */
    private String stackNameForAttribute(String attribute) {
        return internString(attribute);
    }
}
