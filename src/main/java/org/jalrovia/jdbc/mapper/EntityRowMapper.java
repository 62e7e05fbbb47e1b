/*
 * Builds one entity of type T from the current result-set row. The constructor fetches the cached
 * table description for the class once. map walks each declared column, finds its 1-based
 * result-set index by name in ColumnMeta, converts the value with JdbcHelper.getRsVal and hands
 * the name-to-value map to the table's instance function. A column with no direct index is filled
 * from a nested table's column group when one is named after it, and is otherwise set to null.
 */
package org.jalrovia.jdbc.mapper;

import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jalrovia.jdbc.support.JdbcHelper;
import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnInfo;
import org.jalrovia.sql.support.ColumnMeta;
import org.jalrovia.sql.support.TableInfo;
import org.jalrovia.sql.support.TableInfoCachingHolder;

/**
 * 实体类行映射
 *
 */
public class EntityRowMapper<T> implements RowMapper<T> {

    /**
     * 表信息
     */
    private final TableInfo info;

    public EntityRowMapper(Class<T> clazz) {
        this.info = TableInfoCachingHolder.get(clazz);
    }

    @Override
    public T map(ResultSet rs, int rowIndex, ColumnMeta columnMeta, Configuration configuration) {
        // Sized to the column count, since each declared column puts exactly one entry.
        Map<String, Object> values = new HashMap<>(info.columns().size());
        for (ColumnInfo col : info.columns()) {
            Integer index = columnMeta.getIndex(col.name());
            // No result-set column carries this name directly, so the name is tried as the name of
            // a joined table whose columns make up a nested object.
            if (index == null) {
                Map<String, Integer> nestedTableColumnIndexMap = columnMeta.getTable(col.name());
                if (nestedTableColumnIndexMap != null) {
                    values.put(col.name(), nestedTable(nestedTableColumnIndexMap, col.type(), rs, configuration));
                } else {
                    // An explicit null keeps the key present, so the instance function sees every
                    // declared column.
                    values.put(col.name(), null);
                }
                continue;
            }
            try {
                values.put(col.name(), JdbcHelper.getRsVal(col.type(), rs, index, configuration));
            } catch (SQLException e) {
                // A failed read aborts the whole row; the SQLException is rethrown wrapped in
                // HcSQLException.
                throw new HcSQLException(e);
            }
        }
        return info.instanceFunc().apply(values);
    }

    /**
     * 处理嵌套表
     *
     * @param indexMap      列名索引映射
     * @param type          类型
     * @param rs            ResultSet
     * @param configuration 配置
     * @return 类型的值
     */
    private Object nestedTable(Map<String, Integer> indexMap, Type type, ResultSet rs, Configuration configuration) {
        // Only plain classes can be built as nested objects; a parameterized type, or a class with
        // no columns, yields null for the whole field.
        if (type instanceof Class<?> clazz) {
            TableInfo info = TableInfoCachingHolder.get(clazz);
            int count = info.columns().size();
            if (count > 0) {
                Map<String, Object> values = new HashMap<>(count);
                for (ColumnInfo col : info.columns()) {
                    Integer index = indexMap.get(col.name());
                    // Columns of the nested class that the query did not select are left out of
                    // the map, unlike map(), which puts null for them.
                    if (index != null) {
                        try {
                            values.put(col.name(), JdbcHelper.getRsVal(col.type(), rs, index, configuration));
                        } catch (SQLException e) {
                            throw new HcSQLException(e);
                        }
                    }
                }
                return info.instanceFunc().apply(values);
            }
        }
        return null;
    }
}
