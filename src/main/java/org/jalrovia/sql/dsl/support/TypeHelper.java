/*
 * Decides which Java types are read from a single column rather than as an entity: primitives,
 * enums, and a fixed set of boxed, text, numeric, date-time and byte array types.
 */
package org.jalrovia.sql.dsl.support;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.Set;

/**
 * 类型帮助
 */
public interface TypeHelper {
    /**
     * 单列即可读取的类型
     */
    Set<Class<?>> SIMPLE_TYPES = Set.of(Boolean.class, Byte.class, Short.class, Character.class, Integer.class,
            Long.class, Float.class, Double.class, String.class, BigDecimal.class, BigInteger.class, Date.class,
            java.sql.Date.class, Time.class, Timestamp.class, LocalDate.class, LocalDateTime.class, LocalTime.class,
            byte[].class);

    /**
     * 是否简单类型
     *
     * @param clazz 类
     * @return 是否简单类型
     */
    static boolean isSimpleType(Class<?> clazz) {
        // Set lookup is by exact class, so java.sql.Date, Time and Timestamp match only because
        // they are listed beside java.util.Date. An unlisted subclass is not simple.
        return clazz.isPrimitive() || clazz.isEnum() || SIMPLE_TYPES.contains(clazz);
    }
}
