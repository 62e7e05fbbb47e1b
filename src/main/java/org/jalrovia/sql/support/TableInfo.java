/*
 * Holds an entity class's fields and primary key, and builds instances from a map of Java field
 * name to value. Records go through their canonical constructor, with arguments in component
 * order. Other classes need a no-arg constructor, after which each non-null value is written to
 * its field. instanceFunc exposes that builder as a function.
 */
package org.jalrovia.sql.support;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.List;
import java.util.Map;

import org.jalrovia.sql.exception.HcJdbcException;

/**
 * 实体信息
 *
 * @param type 实体类
 * @param columns 字段,按声明顺序
 * @param pks 主键
 */
public record TableInfo(Class<?> type, List<ColumnInfo> columns, List<PrimaryKeyInfo> pks) {
    /**
     * 实例化函数
     * <p>
     * apply 是泛型方法,调用处按需要的类型返回
     */
    public interface InstanceFunc {
        <T> T apply(Map<String, Object> values);
    }

    /**
     * 实例化函数: 字段值 -> 新实例
     * @return 函数
     */
    public InstanceFunc instanceFunc() {
        // The cast inside is unchecked, so asking for the wrong type surfaces as a
        // ClassCastException where the result is assigned.
        return this::newInstance;
    }

    @SuppressWarnings("unchecked")
    private <T> T newInstance(Map<String, Object> values) {
        try {
            if (type.isRecord()) {
                // A record is built through its canonical constructor.
                RecordComponent[] components = type.getRecordComponents();
                Class<?>[] types = new Class<?>[components.length];
                Object[] args = new Object[components.length];
                for (int i = 0; i < components.length; i++) {
                    types[i] = components[i].getType();
                    // Values are looked up by Java name, so the map must hold userName, not
                    // user_name.
                    Object val = values.get(components[i].getName());
                    // A primitive with no value gets its zero value.
                    args[i] = val == null && types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : val;
                }
                Constructor<?> constructor = type.getDeclaredConstructor(types);
                constructor.setAccessible(true);
                return (T) constructor.newInstance(args);
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object instance = constructor.newInstance();
            for (ColumnInfo col : columns) {
                Object val = values.get(col.name());
                // Absent or null values are skipped, leaving whatever the constructor set.
                if (val != null) {
                    col.field().setAccessible(true);
                    col.field().set(instance, val);
                }
            }
            return (T) instance;
        } catch (ReflectiveOperationException e) {
            throw new HcJdbcException("can not create " + type.getName(), e);
        }
    }
}
