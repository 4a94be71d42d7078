/*
 * Builds list and count SQL from a JSON query configuration. getQuerySQL turns form parameters
 * into AND conditions through getValue and appendConditionByType. Each filtered column whose table
 * alias differs from the main alias pulls in its LEFT JOIN, and any join that join depends on, via
 * putJoinCondition. The joins are collected in canJoinTableNameArray, which these calls share and
 * extend, and it must be filled before appendJoinStatements writes it into the SQL. The static
 * getSingleStyleQuerySQL then cuts the finished statements back into select list, table part and
 * condition text.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import cn.hutool.core.date.DateException;
import cn.hutool.core.date.DateUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.liuli.config.parser.curd.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.json.JsonTools;
import com.alibaba.druid.DbType;

import java.util.Iterator;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析Json查询配置中的SQL信息的小工具
 *
 */
public class SQLParserUtil {
    /**
     * A form value equal to this placeholder is skipped in getValue, so that field adds no
     * condition.
     */
    private static final String DEFAULT_ALL_VALUE = "全部";
    /**
     * Matched case-insensitively, so a value of "null" or "Null" also becomes an IS NULL test.
     */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    /**
     * Returns the trimmed text between the first startKeyword and the next endKeyword after it.
     * The search is case-sensitive, so both keywords must appear in uppercase. For example,
     * "SELECT a, b FROM t WHERE x" with SELECT and FROM gives "a, b".
     */
    private static String extractSqlPart(String sql, String startKeyword, String endKeyword) {
        int startIndex = sql.indexOf(startKeyword) + startKeyword.length();
        int endIndex = sql.indexOf(endKeyword, startIndex);
        return sql.substring(startIndex, endIndex).trim();
    }

