/*
 * Turns SQL text or DSL statements into prepared statements, runs them on connections from the
 * connection factory, and passes statements, result sets or rows to caller callbacks. Each sql
 * method returns a DefaultSql that calls back into this record as its Executor. The query and
 * update methods all end in execute, which gets a connection, prepares and binds the statement,
 * runs the callback and releases the connection. Checked SQLExceptions raised inside callbacks are
 * wrapped in HcSQLException so they can leave a Consumer, and execute unwraps them again for the
 * configured translator. The configuration's listeners are notified through listen at each stage,
 * from translation and transactions to start, connection, success or exception, and finish.
 */
package org.jalrovia.sql.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.connection.ConnectionFactory;
import org.jalrovia.sql.dialect.DefaultDialect;
import org.jalrovia.sql.dialect.Dialect;
import org.jalrovia.sql.dialect.Translation;
import org.jalrovia.sql.dsl.statement.Statement;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.exception.SQLExceptionTranslator;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.listener.Listener;
import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnMeta;

/**
 * hc sql-dsl 默认实现
 *
 * <p>- 简单轻松的设计,复杂傻瓜化的API <br>
 * - 操作依赖接口,核心功能可覆盖
 *
 * @param configuration 配置
 * @param dialect 翻译方言
 * @param connectionFactory 连接
 */
public record DefaultJdbc(Configuration configuration, Dialect dialect, ConnectionFactory connectionFactory) implements Jdbc, Executor {
    private static final Logger LOGGER = Logger.getLogger(DefaultJdbc.class.getName());

    /**
     * Uses a new Configuration and a DefaultDialect, as the other short constructors do for
     * whichever part they omit.
     */
    public DefaultJdbc(ConnectionFactory connectionFactory) {
        this(new Configuration(), new DefaultDialect(), connectionFactory);
    }

    public DefaultJdbc(Dialect dialect, ConnectionFactory connectionFactory) {
        this(new Configuration(), dialect, connectionFactory);
    }

    public DefaultJdbc(Configuration configuration, ConnectionFactory connectionFactory) {
        this(configuration, new DefaultDialect(), connectionFactory);
    }

    /**
     * Never returns normally: every path throws. The SQLException is taken either from e itself or
     * from inside an HcSQLException, so errors wrapped by callbacks still reach the translator.
     */
    private static void throwRuntimeException(String sql, List<Object> params, Exception e, SQLExceptionTranslator exceptionTranslator) {
        SQLException sqlException = e instanceof SQLException se ? se :
                e instanceof HcSQLException hse ? hse.getSqlException() : null;
        if (sqlException != null && exceptionTranslator != null) {
            RuntimeException re = exceptionTranslator.translate(sql, params, sqlException);
            // A translator that returns null gives the exception back to the default handling
            // below.
            if (re != null) {
                throw re;
            }
        }
        // Runtime exceptions are rethrown unchanged, and checked ones are wrapped in
        // HcJdbcException.
        if (e instanceof RuntimeException re) {
            throw re;
        }
        throw new HcJdbcException(e.getMessage(), e);
    }

    @Override
    public Sql sql(String sql, List<Object> params) {
        return new DefaultSql(this, sql, params);
    }

    @Override
    public Sql sql(Statement statement) {
        LOGGER.finest(() -> "dsl: " + statement);
        configuration().listen(l -> l.onTranslate(statement));
        // Table and column names are produced through the configured naming strategy. The
        // translated params are later bound by position in execute.
        Translation translation = dialect.translateStatement(statement, configuration.namingStrategy());
        String sql = translation.sql();
        List<Object> params = translation.params();
        configuration().listen(l -> l.onTranslateFinish(statement, sql, params));
        return new DefaultSql(this, sql, params);
    }

    /**
     * A null rollbackException means any Throwable rolls back. Otherwise only exceptions
     * assignable to it roll back, and all others commit.
     */
    @Override
    public void tx(Class<? extends Throwable> rollbackException, Integer isolation, Runnable runnable) {
        LOGGER.finest(() -> "transaction begin...");
        configuration().listen(l -> l.onTransaction(isolation, rollbackException));
        // Called before the try block, so if begin throws, neither commit nor rollback runs and
        // onTransactionFinish is not fired.
        connectionFactory.begin(isolation);
        boolean rollback = false;
        try {
            runnable.run();
        } catch (Throwable e) {
            rollback = true;
            if (rollbackException != null && !rollbackException.isAssignableFrom(e.getClass())) {
                LOGGER.info(() -> "transaction don't need rollback");
                rollback = false;
            }
            // The exception is rethrown in every case, and the commit or rollback in finally
            // finishes before the caller sees it.
            throw e;
        } finally {
            // The finally block also runs on normal completion, where rollback stays false and the
            // work is committed.
            if (rollback) {
                LOGGER.info(() -> "transaction rollback...");
                connectionFactory.rollback();
            } else {
                LOGGER.finest(() -> "transaction commit...");
                connectionFactory.commit();
            }
            // The flag is copied into an effectively final local because the listener lambda
            // cannot capture the reassigned variable.
            boolean finalRollback = rollback;
            configuration().listen(l -> l.onTransactionFinish(isolation, rollbackException, finalRollback));
        }
    }

