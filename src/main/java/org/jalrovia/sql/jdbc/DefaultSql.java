/*
 * Holds one SQL string with its positional parameters and forwards every query and update to the
 * Executor it was built with. It runs nothing itself. The MappedQuery from query(RowMapper) runs
 * the statement again each time one of its collecting methods is called. The generated-key
 * variants read column 1 of the key result set through JdbcHelper.getRsVal with the executor's
 * configuration.
 */
package org.jalrovia.sql.jdbc;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.jdbc.mapper.SingleColumnRowMapper;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.mapper.RowMapper;

/**
 * 默认实现
 *
 */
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
    public void query(Consumer<ResultSet> consumer) {
        executor.executeQuery(sql, params, consumer);
    }

    @Override
    public <T> MappedQuery<T> query(RowMapper<T> rowMapper) {
        return new MappedQuery<>() {
            @Override
            public <C extends Collection<T>> C collection(C collection) {
                return executor.executeQueryCollection(sql, params, rowMapper, collection);
            }

            @Override
            public T first() {
                // Fetches and maps every row even though only the first one is used.
                List<T> list = list();
                if (!list.isEmpty()) {
                    T t = list.get(0);
                    // A null first value is handled the same way as an empty result.
                    if (t != null) {
                        return t;
                    }
                }
                // 单基本类型 特殊处理
                if (rowMapper instanceof SingleColumnRowMapper<?> singleColumnRowMapper) {
                    // With no non-null first value and a SingleColumnRowMapper, the answer comes
                    // from the mapper's type. For example, type int gives 0 instead of null.
                    @SuppressWarnings("unchecked")
                    T val = (T) getDefaultValue(singleColumnRowMapper.type());
                    return val;
                }
                return null;
            }
        };
    }

    /**
     * A parameterized List gives an empty ArrayList and a parameterized Set gives an empty
     * HashSet. Any other type, including wrapper classes such as Integer, gives null.
     */
    private static Object getDefaultValue(Type type) {
        Object val = null;
        // Each primitive gives its own zero value (0L for long, false for boolean, ...).
        if (type instanceof Class<?> clazz && clazz.isPrimitive()) {
            // 基本类型，返回类型默认值
            val = Array.get(Array.newInstance(clazz, 1), 0);
        } else if (type instanceof ParameterizedType pt && pt.getRawType() instanceof Class<?> clazz) {
            // The raw type is compared exactly, so types such as ArrayList<String> or
            // Collection<String> fall through and give null.
            if (clazz == List.class) {
                val = new ArrayList<>();
            } else if (clazz == Set.class) {
                val = new HashSet<>();
            }
        }
        return val;
    }

    @Override
    public int update() {
        return executor.executeUpdate(sql, params);
    }

    @Override
    public int update(Consumer<ResultSet> keyConsumer) {
        return executor.executeUpdate(sql, params, keyConsumer);
    }

    @Override
    public <T> int update(Class<T> keyClass, Consumer<T> keyConsumer) {
        // Only the first key row is read. If there is no row or the key is null, HcJdbcException
        // is thrown. It is a runtime exception, so execute rethrows it without translation.
        return executor.executeUpdate(sql, params, rs -> {
            try {
                T key = null;
                if (rs.next()) {
                    key = JdbcHelper.getRsVal(keyClass, rs, 1, executor.configuration());
                }
                if (key == null) {
                    throw new HcJdbcException("can not read generated key");
                }
                keyConsumer.accept(key);
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
    }

    @Override
    public <T> int updateBatchKey(Class<T> keyClass, Consumer<List<T>> keyConsumer) {
        List<T> keys = new ArrayList<>();
        // Collects one key per generated-key row, in row order. The first null key aborts the
        // whole call and reports that row's 0-based index.
        int count = executor.executeUpdateAndLoop(sql, params, info -> {
            try {
                T key = JdbcHelper.getRsVal(keyClass, info.rs(), 1, executor.configuration());
                if (key != null) {
                    keys.add(key);
                } else {
                    throw new HcJdbcException("can not read generated key,row:" + info.rowIndex());
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        // The keys are delivered only after the statement has finished and the connection has been
        // released.
        keyConsumer.accept(keys);
        return count;
    }
}
