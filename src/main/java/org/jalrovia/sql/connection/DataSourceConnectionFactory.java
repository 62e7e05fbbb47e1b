/*
 * Hands out DataSource connections and keeps one per thread for the span of a transaction. begin
 * opens a connection, applies the isolation, turns off auto-commit and stores it in a ThreadLocal.
 * From then on, get on that thread returns it and release leaves it open. commit or rollback must
 * follow begin on the same thread: end takes the connection off the thread, finishes it and closes
 * it. Outside a transaction, each get opens a fresh connection that release closes.
 */
package org.jalrovia.sql.connection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jalrovia.sql.exception.HcSQLException;

/**
 * 基于 DataSource 的连接工厂
 * <p>
 * 事务中的连接按线程持有
 */
public class DataSourceConnectionFactory implements ConnectionFactory {
    private final DataSource dataSource;
    /**
     * Held per thread, so transactions on different threads each keep their own connection.
     */
    private final ThreadLocal<Connection> txConnection = new ThreadLocal<>();

    public DataSourceConnectionFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection get() throws SQLException {
        Connection connection = txConnection.get();
        return connection != null ? connection : dataSource.getConnection();
    }

    @Override
    public void release(Connection connection) {
        // The transaction's connection stays open until commit or rollback.
        if (connection == null || connection == txConnection.get()) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw new HcSQLException(e);
        }
    }

    @Override
    public void begin(Integer isolation) {
        try {
            Connection connection = dataSource.getConnection();
            if (isolation != null) {
                connection.setTransactionIsolation(isolation);
            }
            connection.setAutoCommit(false);
            txConnection.set(connection);
        } catch (SQLException e) {
            throw new HcSQLException(e);
        }
    }

    @Override
    public void commit() {
        end(true);
    }

    @Override
    public void rollback() {
        end(false);
    }

    private void end(boolean commit) {
        Connection connection = txConnection.get();
        // Removed before commit or rollback, so a failure there still leaves no stale connection
        // on the thread. Try-with-resources closes the connection either way.
        txConnection.remove();
        try (connection) {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new HcSQLException(e);
        }
    }
}
