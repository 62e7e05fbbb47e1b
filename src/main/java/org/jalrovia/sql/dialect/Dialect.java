package org.jalrovia.sql.dialect;

import org.jalrovia.sql.dsl.statement.Statement;
import org.jalrovia.sql.naming.NamingStrategy;

/**
 * 方言
 */
public interface Dialect {
    /**
     * 翻译语句
     *
     * @param statement 语句
     * @param namingStrategy 命名策略
     * @return sql 和参数
     */
    Translation translateStatement(Statement statement, NamingStrategy namingStrategy);
}
