/*
 * Stand-in for the content engine's utility API; see README.md.
 */
package neo.util;

/**
 * Base64 decoding.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * @param pData Base64 text; white space in it is skipped.
     * @return the decoded bytes.
     * @throws IllegalArgumentException when pData is no Base64.
     */
    public static byte[] decode(char[] pData) {
        return java.util.Base64.getMimeDecoder().decode(new String(pData).trim());
    }
}
