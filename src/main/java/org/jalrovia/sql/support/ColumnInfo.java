package org.jalrovia.sql.support;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * 实体字段
 *
 * @param name java名
 * @param type 字段类型
 * @param field 字段
 */
public record ColumnInfo(String name, Type type, Field field) {
}
