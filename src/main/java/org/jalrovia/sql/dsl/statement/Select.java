package org.jalrovia.sql.dsl.statement;

import java.util.Map;

import org.jalrovia.sql.dsl.column.Column;

/**
 * 查询语句
 *
 * @param table 实体类
 * @param where 等值条件
 */
public record Select(Class<?> table, Map<Column, Object> where) implements Statement {
}
