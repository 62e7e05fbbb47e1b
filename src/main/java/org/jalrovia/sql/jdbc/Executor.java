/*
 * Sets out the low-level execution steps beneath Sql. Each method takes SQL text with positional
 * parameters and passes the prepared statement, result set or per-row info to a callback while the
 * JDBC resources are still open. It extends Jdbc, so every executor also provides the
 * configuration, dialect and connection factory that callers such as DefaultSql read.
 */
package org.jalrovia.sql.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnMeta;

/**
 * 执行接口
 *
 */
public interface Executor extends Jdbc {
    void execute(String sql, List<Object> params, boolean generateKey, Consumer<PreparedStatement> consumer);

    default void execute(String sql, List<Object> params, Consumer<PreparedStatement> consumer) {
        // Runs without asking the driver for generated keys.
        execute(sql, params, false, consumer);
    }

    void executeQuery(String sql, List<Object> params, Consumer<ResultSet> consumer);

    void executeQueryAndLoop(String sql, List<Object> params, Consumer<ResultSetInfo> consumer);

    <C extends Collection<T>, T> C executeQueryCollection(String sql, List<Object> params, RowMapper<T> mapper, C collection);

    int executeUpdate(String sql, List<Object> params, Consumer<ResultSet> consumer);

    default int executeUpdate(String sql, List<Object> params) {
        // In DefaultJdbc a null consumer means no generated keys are requested, and only the
        // update count is returned.
        return executeUpdate(sql, params, null);
    }

    int executeUpdateAndLoop(String sql, List<Object> params, Consumer<ResultSetInfo> consumer);

    /**
     * 记录数据
     * @param rs rs
     * @param rowIndex rowIndex
     * @param columnMeta 字段
     */
    record ResultSetInfo(ResultSet rs, int rowIndex, ColumnMeta columnMeta) {
    }
}
