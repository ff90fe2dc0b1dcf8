/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The realms by id. Configured with one key <code>realm.&lt;id&gt;=&lt;name&gt;</code> per realm.
 */
public class RealmRegistry {

    private final Map<String, Realm> mRealms = new ConcurrentHashMap<String, Realm>();

    /**
     * Registers a realm.
     *
     * @param pId the id it is asked for by.
     * @param pName the realm's name.
     */
    public void addRealm(String pId, String pName) {
        mRealms.put(pId, new Realm(pName));
    }

    /**
     * @param pId the realm's id.
     * @return the realm registered under that id.
     * @throws IllegalArgumentException when no realm has that id.
     */
    public Realm getRealm(String pId) {
        Realm realm = mRealms.get(pId);
        if (realm == null) {
            throw new IllegalArgumentException("No realm with id '" + pId + "', known: " + mRealms.keySet());
        }
        return realm;
    }
}
