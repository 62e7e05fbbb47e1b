package org.jalrovia.sql.jdbc;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.jdbc.support.RowMapperCachingHolder;
import org.jalrovia.sql.mapper.RowMapper;

/**
 * sql 查询
 *
 */
public interface Sql {

    /**
     * query
     * @param consumer consumer
     */
    void query(Consumer<ResultSet> consumer);

    /**
     * query
     * @return MappedQuery map
     */
    default MappedQuery<Map<String, Object>> query() {
        // Each row becomes a map keyed through the naming strategy. The row index and column
        // metadata are ignored.
        return query((rs, rowIndex, columnMap, configuration) -> JdbcHelper.resultToMap(rs, configuration.namingStrategy()));
    }

    /**
     * query
     * @param targetClass targetClass
     * @param <T> t
     * @return 结果
     */
    default <T> MappedQuery<T> query(Class<T> targetClass) {
        // The mapper comes from a per-class cache, so it is not rebuilt on every call.
        return query(RowMapperCachingHolder.get(targetClass));
    }

    /**
     * map query
     * @param rowMapper rowMapper 映射
     * @param <T> t
     * @return 映射结果
     */
    <T> MappedQuery<T> query(RowMapper<T> rowMapper);

    /**
     * update
     * @return 更新条数
     */
    int update();

    /**
     * update 自动生成值消费
     * @param keyConsumer keyConsumer
     * @return 更新条数
     */
    int update(Consumer<ResultSet> keyConsumer);

    /**
     * 获得执行id
     *
     * @param keyClass 类
     * @param keyConsumer keyConsumer
     * @param <T> 类型
     * @return 更新条数
     */
    <T> int update(Class<T> keyClass, Consumer<T> keyConsumer);

    /**
     * 获得执行id,批量
     *
     * @param keyClass 类
     * @param keyConsumer keyConsumer
     * @param <T> 类型
     * @return 更新条数
     */
    <T> int updateBatchKey(Class<T> keyClass, Consumer<List<T>> keyConsumer);
}
