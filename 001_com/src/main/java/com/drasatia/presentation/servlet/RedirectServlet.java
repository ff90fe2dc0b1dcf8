package com.drasatia.presentation.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.util.StringUtil;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.PersistentStoreException;

import org.apache.log4j.Category;

/**
 * Resolves an article to its URL and redirects there. The request is matched against three
 * parameter shapes in a fixed order: articleId with pubId, then articleId alone, then source with
 * sourceId and pubId.
 */
public class RedirectServlet extends HttpServlet {
	/**
	 * Either null or a string made only of digits, because init clears any value that isNumeric
	 * rejects.
	 */
	private String defaultPubId;
	
	/**
	 * These defaults stay in place when the init parameter is absent or is not an integer. No
	 * range check is made, so any parsed integer is used as the status code.
	 */
	private int mNotFound = HttpServletResponse.SC_NOT_FOUND;
	private int mServerError = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	
	private static final Category LOGGER = Category.getInstance(RedirectServlet.class);
	
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		
		defaultPubId = servletConfig.getInitParameter("defaultPubId");
		// A value such as "-1", " 5" or "" fails isNumeric, which leaves no default publication.
		if (!isNumeric(defaultPubId)) {
			defaultPubId = null;
		}

		String notFound = servletConfig.getInitParameter("notFound");
		String error = servletConfig.getInitParameter("serverError");
				
		if (!StringUtil.isEmpty(notFound)) {
			try {
				mNotFound = Integer.parseInt(notFound);
			} catch (NumberFormatException nfe) {
				LOGGER.warn("notFound web.xml init parameter is not a number. Default value ("
						+ HttpServletResponse.SC_NOT_FOUND + 
						") will be used: " + nfe.getMessage());
			}
		}
		
