/*
 * Terminal operations for a mapped query, each built on collection, which the implementation fills
 * with every mapped row.
 */
package org.jalrovia.jdbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface MappedQuery<T> {
    default List<T> list() {
        return collection(new ArrayList<>());
    }

    default T first() {
        return optional().orElse(null);
    }

    default T first(T defaultValue) {
        return optional().orElse(defaultValue);
    }

    default Stream<T> stream() {
        // Reads all rows into a list first, so the stream does not read lazily from the result
        // set.
        return list().stream();
    }

    default Set<T> set() {
        // LinkedHashSet keeps row order and drops any row equal to an earlier one.
        return collection(new LinkedHashSet<>());
    }

    default Optional<T> optional() {
        // A null first value is empty.
        List<T> list = list();
        return list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
    }

    <C extends Collection<T>> C collection(C collection);
}
