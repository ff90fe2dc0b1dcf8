/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

/**
 * A user the {@link ObjectLoader} holds: id, user name, name, password, token and the
 * publication that owns the user.
 */
public class User {

    private final int mId;

    private String mUserName;

    private String mName;

    private String mPassword;

    private String mToken;

    private int mOwnerPublicationId;

    User(int pId) {
        mId = pId;
    }

    /** Sets a field from the loader's configuration. */
    void set(String pField, String pValue) {
        if ("userName".equals(pField)) {
            mUserName = pValue;
        } else if ("name".equals(pField)) {
            mName = pValue;
        } else if ("password".equals(pField)) {
            mPassword = pValue;
        } else if ("token".equals(pField)) {
            mToken = pValue;
        } else if ("publication".equals(pField)) {
            mOwnerPublicationId = Integer.parseInt(pValue.trim());
        } else {
            throw new IllegalArgumentException("Unknown user field: " + pField);
        }
    }

    public int getId() {
        return mId;
    }

    public String getUserName() {
        return mUserName;
    }

    /** @return the display name; the user name when none is configured. */
    public String getName() {
        return mName == null ? mUserName : mName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getToken() {
        return mToken;
    }

    public int getOwnerPublicationId() {
        return mOwnerPublicationId;
    }
}
