package neo.util.servlet;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import neo.nursery.GlobalBus;
import neo.util.StatisticsSource;
import neo.util.callinfo.CallInfo;
import neo.util.callinfo.Statistics;

import org.apache.log4j.Logger;

/**
 * A Servlet Utility class, performing call info aggregation. This aggregates statistics across a full
 * servlet call, using a simplified interface for the servlet to work with. The content linking
 * structure is handled by this class, using specific methods.
 * <p>
 * Statistics are only collected if the application-scoped attribute {@link #FACTORY_TOKEN} holds a
 * {@link StatisticsSource} or the name of such a component. Otherwise this class does nothing.
 * <p>
 * When a call is completed, the collected call info is handed to the component
 * <code>/neo/io/reports/Statistics</code>, grouped by the attribute {@link #AGGREGATOR_TOKEN} or,
 * if that is not set, by the attribute <code>com.drasatia.publication.name</code>.
 * 
 * @see neo.util.StatisticsSource
 * @see neo.util.callinfo.CallInfo
 */
public final class RequestInfo {

	/** Logger */
	public static final Logger LOGGER = Logger.getLogger(RequestInfo.class);
	
	/** The request-scoped token to an instance of the request info creator. 	 */
	public static final String TOKEN = "neo.util.servlet.RequestInfo";

	/** The 'token' that when an application-scoped attribute points to an instance of an
	 *  StatisticsSource, enables statistical reporting. 
	 */
	public static final String FACTORY_TOKEN = "neo.util.servlet.RequestInfo.StatisticsSource";
	
	/** The attribute holding the name of the group the collected statistics are aggregated under. */
	public static final String AGGREGATOR_TOKEN = "neo.util.servlet.RequestInfo.group";
	
	/**
	 * Start a call, in a JSP context. 
	 * @param pContext the page context to start this call in.
	 * @param pUri the URI called
	 * @return the depth below the start of the call 
	 */
	public static int callStarted(PageContext pContext, String pUri) {
		// The result is 0 when statistics are disabled and -1 on failure. The caller passes it
		// back to callStopped. The first call on a request also creates the "/TOP" root at depth
		// 1, so the outermost real call gets depth 2.
		int result = 0;
		
		try {
			RequestInfo ri = getRequestInfoFor(pContext);
			
			result = (ri == null) ? 0 : ri.starting(pContext, pUri);
			
		} catch(Exception e) {
			LOGGER.warn("Exception caught starting call: " + e);
			LOGGER.debug("Exception Details", e);
			result = -1;
		}
		
		return result;
	}
	
	
	/**
	 * Start a call, in a servlet context. 
	 * @param pContext the servlet context to start this call in.
	 * @param pRequest the request to start this call on.
	 * @param pUri the URI called
	 * @return the depth below the start of the call 
	 */
	public static int callStarted(ServletContext pContext, ServletRequest pRequest, String pUri) {
		int result = 0;
		
		try {
			RequestInfo ri = getRequestInfoFor(pContext, pRequest);
			
			result = (ri == null) ? 0 : ri.starting(pContext, pUri);
		} catch(Exception e) {
			LOGGER.warn("Exception caught starting call: " + e);
			LOGGER.debug("Exception Details", e);
			result = -1;
		}
		
		return result;
	}

	/** Gets or creates the request info, starting if statistics is enabled. */
	static RequestInfo getRequestInfoFor(PageContext pContext) {
		// The factory attribute is read on every call, so setting or removing it switches
		// collection on or off for later requests.
		if(pContext.getServletContext().getAttribute(FACTORY_TOKEN) == null) {
			return null;
		} else {
			// Holds one instance per request, stored under TOKEN, so nested includes share one
			// stack.
			RequestInfo requestInfo = (RequestInfo) pContext.getRequest().getAttribute(TOKEN);
			
			if(requestInfo == null) {
				requestInfo = new RequestInfo();
				pContext.getRequest().setAttribute(TOKEN, requestInfo);
				requestInfo.starting(pContext, "/TOP");
			}
			return requestInfo;
		}				
	}

