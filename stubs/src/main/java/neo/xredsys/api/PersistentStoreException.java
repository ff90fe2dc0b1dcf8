/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * Thrown when the store can't give an object it holds, e.g. because its record is broken.
 */
public class PersistentStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistentStoreException(String pMessage) {
        super(pMessage);
    }
}
