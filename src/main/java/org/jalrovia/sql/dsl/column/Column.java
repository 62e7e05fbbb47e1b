/*
 * A DSL column reference by Java field name; of takes the name from entity field metadata.
 */
package org.jalrovia.sql.dsl.column;

import org.jalrovia.sql.support.ColumnInfo;

/**
 * 列
 *
 * @param name java名
 */
public record Column(String name) {
    public static Column of(ColumnInfo columnInfo) {
        return new Column(columnInfo.name());
    }
}