	/** Gets or creates the request info, starting if statistics is enabled. */
	static RequestInfo getRequestInfoFor(ServletContext pContext, ServletRequest pRequest) {
		if(pContext.getAttribute(FACTORY_TOKEN) == null) {
			return null;
		} else {
			RequestInfo requestInfo = (RequestInfo) pRequest.getAttribute(TOKEN);
			
			if(requestInfo == null) {
				requestInfo = new RequestInfo();
				pRequest.setAttribute(TOKEN, requestInfo);
				requestInfo.starting(pContext, "/TOP");
			}
			return requestInfo;
		}				
	}

	/** 
	 * Stop a call. When called for depth 2, this call will adapt the result, and put it into the 
	 * statistics component according to specified grouping rules.
	 * @param pContext the page context holding the call
	 * @param pLevel the level to stop. Must be an integer bigger than 1. 
	 */
	public static void callStopped(PageContext pContext, int pLevel) {
		try {
			RequestInfo ri = getRequestInfoFor(pContext);
			
			if(ri != null) {
				// Closes the given level and aborts any deeper calls still open, for example calls
				// whose callStopped was never reached.
				ri.stopped(pLevel);
				
				// Depth 2 is the outermost real call, so finishing it completes the tree and
				// reports it.
				if(pLevel == 2) {				
					ri.stop();
					ri.getRootCallInfo().relativeTo(null); // yes, zero-ing this.
					
					Statistics stats = (Statistics) 
							GlobalBus.lookupSafe("/neo/io/reports/Statistics");

					if(stats != null) {
						// findAttribute searches the page, request, session and application
						// scopes. The servlet variant below reads only the application scope.
						String token = (String) pContext.findAttribute(AGGREGATOR_TOKEN);
						
						if(token == null) {
							// If neither attribute is set, the token stays null and is passed on
							// as is.
							token = (String) pContext.findAttribute("com.drasatia.publication.name"); // use bigger group name
						}
						// The root stays on the stack, so a later call in the same request starts
						// at depth 2 again under the same root.
						stats.assimilate(ri.getRootCallInfo(), token);
					} else {
						LOGGER.warn("Collected call metrics could not be aggregated, since the component "
								+ "'/neo/io/reports/Statistics' was not available. "
								+ "");
					}
				}				
			}
		} catch (Exception e) {
			LOGGER.warn("Exception caught starting call: " + e);
			LOGGER.debug("Exception Details", e);
		} 		
	}

	/** 
	 * Stop a call. When called for depth 2, this call will adapt the result, and put it into the 
	 * statistics component according to specified grouping rules.
	 * @param pContext the servlet context holding the call
	 * @param pRequest the servlet request holding the call
	 * @param pLevel the level to stop. Must be an integer bigger than 1. 
	 */
	public static void callStopped(ServletContext pContext, ServletRequest pRequest, int pLevel) {
		try {
			RequestInfo ri = getRequestInfoFor(pContext, pRequest);
			
			if(ri != null) {
				ri.stopped(pLevel);
				
				if(pLevel == 2) {				
					ri.stop();
					ri.getRootCallInfo().relativeTo(null); // yes, zero-ing this.
					
					Statistics stats = (Statistics) 
							GlobalBus.lookupSafe("/neo/io/reports/Statistics");

					if(stats != null) {
						// Only the application scope is consulted here.
						String token = (String) pContext.getAttribute(AGGREGATOR_TOKEN);
						
						if(token == null) {
							token = (String) pContext.getAttribute("com.drasatia.publication.name"); // use bigger group name
						}
						stats.assimilate(ri.getRootCallInfo(), token);
					} else {
						LOGGER.warn("Collected call metrics could not be aggregated, since the component "
								+ "'/neo/io/reports/Statistics' was not available. "
								+ "");
					}
				}				
			}
		} catch (Exception e) {
			LOGGER.warn("Exception caught starting call: " + e);
			LOGGER.debug("Exception Details", e);
		} 		
	}
	
	
	
