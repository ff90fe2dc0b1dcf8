package neo.util.servlet;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import neo.util.Base64;
import neo.util.StringUtil;
import neo.xredsys.api.AgreementInfo;
import neo.xredsys.api.Section;
import neo.xredsys.content.AgreementManager;
import neo.xredsys.content.agreement.AgreementConfig;
import neo.xredsys.content.agreement.AgreementPartner;
import neo.xredsys.content.agreement.AgreementRequest;
import neo.xredsys.content.agreement.AgreementResponse;
import neo.xredsys.content.agreement.impl.AgreementRequestImpl;
import neo.xredsys.content.agreement.impl.AgreementResponseImpl;

import org.apache.log4j.Logger;

/**
 * AgreementUtil - A class containing static methods that calls AgreementPartner where needed.
 * 
 */
public class AgreementUtil {

    /***********************************************************************************************
     * Class Variables 
     **********************************************************************************************/

    static final Logger LOGGER = Logger.getLogger(AgreementUtil.class);

    /***********************************************************************************************
     * Static Methods 
     **********************************************************************************************/

    /**
     * Checks whether the client fulfils the agreement required by a section. If the section does
     * not require an agreement or has no agreement info configured, no action will be taken. If
     * the configured agreement type is not supported, an HTTP 500 error is sent.
     * 
     * @param pageContext the page context, to determine what servlet request to use.
     * @param section the section to be rendered.
     * @return <code>true</code> if the client does not fulfill an configure agreement. If
     *         <code>true</code> is returned the servlet response no longer can be used, and the
     *         page generation should abort.
     */
    public static boolean checkForAgreementsAbort(
        PageContext pageContext,
        Section section) {
        return checkForAgreementsAbort(
            pageContext.getRequest(),
            pageContext.getResponse(),
            section);
    }

