package com.af.v4.system.common.liuli.config.parser.curd.utils;

/**
 * 查询配置解析工具
 */
public class ConfigUtil {

    /**
     * 把配置中的 表别名.字段名 转为SQL形式：u.f_name 得到 `u`.`f_name`，其余文本不变
     */
    public static String parseKey(String key) {
        // Names already in backquotes are not matched again; a null key throws.
        return key.replaceAll("\\b([A-Za-z_]\\w*)\\.([A-Za-z_]\\w*)\\b", "`$1`.`$2`");
    }
}
