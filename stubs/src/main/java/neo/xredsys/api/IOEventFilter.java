/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * Decides which events a listener gets.
 */
public interface IOEventFilter {

    boolean acceptEvent(IOEvent pEvent) throws Exception;
}
