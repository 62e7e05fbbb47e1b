/*
 * Maps each row to a single value by converting only its first column to the configured type
 * through JdbcHelper.getRsVal; the row index and column metadata are ignored.
 */
package org.jalrovia.jdbc.mapper;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrovia.jdbc.support.JdbcHelper;
import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnMeta;

/**
 * 单列行映射
 */
public class SingleColumnRowMapper<T> implements RowMapper<T> {

    private final Type type;

    public Type getType() {
        return type;
    }

    public SingleColumnRowMapper(Type type) {
        this.type = type;
    }

    @Override
    public T map(ResultSet rs, int rowIndex, ColumnMeta columnMeta, Configuration configuration) throws SQLException {
        // JDBC columns are 1-based, so 1 is the first selected column; any further columns are
        // never read.
        return JdbcHelper.getRsVal(type, rs, 1, configuration);
    }
}
