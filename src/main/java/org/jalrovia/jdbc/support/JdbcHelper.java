/*
 * Static helpers that move values between Java and JDBC. setPsVal binds a parameter by trying a
 * ColumnMapper registered for the value's exact class, then built-in simple, date/time and
 * big-number types, then an enum's name, and finally the configured serialization mapper as a
 * string. getRsVal reverses this for a column: for a plain class it tries each converter in a
 * fixed order, keeps the first non-null result and otherwise deserializes the column's string. The
 * remaining helpers build ColumnMeta and row maps from result-set metadata, turn generated-key
 * maps into typed keys, filter columns by the names present in value maps and find a class's
 * single primary-key column.
 */
package org.jalrovia.jdbc.support;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.dsl.column.Column;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.mapper.ColumnMapper;
import org.jalrovia.sql.naming.NamingStrategy;
import org.jalrovia.sql.support.ColumnInfo;
import org.jalrovia.sql.support.ColumnMeta;
import org.jalrovia.sql.support.TableInfo;
import org.jalrovia.sql.support.TableInfoCachingHolder;

/**
 * jdbc帮助类
 *
 */
public interface JdbcHelper {

    /**
     * 设置PreparedStatement值 内置支持基本类型以及byte[]等类型 其他类型会通过serializationColumnMapper序列化为字符串
     *
     * @param ps             PreparedStatement
     * @param parameterIndex 参数索引
     * @param val            值
     * @param configuration  配置
     * @param <T>            值类型
     * @throws SQLException 数据库异常
     */
    @SuppressWarnings("unchecked")
    static <T> void setPsVal(final PreparedStatement ps, final int parameterIndex,
                             final T val, Configuration configuration) throws SQLException {
        // The lookup uses the value's exact runtime class, so a registered mapper overrides the
        // built-in handling for that class but is not applied to its subclasses.
        ColumnMapper<T> mapper = (ColumnMapper<T>) configuration.columnMappers().get(val.getClass());
        if (mapper != null) {
            mapper.write(ps, parameterIndex, val);
            return;
        }
        // Each helper returns true once it has bound the value, so the || chain stops at the first
        // group that recognises the type.
        if (!(setPsSimpleVal(ps, parameterIndex, val)
                || setPsDateOrTimeVal(ps, parameterIndex, val)
                || setPsBigNumberVal(ps, parameterIndex, val))) {
            // Enums are stored by constant name, matching getRsEnumVal, which reads them back by
            // name.
            if (val instanceof Enum<?> enumVal) {
                ps.setString(parameterIndex, enumVal.name());
            } else {
                // Without a serialization mapper there is no fallback left, so an unrecognised
                // value type fails here.
                if (configuration.serializationColumnMapper() == null) {
                    throw new HcJdbcException("unsupported value: " + val +
                            ", you can add a ColumnMapper or set serializationColumnMapper in configuration");
                }
                // The serialized form is always bound as a string.
                ps.setString(parameterIndex, configuration.serializationColumnMapper().serialize(val));
            }
        }
    }

    private static <T> boolean setPsSimpleVal(final PreparedStatement ps, final int parameterIndex,
                                              final T val) throws SQLException {
        if (val instanceof Boolean boolVal) {
            ps.setBoolean(parameterIndex, boolVal);
        } else if (val instanceof Byte byteVal) {
            ps.setByte(parameterIndex, byteVal);
        } else if (val instanceof Short shortVal) {
            ps.setShort(parameterIndex, shortVal);
        } else if (val instanceof Integer intVal) {
            ps.setInt(parameterIndex, intVal);
        } else if (val instanceof Long longVal) {
            ps.setLong(parameterIndex, longVal);
        } else if (val instanceof Float floatVal) {
            ps.setFloat(parameterIndex, floatVal);
        } else if (val instanceof Double doubleVal) {
            ps.setDouble(parameterIndex, doubleVal);
        } else if (val instanceof Character || val instanceof String) {
            ps.setString(parameterIndex, val.toString());
        } else if (val instanceof byte[] bytesVal) {
            ps.setBytes(parameterIndex, bytesVal);
        } else {
            return false;
        }
        return true;
    }

