/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * Something that happened to a stored object, possibly in relation to another one.
 */
public interface IOEvent {

    int getType();

    IOHashKey getObjectKey();

    IOHashKey getRelationObjectKey();
}
