/*
 * Stand-in for the content engine's configuration API; see README.md.
 */
package neo.xredsys.config;

/**
 * Tells whether the engine has finished bootstrapping, the global component
 * <code>/neo/io/content/InitialBootstrapper</code>. It is not bootstrapped until
 * {@link #allowIncomingRequests()} has been called; until then only requests carrying its token
 * (key <code>token</code>, default the class name) are let in.
 */
public class InitialBootstrapper {

    private String mToken = InitialBootstrapper.class.getName();

    private volatile boolean mBootstrapped;

    public String getToken() {
        return mToken;
    }

    public void setToken(String pToken) {
        mToken = pToken;
    }

    public boolean isBootstrapped() {
        return mBootstrapped;
    }

    /** Ends the bootstrap: from now on all requests are let in. */
    public void allowIncomingRequests() {
        mBootstrapped = true;
    }
}
