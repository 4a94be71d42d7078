/*
 * Resolves the druid database type on every call from the db.type system property, with mysql as
 * the default.
 */
package com.af.v4.system.common.datasource;

import com.alibaba.druid.DbType;

/**
 * 当前使用的数据源信息，数据库类型由系统属性 db.type 指定（druid的DbType名称），未设置时为mysql
 */
public class DynamicDataSource {

    public static DbType getDbType() {
        return DbType.of(System.getProperty("db.type", "mysql"));
    }
}
