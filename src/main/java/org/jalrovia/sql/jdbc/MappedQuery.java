package org.jalrovia.sql.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * 数据库操作
 *
 * @param <T> 实体
 */
public interface MappedQuery<T> {
    /**
     * 读取list
     *
     * @return 数据
     */
    default List<T> list() {
        // Each call runs the query again and reads every row.
        return collection(new ArrayList<>());
    }

    /**
     * 第一个
     *
     * @return 第一个
     */
    default T first() {
        // Returns null when there are no rows. All rows are still read first.
        return optional().orElse(null);
    }

    /**
     * 获取
     * @param defaultValue defaultValue
     * @return 第一个,没有时返回默认值
     */
    default T first(T defaultValue) {
        // The default is used when the result has no rows or its first value is null.
        return optional().orElse(defaultValue);
    }

    /**
     * 数据流
     *
     * @return stream
     */
    default Stream<T> stream() {
        return list().stream();
    }

    /**
     * 读取set
     * @return set
     */
    default Set<T> set() {
        // LinkedHashSet keeps row order and drops duplicate values.
        return collection(new LinkedHashSet<>());
    }

    /**
     * 可选
     *
     * @return opt
     */
    default Optional<T> optional() {
        // All rows are fetched even though only the first is used. A null first value is empty.
        List<T> list = list();
        return list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
    }

    /**
     * 收集器
     *
     * @param collection collection
     * @param <C>        c
     * @return c
     */
    <C extends Collection<T>> C collection(C collection);
}
