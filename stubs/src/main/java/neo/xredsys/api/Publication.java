/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * A publication the {@link ObjectLoader} holds: id, name and url.
 */
public class Publication {

    private final int mId;

    private String mName;

    private String mUrl;

    Publication(int pId) {
        mId = pId;
    }

    /** Sets a field from the loader's configuration: name or url. */
    void set(String pField, String pValue) {
        if ("name".equals(pField)) {
            mName = pValue;
        } else if ("url".equals(pField)) {
            mUrl = pValue;
        } else {
            throw new IllegalArgumentException("Unknown publication field: " + pField);
        }
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
