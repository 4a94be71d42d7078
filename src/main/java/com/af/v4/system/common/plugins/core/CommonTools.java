/*
 * Helpers for turning JSON arrays into SQL list text.
 */
package com.af.v4.system.common.plugins.core;

import org.json.JSONArray;

/**
 * 通用工具
 */
public class CommonTools {

    /**
     * 把数组的每一项加上单引号后用逗号连接，如 ["a","b"] 得到 'a','b'，项中的单引号写成两个
     */
    public static String union(JSONArray array) {
        StringBuilder result = new StringBuilder();
        for (Object item : array) {
            // A comma goes before every item except the first, so an empty array gives an empty
            // string.
            if (!result.isEmpty()) {
                result.append(",");
            }
            result.append("'").append(item.toString().replace("'", "''")).append("'");
        }
        return result.toString();
    }
}
