/*
 * Maps each row to one value by converting its first column to the record's type through
 * JdbcHelper.getRsVal, ignoring any other columns and the column metadata.
 */
package org.jalrovia.sql.jdbc.mapper;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnMeta;

/**
 * 单列映射
 */
public record SingleColumnRowMapper<T>(Type type) implements RowMapper<T> {
    @Override
    public T map(ResultSet rs, int rowIndex, ColumnMeta columnMeta, Configuration configuration) throws SQLException {
        return JdbcHelper.getRsVal(type, rs, 1, configuration);
    }
}
