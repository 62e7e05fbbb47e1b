/*
 * Returns one RowMapper for each Type, built on first request and reused afterwards. Types that
 * TypeHelper supports get a single-column mapper, other classes get an entity mapper, and
 * parameterized Collection types get a single-column mapper whose value getRsVal deserializes. Any
 * other type throws. get is synchronized, so the check-then-put cannot build two mappers for the
 * same type.
 */
package org.jalrovia.jdbc.support;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrovia.jdbc.mapper.EntityRowMapper;
import org.jalrovia.jdbc.mapper.SingleColumnRowMapper;
import org.jalrovia.sql.dsl.support.TypeHelper;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.mapper.RowMapper;

/**
 * 映射缓存
 *
 */
public class RowMapperCachingHolder {

    private RowMapperCachingHolder() {
    }

    private static final Map<Type, RowMapper<?>> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> RowMapper<T> get(Type type) {
        RowMapper<?> cache = CACHE.get(type);
        if (cache == null) {
            if (type instanceof Class<?> clazz) {
                // Any class that is not a supported simple type is treated as an entity mapped
                // column by column.
                cache = TypeHelper.isSupportType(clazz) ? new SingleColumnRowMapper<>(type) : new EntityRowMapper<>(clazz);
            } else if (type instanceof ParameterizedType parameterizedType) {
                Type rawType = parameterizedType.getRawType();
                if (rawType instanceof Class<?> rawClass && Collection.class.isAssignableFrom(rawClass)) {
                    // For example List<String> maps to a single column; since it is not a Class,
                    // getRsVal hands its string to the serialization mapper.
                    cache = new SingleColumnRowMapper<>(type);
                }
            }
            if (cache == null) {
                throw new HcJdbcException("unsupported type:" + type);
            }
            // Only successful lookups are cached; an unsupported type throws again on every call.
            CACHE.put(type, cache);
        }
        return (RowMapper<T>) cache;
    }
}
