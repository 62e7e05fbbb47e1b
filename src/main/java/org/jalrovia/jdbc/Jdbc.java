/*
 * Turns raw SQL or a DSL Statement into an Sql object and runs work in transactions; the default
 * overloads delegate to the two abstract sql methods and the three-argument tx.
 */
package org.jalrovia.jdbc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.connection.ConnectionFactory;
import org.jalrovia.sql.dialect.Dialect;
import org.jalrovia.sql.dsl.statement.Statement;

/**
 * Jdbc 接口
 *
 */
public interface Jdbc {
    default Sql sql(String sql) {
        return sql(sql, Collections.emptyList());
    }

    default Sql sql(String sql, Object... params) {
        // Arrays.asList wraps the varargs array in a fixed-size list, which is passed on without
        // copying.
        return sql(sql, Arrays.asList(params));
    }

    Sql sql(String sql, List<Object> params);

    Sql sql(Statement statement);

    ConnectionFactory connectionFactory();

    Configuration configuration();

    Dialect dialect();

    /**
     * A null isolation is passed to ConnectionFactory.begin as is. A null rollbackException rolls
     * back on every exception or error.
     */
    void tx(Class<? extends Throwable> rollbackException, Integer isolation, Runnable runnable);

    default void tx(Runnable runnable) {
        tx(null, null, runnable);
    }

    default void tx(Integer isolation, Runnable runnable) {
        tx(null, isolation, runnable);
    }

    default void tx(Class<? extends Throwable> rollbackException, Runnable runnable) {
        tx(rollbackException, null, runnable);
    }
}
