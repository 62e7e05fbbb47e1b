/*
 * Turns one result-set row into an entity. The constructor looks up the cached table description
 * for the class. Each map call walks that table's columns and reads every column the row holds
 * through JdbcHelper.getRsVal. It then hands the resulting column-name-to-value map to the table's
 * instance function. A column missing from the row whose field type is not simple is filled by
 * reading a nested entity from the same row, with the column's name as the table qualifier.
 */
package org.jalrovia.sql.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.dsl.support.TypeHelper;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.mapper.RowMapper;
import org.jalrovia.sql.support.ColumnInfo;
import org.jalrovia.sql.support.ColumnMeta;
import org.jalrovia.sql.support.TableInfo;
import org.jalrovia.sql.support.TableInfoCachingHolder;

/**
 * 实体映射
 * <p> 对于有主外键关联的对象字段不支持去循环嵌套获取,对于无限循环获取无法处理(无限循环依赖的对象) 如: 电影->演员->电影[关联]->演员[关联]->...
 * <p> 需要的话可以自己开发
 *
 */
public class EntityRowMapper<T> implements RowMapper<T> {
    private final TableInfo info;

    public EntityRowMapper(Class<T> clazz) {
        info = TableInfoCachingHolder.get(clazz);
    }

    @Override
    public T map(ResultSet rs, int rowIndex, ColumnMeta columnMeta, Configuration configuration) {
        // Top-level columns are matched with a null table qualifier. Nested reads below pass the
        // owning field's name instead.
        return readValue(columnMeta, info, null, rs, configuration);
    }

    private T readValue(ColumnMeta columnMeta, TableInfo tableInfo, String table, ResultSet rs, Configuration configuration) {
        int count = tableInfo.columns().size();
        if (count > 0) {
            Map<String, Object> values = new HashMap<>(count);
            for (ColumnInfo col : tableInfo.columns()) {
                // A null index means the row carries no column for this field under the current
                // qualifier.
                Integer index = columnMeta.getIndex(col, table);
                if (index != null) {
                    try {
                        values.put(col.name(), JdbcHelper.getRsVal(col.type(), rs, index, configuration));
                    } catch (SQLException e) {
                        // The checked SQLException is wrapped so that map can keep RowMapper's
                        // signature.
                        throw new HcSQLException(e);
                    }
                } else {
                    Class<?> clazz = col.field().getType();
                    // 如果是简单类型的话没有值那就没有值
                    if (!TypeHelper.isSimpleType(clazz)) {
                        // The nested entity's columns are looked up with this field's name as
                        // qualifier. A nested type with no columns puts null into the map.
                        values.put(col.name(), readValue(columnMeta, TableInfoCachingHolder.get(clazz), col.name(), rs, configuration));
                    }
                }
            }
            return tableInfo.instanceFunc().apply(values);
        }
        return null;
    }
}