    @Override
    public void execute(String sql, List<Object> params, boolean generateKey, Consumer<PreparedStatement> consumer) {
        LOGGER.fine(() -> "sql: " + sql);
        // params must not be null. Its contents are formatted only when FINEST is enabled.
        if (LOGGER.isLoggable(Level.FINEST) && !params.isEmpty()) {
            LOGGER.finest("params: " + params);
        }
        configuration().listen(l -> l.onStart(sql, params));
        Connection connection = null;
        boolean success = false;
        try {
            // The connection is obtained inside the try block, so a failure here still reaches the
            // exception listener and finally. In that case release is given null.
            connection = connectionFactory.get();
            Connection finalConnection = connection;
            configuration().listen(l -> l.onGetConnection(sql, params, finalConnection));
            // The statement is closed by try-with-resources before finally releases the
            // connection.
            try (PreparedStatement ps = generateKey ? connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql)) {
                // A value of -1 leaves the driver's default in place, and the same applies to
                // maxRows below.
                if (configuration.fetchSize() != -1) {
                    ps.setFetchSize(configuration.fetchSize());
                }
                if (configuration.maxRows() != -1) {
                    ps.setMaxRows(configuration.maxRows());
                }
                if (configuration.queryTimeout() != null) {
                    // setQueryTimeout takes seconds, so the configured timeout is converted to
                    // seconds and narrowed to int.
                    ps.setQueryTimeout((int) configuration.queryTimeout().toSeconds());
                }
                if (!params.isEmpty()) {
                    // JDBC parameter indexes start at 1. index is incremented before use, so the
                    // first param binds to 1, the second to 2, and so on.
                    int index = 0;
                    for (Object param : params) {
                        index++;
                        if (param == null) {
                            // A null param is bound as Types.NULL, and every other param goes
                            // through JdbcHelper.setPsVal with the configuration.
                            ps.setNull(index, Types.NULL);
                        } else {
                            JdbcHelper.setPsVal(ps, index, param, configuration);
                        }
                    }
                }
                // The consumer runs while the statement is still open, so it must finish all work
                // with ps, or any result set from it, before returning.
                consumer.accept(ps);
            }
            success = true;
        } catch (Exception e) {
            configuration().listen(l -> l.onExecuteException(sql, params, e));
            throwRuntimeException(sql, params, e, configuration.exceptionTranslator());
        } finally {
            connectionFactory.release(connection);
            boolean finalSuccess = success;
            // onFinish fires after the connection is released, with success false when the
            // callback or preparation failed.
            configuration().listen(l -> l.onFinish(sql, params, finalSuccess));
        }
    }

    @Override
    public void executeQuery(String sql, List<Object> params, Consumer<ResultSet> consumer) {
        // For a query the listener order is onExecute, then onStart and onGetConnection inside
        // execute, then onExecuteSuccess just before the consumer runs.
        configuration().listen(l -> l.onExecute(sql, params, Listener.Type.QUERY));
        execute(sql, params, ps -> {
            // The result set is closed as soon as the consumer returns, so the consumer must not
            // keep it.
            try (ResultSet rs = ps.executeQuery()) {
                configuration().listen(l -> l.onExecuteSuccess(sql, params, Listener.Type.QUERY));
                consumer.accept(rs);
            } catch (SQLException e) {
                // The checked exception is wrapped so it can leave the Consumer lambda.
                // throwRuntimeException later unwraps it for the translator.
                throw new HcSQLException(e);
            }
        });
    }

    @Override
    public void executeQueryAndLoop(String sql, List<Object> params, Consumer<ResultSetInfo> consumer) {
        executeQuery(sql, params, rs -> {
            try {
                // 解析mapping
                int index = 0;
                // Column metadata is read once per result set and shared by every row.
                ColumnMeta columnMeta = JdbcHelper.columnMeta(rs.getMetaData(), configuration.namingStrategy());
                while (rs.next()) {
                    // rowIndex counts from 0. Each ResultSetInfo holds the same cursor, which
                    // moves on to the next row, so it is only valid during this callback.
                    consumer.accept(new ResultSetInfo(rs, index++, columnMeta));
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
    }

    @Override
    public <C extends Collection<T>, T> C executeQueryCollection(String sql, List<Object> params, RowMapper<T> mapper, C collection) {
        executeQueryAndLoop(sql, params, info -> {
            try {
                // The mapper reads the row the cursor is on, and rows are added in result order.
                collection.add(mapper.map(info.rs(), info.rowIndex(), info.columnMeta(), configuration));
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        // The collection passed in is returned, now holding the mapped rows after whatever it
        // already contained.
        return collection;
    }

    @Override
    public int executeUpdate(String sql, List<Object> params, Consumer<ResultSet> consumer) {
        // An AtomicInteger is used as a mutable holder because the lambda cannot assign to a local
        // variable.
        AtomicInteger count = new AtomicInteger();
        // Passing a consumer is what asks for generated keys. With null the statement is prepared
        // without RETURN_GENERATED_KEYS.
        boolean generateKey = consumer != null;
        Listener.Type type = generateKey ? Listener.Type.UPDATE_WITH_GENERATED : Listener.Type.UPDATE;
        configuration().listen(l -> l.onExecute(sql, params, type));
        execute(sql, params, generateKey, ps -> {
            try {
                count.set(ps.executeUpdate());
                configuration().listen(l -> l.onExecuteSuccess(sql, params, type));
                if (generateKey) {
                    // Keys are read only after executeUpdate succeeds and the success listener has
                    // fired. The key result set is closed when the consumer returns.
                    try (ResultSet rs = ps.getGeneratedKeys()) {
                        consumer.accept(rs);
                    }
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        return count.get();
    }

    @Override
    public int executeUpdateAndLoop(String sql, List<Object> params, Consumer<ResultSetInfo> consumer) {
        // A non-null consumer is always passed, so generated keys are always requested. The loop
        // runs over the key rows, and the method returns the update count.
        return executeUpdate(sql, params, rs -> {
            try {
                // 解析mapping
                ColumnMeta columnMeta = JdbcHelper.columnMeta(rs.getMetaData(), configuration.namingStrategy());
                int index = 0;
                while (rs.next()) {
                    consumer.accept(new ResultSetInfo(rs, index++, columnMeta));
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
    }
}
