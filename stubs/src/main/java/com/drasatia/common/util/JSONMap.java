/*
 * Stand-in for the content engine's utility API; see README.md.
 */
package com.drasatia.common.util;

import org.json.JSONObject;

/**
 * A JSON object's members, read by name.
 */
public class JSONMap {

    private final JSONObject mObject;

    /**
     * @param pJSON the text of a JSON object.
     * @throws org.json.JSONException when pJSON is not a JSON object.
     */
    public JSONMap(String pJSON) {
        mObject = new JSONObject(pJSON);
    }

    /**
     * @return the member as text, or null when it is missing or null.
     */
    public String getAsString(String pKey) {
        Object value = mObject.opt(pKey);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /**
     * @return the member as a whole number (a number or a numeric text), or null when it is
     *         missing or null.
     * @throws NumberFormatException when it is text that is no number.
     */
    public Integer getAsInteger(String pKey) {
        Object value = mObject.opt(pKey);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.valueOf(value.toString().trim());
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
