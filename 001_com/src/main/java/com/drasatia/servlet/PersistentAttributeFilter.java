package com.drasatia.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import neo.util.StringUtil;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOObject;

import org.apache.log4j.Category;

/**
 * You can use this filter to provide an almost-persistent storage for session
 * attributes. It is only <b>almost</b>, because every time a value changes, it
 * is "flushed" to a cookie and read from that cookie every time a new web
 * application session is established. Still, if a cookie is once in a while
 * flushed to a client, the semantics are as if these attributes are placed in
 * session scope.
 * 
 * This filter uses a double map to persist data into the cookie; first of
 * all a defined "session" attribute holds a list of attributes that are
 * persisted into a secondary map, currently <code>String</code>,
 * <code>String[]</code>, <code>IOObject</code> or <code>IOHashKey</code>
 * values. A new session gets back from the cookie only the attributes that
 * the init parameter <code>attributes</code> names (comma separated).
 * 
 */
public class PersistentAttributeFilter implements Filter {
    private FilterConfig filterConfig = null;

    private String mSessionAttributeName = "settings";

    private String mCookieName = "settings";

    private int mCookieMaxAge = 60 * 60 * 24;

    private boolean mCookieSecure = false;

    private String mCookieComment = null;

    private String mCookiePath = null;

    private String mCookieDomain = null;

    private boolean mCreateSession = true;

    private Set mRestoredAttributes = new HashSet();

    public static final Category LOGGER = Category.getInstance(PersistentAttributeFilter.class);

    @Override
    public final void init(final FilterConfig config) {
        filterConfig = config;
        init();
    }

    public void init() {
        if (!StringUtil.isEmpty(filterConfig.getInitParameter("sessionAttributeName"))) {
            mSessionAttributeName = filterConfig.getInitParameter("sessionAttributeName").trim();
        }

        if (!StringUtil.isEmpty(filterConfig.getInitParameter("cookie.name"))) {
            mCookieName = filterConfig.getInitParameter("cookie.name").trim();
        }
        if (!StringUtil.isEmpty(filterConfig.getInitParameter("cookie.age"))) {
            mCookieMaxAge = Integer.parseInt(filterConfig.getInitParameter("cookie.age").trim());
        }
        if (!StringUtil.isEmpty(filterConfig.getInitParameter("cookie.secure"))) {
            mCookieSecure = filterConfig.getInitParameter("cookie.secure").trim().equalsIgnoreCase("true");
        }

        if (!StringUtil.isEmpty(filterConfig.getInitParameter("cookie.comment"))) {
            mCookieComment = filterConfig.getInitParameter("cookie.comment").trim();
        }
        if (!StringUtil.isEmpty(filterConfig.getInitParameter("cookie.path"))) {
            mCookiePath = filterConfig.getInitParameter("cookie.path").trim();
        }
        if (!StringUtil.isEmpty(filterConfig.getInitParameter("cookie.domain"))) {
            mCookieDomain = filterConfig.getInitParameter("cookie.domain").trim();
        }

        if (!StringUtil.isEmpty(filterConfig.getInitParameter("createSession"))) {
            mCreateSession = filterConfig.getInitParameter("createSession").trim().equalsIgnoreCase("true");
        }
        if (!StringUtil.isEmpty(filterConfig.getInitParameter("attributes"))) {
            mRestoredAttributes = new HashSet(Arrays.asList(filterConfig.getInitParameter("attributes").trim().split("\\s*,\\s*")));
        }
    }

