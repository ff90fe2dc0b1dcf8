/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth;

/**
 * A realm: the name a protection space is known by in challenges and logins.
 */
public class Realm {

    private final String mName;

    public Realm(String pName) {
        mName = pName;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "Realm " + mName;
    }
}
