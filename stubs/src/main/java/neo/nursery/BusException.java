/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

public class BusException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusException(String pMessage) {
        super(pMessage);
    }

    public BusException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
