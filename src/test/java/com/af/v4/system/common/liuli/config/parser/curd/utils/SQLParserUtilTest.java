/*
 * Tests the SQL text SQLParserUtil builds from a query-form config and input params: the WHERE
 * condition for each query type, the joins pulled in by filtered fields, the splitting of built
 * SQL into parts, and the errors for fields it cannot build. The helpers share one join config in
 * which alias c joins through alias d.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SQLParserUtilTest {
    /**
     * Expected join lines start with a newline and a tab, and their ON columns appear backquoted
     * even though JOINS writes them unquoted.
     */
    private static final String JOIN_D = "\n\tLEFT OUTER JOIN t_dept d on `d`.`id` = `u`.`dept_id`";
    private static final String JOIN_C = "\n\tLEFT OUTER JOIN t_company c on `c`.`id` = `d`.`company_id`";
    /**
     * Join config keyed by alias; the ON clause of c refers to d, so joining c needs d as well.
     */
    private static final String JOINS = "{d: {type: join, value: 't_dept d ON d.id = u.dept_id'}, c: {type: join, value: 't_company c ON c.id = d.company_id'}}";

    /**
     * Builds a config for t_user aliased u, with base query and count SQL, condition 1=1 and
     * orderBy u.id. selectColumn and canJoinTableNameArray are spliced in as raw text, so callers
     * must pass valid JSON literals.
     */
    private static JSONObject form(String selectColumn, String canJoinTableNameArray) {
        return new JSONObject("{tableAliasName: u, querySql: 'SELECT u.id FROM t_user u', countSql: 'SELECT COUNT(*) FROM t_user u',"
                + " condition: '1=1', orderBy: 'u.id', selectColumn: " + selectColumn + ", joinTableNameObject: " + JOINS
                + ", canJoinTableNameArray: " + canJoinTableNameArray + "}");
    }

    /**
     * Builds the condition for one param. The query map holds u.f with the given queryType and
     * x.f, whose alias x has no join entry. Param keys use an underscore, so u_f targets field
     * u.f.
     */
    private static String where(String key, String queryType, String value) {
        JSONObject queryMap = new JSONObject().put("u.f", new JSONObject().put("key", "u.f").put("queryType", queryType))
                .put("x.f", new JSONObject().put("key", "x.f").put("queryType", "="));
        return new SQLParserUtil().getValue(queryMap, new JSONObject().put(key, value), "u", new JSONObject(JOINS), new JSONArray(), "1=1");
    }

    /**
     * Cuts from the first newline up to "\nWHERE", which is exactly the join lines, and gives an
     * empty string when the SQL has no joins.
     */
    private static String joins(String sql) {
        return sql.substring(sql.indexOf('\n'), sql.indexOf("\nWHERE"));
    }

    @Test
    void querySqlJoinsFilteredTableAndSorts() {
        // Only d.f_dept_name gets a param, so u.f_age adds no condition and is used only for
        // sorting.
        JSONObject form = form("{'d.f_dept_name': {key: 'd.f_dept_name', queryType: '='}, 'u.f_age': {key: 'u.f_age', queryType: '>'}}", "[]");
        JSONObject result = new SQLParserUtil().getQuerySQL(form, new JSONObject().put("d_f_dept_name", "研发部"), "u_f_age", "descend");
        String where = "\nWHERE 1=1\n\tAND `d`.`f_dept_name` = '研发部'";
        // The sort field and "descend" replace the configured orderBy u.id; the count SQL gets the
        // same join and WHERE but no ORDER BY.
        assertEquals("SELECT u.id FROM t_user u" + JOIN_D + where + "\nORDER BY `u`.`f_age` DESC", result.getString("querySql"));
        assertEquals("SELECT COUNT(*) FROM t_user u" + JOIN_D + where, result.getString("countSql"));
    }

    @Test
    void whereConditionByQueryType() {
        // Each case holds the queryType, the raw value, and the expected text after `u`.`f`, or
        // null when no condition is added. Quotes are doubled, null values become IS NULL or IS
        // NOT NULL, IN accepts a JSON array or comma text, and a date-only BETWEEN bound gets
        // 00:00:00.
        String[][] cases = {
                {"=", "a'b", " = 'a''b'"}, {"!=", "a", " != 'a'"}, {"<", "1", " < '1'"}, {"<=", "1", " <= '1'"},
                {">", "1", " > '1'"}, {">=", "1", " >= '1'"}, {"=", "null", " IS NULL"}, {"!=", "NULL", " IS NOT NULL"},
                {"INNER_LIKE", "a'b", " LIKE '%a''b%'"}, {"LEFT_LIKE", "a", " LIKE '%a'"}, {"RIGHT_LIKE", "a", " LIKE 'a%'"},
                {"IN", "[\"a\",\"b'c\"]", " IN ('a','b''c')"}, {"IN", "1, 2", " IN ('1','2')"}, {"NOT_IN", "O'Brien", " NOT IN ('O''Brien')"},
                {"BETWEEN", "[\"2024-01-01\",\"2024-01-31 08:30:00\"]", " BETWEEN '2024-01-01 00:00:00' AND '2024-01-31 08:30:00'"},
                {"BETWEEN", "[1,\"b'c\"]", " BETWEEN '1' AND 'b''c'"},
                {"=", "全部", null}, {"=", "", null}
        };
        for (String[] c : cases) {
            // The message names the failing case.
            assertEquals(c[2] == null ? "1=1" : "1=1\n\tAND `u`.`f`" + c[2], where("u_f", c[0], c[1]), c[0] + " " + c[1]);
        }
    }

    @Test
    void betweenDatesUseToDateOnOracle() {
        // The previous value is restored in finally, so later tests still see the mysql default;
        // on oracle, BETWEEN dates are wrapped in TO_DATE.
        String previous = System.setProperty("db.type", "oracle");
        try {
            assertEquals("1=1\n\tAND `u`.`f` BETWEEN TO_DATE('2024-01-01 00:00:00', 'yyyy-MM-dd HH24:mi:ss') AND TO_DATE('2024-01-31 00:00:00', 'yyyy-MM-dd HH24:mi:ss')",
                    where("u_f", "BETWEEN", "[\"2024-01-01\",\"2024-01-31\"]"));
        } finally {
            if (previous == null) {
                System.clearProperty("db.type");
            } else {
                System.setProperty("db.type", previous);
            }
        }
    }

    @Test
    void splitsBuiltSql() {
        // The one-argument overload splits SQL that is already built. The test expects tableName
        // to keep the join lines and condition to keep the ORDER BY.
        JSONObject parts = SQLParserUtil.getSingleStyleQuerySQL(new JSONObject()
                .put("querySql", "SELECT u.id, u.f_name FROM t_user u" + JOIN_D + "\nWHERE 1=1\nORDER BY u.id")
                .put("countSql", "SELECT COUNT(*) FROM t_user u\nWHERE 1=1"));
        assertEquals("u.id, u.f_name", parts.getString("items"));
        assertEquals("t_user u" + JOIN_D, parts.getString("tableName"));
        assertEquals("1=1\nORDER BY u.id", parts.getString("condition"));
        assertEquals("COUNT(*)", parts.getString("countItems"));
        assertEquals("t_user u", parts.getString("countTableName"));
        assertEquals("1=1", parts.getString("countCondition"));
    }

    @Test
    void rejectsFieldsItCannotBuild() {
        // u.g is absent from the query map, "LIKE" is not a QueryTypeEnum value, and alias x has
        // no join entry; each case throws with code 400 expected.
        ServiceException e = assertThrows(ServiceException.class, () -> where("u_g", "=", "a"));
        assertEquals("表单字段[u.g]无法生成查询条件，因为没有配置这个字段的相关信息", e.getMessage());
        assertEquals(400, e.getCode());
        e = assertThrows(ServiceException.class, () -> where("u_f", "LIKE", "a"));
        assertEquals("表单字段[u.f]无法生成查询条件，因为配置的查询类型不存在：LIKE", e.getMessage());
        e = assertThrows(ServiceException.class, () -> where("x_f", "=", "a"));
        assertEquals("在组织JOIN表达式时，没有找到关于表别名[x]的JOIN表达式配置信息", e.getMessage());
    }

    @Test
    void joinThroughAnotherJoinBringsItIn() {
        // Filtering only on c must also add d, and add it first, in both the query SQL and the
        // count SQL.
        JSONObject result = new SQLParserUtil().getQuerySQL(form("{'c.f_name': {key: 'c.f_name', queryType: '='}}", "[]"),
                new JSONObject().put("c_f_name", "X"), null, null);
        assertEquals(JOIN_D + JOIN_C, joins(result.getString("querySql")));
        assertEquals(JOIN_D + JOIN_C, joins(result.getString("countSql")));
    }

    @Test
    void countSqlJoinsTheTableAJoinGoesThrough() {
        // Both aliases are listed as shown joins with useJoinByCount false, yet the count SQL is
        // still expected to join them, because the filter on c needs c and c goes through d.
        JSONArray shown = new JSONArray()
                .put(new JSONObject().put("type", "join").put("alias", "d").put("useJoinByCount", false).put("value", JOIN_D.trim()))
                .put(new JSONObject().put("type", "join").put("alias", "c").put("useJoinByCount", false).put("value", JOIN_C.trim()));
        JSONObject result = new SQLParserUtil().getQuerySQL(form("{'c.f_name': {key: 'c.f_name', queryType: '='}}", shown.toString()),
                new JSONObject().put("c_f_name", "X"), null, null);
        assertEquals(JOIN_D + JOIN_C, joins(result.getString("querySql")));
        assertEquals(JOIN_D + JOIN_C, joins(result.getString("countSql")));
    }
}
