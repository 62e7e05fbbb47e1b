package org.jalrovia.sql.dsl.statement;

/**
 * dsl 语句
 */
public interface Statement {
}
