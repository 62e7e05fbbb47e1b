/*
 * Holds one SQL string and its parameters, and makes each call one run on its Executor, so
 * repeating a call runs the statement again. query wraps a RowMapper in a MappedQuery whose
 * methods read every row, and the update variants collect generated keys as maps.
 */
package org.jalrovia.jdbc;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jalrovia.jdbc.mapper.SingleColumnRowMapper;
import org.jalrovia.jdbc.support.JdbcHelper;
import org.jalrovia.sql.mapper.RowMapper;

public class DefaultSql implements Sql {
    private static final Logger LOGGER = Logger.getLogger(DefaultSql.class.getName());
    private final String sql;
    private final List<Object> params;
    private final Executor executor;

    public DefaultSql(Executor executor, String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
        this.executor = executor;
    }

    @Override
    public void resultSet(Consumer<ResultSet> consumer) {
        executor.executeQuery(sql, params, consumer);
    }

    @Override
    public <T> MappedQuery<T> query(RowMapper<T> rowMapper) {
        return new MappedQuery<>() {

            @Override
            public <C extends Collection<T>> C collection(C collection) {
                return executor.executeQueryCollection(sql, params, rowMapper, collection);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T first() {
                var result = optional();
                if (result.isPresent()) {
                    return result.get();
                }
                // When there is no row or the first value is null, a single-column mapper for a
                // primitive Class returns that type's default instead of null: a one-element int
                // array gives 0, a boolean array gives false.
                if (rowMapper instanceof SingleColumnRowMapper<?> singleColumnRowMapper) {
                    var type = singleColumnRowMapper.getType();
                    if (type instanceof Class<?> clazz) {
                        if (clazz.isPrimitive()) {
                            return (T) Array.get(Array.newInstance(clazz, 1), 0);
                        }
                    }
                }
                return null;
            }
        };
    }

    @Override
    public int update() {
        return executor.executeUpdate(sql, params);
    }

    @Override
    public int update(Consumer<List<Map<String, Object>>> keyConsumer) {
        List<Map<String, Object>> keys = new ArrayList<>();
        // Each generated-key row becomes a map keyed through the naming strategy. keyConsumer is
        // called once, after the update, and gets an empty list when no keys come back.
        int count = executor.executeUpdateAndLoop(sql, params, info -> keys.add(JdbcHelper.resultToMap(info.rs(), executor.configuration().namingStrategy())));
        LOGGER.fine(() -> "generateKeys: " + keys);
        keyConsumer.accept(keys);
        return count;
    }

    @Override
    public <T, R> int update(Class<T> keyClass, BiFunction<List<Map<String, Object>>, Class<T>, R> transform, Consumer<R> keyConsumer) {
        // Delegates to the map-based update, and transform converts the key list using keyClass
        // before keyConsumer receives it.
        return update(keys -> keyConsumer.accept(transform.apply(keys, keyClass)));
    }

}
