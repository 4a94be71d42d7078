/*
 * Join kinds, each holding the SQL keyword text it is written as; only left outer join is defined.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * JOIN类型
 */
public enum JoinTypeEnum {
    LEFT_OUT_JOIN("LEFT OUTER JOIN");

    private final String value;

    JoinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
