/*
 * Lower-level execution contract that DefaultSql calls into; each method takes SQL with positional
 * params and exposes the statement or result set only to a callback.
 */
package org.jalrovia.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnMeta;

public interface Executor extends Jdbc {
    void execute(String sql, List<Object> params, boolean generateKey, Consumer<PreparedStatement> consumer);

    default void execute(String sql, List<Object> params, Consumer<PreparedStatement> consumer) {
        execute(sql, params, false, consumer);
    }

    void executeQuery(String sql, List<Object> params, Consumer<ResultSet> consumer);

    void executeQueryAndLoop(String sql, List<Object> params, Consumer<ResultSetInfo> consumer);

    <C extends Collection<T>, T> C executeQueryCollection(String sql, List<Object> params, RowMapper<T> mapper, C collection);

    int executeUpdate(String sql, List<Object> params, Consumer<ResultSet> consumer);

    /**
     * A null consumer asks for no generated keys.
     */
    default int executeUpdate(String sql, List<Object> params) {
        return executeUpdate(sql, params, null);
    }

    int executeUpdateAndLoop(String sql, List<Object> params, Consumer<ResultSetInfo> consumer);

    /**
     * rs is the cursor on the current row, valid only during the callback; rowIndex counts from 0.
     */
    record ResultSetInfo(ResultSet rs, int rowIndex, ColumnMeta columnMeta) {
    }
}
