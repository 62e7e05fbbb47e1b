package org.jalrovia.sql.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.support.ColumnMeta;

/**
 * 行映射
 *
 * @param <T> 类型
 */
@FunctionalInterface
public interface RowMapper<T> {
    /**
     * 映射当前行
     *
     * @param rs rs
     * @param rowIndex 行号,从0开始
     * @param columnMeta 字段
     * @param configuration 配置
     * @return 值
     * @throws SQLException sql异常
     */
    T map(ResultSet rs, int rowIndex, ColumnMeta columnMeta, Configuration configuration) throws SQLException;
}
