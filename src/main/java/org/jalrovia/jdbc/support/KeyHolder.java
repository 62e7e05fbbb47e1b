/*
 * Gives typed access to generated keys, where keysList is the one abstract method and holds one
 * map per inserted row. The single-key defaults chain keys, then key, then string, then intKey or
 * longKey, always taking the first value of the first row. The list defaults take the first value
 * of every row. consumer and listConsumer choose the conversion from the requested class and pass
 * the result to a callback.
 */
package org.jalrovia.jdbc.support;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jalrovia.sql.exception.HcJdbcException;

/**
 * KeyHolder
 *
 */
public interface KeyHolder {
    /**
     * 所有keyList
     *
     * @return keys
     */
    List<Map<String, Object>> keysList();

    /**
     * get
     *
     * @return key
     */
    default Map<String, Object> keys() {
        List<Map<String, Object>> keysList = keysList();
        if (keysList.isEmpty()) {
            throw new HcJdbcException("no keys found");
        }
        // Only the first row is used; keys from later rows are ignored by the single-key methods.
        return keysList.get(0);
    }

    /**
     * 第一个key
     *
     * @return key
     */
    default Object key() {
        Map<String, Object> map = keys();
        if (map.isEmpty()) {
            throw new HcJdbcException("no key found");
        }
        // "First" follows the map's iteration order, so the chosen key depends on the map
        // implementation that keysList returns.
        return map.values().iterator().next();
    }

    /**
     * toString
     *
     * @return string
     */
    default String string() {
        return key().toString();
    }

    /**
     * key的字符串List
     *
     * @return keys
     */
    default List<String> stringList() {
        // Takes the first value of every row; a row whose first value is null throws from
        // toString.
        return keysList().stream().map(map -> map.values().iterator().next()).map(Object::toString).toList();
    }

    /**
     * int
     *
     * @return int
     */
    default Integer intKey() {
        // Parsing the string form accepts any numeric key type, for example a Long or BigInteger 7
        // becomes Integer 7, but a value outside the int range or non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(string());
    }

    /**
     * 所有的int key
     *
     * @return int keys
     */
    default List<Integer> intKeyList() {
        // Each row's key goes through the same string parsing as intKey, keeping row order.
        return stringList().stream().map(Integer::valueOf).toList();
    }

    /**
     * long
     *
     * @return long
     */
    default Long longKey() {
        return Long.parseLong(string());
    }

    /**
     * 所有的long key
     *
     * @return long keys
     */
    default List<Long> longKeyList() {
        return stringList().stream().map(Long::valueOf).toList();
    }

    /**
     * cast
     *
     * @param clazz 需要转换的类型
     * @param <T>   数据库中的类型
     * @return 转换后的类型
     */
    default <T> T as(Class<T> clazz) {
        Object key = key();
        // Unlike intKey and longKey, no conversion is applied here; the key's runtime class must
        // already fit the requested class.
        if (clazz.isAssignableFrom(key.getClass())) {
            return clazz.cast(key);
        }
        throw new HcJdbcException("key is not assignable from " + clazz.getName());
    }

    /**
     * 获取所有键值列表
     *
     * @param clazz 需要转换的类型
     * @param <T>   数据库中的类型
     * @return 转换后的类型
     */
    default <T> List<T> listAs(Class<T> clazz) {
        return keysList().stream().map(i -> {
            Object key = i.values().iterator().next();
            if (clazz.isAssignableFrom(key.getClass())) {
                return clazz.cast(key);
            }
            throw new HcJdbcException("key is not assignable from " + clazz.getName());
        }).toList();
    }

    /**
     * 拿到单一主键并消费
     *
     * @param clazz    主键类型
     * @param consumer 消费器
     * @param <T>      类型
     */
    @SuppressWarnings("unchecked")
    default <T> void consumer(Class<T> clazz, Consumer<T> consumer) {
        Object key;
        // Primitive and wrapper classes are handled alike and go through string parsing, so
        // int.class delivers an Integer; any other class must be assignable from the key's runtime
        // class.
        if (int.class.equals(clazz) || Integer.class.equals(clazz)) {
            key = intKey();
        } else if (long.class.equals(clazz) || Long.class.equals(clazz)) {
            key = longKey();
        } else if (String.class.equals(clazz)) {
            key = string();
        } else {
            key = as(clazz);
        }
        consumer.accept((T) key);
    }

    /**
     * 拿到单一主键列表并消费
     *
     * @param clazz    主键类型
     * @param consumer 消费器
     * @param <T>      类型
     */
    @SuppressWarnings("unchecked")
    default <T> void listConsumer(Class<T> clazz, Consumer<List<T>> consumer) {
        List<?> keyList;
        // The same class-based choice as consumer, applied to every row's key.
        if (int.class.equals(clazz) || Integer.class.equals(clazz)) {
            keyList = intKeyList();
        } else if (long.class.equals(clazz) || Long.class.equals(clazz)) {
            keyList = longKeyList();
        } else if (String.class.equals(clazz)) {
            keyList = stringList();
        } else {
            keyList = listAs(clazz);
        }
        consumer.accept((List<T>) keyList);
    }
}