    private static <T> boolean setPsDateOrTimeVal(final PreparedStatement ps, final int parameterIndex,
                                                  final T val) throws SQLException {
        Class<?> clazz = val.getClass();
        // These four branches compare exact classes so a java.sql subclass is not caught by the
        // java.util.Date branch; a plain java.util.Date is bound as a Timestamp built from its
        // milliseconds, keeping both date and time.
        if (Date.class.equals(clazz)) {
            ps.setTimestamp(parameterIndex, new Timestamp(((Date) val).getTime()));
        } else if (java.sql.Date.class.equals(clazz)) {
            ps.setDate(parameterIndex, (java.sql.Date) val);
        } else if (Time.class.equals(clazz)) {
            ps.setTime(parameterIndex, (Time) val);
        } else if (Timestamp.class.equals(clazz)) {
            ps.setTimestamp(parameterIndex, (Timestamp) val);
        } else if (val instanceof LocalDateTime localDatetimeVal) {
            ps.setTimestamp(parameterIndex, Timestamp.valueOf(localDatetimeVal));
        } else if (val instanceof LocalDate localDateVal) {
            ps.setDate(parameterIndex, java.sql.Date.valueOf(localDateVal));
        } else if (val instanceof LocalTime localTimeVal) {
            ps.setTime(parameterIndex, Time.valueOf(localTimeVal));
        } else {
            return false;
        }
        return true;
    }

    private static <T> boolean setPsBigNumberVal(final PreparedStatement ps, final int parameterIndex,
                                                 final T val) throws SQLException {
        if (val instanceof BigDecimal bigDecimalVal) {
            ps.setBigDecimal(parameterIndex, bigDecimalVal);
        } else if (val instanceof BigInteger bigIntVal) {
            // BigInteger is widened to a BigDecimal with scale 0, for example 42 becomes 42.
            ps.setBigDecimal(parameterIndex, new BigDecimal(bigIntVal));
        } else {
            return false;
        }
        return true;
    }

    /**
     * 根据指定类型返回结果 支持基本类型及其包装类型以及byte[]等类型 其他类型会通过serializationColumnMapper反序列化
     *
     * @param type          类型
     * @param rs            ResultSet
     * @param columnIndex   列索引
     * @param configuration 配置
     * @param <T>           目标类型
     * @return 结果
     * @throws SQLException 数据库异常
     */
    @SuppressWarnings("unchecked")
    static <T> T getRsVal(Type type, ResultSet rs, int columnIndex, Configuration configuration) throws SQLException {
        // Non-class types, such as List<String>, skip the built-in converters and go straight to
        // deserialization below.
        if (type instanceof Class<?> clazz) {
            ColumnMapper<T> mapper = (ColumnMapper<T>) configuration.columnMappers().get(clazz);
            // A registered mapper is tried first; if it returns null the built-in converters still
            // run.
            Object val = mapper == null ? null : mapper.read(rs, columnIndex);
            val = (val == null && String.class.equals(clazz)) ? rs.getString(columnIndex) : val;
            // Wrappers are tried before primitives because only the wrapper reader turns SQL NULL
            // into null.
            val = (val == null) ? getRsPrimitiveWrapperVal(clazz, rs, columnIndex) : val;
            val = (val == null) ? getRsBigNumberVal(clazz, rs, columnIndex) : val;
            val = (val == null) ? getRsDateOrTimeVal(clazz, rs, columnIndex) : val;
            // For primitive targets a value is always returned, with SQL NULL read as 0, false or
            // (char) 0, so primitives never reach the serialization fallback.
            val = (val == null) ? getRsPrimitiveVal(clazz, rs, columnIndex) : val;
            val = (val == null && clazz.isEnum()) ? getRsEnumVal(clazz, rs.getString(columnIndex)) : val;
            // A NULL binary column becomes an empty array, so byte[] never reaches the
            // serialization fallback either.
            val = (val == null && byte[].class.equals(clazz)) ?
                    Optional.ofNullable(rs.getBytes(columnIndex)).orElse(new byte[0]) : val;
            // Null here means SQL NULL in a recognised column, an enum name with no match or an
            // unrecognised class; all three fall through to deserialization.
            if (val != null) {
                return (T) val;
            }
        }
        if (configuration.serializationColumnMapper() != null) {
            String json = rs.getString(columnIndex);
            // NULL or blank text yields null instead of being passed to the deserializer.
            if (json != null && !json.isBlank()) {
                return (T) configuration.serializationColumnMapper().deserialize(json, type);
            }
        }
        return null;
    }

