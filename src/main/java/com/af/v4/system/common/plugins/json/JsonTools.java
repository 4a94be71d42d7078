/*
 * Parses a JSON array from text; malformed text makes org.json throw a JSONException.
 */
package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;

/**
 * JSON工具
 */
public class JsonTools {

    public static JSONArray parseArray(String value) {
        return new JSONArray(value);
    }
}