		if (!StringUtil.isEmpty(error)) {
			try {
				mServerError = Integer.parseInt(error);
			} catch (NumberFormatException nfe) {
				LOGGER.warn("serverError web.xml init parameter is not a number. Default value ("
						+ HttpServletResponse.SC_INTERNAL_SERVER_ERROR + 
						") will be used: " + nfe.getMessage());
			}			
		}		
	}
	
	/**
	 * An articleId wins over source/sourceId: if articleId is non-empty, the source path is never
	 * reached, even when it fails to parse.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {

		// Where we'll do the redirect
		String redirectUrl = null;
		
		// The article id as a String
		String s_articleId = deNull(request.getParameter("articleId"));
		// The publication id as a String
		String s_pubId = deNull(request.getParameter("pubId"));
		
		// If we find a valid articleId and pubId as input parameters 
		// we'll just retrieve the URL from the article
		if (s_articleId.equals("") == false && s_pubId.equals("") == false) {
			// The article id as an integer
			int articleId = -1;
			// The publication id as an integer
			int pubId = -1;
		
			// Try to convert the article id to a number
			try {
				articleId = Integer.parseInt(s_articleId);
			} catch (NumberFormatException e) {
				// Bad or non-positive ids are answered with the configured not-found status rather
				// than a client-error status.
				response.sendError(mNotFound, 
						"An error occurred when converting the parameter 'articleId' to a number: " + e.getMessage());
				return;
			}
			
			// Make sure the articleId is a valid number
			if (articleId < 1) {
				response.sendError(mNotFound, "The parameter 'articleId' must be greater than zero.");
				return;
			}
			
			// Try to convert the pub id to a number
			try {
				pubId = Integer.parseInt(s_pubId);
			} catch (NumberFormatException e) {
				response.sendError(mNotFound, 
					"An error occurred when converting the parameter 'pubId' to a number: " + e.getMessage());					
				return;
			}
			
			// Make sure the pubId is a valid number
			if (pubId < 1) {
				response.sendError(mNotFound, "The parameter 'pubId' must be greater than zero.");
				return;
			}
			
			// Retrieve the URL from the article
			try {
				// The pubId is passed to getLocalUrl here. The articleId-only branch calls
				// getUrl() with no publication. The second argument to getArticle is always 0 in
				// this servlet.
				redirectUrl = 
					IOAPI.getAPI().getObjectLoader().getArticle(articleId, 0).getLocalUrl(pubId);
			} catch (NoSuchObjectException e) {
				response.sendError(mNotFound,
					"Unable to find an article with id like " + articleId + ": " + e.getMessage());
				return;
			} catch (PersistentStoreException e) {
				// Storage failures use the configured server-error status, not the not-found one.
				response.sendError(mServerError,
					"An error occurred when retrieving URL for article with id like " 
					+ articleId + ": " + e.getMessage());
				
				return;
			}
			
			// The guard skips building the message string when debug logging is off.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Redirecting (articleId=" + articleId + " and pubId=" + pubId + ")" 
						+ " to URL: " + redirectUrl);
			}

			// Redirect to the URL extracted from the article
			response.sendRedirect(redirectUrl);
			
			return;
		}
		
		//////////////////////////////////////////////////////////////////
		
		// If we find a valid articleId as the only input parameter 
		// we'll retrieve the URL from the article
		if (s_articleId.equals("") == false) {
			// The article id as an integer
			int articleId = -1;
			
			// Try to convert the article id to a number
			try {
				articleId = Integer.parseInt(s_articleId);
			} catch (NumberFormatException e) {
				response.sendError(mNotFound, 
						"An error occurred when converting the parameter 'articleId' to a number: " + e.getMessage());
				return;
			}
			
			// Make sure the articleId is a valid number
			if (articleId < 1) {
				response.sendError(mNotFound, "The parameter 'articleId' must be greater than zero.");
				return;
			}
			
			// Retrieve the URL from the article
			try {
				redirectUrl = 
					IOAPI.getAPI().getObjectLoader().getArticle(articleId, 0).getUrl();
			} catch (NoSuchObjectException e) {
				response.sendError(mNotFound,
					"Unable to find an article with id like " + articleId + ": " + e.getMessage());
				return;
			} catch (PersistentStoreException e) {
				response.sendError(mServerError,
					"An error occurred when retrieving URL for article with id like " 
					+ articleId + ": " + e.getMessage());
				
				return;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Redirecting (articleId=" + articleId + ") to URL: " + redirectUrl);
			}

			// Redirect to the URL extracted from the article
			response.sendRedirect(redirectUrl);
			
			return;
		}

		//////////////////////////////////////////////////////////////////
		
		// If we find a valid source, sourceId and pubId as input parameters 
		// we'll just lookup the article id using the 
		// IOAPI.getAPI().getObjectLoader().getArticle(String source, String sourceId, int pubId)
		// and retrieve the URL
		
		// The source parameter
		String source = deNull(request.getParameter("source"));
		// The sourceId parameter
		String sourceId = deNull(request.getParameter("sourceId"));
		// This is reached only when articleId is empty. A pubId that is not all digits, such as
		// "abc" or "-3", is replaced by the configured default when one exists. Without a default,
		// it stays and fails the parse below.
		if (isNumeric(s_pubId) == false && defaultPubId != null) {
			s_pubId = defaultPubId;
		}
		
		if (source.equals("") == false && sourceId.equals("") == false && s_pubId.equals("") == false) {
			// The publication id as an integer
			int pubId = -1;
		
			// Try to convert the pub id to a number
			try {
				// A digits-only pubId can still overflow an int, for example "99999999999". That
				// value passes isNumeric but throws here, which gives not-found.
				pubId = Integer.parseInt(s_pubId);
			} catch (NumberFormatException e) {
				response.sendError(mNotFound, 
					"An error occurred when converting the parameter 'pubId' to a number: " + e.getMessage());					
				return;
			}
			
			// Make sure the pubId is a valid number
			if (pubId < 1) {
				response.sendError(mNotFound, "The parameter 'pubId' must be greater than zero.");
				return;
			}
			
			// Retrieve the URL from the article based on source, sourceId and pubId
			try {
				redirectUrl = 
					IOAPI.getAPI().getObjectLoader().getArticle(source, sourceId, pubId).getUrl();
			} catch (NoSuchObjectException e) {
				response.sendError(mNotFound,
					"Unable to find an article with 'source' like " + source 
					+ ", 'sourceId' like " + sourceId
					+ " and 'pubId' like  " + pubId + " :" + e.getMessage());
				return;
			} catch (PersistentStoreException e) {
				response.sendError(mServerError,
					"An error occurred when retrieving URL for article with 'source' like "
					+ source + ", 'sourceId' like " + sourceId
					+ " and 'pubId' like  " + pubId + " :" + e.getMessage());
				return;
			}
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Redirecting (source=" + source + " and sourceId=" + sourceId + " and pubId=" 
						+ pubId + ") to URL: " + redirectUrl);
			}

			// Redirect to the URL extracted from the article
			response.sendRedirect(redirectUrl);
			
			return;
		}		
		
		// This is reached when no branch matched, for example source and sourceId given but no
		// pubId and no defaultPubId.
		response.sendError(mNotFound, "Missing required parameters: articleId OR " +
				"(articleId AND pubId) OR " +
				"(source AND sourceId AND pubId) OR " +
				"(source AND sourceId AND defaultPubId-from-servlet-config");
	}
	
	private String deNull(String str) {
		if (str == null) return "";
		
		return str;
	}
	
	/**
	 * Returns false for null, empty or whitespace-only input, and for any non-digit character,
	 * including a sign, a dot or surrounding spaces. For example, "12 " is false.
	 */
	private boolean isNumeric(String str) {
		if (str == null || str.trim().equals("")) return false;
		
		for (int i =0; i < str.length(); i++) {
			char c = str.charAt(i);
			boolean isNumber = Character.isDigit(c);
			
			if (isNumber == false) {
				return false;
			}
		}
		
		return true;
	}
}
