package org.jalrovia.sql.jdbc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.connection.ConnectionFactory;
import org.jalrovia.sql.dialect.Dialect;
import org.jalrovia.sql.dsl.statement.Statement;

/**
 * 操作接口
 */
public interface Jdbc {

    /**
     * 查询
     *
     * @param sql sql
     * @return 查询
     */
    default Sql sql(String sql) {
        // With an empty list no parameters are bound, because execute skips binding when the list
        // is empty.
        return sql(sql, Collections.emptyList());
    }

    /**
     * 查询
     *
     * @param sql sql
     * @param params 参数
     * @return 查询
     */
    default Sql sql(String sql, Object... params) {
        // Arrays.asList gives a fixed-size view backed by the varargs array.
        return sql(sql, Arrays.asList(params));
    }

    /**
     * 查询
     *
     * @param sql sql
     * @param params 参数
     * @return 查询
     */
    Sql sql(String sql, List<Object> params);

    /**
     * 查询
     *
     * @param statement 语句
     * @return 执行
     */
    Sql sql(Statement statement);

    /**
     * 连接
     * @return connectionFactory
     */
    ConnectionFactory connectionFactory();

    /**
     * 配置
     * @return configuration
     */
    Configuration configuration();

    /**
     * 方言
     * @return dialect
     */
    Dialect dialect();

    /**
     * tx
     * @param rollbackException rollbackException
     * @param isolation 隔离级别
     * @param runnable runnable
     */
    void tx(Class<? extends Throwable> rollbackException, Integer isolation, Runnable runnable);

    /**
     * 事务
     * @param runnable 逻辑
     */
    default void tx(Runnable runnable) {
        // Both arguments are null: any Throwable rolls back, and the isolation given to begin is
        // null.
        tx(null, null, runnable);
    }

    /**
     * 事务
     * @param isolation 隔离等级
     * @param runnable 逻辑
     */
    default void tx(Integer isolation, Runnable runnable) {
        // A null rollbackException means any Throwable rolls back.
        tx(null, isolation, runnable);
    }

    /**
     * tx
     * @param rollbackException rollbackException
     * @param runnable runnable
     */
    default void tx(Class<? extends Throwable> rollbackException, Runnable runnable) {
        // A null isolation is passed through to connectionFactory.begin.
        tx(rollbackException, null, runnable);
    }
}
