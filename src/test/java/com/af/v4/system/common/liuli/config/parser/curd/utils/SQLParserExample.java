/*
 * Command-line example that reads the JSON file named by the first argument and builds a query
 * with SQLParserUtil. It prints the query SQL, the count SQL and each split part under a "-- name"
 * header.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 示例：读取参数指定的JSON文件（queryParamsMap、params、可选的sortField/sortOrder），打印生成的查询SQL、统计SQL及其各部分
 */
public class SQLParserExample {

    public static void main(String[] args) throws Exception {
        JSONObject input = new JSONObject(Files.readString(Path.of(args[0])));
        // A missing sortField or sortOrder is passed as null, but queryParamsMap and params must
        // be present or getJSONObject throws.
        JSONObject result = new SQLParserUtil().getSingleStyleQuerySQL(input.getJSONObject("queryParamsMap"),
                input.getJSONObject("params"), input.optString("sortField", null), input.optString("sortOrder", null));
        System.out.println("-- querySql\n" + result.getString("querySql"));
        System.out.println("-- countSql\n" + result.getString("countSql"));
        // getString throws if the result lacks any of these parts.
        for (String part : new String[]{"items", "tableName", "condition", "countItems", "countTableName", "countCondition"}) {
            System.out.println("-- " + part + "\n" + result.getString(part));
        }
    }
}
