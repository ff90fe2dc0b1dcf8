/*
 * Stand-in for the content engine's authentication API; see README.md.
 */
package com.drasatia.auth.jaas;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.TextInputCallback;

/**
 * A login module's named text callbacks by name, so a handler can fill them by name. A
 * {@link TextInputCallback} or {@link NameCallback} is named by its prompt; other callbacks are
 * not kept.
 */
public class CallbackProvider {

    private final Map<String, Callback> mCallbacks = new LinkedHashMap<String, Callback>();

    /**
     * Replaces the callbacks kept with the named ones of pCallbacks.
     */
    public void register(List<Callback> pCallbacks) {
        mCallbacks.clear();
        for (Callback callback : pCallbacks) {
            String name = nameOf(callback);
            if (name != null) {
                mCallbacks.put(name, callback);
            }
        }
    }

    public boolean isEmpty() {
        return mCallbacks.isEmpty();
    }

    /**
     * @return whether a callback of that name is kept.
     */
    public boolean hasProvider(String pName) {
        return mCallbacks.containsKey(pName);
    }

    /**
     * @return the callback of that name, or null.
     */
    public Callback get(String pName) {
        return mCallbacks.get(pName);
    }

    /**
     * @return the value the callback of that name holds; null when none is kept or it holds none.
     */
    public String getValue(String pName) {
        Callback callback = mCallbacks.get(pName);
        if (callback instanceof TextInputCallback) {
            return ((TextInputCallback) callback).getText();
        }
        if (callback instanceof NameCallback) {
            return ((NameCallback) callback).getName();
        }
        return null;
    }

    /**
     * Sets the value of the callback of that name; nothing when none is kept.
     */
    public void setValue(String pName, String pValue) {
        setValue(mCallbacks.get(pName), pValue);
    }

    /**
     * Sets the value of a named text callback; other callbacks are left as they are.
     */
    public void setValue(Callback pCallback, String pValue) {
        if (pCallback instanceof TextInputCallback) {
            ((TextInputCallback) pCallback).setText(pValue);
        } else if (pCallback instanceof NameCallback) {
            ((NameCallback) pCallback).setName(pValue);
        }
    }

    private static String nameOf(Callback pCallback) {
        if (pCallback instanceof TextInputCallback) {
            return ((TextInputCallback) pCallback).getPrompt();
        }
        if (pCallback instanceof NameCallback) {
            return ((NameCallback) pCallback).getPrompt();
        }
        return null;
    }
}
