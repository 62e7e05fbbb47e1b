/*
 * Runs SQL over JDBC: sql builds a DefaultSql bound back to this record, and that object calls the
 * execute methods here. Every query and update goes through execute, which gets a connection from
 * the ConnectionFactory, prepares and binds the statement, passes it to a callback and releases
 * the connection in a finally block. tx wraps a Runnable with begin, then commit or rollback, on
 * the same factory. Configuration listeners are notified at each step, and failures leave as
 * unchecked exceptions through throwRuntimeException.
 */
package org.jalrovia.jdbc;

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

import org.jalrovia.jdbc.support.JdbcHelper;
import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.connection.ConnectionFactory;
import org.jalrovia.sql.dialect.DefaultDialect;
import org.jalrovia.sql.dialect.Dialect;
import org.jalrovia.sql.dialect.Translation;
import org.jalrovia.sql.dsl.statement.Statement;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.exception.SQLExceptionTranslator;
import org.jalrovia.sql.listener.Listener;
import org.jalrovia.sql.mapper.RowMapper;

/**
 * 默认 Jdbc 实现
 *
 */
public record DefaultJdbc(Configuration configuration, Dialect dialect,
                          ConnectionFactory connectionFactory) implements Jdbc, Executor {
    private static final Logger LOGGER = Logger.getLogger(DefaultJdbc.class.getName());

    /**
     * Uses a new Configuration and a DefaultDialect; each of the other two short constructors
     * fills in only the one it lacks.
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
     * Never returns normally. A raw SQLException, or one the callbacks below wrapped in
     * HcSQLException, goes to the translator first. If the translator returns null, a
     * RuntimeException is rethrown as is and anything else is wrapped in HcJdbcException.
     */
    private static void throwRuntimeException(String sql, List<Object> params, Exception e, SQLExceptionTranslator exceptionTranslator) {
        SQLException sqlException = e instanceof SQLException se ? se
                : e instanceof HcSQLException hse ? hse.getSqlException() : null;
        if (sqlException != null && exceptionTranslator != null) {
            RuntimeException re = exceptionTranslator.translate(sql, params, sqlException);
            if (re != null) {
                throw re;
            }
        }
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
        // The dialect renders the DSL tree to SQL text and positional parameters using the
        // configured naming strategy; listeners see the statement before translation and the SQL
        // after.
        Translation translation = dialect.translateStatement(statement, configuration.namingStrategy());
        String sql = translation.sql();
        List<Object> params = translation.params();
        configuration().listen(l -> l.onTranslateFinish(statement, sql, params));
        return new DefaultSql(this, sql, params);
    }

    @Override
    public void tx(Class<? extends Throwable> rollbackException, Integer isolation, Runnable runnable) {
        LOGGER.finest(() -> "transaction begin...");
        configuration().listen(l -> l.onTransaction(isolation, rollbackException));
        // begin is outside the try, so if it throws, the finally block does not run and neither
        // commit nor rollback is attempted.
        connectionFactory.begin(isolation);
        boolean rollback = false;
        try {
            runnable.run();
        } catch (Throwable e) {
            rollback = true;
            // A null rollbackException, or one that is the thrown class or a superclass of it,
            // rolls back. Any other throwable still propagates, but the finally block commits. For
            // example, with IllegalStateException configured, an IllegalArgumentException commits
            // and is rethrown.
            if (rollbackException == null || rollbackException.isAssignableFrom(e.getClass())) {
                throw e;
            } else {
                LOGGER.info(() -> "transaction don't need rollback");
                rollback = false;
                throw e;
            }
        } finally {
            if (rollback) {
                LOGGER.info(() -> "transaction rollback...");
                connectionFactory.rollback();
            } else {
                LOGGER.finest(() -> "transaction commit...");
                connectionFactory.commit();
            }
            boolean finalRollback = rollback;
            configuration().listen(l -> l.onTransactionFinish(isolation, rollbackException, finalRollback));
        }
    }

    @Override
    public void execute(String sql, List<Object> params, boolean generateKey, Consumer<PreparedStatement> consumer) {
        LOGGER.fine(() -> "sql: " + sql);
        if (LOGGER.isLoggable(Level.FINEST) && !params.isEmpty()) {
            LOGGER.finest("params: " + params);
        }
        configuration().listen(l -> l.onStart(sql, params));
        Connection connection = null;
        boolean success = false;
        try {
            // If get throws, control goes straight to the catch block with connection still null,
            // onGetConnection never fires, and release receives null.
            connection = connectionFactory.get();
            Connection finalConnection = connection;
            configuration().listen(l -> l.onGetConnection(sql, params, finalConnection));
            // Generated keys are requested only when the caller asked for them. Try-with-resources
            // closes the statement before the finally block releases the connection.
            try (PreparedStatement ps = generateKey ? connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql)) {
                // -1 means the driver default is kept; the same applies to maxRows below.
                if (configuration.fetchSize() != -1) {
                    ps.setFetchSize(configuration.fetchSize());
                }
                if (configuration.maxRows() != -1) {
                    ps.setMaxRows(configuration.maxRows());
                }
                if (configuration.queryTimeout() != null) {
                    // toSeconds truncates, so 1500 ms becomes 1 second.
                    ps.setQueryTimeout((int) configuration.queryTimeout().toSeconds());
                }
                if (!params.isEmpty()) {
                    // JDBC parameter indexes start at 1, so index is incremented before use and
                    // the first param binds at 1.
                    int index = 0;
                    for (var param : params) {
                        ++index;
                        if (param == null) {
                            // Types.NULL, since the SQL type of a null value is unknown here.
                            ps.setNull(index, Types.NULL);
                            continue;
                        }
                        JdbcHelper.setPsVal(ps, index, param, configuration);
                    }
                }
                // The consumer runs the statement while it is open. It rethrows SQLException as
                // HcSQLException because Consumer cannot throw checked exceptions.
                consumer.accept(ps);
            }
            // Reached only when preparing, binding and the consumer all completed; onFinish
            // reports this flag.
            success = true;
        } catch (Exception e) {
            configuration().listen(l -> l.onExecuteException(sql, params, e));
            throwRuntimeException(sql, params, e, configuration.exceptionTranslator());
        } finally {
            connectionFactory.release(connection);
            boolean finalSuccess = success;
            configuration().listen(l -> l.onFinish(sql, params, finalSuccess));
        }
    }

    @Override
    public void executeQuery(String sql, List<Object> params, Consumer<ResultSet> consumer) {
        // onExecute fires before the onStart in execute, and onExecuteSuccess fires only once
        // executeQuery has returned a ResultSet.
        configuration().listen(l -> l.onExecute(sql, params, Listener.Type.QUERY));
        execute(sql, params, ps -> {
            // The ResultSet closes when the consumer returns, so it must not be kept after the
            // callback.
            try (var rs = ps.executeQuery()) {
                configuration().listen(l -> l.onExecuteSuccess(sql, params, Listener.Type.QUERY));
                consumer.accept(rs);
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
    }

    @Override
    public void executeQueryAndLoop(String sql, List<Object> params, Consumer<Executor.ResultSetInfo> consumer) {
        executeQuery(sql, params, rs -> {
            try {
                int index = 0;
                // Column metadata is read once before the loop and shared by every row; rowIndex
                // counts from 0.
                var columnMeta = JdbcHelper.columnMeta(rs.getMetaData(), configuration.namingStrategy());
                while (rs.next()) {
                    consumer.accept(new Executor.ResultSetInfo(rs, index++, columnMeta));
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
                // Rows are added in result order to the caller's collection, which is also the
                // return value.
                collection.add(mapper.map(info.rs(), info.rowIndex(), info.columnMeta(), configuration));
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        return collection;
    }

    @Override
    public int executeUpdate(String sql, List<Object> params, Consumer<ResultSet> consumer) {
        AtomicInteger count = new AtomicInteger();
        // A null consumer means a plain update with no generated keys. Any consumer turns on
        // RETURN_GENERATED_KEYS and the UPDATE_WITH_GENERATED listener type.
        boolean generateKey = consumer != null;
        Listener.Type type = generateKey ? Listener.Type.UPDATE_WITH_GENERATED : Listener.Type.UPDATE;
        configuration().listen(l -> l.onExecute(sql, params, type));
        execute(sql, params, generateKey, ps -> {
            try {
                count.set(ps.executeUpdate());
                configuration().listen(l -> l.onExecuteSuccess(sql, params, type));
                if (generateKey) {
                    // Keys are read after executeUpdate and closed before the statement.
                    try (var rs = ps.getGeneratedKeys()) {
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
    public int executeUpdateAndLoop(String sql, List<Object> params, Consumer<Executor.ResultSetInfo> consumer) {
        // Always passes a consumer, so generated keys are always requested; each key row is passed
        // on with a 0-based index.
        return executeUpdate(sql, params, rs -> {
            try {
                var columnMeta = JdbcHelper.columnMeta(rs.getMetaData(), configuration.namingStrategy());
                int index = 0;
                while (rs.next()) {
                    consumer.accept(new Executor.ResultSetInfo(rs, index++, columnMeta));
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
    }

}
