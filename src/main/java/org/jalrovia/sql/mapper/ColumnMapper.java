package org.jalrovia.sql.mapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 字段映射
 *
 * @param <T> 类型
 */
public interface ColumnMapper<T> {
    /**
     * 写入参数
     *
     * @param ps ps
     * @param index index
     * @param val 值
     * @throws SQLException sql异常
     */
    void write(PreparedStatement ps, int index, T val) throws SQLException;

    /**
     * 读取值
     *
     * @param rs rs
     * @param index index
     * @return 值
     * @throws SQLException sql异常
     */
    T read(ResultSet rs, int index) throws SQLException;
}
