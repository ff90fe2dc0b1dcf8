/*
 * Stand-in for the content engine's utility API; see README.md.
 */
package neo.util;

import java.util.Locale;

/**
 * Small string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return whether pValue is null or holds only white space.
     */
    public static boolean isEmpty(String pValue) {
        return pValue == null || pValue.trim().length() == 0;
    }

    /**
     * @return whether pValue is <code>true</code>, <code>yes</code>, <code>on</code> or
     *         <code>1</code>, case and surrounding white space ignored.
     */
    public static boolean getBoolean(String pValue) {
        if (pValue == null) {
            return false;
        }
        String value = pValue.trim().toLowerCase(Locale.ROOT);
        return value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1");
    }

    /**
     * @return pSource with every occurrence of pPattern replaced by pReplacement; pSource itself
     *         when it or pPattern is null or pPattern is empty.
     */
    public static String replaceString(String pSource, String pPattern, String pReplacement) {
        if (pSource == null || pPattern == null || pPattern.length() == 0) {
            return pSource;
        }
        return pSource.replace(pPattern, pReplacement == null ? "" : pReplacement);
    }
}
