/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * A stored object.
 */
public interface IOObject {

    IOHashKey getHashKey();
}
