/*
 * Describes a result set's columns and finds the JDBC index that feeds a given entity field.
 */
package org.jalrovia.sql.support;

import java.util.List;

/**
 * 结果集字段元数据
 *
 * @param columns 字段
 */
public record ColumnMeta(List<Column> columns) {
    /**
     * 字段的jdbc下标
     *
     * @param col 实体字段
     * @param table 表名,null 时不限
     * @return 下标,没有时为null
     */
    public Integer getIndex(ColumnInfo col, String table) {
        for (Column column : columns) {
            // An alias takes precedence over the column name, and the match against the Java field
            // name is exact and case-sensitive. The first matching column wins, so passing a table
            // narrows the choice when two tables share a name. Null means no column feeds the
            // field.
            String name = column.alias() != null ? column.alias() : column.column();
            if (name.equals(col.name()) && (table == null || table.equals(column.table()))) {
                return column.index();
            }
        }
        return null;
    }

    /**
     * 结果集字段
     *
     * @param column java名
     * @param alias 别名,没有时为null
     * @param table 表名
     * @param index jdbc下标
     */
    public record Column(String column, String alias, String table, int index) {
    }
}