    private static Object getRsPrimitiveVal(Class<?> clazz, ResultSet rs, int columnIndex) throws SQLException {
        if (boolean.class.equals(clazz)) {
            return rs.getBoolean(columnIndex);
        }
        if (byte.class.equals(clazz)) {
            return rs.getByte(columnIndex);
        }
        if (short.class.equals(clazz)) {
            return rs.getShort(columnIndex);
        }
        if (char.class.equals(clazz)) {
            String str = rs.getString(columnIndex);
            // An empty or NULL string maps to (char) 0 because a primitive char cannot be null.
            return (str == null || str.isEmpty()) ? (char) 0 : str.charAt(0);
        }
        if (int.class.equals(clazz)) {
            return rs.getInt(columnIndex);
        }
        if (long.class.equals(clazz)) {
            return rs.getLong(columnIndex);
        }
        if (float.class.equals(clazz)) {
            return rs.getFloat(columnIndex);
        }
        if (double.class.equals(clazz)) {
            return rs.getDouble(columnIndex);
        }
        return null;
    }

    private static Object getRsPrimitiveWrapperVal(Class<?> clazz, ResultSet rs, int columnIndex) throws SQLException {
        Object val = null;
        if (Boolean.class.equals(clazz)) {
            val = rs.getBoolean(columnIndex);
        } else if (Byte.class.equals(clazz)) {
            val = rs.getByte(columnIndex);
        } else if (Short.class.equals(clazz)) {
            val = rs.getShort(columnIndex);
        } else if (Character.class.equals(clazz)) {
            String str = rs.getString(columnIndex);
            if (str != null && !str.isEmpty()) {
                val = str.charAt(0);
            }
        } else if (Integer.class.equals(clazz)) {
            val = rs.getInt(columnIndex);
        } else if (Long.class.equals(clazz)) {
            val = rs.getLong(columnIndex);
        } else if (Float.class.equals(clazz)) {
            val = rs.getFloat(columnIndex);
        } else if (Double.class.equals(clazz)) {
            val = rs.getDouble(columnIndex);
        }
        // wasNull reports on the read just made, so it must come after the getter; it turns the 0
        // or false that getInt and similar getters return for SQL NULL into null, for example NULL
        // read as Integer gives null, not 0.
        if (val != null && rs.wasNull()) {
            return null;
        }
        return val;
    }

    private static Object getRsDateOrTimeVal(Class<?> clazz, ResultSet rs, int columnIndex) throws SQLException {
        if (java.sql.Date.class.equals(clazz)) {
            return rs.getDate(columnIndex);
        }
        if (Time.class.equals(clazz)) {
            return rs.getTime(columnIndex);
        }
        if (Timestamp.class.equals(clazz)) {
            return rs.getTimestamp(columnIndex);
        }
        // A java.util.Date is built from the timestamp's milliseconds so the time of day is kept;
        // a NULL column leaves the method returning null.
        if (Date.class.equals(clazz)) {
            Timestamp timestamp = rs.getTimestamp(columnIndex);
            if (timestamp != null) {
                return new Date(timestamp.getTime());
            }
        } else if (LocalDateTime.class.equals(clazz)) {
            Timestamp timestamp = rs.getTimestamp(columnIndex);
            if (timestamp != null) {
                return timestamp.toLocalDateTime();
            }
        } else if (LocalDate.class.equals(clazz)) {
            java.sql.Date date = rs.getDate(columnIndex);
            if (date != null) {
                return date.toLocalDate();
            }
        } else if (LocalTime.class.equals(clazz)) {
            Time time = rs.getTime(columnIndex);
            if (time != null) {
                return time.toLocalTime();
            }
        }
        return null;
    }

    private static Object getRsBigNumberVal(Class<?> clazz, ResultSet rs, int columnIndex) throws SQLException {
        if (BigDecimal.class.equals(clazz)) {
            return rs.getBigDecimal(columnIndex);
        }
        if (BigInteger.class.equals(clazz)) {
            BigDecimal bigDecimal = rs.getBigDecimal(columnIndex);
            if (bigDecimal != null) {
                // toBigInteger drops the fraction without rounding, so 12.9 becomes 12.
                return bigDecimal.toBigInteger();
            }
        }
        return null;
    }

