/*
 * Caches one RowMapper per Java type in a static map shared by every caller. get builds a
 * SingleColumnRowMapper for simple classes and for parameterized Collection types, and an
 * EntityRowMapper for other classes. It throws for anything else, such as a parameterized Map or a
 * type variable. Because the method is synchronized, each type's mapper is built and stored at
 * most once.
 */
package org.jalrovia.sql.jdbc.support;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrovia.sql.dsl.support.TypeHelper;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.jdbc.mapper.EntityRowMapper;
import org.jalrovia.sql.jdbc.mapper.SingleColumnRowMapper;
import org.jalrovia.sql.mapper.RowMapper;

/**
 * 缓存
 *
 */
public class RowMapperCachingHolder {
    private static final Map<Type, RowMapper<?>> CACHE = new ConcurrentHashMap<>();

    private RowMapperCachingHolder() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> RowMapper<T> get(Type type) {
        RowMapper<?> cache = CACHE.get(type);
        if (cache == null) {
            if (type instanceof Class<?> clazz) {
                cache = TypeHelper.isSimpleType(clazz) ?
                        new SingleColumnRowMapper<>(type) :
                        new EntityRowMapper<>(clazz);
            } else if (type instanceof ParameterizedType parameterizedType) {
                Type rawType = parameterizedType.getRawType();
                if (rawType instanceof Class<?> rawClass) {
                    // A Collection type is read from a single column, which getRsVal hands to the
                    // serialization mapper because the type is not a Class.
                    if (Collection.class.isAssignableFrom(rawClass)) {
                        cache = new SingleColumnRowMapper<>(type);
                    }
                }
            }

            if (cache == null) {
                throw new HcJdbcException("unsupported type:" + type);
            } else {
                // Only supported types are cached, so an unsupported type throws again on every
                // call.
                CACHE.put(type, cache);
            }
        }

        return (RowMapper<T>) cache;
    }
}
