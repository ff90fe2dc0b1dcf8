/*
 * Stand-in for the content engine's content API; see README.md.
 */
package neo.xredsys.api;

import java.security.Principal;

import javax.security.auth.Subject;

/**
 * Helpers over the store.
 * <p>
 * The principal convention: a login puts into the subject a {@link Principal} (of any class)
 * whose name is the user name of a user the {@link ObjectLoader} holds.
 */
public final class APIUtil {

    private APIUtil() {
    }

    /**
     * @return the user of the first principal of the subject that names a user of the store.
     * @throws NoSuchObjectException when no principal names one.
     */
    public static User getUser(Subject pSubject) {
        ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        for (Principal principal : pSubject.getPrincipals()) {
            try {
                return loader.getUserByName(principal.getName());
            } catch (NoSuchObjectException e) {
                // not a user principal; try the next one
            }
        }
        throw new NoSuchObjectException("The subject holds no principal of a known user");
    }
}
