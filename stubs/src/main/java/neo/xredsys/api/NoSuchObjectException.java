/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * Thrown when the store holds no object with the asked id or name.
 */
public class NoSuchObjectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchObjectException(String pMessage) {
        super(pMessage);
    }
}