    public void destroy() {
        filterConfig = null;
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest)request).getSession(mCreateSession);

        Cookie cookie = null;
        Cookie[] requestCookies = ((HttpServletRequest)request).getCookies();

        if (requestCookies != null) {
            for (int i = 0; i < requestCookies.length; i++) {
                if (mCookieName.equals(requestCookies[i].getName())) {
                    cookie = requestCookies[i];

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Found cookie " + cookie.getName() + "; path=" + cookie.getPath() + ";");
                    }

                    if (mCookiePath == null) {
                        cookie.setPath(((HttpServletRequest)request).getContextPath());
                    } else {
                        cookie.setPath(mCookiePath);
                    }
                    if (mCookieDomain != null) {
                        cookie.setDomain(mCookieDomain);
                    }
                    cookie.setSecure(mCookieSecure);
                    break;
                }
            }
        }

        // if no session exists yet, populate one only if the chain created it
        if (session == null) {
            chain.doFilter(request, response);
            session = ((HttpServletRequest)request).getSession(false);
            if (session != null) {
                List attributes = new ArrayList();
                if (cookie != null) {
                    populateSession(cookie,
                                    attributes,
                                    session);
                }
                session.setAttribute(mSessionAttributeName, attributes);
            }
            return;
        }

        // ok, session is established.. let's fetch the "persistent" attributes
        List persistentAttributeList = (List)session.getAttribute(mSessionAttributeName);
        Map oldPersistentAttributeMap = (Map)session.getAttribute(mSessionAttributeName + "-map");

        // first run through?
        if (persistentAttributeList == null) {
            persistentAttributeList = new ArrayList();
            session.setAttribute(mSessionAttributeName, persistentAttributeList);
        }

        if (oldPersistentAttributeMap == null) {
            oldPersistentAttributeMap = new HashMap();
            session.setAttribute(mSessionAttributeName + "-map", oldPersistentAttributeMap);
        }

        /*
         * ok, now we get our copies of these attributes.. note that we now
         * place all persistent attributes into a new map; this is because we
         * need to manipulate this map to see if it's different from the
         * "last-time" map.. coming from the session..
         */
        Map persistentAttributeMap = new HashMap();
        String key;
        for (Iterator i = persistentAttributeList.iterator(); i.hasNext();) {
            key = (String)i.next();
            persistentAttributeMap.put(key, session.getAttribute(key));
        }

        boolean cookieIsSet,
                listEmpty,
                listDirty;

        // is there a value in the cookie?
        cookieIsSet = (cookie != null && !StringUtil.isEmpty(cookie.getValue()));

        // is the updated attribute list empty (e.g. first run through)?
        listEmpty = (persistentAttributeMap.size() == 0);

        // has any value changed?
        listDirty = !persistentAttributeMap.equals(oldPersistentAttributeMap);

        if (listDirty) {
            // we need to make sure that we set the attributes back
            session.setAttribute(mSessionAttributeName + "-map", persistentAttributeMap);
            session.setAttribute(mSessionAttributeName, persistentAttributeList);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("cookieIsSet: " + cookieIsSet);
            LOGGER.debug("listDirty: " + listDirty);
            LOGGER.debug("persistentAttributeMap" + persistentAttributeMap);
            LOGGER.debug("oldPersistentAttributeMap" + oldPersistentAttributeMap);
        }

        // cookie not set: persist a non-empty list into a (new) cookie.
        // cookie set and list dirty: add an updated cookie to the response.
        // cookie set and list empty: persist all values from the cookie into
        // session scope.
        if (!cookieIsSet) {
            if (!listEmpty) {
                if (cookie == null) {
                    cookie = createCookie(request);
                }
                populateCookie(cookie,
                               persistentAttributeList,
                               session);
                ((HttpServletResponse)response).addCookie(cookie);
            }
        } else {
            if (listDirty) {
                populateCookie(cookie,
                               persistentAttributeList,
                               session);
                ((HttpServletResponse)response).addCookie(cookie);

            } else {
                if (listEmpty) {
                    populateSession(cookie,
                                    persistentAttributeList,
                                    session);
                }
            }
        }
        chain.doFilter(request, response);
    }

    public String convertStringArrayToString(String[] strings) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        for (int i = 0; i < strings.length; i++) {
            buffer.append(strings[i]);
            buffer.append(",");
        }
        buffer.append("]");
        return buffer.toString();
    }

    public String convertIOObjectToString(IOObject object) {
        return convertIOHashKeyToString(object.getHashKey());
    }

    public String convertIOHashKeyToString(IOHashKey key) {
        return key.getObjectType() + ":" + key.getObjectId() + ":" + key.getPublicationId();
    }

    /**
     * 
     * 
     * @param cookie the cookie
     * @param attributes the list of attributes maintained from session scope
     * @param session the session
     */
    public void populateCookie(final Cookie cookie,
            final List attributes,
            final HttpSession session) {

        StringBuffer buffer = new StringBuffer();
        Iterator i = attributes.iterator();
        String value,
                attributeName,
                key;
        Map attributeVals = new HashMap();

        while (i.hasNext()) {
            attributeName = (String)i.next();
            if (session.getAttribute(attributeName) != null) {
                Object attributeValue = session.getAttribute(attributeName);

                if (attributeValue instanceof String) {
                    attributeVals.put(attributeName,
                                      "S:" + attributeValue);
                } else if (attributeValue instanceof String[]) {
                    attributeVals.put(attributeName,
                                      "A:" + convertStringArrayToString((String[])attributeValue));
                } else if (attributeValue instanceof IOObject) {
                    attributeVals.put(attributeName,
                                      "O:" + convertIOObjectToString((IOObject)attributeValue));
                } else if (attributeValue instanceof IOHashKey) {
                    attributeVals.put(attributeName,
                                      "H:" + convertIOHashKeyToString((IOHashKey)attributeValue));
                } else {
                    LOGGER.error("Tried to persist ("
                            + mSessionAttributeName
                            + ") attribute " + attributeName
                            + ": Unsupported type: " + (attributeValue.getClass().getName()));
                }
            }
        }

        for (Iterator keys = attributeVals.keySet().iterator(); keys.hasNext();) {
            key = (String)keys.next();
            value = (String)attributeVals.get(key);

            buffer.append("@@");
            buffer.append(key);
            buffer.append(":");
            buffer.append(value);
        }

        cookie.setMaxAge(mCookieMaxAge);

        // we cannot set an empty string as a cookie value; so we make one up!
        if (buffer.length() == 0) {
            cookie.setValue("empty");
        } else {
            cookie.setValue(URLEncoder.encode(buffer.toString()));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Persisting to cookie " + cookie.getValue());
        }
    }

    /**
     * "Magic" method that detects that "@@KEY:TYPE:VALUE@@"---pairs in a cookie
     * and persists back to session scope.
     */
    public void populateSession(final Cookie cookie,
            final List attributes,
            final HttpSession session) {
        String value = URLDecoder.decode(cookie.getValue());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Populating from cookie " + value);
        }

        if (value == null || value.equals("empty")) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cookie was empty. Not populating session");
            }
            return;
        }

        String pair;
        Object[] strings;
        MessageFormat pairFormat = new MessageFormat("{0}:{1}:{2}");
        String[] pairs = value.split("@@");
        for (int pairIndex = 0; pairIndex < pairs.length; pairIndex++) {
            pair = pairs[pairIndex];
            if (pair.length() == 0) {
                continue;
            }
            strings = pairFormat.parse(pair,
                                       new ParsePosition(0));

            if (strings == null) {
                LOGGER.warn("Could not parse value from cookie. Pair was:" + pair);
                continue;
            }
            if (strings.length >= 3) {
                LOGGER.info("Cookie contained valid token type=" + strings[1]
                        + ": "
                        + strings[0]
                        + "="
                        + strings[2]
                        + "; ");

                Object restored = mRestoredAttributes.contains(strings[0]) ? restore((String)strings[1], (String)strings[2]) : null;
                if (restored != null) {
                    if (!attributes.contains(strings[0])) {
                        attributes.add(strings[0]);
                    } else {
                        LOGGER.debug("Attribute " + strings[0]
                                + " was already in the '"
                                + mSessionAttributeName
                                + "' session attribute.");
                    }

                    // we do not persist anything back when there already exists
                    // a value, at least for the moment.
                    if (session.getAttribute((String)strings[0]) == null) {
                        session.setAttribute((String)strings[0],
                                             restored);
                    } else {
                        LOGGER.debug("Attribute "
                                + strings[0]
                                + " was already set in session scope; not repopulated from cookie.");
                    }

                }
            } else {
                LOGGER.warn("Cookie contained invalid token: " + pair + " length=" + strings.length);
                for (int i = 0; i < strings.length; i++) {
                    LOGGER.debug("strings[" + i + "]=" + strings[i]);
                }
                continue;
            }
        }
    }

    /**
     * @return the value that populateCookie wrote with the type tag, or null for an unknown tag, a
     *         malformed value or an object the store no longer holds.
     */
    private Object restore(final String type, final String value) {
        try {
            if (type.equals("S")) {
                return value;
            }
            if (type.equals("A")) {
                return value.substring(1, value.length() - 1).split(",");
            }
            if (!type.equals("O") && !type.equals("H")) {
                return null;
            }
            String[] key = value.split(":");
            IOHashKey hashKey = new IOHashKey(Integer.parseInt(key[0]), Integer.parseInt(key[1]), Integer.parseInt(key[2]));
            return type.equals("H") ? hashKey : IOAPI.getAPI().getObjectLoader().getObject(hashKey);
        } catch (Exception e) {
            LOGGER.warn("Could not restore " + type + ":" + value + " from the cookie: " + e);
            return null;
        }
    }

    public Cookie createCookie(final ServletRequest request) {
        Cookie cookie = new Cookie(mCookieName, "");

        cookie.setVersion(1);
        cookie.setSecure(mCookieSecure);
        if (mCookieComment != null) {
            cookie.setComment(mCookieComment);
        }

        if (mCookiePath == null) {
            cookie.setPath(((HttpServletRequest)request).getContextPath());
        } else {
            cookie.setPath(mCookiePath);
        }

        if (mCookieDomain != null) {
            cookie.setDomain(mCookieDomain);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating cookie: " + cookie.getName() + "; path=" + cookie.getPath());
        }
        return cookie;
    }
}
