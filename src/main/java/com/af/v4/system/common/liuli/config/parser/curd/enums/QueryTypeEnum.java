/*
 * Maps each queryType string from a query config to a constant. Comparison types hold their SQL
 * operator, and the rest hold their own name.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * 表单字段的查询类型，值为查询配置中的queryType
 */
public enum QueryTypeEnum {
    EQUALS("="),
    NO_EQUALS("!="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    INNER_LIKE("INNER_LIKE"),
    LEFT_LIKE("LEFT_LIKE"),
    RIGHT_LIKE("RIGHT_LIKE"),
    IN("IN"),
    NOT_IN("NOT_IN"),
    BETWEEN("BETWEEN");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean is(String value) {
        return toType(value) != null;
    }

    /**
     * Matching is exact and case-sensitive, so "LIKE" or a null value finds nothing and returns
     * null, which is what is() reports as false.
     */
    public static QueryTypeEnum toType(String value) {
        for (QueryTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