    /**
     * Splits finished query and count statements into their parts. Because getQuerySQL appends
     * ORDER BY after WHERE, the query's condition part carries the ORDER BY clause as well.
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParams) {
        String querySql = queryParams.getString("querySql");
        String countSql = queryParams.getString("countSql");
        JSONObject result = new JSONObject();
        result.put("items", SQLParserUtil.extractSqlPart(querySql, "SELECT", "FROM"));
        result.put("tableName", SQLParserUtil.extractSqlPart(querySql, "FROM", "WHERE"));
        // Takes everything after the first uppercase WHERE, so a WHERE inside the table part would
        // cut the text too early.
        result.put("condition", querySql.substring(querySql.indexOf("WHERE") + "WHERE".length()).trim());
        result.put("countItems", SQLParserUtil.extractSqlPart(countSql, "SELECT", "FROM"));
        result.put("countTableName", SQLParserUtil.extractSqlPart(countSql, "FROM", "WHERE"));
        result.put("countCondition", countSql.substring(countSql.indexOf("WHERE") + "WHERE".length()).trim());
        // Adding querySql and countSql to the result
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /**
     * Makes sure the JOIN for joinTableAlias is in canJoinTableNameArray. The main table alias and
     * the "$" pseudo-alias need no join. An alias with no entry in joinTableNameObject fails with
     * a 400 error. An alias that is already listed only has its count flag updated.
     */
    public static void putJoinCondition(String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, Boolean useJoinByCount) {
        if (joinTableAlias.equals(tableAliasName) || joinTableAlias.equals("$")) {
            return;
        }
        if (!joinTableNameObject.has(joinTableAlias)) {
            throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
        }
        JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
        JSONObject canJoinTableItem = SQLParserUtil.getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        boolean isContains = canJoinTableItem != null;
        if (isContains) {
            updateJoinConditionForCountSQL(canJoinTableNameArray, joinTableAlias, tableAliasName, joinTableNameObject, useJoinByCount, joinObj);
        } else {
            addNewJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, useJoinByCount, joinObj, canJoinTableNameArray);
        }
    }

    /**
     * Builds a new entry holding type, alias, count flag and JOIN text, then appends it to
     * canJoinTableNameArray. Entries of other types keep their configured value text unchanged.
     */
    private static void addNewJoinCondition(String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject, Boolean useJoinByCount, JSONObject joinObj, JSONArray canJoinTableNameArray) {
        String joinType = joinObj.getString("type");
        String joinCondition = joinObj.getString("value");
        JSONObject params = new JSONObject();
        params.put("type", joinType);
        params.put("alias", joinTableAlias);
        params.put("useJoinByCount", useJoinByCount);

        if ("join".equals(joinType)) {
            // This runs before the put below, so any table this join depends on is added first and
            // appears earlier in the JOIN order.
            handleJoinType(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, useJoinByCount, joinCondition, params);
        } else {
            params.put("value", joinCondition);
        }
        canJoinTableNameArray.put(params);
    }

    /**
     * Lowercases the configured condition so that the " on " search matches. It recursively adds
     * the table referenced by the ON clause, then stores the LEFT JOIN text through
     * ConfigUtil.parseKey.
     */
    private static void handleJoinType(String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, Boolean useJoinByCount, String joinCondition, JSONObject params) {
        joinCondition = joinCondition.toLowerCase();
        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
        if (shouldJoinTableAlias != null) {
            SQLParserUtil.putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, useJoinByCount);
        }
        // The stored value is the LEFT JOIN keyword from JoinTypeEnum followed by the lowercased
        // configured condition.
        params.put("value", ConfigUtil.parseKey(JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition));
    }

    /**
     * Overwrites the count flag of an existing join with the new value. When that value is true
     * for a "join" entry, the table its ON clause depends on is also marked for the count SQL and
     * walked recursively. This keeps the count statement's joins complete.
     */
    private static void updateJoinConditionForCountSQL(JSONArray canJoinTableNameArray, String joinTableAlias, String tableAliasName, JSONObject joinTableNameObject, Boolean useJoinByCount, JSONObject joinObj) {
        JSONObject params = SQLParserUtil.getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
        if (params == null) {
            return;
        }
        params.put("useJoinByCount", useJoinByCount);
        // A false flag needs no further walk, since dependencies only matter when the join enters
        // the count SQL.
        if (!useJoinByCount) {
            return;
        }
        String joinType = joinObj.getString("type");
        if (!"join".equals(joinType)) {
            return;
        }
        String joinCondition = joinObj.getString("value").toLowerCase();
        String shouldJoinTableAlias = getShouldJoinTableAlias(joinTableAlias, tableAliasName, joinCondition);
        // 被关联的表也需要在统计SQL中JOIN
        if (shouldJoinTableAlias == null) {
            return;
        }
        // A dependency that is not yet in the array is left alone here. Only listed entries are
        // flagged.
        params = SQLParserUtil.getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
        if (params == null) {
            return;
        }
        params.put("useJoinByCount", true);
        SQLParserUtil.putJoinCondition(shouldJoinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
    }

    /**
     * Linear search returning the first entry whose alias matches, or null when none does. Every
     * element must be a JSONObject with an "alias" key.
     */
    public static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String alias) {
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;
            if (item.getString("alias").equals(alias)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reads the two aliases around "=" in the ON clause and returns the one that is not the joined
     * table. It returns null when either alias is the main table. For example, "left join b on
     * b.id = c.bid" with joined alias "b" and main alias "a" gives onCondition "b.id = c.bid",
     * firstAlias "b", secondAlias "c", and returns "c".
     */
    private static String getShouldJoinTableAlias(String joinTableAlias, String tableAliasName, String joinCondition) {
        String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        String firstAlias = onCondition.substring(0, onCondition.indexOf("."));
        // Starts two characters after the last "=", so the clause is expected to have exactly one
        // space after "=".
        String secondAlias = onCondition.substring(onCondition.lastIndexOf("=") + 2, onCondition.lastIndexOf(".")).trim();
        if (firstAlias.equals(tableAliasName) || secondAlias.equals(tableAliasName)) {
            return null;
        }
        return firstAlias.equals(joinTableAlias) ? secondAlias : firstAlias;
    }

    /**
     * 根据查询类型组装Where之后的查询条件
     */
    private static void appendConditionByType(StringBuilder condition, QueryTypeEnum queryType, String realKey, String value, DbType dbType) {
        // Each case appends one "\n\tAND ..." fragment, so the existing condition text must be
        // something an AND can follow.
        switch (queryType) {
            case EQUALS:
            case NO_EQUALS:
            case LESS_THAN:
            case LESS_THAN_EQUALS:
            case GREATER_THAN:
            case GREATER_THAN_EQUALS:
                String mark = queryType.getValue();
                //IS NULL无需与mark建立联系，不等于时为IS NOT NULL
                if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                    condition.append("\n\tAND ")
                            .append(realKey)
                            .append(queryType == QueryTypeEnum.NO_EQUALS ? " IS NOT NULL" : " IS NULL");
                } else {
                    // The value is quoted with single quotes doubled. For example, O'Brien becomes
                    // 'O''Brien'.
                    condition.append("\n\tAND ")
                            .append(realKey)
                            .append(" ")
                            .append(mark)
                            .append(" '")
                            .append(value.replace("'", "''"))
                            .append("'");
                }
                break;
            // INNER_LIKE wraps the value in % on both sides, LEFT_LIKE puts % only in front, and
            // RIGHT_LIKE puts % only after.
            case INNER_LIKE:
                condition.append("\n\tAND ")
                        .append(realKey)
                        .append(" LIKE '%")
                        .append(value.replace("'", "''"))
                        .append("%'");
                break;
            case LEFT_LIKE:
                condition.append("\n\tAND ")
                        .append(realKey)
                        .append(" LIKE '%")
                        .append(value.replace("'", "''"))
                        .append("'");
                break;
            case RIGHT_LIKE:
                condition.append("\n\tAND ")
                        .append(realKey)
                        .append(" LIKE '")
                        .append(value.replace("'", "''"))
                        .append("%'");
                break;
            case IN:
                // Accepts either JSON array text such as ["a","b"] or a comma list such as "a ,
                // b". The comma list is split on commas together with the whitespace around them.
                // CommonTools.union turns the array into the text placed inside the parentheses.
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    value = CommonTools.union(new JSONArray(value.split("\\s*,\\s*")));
                }
                condition.append("\n\tAND ")
                        .append(realKey)
                        .append(" IN (")
                        .append(value)
                        .append(")");
                break;
            case NOT_IN:
                if (value.startsWith("[") && value.endsWith("]")) {
                    value = CommonTools.union(JsonTools.parseArray(value));
                } else {
                    value = CommonTools.union(new JSONArray(value.split("\\s*,\\s*")));
                }
                condition.append("\n\tAND ")
                        .append(realKey)
                        .append(" NOT IN (")
                        .append(value)
                        .append(")");
                break;
            case BETWEEN:
                // The value must be a JSON array whose first two items are the lower and upper
                // bounds. Each bound is first tried as a date through Hutool's DateUtil.parse.
                JSONArray array = new JSONArray(value);
                String beginValue = array.get(0).toString();
                String endValue = array.get(1).toString();
                try {
                    beginValue = DateUtil.parse(beginValue).toString();
                    endValue = DateUtil.parse(endValue).toString();
                    if (DbType.oracle == dbType) {
                        // For Oracle, formatted text of at most 10 characters is wrapped with a
                        // date-only TO_DATE mask, and longer text with a date-time mask. Other
                        // databases get plain quoted text.
                        if (beginValue.length() <= 10) {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd')";
                        } else {
                            beginValue = "TO_DATE('" + beginValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                            endValue = "TO_DATE('" + endValue + "', 'yyyy-MM-dd HH24:mi:ss')";
                        }
                    } else {
                        beginValue = "'" + beginValue + "'";
                        endValue = "'" + endValue + "'";
                    }
                } catch (DateException e) {
                    // Bounds that are not dates are used as quoted literals, with single quotes
                    // doubled.
                    beginValue = "'" + beginValue.replace("'", "''") + "'";
                    endValue = "'" + endValue.replace("'", "''") + "'";
                }
                condition.append("\n\tAND ")
                        .append(realKey)
                        .append(" BETWEEN ")
                        .append(beginValue)
                        .append(" AND ")
                        .append(endValue);
                break;
            default:
                // Any query type not handled above is rejected with a 400 error.
                throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
        }
    }

    /**
     * Copies the configured SELECT and COUNT heads, then appends joins, the shared WHERE text, and
     * an ORDER BY on the query only. Items are added to the canJoinTableNameArray taken from
     * queryParamsMap.
     */
    public JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        String tableAliasName = queryParamsMap.getString("tableAliasName");
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        String orderBy = getOrderBy(queryParamsMap, sortField, sortOrder);
        // 获取WHERE条件
        String whereCondition = getWhereCondition(queryParamsMap, params, tableAliasName, joinTableNameObject, canJoinTableNameArray);
        // 拼接JOIN部分
        appendJoinStatements(querySql, countSql, canJoinTableNameArray);
        // getWhereCondition has already run at this point and filled canJoinTableNameArray through
        // putJoinCondition. Only because of that do the joins appended just above include the
        // tables needed by the filters.
        querySql.append("\nWHERE ")
                .append(whereCondition);
        countSql.append("\nWHERE ")
                .append(whereCondition);
        // The count statement gets no ORDER BY, since sorting does not change a row count.
        querySql.append("\nORDER BY ")
                .append(orderBy);
        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        return result;
    }

    /**
     * With no sortField, the configured orderBy text is used as is. Otherwise the mapped column is
     * used, and only sortOrder "descend" adds DESC. For example, ("name", "descend") gives realKey
     * + " DESC", while any other order gives realKey alone.
     */
    private String getOrderBy(JSONObject queryParamsMap, String sortField, String sortOrder) {
        if (sortField == null || sortField.isEmpty()) {
            return queryParamsMap.getString("orderBy");
        }
        String realKey = getRealKey(queryParamsMap, sortField);
        return Optional.ofNullable(sortOrder)
                .filter("descend"::equals)
                .map(o -> realKey + " DESC")
                .orElse(realKey);
    }

    private String getRealKey(JSONObject queryParamsMap, String sortField) {
        // Normalizes form keys the same way getValue does. For example, "t_name" becomes "t.name"
        // and "$_col" becomes "$.col".
        if (sortField.indexOf('.') == -1 || sortField.startsWith("$_")) {
            sortField = sortField.replaceFirst("_", ".");
        }
        JSONObject queryParams = queryParamsMap
                .getJSONObject("selectColumn")
                .getJSONObject(sortField);
        String realKey = queryParams.getString("key");
        // For "$" keys, everything through the first '.' is dropped. For example, "$.amount"
        // becomes "amount".
        if (realKey.startsWith("$")) {
            realKey = realKey.substring(realKey.indexOf('.') + 1);
        }
        return ConfigUtil.parseKey(realKey);
    }

    private String getWhereCondition(JSONObject queryParamsMap, JSONObject params, String tableAliasName, JSONObject joinTableNameObject, JSONArray canJoinTableNameArray) {
        String conditionStr = queryParamsMap.getString("condition");
        // The configured condition is the starting text, and every form filter is appended to it.
        return getValue(queryParamsMap.getJSONObject("selectColumn"), params, tableAliasName, joinTableNameObject, canJoinTableNameArray, conditionStr);
    }

    /**
     * Walks the joins in array order. Every join goes into the query, but only entries flagged
     * useJoinByCount go into the count statement. Every entry must carry that boolean, which
     * addNewJoinCondition always sets.
     */
    private void appendJoinStatements(StringBuilder querySql, StringBuilder countSql, JSONArray canJoinTableNameArray) {
        canJoinTableNameArray.forEach(item -> {
            JSONObject joinObject = (JSONObject) item;
            String condition = joinObject.getString("value");
            querySql.append("\n\t").append(condition);
            if (joinObject.getBoolean("useJoinByCount")) {
                countSql.append("\n\t").append(condition);
            }
        });
    }

    /**
     * Builds the full statements first, then splits them with the static overload.
     */
    public JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        JSONObject queryParams = getQuerySQL(queryParamsMap, params, sortField, sortOrder);
        return getSingleStyleQuerySQL(queryParams);
    }

    /**
     * @param queryMap             表单字段查询配置
     * @param params               QueryForm传过来的查询参数
     * @param tableAliasName       组装的查询SQL中的表别名
     * @param joinTableNameObject  用于组装JOIN表达式的信息
     * @param canJoinTableNameArray 已经组装好的JOIN表达式列表
     * @param conditionStr          将要组装的SQL语句
     */
    public String getValue(
            JSONObject queryMap,
            JSONObject params,
            String tableAliasName,
            JSONObject joinTableNameObject,
            JSONArray canJoinTableNameArray,
            String conditionStr
    ) {
        // The database type of the current data source selects the date syntax for BETWEEN
        // conditions.
        DbType dbType = DynamicDataSource.getDbType();
        StringBuilder condition = new StringBuilder(conditionStr);
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // String.valueOf is applied to every value, so numbers and arrays are handled as their
            // text form.
            String value = String.valueOf(params.get(key));
            if (value.isEmpty() || DEFAULT_ALL_VALUE.equals(value)) {
                continue;
            }
            // A key with no '.' or starting with "$_" has its first '_' turned into '.'. This lets
            // form field names map to the "alias.column" keys in queryMap.
            if (key.indexOf('.') == -1 || key.startsWith("$_")) {
                key = key.replaceFirst("_", ".");
            }
            if (queryMap.has(key)) {
                JSONObject queryParams = queryMap.getJSONObject(key);
                // 定义字段的查询类型
                String queryTypeStr = queryParams.getString("queryType");
                if (QueryTypeEnum.is(queryTypeStr)) {
                    QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
                    String realKey = queryParams.getString("key");
                    // 表字段前的表别名
                    String joinTableAlias = realKey.substring(0, realKey.indexOf('.'));
                    if (joinTableAlias.equals("$")) {
                        String[] splitKeyArray = key.split(" ");
                        // For "$" columns, the column name comes from the form key instead. The
                        // first space-separated token is taken without its leading "$.", so
                        // "$.total" gives "total".
                        realKey = splitKeyArray[0].substring(2);
                    }
                    // After the condition is appended, putJoinCondition is called with true. Any
                    // joined table used for filtering therefore also enters the count SQL, so the
                    // count matches the filtered rows.
                    realKey = ConfigUtil.parseKey(realKey);
                    // 按照查询类型组装WHERE条件，即：AND `T`.`alias_name` = '$1234'
                    appendConditionByType(condition, queryType, realKey,
                            value, dbType);

                    // 当前表别名与查询的表别名不一致时尝试组装JOIN
                    putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                } else {
                    // A configured field with an unknown query type fails the whole request with a
                    // 400 error.
                    throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr, 400);
                }
            } else {
                // Every non-empty form parameter must have an entry in queryMap. If it does not,
                // the request fails with a 400 error.
                throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息", 400);
            }
        }
        // Returns the starting condition followed by one AND fragment for each accepted parameter,
        // in key iteration order.
        return condition.toString();
    }
}
