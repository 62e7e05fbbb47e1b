/*
 * Holds the settings that statement execution reads: naming strategy, fetch size, row limit, query
 * timeout, exception translator, serialization mapper, per-type column mappers and listeners. Each
 * setter returns this, so calls chain, as in configuration.maxRows(1). The mapper map and the
 * listener list are returned live, so a caller registers one by calling put or add on them rather
 * than through a setter. listen hands every registered listener, in list order, to one consumer.
 */
package org.jalrovia.sql.configuration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jalrovia.sql.exception.SQLExceptionTranslator;
import org.jalrovia.sql.listener.Listener;
import org.jalrovia.sql.mapper.ColumnMapper;
import org.jalrovia.sql.mapper.SerializationColumnMapper;
import org.jalrovia.sql.naming.DefaultNamingStrategy;
import org.jalrovia.sql.naming.NamingStrategy;

/**
 * 配置
 */
public class Configuration {
    /**
     * The default converts snake_case column labels to camelCase Java names and back. Replacing it
     * changes both query map keys and the table and column names that DSL statements produce.
     */
    private NamingStrategy namingStrategy = new DefaultNamingStrategy();
    // -1 keeps the driver's default
    private int fetchSize = -1;
    /**
     * Follows the same -1 convention as fetchSize. Setting it to 1 makes a query return at most
     * one row, as ConfigurationTest checks.
     */
    private int maxRows = -1;
    private Duration queryTimeout;
    /**
     * Null until set. A translator may itself return null to leave an error untranslated.
     */
    private SQLExceptionTranslator exceptionTranslator;
    private SerializationColumnMapper serializationColumnMapper;
    private final Map<Class<?>, ColumnMapper<?>> columnMappers = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public NamingStrategy namingStrategy() {
        return namingStrategy;
    }

    public Configuration namingStrategy(NamingStrategy namingStrategy) {
        this.namingStrategy = namingStrategy;
        return this;
    }

    public int fetchSize() {
        return fetchSize;
    }

    public Configuration fetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
        return this;
    }

    public int maxRows() {
        return maxRows;
    }

    public Configuration maxRows(int maxRows) {
        this.maxRows = maxRows;
        return this;
    }

    public Duration queryTimeout() {
        return queryTimeout;
    }

    public Configuration queryTimeout(Duration queryTimeout) {
        this.queryTimeout = queryTimeout;
        return this;
    }

    public SQLExceptionTranslator exceptionTranslator() {
        return exceptionTranslator;
    }

    public Configuration exceptionTranslator(SQLExceptionTranslator exceptionTranslator) {
        this.exceptionTranslator = exceptionTranslator;
        return this;
    }

    public SerializationColumnMapper serializationColumnMapper() {
        return serializationColumnMapper;
    }

    public Configuration serializationColumnMapper(SerializationColumnMapper serializationColumnMapper) {
        this.serializationColumnMapper = serializationColumnMapper;
        return this;
    }

    /**
     * 字段映射,按类型注册
     * @return columnMappers
     */
    public Map<Class<?>, ColumnMapper<?>> columnMappers() {
        return columnMappers;
    }

    /**
     * 监听器
     * @return listeners
     */
    public List<Listener> listeners() {
        return listeners;
    }

    /**
     * 通知所有监听器
     * @param consumer consumer
     */
    public void listen(Consumer<Listener> consumer) {
        // Listeners are called in registration order. An exception thrown by one propagates out of
        // forEach, so the later ones are not called.
        listeners.forEach(consumer);
    }
}
