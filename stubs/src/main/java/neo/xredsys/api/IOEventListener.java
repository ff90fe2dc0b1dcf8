/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * Gets the events its filter accepts.
 */
public interface IOEventListener {

    void handleEvent(IOEvent pEvent) throws Exception;
}
