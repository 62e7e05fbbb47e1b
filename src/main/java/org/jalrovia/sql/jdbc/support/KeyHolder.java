package org.jalrovia.sql.jdbc.support;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jalrovia.sql.exception.HcJdbcException;

/**
 * 主键获取
 *
 */
public interface KeyHolder {
    /**
     * 主键列表
     * <p>
     * Map字段非固定,需要判断
     *
     * @return Map.
     */
    List<Map<String, Object>> keysList();

    /**
     * 主键
     *
     * @return Map.
     */
    default Map<String, Object> keys() {
        // Only the first row's keys are returned; later rows are ignored.
        List<Map<String, Object>> keysList = keysList();
        if (keysList.isEmpty()) {
            throw new HcJdbcException("no keys found");
        }

        return keysList.get(0);
    }

    /**
     * 主键
     *
     * @return Object.
     */
    default Object key() {
        Map<String, Object> map = keys();
        if (map.isEmpty()) {
            throw new HcJdbcException("no key found");
        }

        // With several generated columns, the value returned is whichever one the map iterates
        // first.
        return map.values().iterator().next();
    }


    /**
     * 主键
     *
     * @return String.
     */
    default String string() {
        return key().toString();
    }

    /**
     * 主键
     *
     * @return List.
     */
    default List<String> stringList() {
        // Takes one value per row. An empty row map makes next() throw NoSuchElementException.
        return keysList().stream().map(map -> map.values().iterator().next()).map(Object::toString).toList();
    }

    /**
     * 主键
     *
     * @return int.
     */
    default Integer intKey() {
        // This goes through the text form, so a Long or BigInteger key of 5 also yields 5.
        // Non-numeric text throws NumberFormatException.
        return Integer.parseInt(string());
    }

    /**
     * 主键
     *
     * @return List.
     */
    default List<Integer> intKeyList() {
        return stringList().stream().map(Integer::valueOf).toList();
    }

    /**
     * 主键
     *
     * @return long.
     */
    default Long longKey() {
        return Long.parseLong(string());
    }

    /**
     * 主键
     *
     * @return List.
     */
    default List<Long> longKeyList() {
        return stringList().stream().map(Long::valueOf).toList();
    }

    /**
     * 主键
     *
     * @param clazz 主键类型
     * @param <T>   T
     * @return T
     */
    default <T> T as(Class<T> clazz) {
        Object key = key();
        // This checks the runtime class, so a primitive class such as int.class never matches
        // here. consumer() handles int and long by parsing instead.
        if (clazz.isAssignableFrom(key.getClass())) {
            return clazz.cast(key);
        } else {
            throw new HcJdbcException("key is not assignable from " + clazz.getName());
        }
    }

    /**
     * 主键
     *
     * @param clazz 主键类型
     * @param <T>   T
     * @return List
     */
    default <T> List<T> listAs(Class<T> clazz) {
        return keysList().stream().map(map -> map.values().iterator().next()).map(key -> {
            if (clazz.isAssignableFrom(key.getClass())) {
                return clazz.cast(key);
            } else {
                throw new HcJdbcException("key is not assignable from " + clazz.getName());
            }
        }).toList();
    }

    /**
     * 主键消费
     *
     * @param clazz    主键类型
     * @param consumer 消费
     * @param <T>      T
     */
    default <T> void consumer(Class<T> clazz, Consumer<T> consumer) {
        Object key;

        // Integer, Long and String targets are converted by parsing, so the key's own type need
        // not match. Other types must be assignable.
        if (int.class.equals(clazz) || Integer.class.equals(clazz)) {
            key = intKey();
        } else if (long.class.equals(clazz) || Long.class.equals(clazz)) {
            key = longKey();
        } else if (String.class.equals(clazz)) {
            key = string();
        } else {
            key = as(clazz);
        }
        //noinspection unchecked
        consumer.accept((T) key);
    }

    /**
     * 主键消费
     *
     * @param clazz    主键类型
     * @param consumer 消费
     * @param <T>      T
     */
    default <T> void listConsumer(Class<T> clazz, Consumer<List<T>> consumer) {
        List<?> list;

        if (int.class.equals(clazz) || Integer.class.equals(clazz)) {
            list = intKeyList();
        } else if (long.class.equals(clazz) || Long.class.equals(clazz)) {
            list = longKeyList();
        } else if (String.class.equals(clazz)) {
            list = stringList();
        } else {
            list = listAs(clazz);
        }
        //noinspection unchecked
        consumer.accept((List<T>) list);
    }
}