	/************************************************************************
	 *  Instance methods and data structures.
	 */
	
	/** A stack of CallInfo objects, holding the current depth.  */
	private List mStack = new ArrayList();
	
	/**
	 * No instances allowed outside static methods.
	 *
	 */
	private RequestInfo() {
		
	}
	
	/** Start a nested call.
	 * @param pContext a page context, where a statistics factory has been configured.
	 * @param pUri the URI called
	 * @return the new depth. 1 indicates the first top-level call for this request.
	 * */
	public int starting(PageContext pContext, String pUri) {
		Object factory;
		
		factory = pContext.getServletContext().getAttribute(FACTORY_TOKEN);			
		
		// Allow for nicer startup code in JSP components.
		
		if(factory instanceof String) {
			// A String value is resolved as a component name on every call, not cached.
			factory = GlobalBus.lookupSafe((String) factory);
		}
		
		if(factory instanceof StatisticsSource) {
			StatisticsSource source = (StatisticsSource) factory;
			CallInfo newCall = new CallInfo(pUri, source);
			
			// The new call becomes a child of the call currently on top of the stack.
			if(mStack.size() > 0) {
				CallInfo parentCall = (CallInfo) mStack.get(mStack.size() - 1);
				
				parentCall.addCall(newCall);
			}
			mStack.add(newCall);
			
			return mStack.size();
		} else {
			// The static entry points catch this, log it and return -1.
			throw new IllegalStateException("Application scoped attribute " + FACTORY_TOKEN + 
					" did not contain a StatisticsSource " +
					"or the name of such a component");
		}		
	}
	
	/** Start a nested call.
	 * @param pContext a servlet context, where a statistics factory has been configured.
	 * @param pUri the URI called
	 * @return the new depth. 1 indicates the first top-level call for this request.
	 * */
	public int starting(ServletContext pContext, String pUri) {
		Object factory;
		
		factory = pContext.getAttribute(FACTORY_TOKEN);			
		
		// Allow for nicer startup code in JSP components.
		
		if(factory instanceof String) {
			factory = GlobalBus.lookupSafe((String) factory);
		}
		
		if(factory instanceof StatisticsSource) {
			StatisticsSource source = (StatisticsSource) factory;
			CallInfo newCall = new CallInfo(pUri, source);
			
			if(mStack.size() > 0) {
				CallInfo parentCall = (CallInfo) mStack.get(mStack.size() - 1);
				
				parentCall.addCall(newCall);
			}
			mStack.add(newCall);
			
			return mStack.size();
		} else {
			throw new IllegalStateException("Application scoped attribute " + FACTORY_TOKEN + 
					" did not contain a StatisticsSource " +
			 		"or the name of such a component");
		}		
	}
		
	/** 
	 * Stop all calls at this level and above.
	 * @param level the level to stop, where 1 indicates the top-level.
	 */
	public void stopped(int level) {
		CallInfo info;
		
		// With a stack of size 4, stopped(2) aborts depths 4 and 3, stops depth 2 and leaves only
		// the root. A level larger than the stack size changes nothing.
		while(mStack.size() >= level) {
			info = (CallInfo) mStack.get(mStack.size() - 1);
			
			if(mStack.size() == level) {
				info.stopped();
			} else {
				info.aborted();
			}
			mStack.remove(mStack.size() - 1);
		}		
	}
	
	/** Stop the complete tree. Involves ensuring that all levels are closed nicely. */
	public void stop() {
		// With only the root on the stack, just the root is stopped.
		if(mStack.size() > 1) {
			stopped(2);
		}
		
		getRootCallInfo().stopped();		
	}
	
	/** Returns the root of the call info tree, if there is one, or null, otherwise. 
	 * @return {@link CallInfo}.
	 */
	public CallInfo getRootCallInfo() {
		if(mStack.size() > 0) {
			return (CallInfo) mStack.get(0);
		} else {
			return null;
		}
	}
	
	
}
