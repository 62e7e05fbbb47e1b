/*
 * Builds each entity's TableInfo on first request and keeps it in a static map that is never
 * cleared. computeIfAbsent on a ConcurrentHashMap makes the build atomic per class, so concurrent
 * callers get the same instance.
 */
package org.jalrovia.sql.support;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实体信息缓存
 */
public class TableInfoCachingHolder {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    private TableInfoCachingHolder() {
    }

    public static TableInfo get(Class<?> clazz) {
        return CACHE.computeIfAbsent(clazz, TableInfoCachingHolder::build);
    }

    private static TableInfo build(Class<?> clazz) {
        List<ColumnInfo> columns = new ArrayList<>();
        // Only fields declared on the class itself are read, so inherited fields never appear.
        // Static and transient fields are skipped.
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                // The generic type is kept so that a List<String> field reaches a deserializer as
                // java.util.List<java.lang.String>, as ConfigurationTest asserts.
                columns.add(new ColumnInfo(field.getName(), field.getGenericType(), field));
            }
        }
        // The field named id is the primary key.
        List<PrimaryKeyInfo> pks = columns.stream()
                .filter(col -> "id".equals(col.name()))
                .map(PrimaryKeyInfo::new)
                .toList();
        // pks has one entry when a field is named exactly id and is empty otherwise. The column
        // list is copied to an unmodifiable list, since the cached instance is shared.
        return new TableInfo(clazz, List.copyOf(columns), pks);
    }
}