    /**
     * Checks whether the client fulfils the agreement required by a section. If the section does
     * not require an agreement or has no agreement info configured, no action will be taken. If
     * the configured agreement type is not supported, an HTTP 500 error is sent.
     * 
     * @param pServletRequest the servlet request used as input to the agreement service.
     * @param pServletResponse the servlet response used as input to the agreement service. This
     *            object may be modified by an agreement service validation, such as setting
     *            outbound cookies or return status.
     * @param section the section to be rendered.
     * @return <code>true</code> if the client does not fulfill an configure agreement. If
     *         <code>true</code> is returned the servlet response no longer can be used, and the
     *         page generation should abort.
     */
    public static boolean checkForAgreementsAbort(
        ServletRequest pServletRequest,
        ServletResponse pServletResponse,
        Section section) {
        LOGGER.debug("Checking for agreements");

        // Perform an agreement check only if the section requires one
        if (!section.isAgreementRequired()) {
            LOGGER.debug("Section does not require agreement.");
            return false;
        }

        // The value is true only when no "articleID" request attribute is set.
        boolean articleContext = (pServletRequest.getAttribute("articleID") == null);

        // Work out the URL of the requested page
        String url = ((HttpServletRequest) pServletRequest).getRequestURL().toString();
        LOGGER.debug("URL of incoming request is " + url);
        if (url.indexOf("/article.jsp") != -1) {
            // article page view, map to article view
            url =
                url.substring(0, url.indexOf("/article.jsp"))
                    + "/article"
                    + pServletRequest.getAttribute("articleID")
                    + ".ece";
        } else if (url.indexOf("/index.jsp") != -1) {
            // section view
            url = url.substring(0, url.lastIndexOf("index.jsp"));
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("URL appears to be " + url);
        }

        // Check if an agreement requirement is configured
        AgreementInfo info = section.getAgreementInfo();
        if (info == null) {
            // No agreement has been configured
            LOGGER.debug("Section has no agreement information.");
            return false;
        }
        // Get the configured agreement text
        String text = info.getAgreementInfo();
        if (StringUtil.isEmpty(text)) {
            // No agreement has been configured
            LOGGER.debug("Section has an empty agreement information.");
            return false;
        }
        // Now, first of all, it is possible that some additional agreement
        // text has been mapped to the configured key. We need to split that
        // off of the main key first.
        text = text.trim();
        AgreementManager manager = AgreementManager.getAgreementManager();
        AgreementPartner partner = manager.getAgreementPartnerFor(text);
        if (partner == null) {
            try {
                LOGGER.debug("There was no agreement configured for agreement info " + text);
                String type = text;
                // For the text "gold extra", the error message names only "gold".
                if (type.indexOf(" ") > 0) {
                    type = type.substring(0, type.indexOf(" "));
                }
                ((HttpServletResponse) pServletResponse).sendError(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unsupported agreement type: " + type);
            } catch (IOException e) {
                // Ignored; the page view is aborted anyway.
            }
            // The response has been committed by sendError, so the caller must stop rendering.
            return true;
        }
        // Find out how the agreement wants to be configured
        AgreementConfig config = null;
        if (partner != null) {
            config = partner.getAgreementConfig();
        }

        // Set-up an agreement request
        AgreementRequest request = new AgreementRequestImpl();
        AgreementResponseImpl response = new AgreementResponseImpl();

        HttpServletRequest servletrequest = (HttpServletRequest) pServletRequest;
        HttpServletResponse servletresponse = (HttpServletResponse) pServletResponse;

        // Only names listed in the partner's config are copied from the inbound request into the
        // agreement request.
        checkCookies(config, servletrequest, request);
        checkHeaders(config, servletrequest, request);
        checkRequestParameters(config, servletrequest, request);
        checkRequestAttributes(config, servletrequest, request);
        // getSession(false) avoids creating a session just for the check. With no session, no
        // session attributes are passed.
        checkSessionAttributes(config, servletrequest.getSession(false), request);
        checkBasicAuthentication(config, servletrequest, request);
        // For the text "gold extra words", the agreement text becomes "extra words".
        if (text.indexOf(" ") > 0) {
            // Additional information has been mapped to the agreement info
            request.setAgreementText(text.substring(text.indexOf(" ") + 1));
        }
        request.setSection(section);
        request.setUrl(url);

        // Check with the agreement server to get an
        // updated response.
        boolean abort = false;
        // A failure here only sets a flag. The partner's cookies, headers, attributes, error,
        // forward, redirect and realm are still applied below.
        try {
            partner.service(request, response);
        } catch (Exception e) {
            // Setup or engine failure. Log it and treat the agreement
            // as not fulfilled.
            LOGGER.error(
                "An agreement specified in section "
                    + section.getId()
                    + " failed. Assuming that the agreement is not fulfilled.",
                e);
            abort = true;
        }

        // Cookies, headers, session and request attributes, and the status are applied before any
        // sendError, forward or redirect. Once one of those commits the response, further cookies
        // and status changes no longer reach the client.
        checkCookies(response, servletresponse);
        checkHeaders(response, servletresponse);
        // This calls getSession(), so it creates a session when the partner set session attributes
        // and the client had none.
        checkSessionAttributes(response, servletrequest);
        checkRequestAttributes(response, servletrequest);
        checkStatusCode(response, servletresponse);

        // If any error has been set, stop the request handling here.
        if (checkError(response, servletresponse)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                    "The page view resulted in a HTTP error " + response.getError());
            }
            return true;
        }
        // If any agreement server has directed a forward, stop the request handling here.
        if (checkForward(response, pServletRequest, pServletResponse)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The page view was forwarded.");
            }
            return true;
        }
        // If a redirect is requested, abort.
        if (checkRedirect(response, servletresponse)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The page view was redirected.");
            }
            return true;
        }
        // If authentication is required, perform a HTTP Authentication request.
        if (checkAuthentication(response, servletresponse)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The page view was not authorized.");
            }
            return true;
        }
        // The failure flag is checked last, so an error, forward or redirect the partner set
        // before failing is still sent.
        if (abort) {
            LOGGER.debug("The page view was aborted due to errors.");
            return true;
        }
        LOGGER.debug("The page view fulfils the agreement.");
        return false;
    }

    /**
     * Copies only the request cookies whose names the config lists. Cookies with empty names are
     * skipped. getCookies() returns null when the client sent none.
     */
    public static void checkCookies(
        AgreementConfig config,
        HttpServletRequest servletrequest,
        AgreementRequest request) {
        Cookie[] cookies = servletrequest.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; ++i) {
                if (!StringUtil.isEmpty(cookies[i].getName()) && config.getCookieNames().contains(cookies[i].getName())) {
                    request.addCookie(cookies[i].getName(), cookies[i].getValue());
                }
            }
        }
    }

    /**
     * Adds every cookie the partner set, using the Cookie defaults for path and age. The return
     * value is always false.
     */
    public static boolean checkCookies(AgreementResponse response, HttpServletResponse servletresponse) {
        String item;
        for (Iterator i = response.getCookieNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            servletresponse.addCookie(new Cookie(item, response.getCookie(item)));
        }
        return false;
    }

    /**
     * Missing headers are skipped. For a header sent more than once, getHeader passes on only the
     * first value.
     */
    public static void checkHeaders(
        AgreementConfig config,
        HttpServletRequest servletrequest,
        AgreementRequest request) {
        String item, value;
        for (Iterator i = config.getHeaderNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            value = servletrequest.getHeader(item);
            if (value != null) {
                request.addHeader(item, value);
            }
        }
    }

    public static boolean checkHeaders(AgreementResponse response, HttpServletResponse servletresponse) {
        String item;
        for (Iterator i = response.getHeaderNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            servletresponse.addHeader(item, response.getHeader(item));
        }
        return false;
    }

    /**
     * Absent parameters are skipped. For a repeated parameter, getParameter passes on only the
     * first value.
     */
    public static void checkRequestParameters(
        AgreementConfig config,
        HttpServletRequest servletrequest,
        AgreementRequest request) {
        String item, value;
        for (Iterator i = config.getRequestParameterNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            value = servletrequest.getParameter(item);
            if (value != null) {
                request.addRequestParameter(item, value);
            }
        }
    }

    public static void checkRequestAttributes(
        AgreementConfig config,
        HttpServletRequest servletrequest,
        AgreementRequest request) {
        String item;
        Object value;
        for (Iterator i = config.getRequestAttributeNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            value = servletrequest.getAttribute(item);
            if (value != null) {
                request.addRequestAttribute(item, value);
            }
        }
    }

    /**
     * Overwrites existing request attributes. A null value removes the attribute, as setAttribute
     * does with null. The return value is always false.
     */
    public static boolean checkRequestAttributes(AgreementResponse response, HttpServletRequest servletrequest) {
        String item;
        for (Iterator i = response.getRequestAttributeNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            servletrequest.setAttribute(item, response.getRequestAttribute(item));
        }
        return false;
    }

    public static void checkSessionAttributes(
        AgreementConfig config,
        HttpSession session,
        AgreementRequest request) {

        String item;
        Object value;
        if (session != null) {
            for (Iterator i = config.getSessionAttributeNames().iterator(); i.hasNext();) {
                item = (String) i.next();
                value = session.getAttribute(item);
                if (value != null) {
                    request.addSessionAttribute(item, value);
                }
            }
        }
    }

    /**
     * A null value removes the session attribute. The return value is always false.
     */
    public static boolean checkSessionAttributes(AgreementResponse response, HttpServletRequest servletrequest) {
        String item;
        for (Iterator i = response.getSessionAttributeNames().iterator(); i.hasNext();) {
            item = (String) i.next();
            servletrequest.getSession().setAttribute(item, response.getSessionAttribute(item));
        }
        return false;
    }

    public static void checkStatusCode(AgreementResponse response, HttpServletResponse servletresponse) {
        // A status of 0 means the partner set none, so the container's status is left as is.
        if (response.getStatus() != 0) {
            servletresponse.setStatus(response.getStatus());
        }
    }

    public static boolean checkError(AgreementResponse response, HttpServletResponse servletresponse) {
        boolean result = false;
        // An error of 0 means none. Once one is set, the result is true even if sendError throws.
        if (response.getError() != 0) {
            result = true;
            try {
                servletresponse.sendError(response.getError());
            } catch (IOException e) {
                // Nothing that can be done at this point.
            }
        }
        return result;
    }

    /**
     * Passes the client's Basic credentials on only when the config asks for authentication.
     * Missing or non-Basic headers leave the user name and credentials unset.
     */
    public static void checkBasicAuthentication(
        AgreementConfig config,
        HttpServletRequest servletrequest,
        AgreementRequest request) {
        if (config.getAuthentication()) {
            // The agreement server wants to know the inbound authentication.
            // Collect any HTTP authentication provided by the client.
            String authorizationHeader = servletrequest.getHeader("Authorization");
            // The authorization header has the following format with a reversible encoding:
            // Authorization: Basic base64-encoded(username ':' password)
            if (StringUtil.isEmpty(authorizationHeader)) {
                LOGGER.debug("Client did not send any Authorization header.");
                return;
            }
            // The scheme is matched without regard to case, and exactly one space must follow
            // "Basic".
            if (authorizationHeader.length() < 6
                || !authorizationHeader.substring(0, 6).equalsIgnoreCase("basic ")) {
                LOGGER.debug("Client sent a non-BASIC authorization header.");
                return;
            }
            authorizationHeader = authorizationHeader.substring(6);
            // The decoded bytes are turned into a String with the platform default charset.
            authorizationHeader = new String(Base64.decode(authorizationHeader.toCharArray()));
            // Splits at the first colon, so a decoded "user:pa:ss" gives the user name "user" and
            // the credentials "pa:ss".
            int colon = authorizationHeader.indexOf(':');
            // If there is no ':', the whole string is taken as the user name.
            request.setUserName(colon > -1 ? authorizationHeader.substring(0, colon) : authorizationHeader);
            if (colon > -1) {
                request.setCredentials(authorizationHeader.substring(colon + 1));
            } else {
                LOGGER.debug("Client did not send a password.");
            }
        }
    }

    protected static boolean checkForward(
        AgreementResponse response,
        ServletRequest pServletRequest,
        ServletResponse pServletResponse) {
        // Returns true even when the forward throws, so the caller stops either way.
        if (StringUtil.isEmpty(response.getForward())) {
            return false;
        }
        try {
            pServletRequest.getRequestDispatcher(response.getForward()).forward(
                pServletRequest,
                pServletResponse);
        } catch (ServletException e) {
            // Ignored; the page view is treated as forwarded.
        } catch (IOException e) {
            // Same as above
        }
        return true;
    }

    protected static boolean checkRedirect(AgreementResponse response, HttpServletResponse servletresponse) {
        // Returns true even if sendRedirect throws.
        if (StringUtil.isEmpty(response.getRedirect())) {
            return false;
        }
        try {
            servletresponse.sendRedirect(response.getRedirect());
        } catch (IOException e) {
            // Presume that a redirect has been issued, and that the page delivery needs not continue.
        }
        return true;
    }

    protected static boolean checkAuthentication(AgreementResponse response, HttpServletResponse servletresponse) {
        // Any non-null realm, even an empty one, produces a 401.
        if (response.getBasicAuthenticationRealm() != null) {
            // Authentication was required. Send a simple 401 and a Realm directive.
            LOGGER.debug("Agreement mandated authentication.  Serving HTTP 401.");
            try {
                // The header is added before sendError because the response is committed after it.
                servletresponse.addHeader(
                    "Www-Authenticate",
                    "Basic realm=\"" + response.getBasicAuthenticationRealm() + '"');
                servletresponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authorization Required");
            } catch (IOException e) {
                // Presume the error was successfully sent.
            }
            return true;
        }
        LOGGER.debug("Agreement did not require authentication.");
        return false;
    }
}
