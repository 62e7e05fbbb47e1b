package org.jalrovia.sql.support;

/**
 * 主键
 *
 * @param columnInfo 字段
 */
public record PrimaryKeyInfo(ColumnInfo columnInfo) {
}