    private static Object getRsEnumVal(Class<?> clazz, final String str) {
        if (str == null) {
            return null;
        }
        // Constants are matched by name ignoring case, so "active" finds ACTIVE; the first match
        // in declaration order wins, and no match returns null.
        for (Object t : clazz.getEnumConstants()) {
            Enum<?> e = (Enum<?>) t;
            if (e.name().equalsIgnoreCase(str)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 结果转换为map
     *
     * @param rs             ResultSet
     * @param namingStrategy 命名规范
     * @return map
     */
    static Map<String, Object> resultToMap(ResultSet rs, NamingStrategy namingStrategy) {
        // LinkedHashMap keeps the select order; if two labels map to the same Java name, the later
        // value overwrites the earlier one in the earlier position.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int count = metaData.getColumnCount();
            for (int i = 1; i <= count; i++) {
                // Labels rather than column names are used, so SQL aliases become the keys.
                map.put(namingStrategy.toJavaName(metaData.getColumnLabel(i)), rs.getObject(i));
            }
        } catch (SQLException e) {
            throw new HcSQLException(e);
        }
        return map;
    }

    /**
     * 生成列元信息
     *
     * @param metaData       结果元数据
     * @param namingStrategy 命名规范
     * @return 列元信息
     * @throws SQLException 数据库异常
     */
    static ColumnMeta columnMeta(ResultSetMetaData metaData, final NamingStrategy namingStrategy) throws SQLException {
        final int count = metaData.getColumnCount();
        // Each 1-based index is recorded under both its table and its label, which EntityRowMapper
        // later reads back through getIndex for direct columns and getTable for nested groups.
        ColumnMeta meta = new ColumnMeta(count);
        for (int i = 1; i <= count; i++) {
            String label = namingStrategy.toJavaName(metaData.getColumnLabel(i));
            String table = namingStrategy.toJavaName(metaData.getTableName(i));
            meta.put(table, label, i);
        }
        return meta;
    }

    /**
     * 映射单一主键
     *
     * @param keys     所有key
     * @param keyClass key类型
     * @param <T>      key类型
     * @return key
     */
    static <T> T mappingSingleKey(List<Map<String, Object>> keys, Class<T> keyClass) {
        // Only the first value of the first row's map is used; an empty key list or a null value
        // throws.
        Object key = keys.stream().map(map -> map.values().iterator().next()).findFirst().orElse(null);
        if (key == null) {
            throw new HcJdbcException("can not find key");
        }
        // No numeric conversion is attempted: a Long key requested as Integer.class fails here.
        if (keyClass.isAssignableFrom(key.getClass())) {
            return keyClass.cast(key);
        } else {
            throw new HcJdbcException("key: " + key + " cant not assignable to " + keyClass);
        }
    }

    /**
     * 映射主键列表
     *
     * @param keys     所有key
     * @param keyClass key类型
     * @param <T>      key类型
     * @return key列表
     */
    static <T> List<T> mappingListKey(List<Map<String, Object>> keys, Class<T> keyClass) {
        // Produces one key per row in row order, each taken as that row's first map value.
        return keys.stream().map(map -> {
            Object key = map.values().iterator().next();
            if (key == null) {
                throw new HcJdbcException("some key is null");
            }
            if (!keyClass.isAssignableFrom(key.getClass())) {
                throw new HcJdbcException("key: " + key + " cant not assignable to " + keyClass);
            }
            return keyClass.cast(key);
        }).toList();
    }

    /**
     * 根据值map过滤列
     *
     * @param valueMap   值map
     * @param allColumns 全部列
     * @return 列
     */
    static List<ColumnInfo> getColumnsByValueMap(Map<String, Object> valueMap, List<ColumnInfo> allColumns) {
        if (valueMap.isEmpty() || allColumns.isEmpty()) {
            return Collections.emptyList();
        }
        // The result keeps the order of allColumns, not of the value map.
        return allColumns.stream().filter(col -> valueMap.containsKey(col.name())).toList();
    }

    /**
     * 根据值map list过滤列
     *
     * @param valueMapList 值map list
     * @param allColumns   全部列
     * @return 列
     */
    static List<ColumnInfo> getColumnsByValueMapList(List<Map<String, Object>> valueMapList, List<ColumnInfo> allColumns) {
        if (valueMapList.isEmpty() || allColumns.isEmpty()) {
            return Collections.emptyList();
        }
        // Takes the union of keys over all maps, so a column present in any one map is kept; for
        // maps {a} and {b} with columns a, b, c the result is a, b.
        Set<String> colSet = new LinkedHashSet<>();
        valueMapList.forEach(valueMap -> colSet.addAll(valueMap.keySet()));
        return allColumns.stream().filter(col -> colSet.contains(col.name())).toList();
    }

    /**
     * 查询单个id列
     *
     * @param clazz 类
     * @return {@link Column}
     */
    static Column getSinglePkColumn(Class<?> clazz) {
        TableInfo info = TableInfoCachingHolder.get(clazz);
        // A table with no primary key or a composite key has no single key column and throws.
        if (info.pks().size() == 1) {
            return Column.of(info.pks().get(0).columnInfo());
        }
        throw new HcJdbcException(clazz.getCanonicalName() + " cant not find the one and only primary key");
    }
}
