/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * The key of a stored object: its type, its id and its publication.
 */
public class IOHashKey {

    private final int mObjectType;

    private final int mObjectId;

    private final int mPublicationId;

    public IOHashKey(int pObjectType, int pObjectId, int pPublicationId) {
        mObjectType = pObjectType;
        mObjectId = pObjectId;
        mPublicationId = pPublicationId;
    }

    public int getObjectType() {
        return mObjectType;
    }

    public int getObjectId() {
        return mObjectId;
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    @Override
    public boolean equals(Object pOther) {
        if (!(pOther instanceof IOHashKey)) {
            return false;
        }
        IOHashKey other = (IOHashKey) pOther;
        return other.mObjectType == mObjectType && other.mObjectId == mObjectId
                && other.mPublicationId == mPublicationId;
    }

    @Override
    public int hashCode() {
        return (mObjectType * 31 + mObjectId) * 31 + mPublicationId;
    }
}
