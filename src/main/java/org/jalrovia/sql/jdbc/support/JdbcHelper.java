/*
 * Converts between Java values and JDBC. setPsVal binds a parameter by trying these in order: a
 * configured ColumnMapper keyed by the value's class, simple types, date and time types, big
 * numbers, enums by name, and finally the configured serialization mapper. getRsVal reads a column
 * through a similar chain keyed on the requested type, then falls back to deserializing the
 * column's text. The remaining helpers build a name-to-value map or a ColumnMeta from result-set
 * metadata through a NamingStrategy, filter table columns by the keys of value maps, and resolve a
 * class's single primary-key column.
 */
package org.jalrovia.sql.jdbc.support;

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
import java.util.ArrayList;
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
 * 关于jdbc的帮助类
 * <p>
 * 为了方便采用统一处理,如是基本或者包装基本类型等则采用 boolean val true isWasNull() 判断未null
 * <p>
 * 其他类型采用 val null 来判断
 * <p>
 * 如需测试可作为工具使用(get set 等对象)
 */
public interface JdbcHelper {
    /**
     * 设置prepareStatement的值
     *
     * @param ps         ps
     * @param index      index
     * @param val        值
     * @param <T>        类型
     * @param configuration configuration
     * @throws SQLException SQLException
     */
    static <T> void setPsVal(PreparedStatement ps, int index, T val, Configuration configuration) throws SQLException {
        //noinspection unchecked
        ColumnMapper<T> mapper = (ColumnMapper<T>) configuration.columnMappers().get(val.getClass());

        // A registered mapper takes precedence over every built-in conversion for that class.
        if (mapper != null) {
            mapper.write(ps, index, val);
            return;
        }
        // 基本类型
        if (setPsSimpleVal(ps, index, val)) {
            return;
        }
        // 日期时间
        if (setPsDateOrTimeVal(ps, index, val)) {
            return;
        }
        // 大数字
        if (setPsBigNumberVal(ps, index, val)) {
            return;
        }

        // 其他
        if (val instanceof Enum<?> enumVal) {
            // Enums are bound as their constant name, which getRsEnumVal later reads back ignoring
            // case.
            ps.setString(index, enumVal.name());
        } else {
            // Any other type needs the serialization mapper, and its text output is bound as a
            // string. Without a serialization mapper the value cannot be bound and an exception is
            // thrown.
            if (configuration.serializationColumnMapper() == null) {
                throw new HcJdbcException("unsupported value: " + val +
                        ", you can add a ColumnMapper or set serializationColumnMapper in configuration");
            } else {
                ps.setString(index, configuration.serializationColumnMapper().serialize(val));
            }
        }
    }

    /**
     * 设置简单类型
     *
     * @param ps         ps
     * @param index      index
     * @param val        值
     * @param <T>        类型
     * @throws SQLException SQLException
     * @return 是否设置了值
     */
    private static <T> boolean setPsSimpleVal(PreparedStatement ps, int index, T val) throws SQLException {
        if (val instanceof Boolean boolVal) {
            ps.setBoolean(index, boolVal);
        } else if (val instanceof Byte byteVal) {
            ps.setByte(index, byteVal);
        } else if (val instanceof Short shortVal) {
            ps.setShort(index, shortVal);
        } else if (val instanceof Integer intVal) {
            ps.setInt(index, intVal);
        } else if (val instanceof Long longVal) {
            ps.setLong(index, longVal);
        } else if (val instanceof Float floatVal) {
            ps.setFloat(index, floatVal);
        } else if (val instanceof Double doubleVal) {
            ps.setDouble(index, doubleVal);
        } else if (val instanceof Character || val instanceof String) {
            ps.setString(index, val.toString());
        } else if (val instanceof byte[] bytesVal) {
            ps.setBytes(index, bytesVal);
        } else {
            // False sends setPsVal on to the date, big-number and enum checks.
            return false;
        }
        return true;
    }

    /**
     * 设置关于日期后者时间的
     *
     * @param ps    ps
     * @param index index
     * @param val   val
     * @param <T>   T
     * @return 是否设置成功
     * @throws SQLException sql异常
     */
    private static <T> boolean setPsDateOrTimeVal(PreparedStatement ps, int index, T val) throws SQLException {
        Class<?> clazz = val.getClass();
        // java.util.Date is matched by exact class, so its java.sql subclasses fall through to
        // their own branches instead of all being widened to a Timestamp. A plain Date keeps its
        // millisecond time as a Timestamp.
        if (Date.class.equals(clazz)) {
            ps.setTimestamp(index, new Timestamp(((Date) val).getTime()));
        } else if (java.sql.Date.class.equals(clazz)) {
            ps.setDate(index, (java.sql.Date) val);
        } else if (Time.class.equals(clazz)) {
            ps.setTime(index, (Time) val);
        } else if (Timestamp.class.equals(clazz)) {
            ps.setTimestamp(index, (Timestamp) val);
        } else if (val instanceof LocalDateTime localDatetimeVal) {
            // The java.time values are converted to their java.sql counterparts, the reverse of
            // what getRsDateOrTimeVal does on read.
            ps.setTimestamp(index, Timestamp.valueOf(localDatetimeVal));
        } else if (val instanceof LocalDate localDateVal) {
            ps.setDate(index, java.sql.Date.valueOf(localDateVal));
        } else if (val instanceof LocalTime localTimeVal) {
            ps.setTime(index, Time.valueOf(localTimeVal));
        } else {
            return false;
        }
        return true;
    }

    /**
     * 设置大数字的
     *
     * @param ps    ps
     * @param index index
     * @param val   val
     * @param <T>   T
     * @return 是否设置成功
     * @throws SQLException sql异常
     */
    private static <T> boolean setPsBigNumberVal(PreparedStatement ps, int index, T val) throws SQLException {
        if (val instanceof BigDecimal bigDecimalVal) {
            ps.setBigDecimal(index, bigDecimalVal);
        } else if (val instanceof BigInteger bigIntVal) {
            // A BigInteger is bound as a BigDecimal with scale zero, so 12345 is sent as 12345.
            ps.setBigDecimal(index, new BigDecimal(bigIntVal));
        } else {
            return false;
        }
        return true;
    }


    /**
     * 转换
     *
     * @param type          type
     * @param rs            rs
     * @param index         index
     * @param configuration configuration
     * @return T
     * @throws SQLException sql异常
     */
    @SuppressWarnings({"unchecked"})
    static <T> T getRsVal(Type type, ResultSet rs, int index, Configuration configuration) throws SQLException {
        // Only a Class gets the typed chain below. A parameterized type such as List<String> goes
        // straight to deserialization.
        if (type instanceof Class<?> clazz) {
            // 先获取是否有适配器
            ColumnMapper<T> mapper = (ColumnMapper<T>) configuration.columnMappers().get(clazz);
            // A mapper that returns null, for example on SQL NULL, lets the built-in readers try
            // next.
            Object val = mapper == null ? null : mapper.read(rs, index);

            // 几种方式来获取到值
            val = val == null && String.class.equals(clazz) ? rs.getString(index) : val;
            val = val == null ? getRsPrimitiveWrapperVal(clazz, rs, index) : val;
            val = val == null ? getRsBigNumberVal(clazz, rs, index) : val;
            val = val == null ? getRsDateOrTimeVal(clazz, rs, index) : val;
            // For a primitive class this step always yields a boxed value, so SQL NULL becomes 0,
            // false or the char 0, never null.
            val = val == null ? getRsPrimitiveVal(clazz, rs, index) : val;
            val = val == null && clazz.isEnum() ? getRsEnumVal(clazz, rs.getString(index)) : val;
            // byte[] is never returned as null: an SQL NULL becomes an empty array.
            val = val == null && byte[].class.equals(clazz) ? Optional.ofNullable(rs.getBytes(index)).orElse(new byte[0]) : val;

            if (val != null) {
                return (T) val;
            }
        }

        // Reached for non-Class types, for classes no step resolved, and for SQL NULL in nullable
        // types. Null or blank text returns null without calling deserialize.
        if (configuration.serializationColumnMapper() != null) {
            String json = rs.getString(index);
            if (json != null && !json.isBlank()) {
                return (T) configuration.serializationColumnMapper().deserialize(json, type);
            }
        }

        return null;
    }

    /**
     * 获取基本类型的值
     *
     * @param clazz  class
     * @param rs     rs
     * @param index  index
     * @return Object
     * @throws SQLException sql异常
     */
    private static Object getRsPrimitiveVal(Class<?> clazz, ResultSet rs, int index) throws SQLException {
        // Primitive getters return 0 or false for SQL NULL, so no wasNull check is made. A NULL
        // int column therefore yields 0.
        if (boolean.class.equals(clazz)) {
            return rs.getBoolean(index);
        } else if (byte.class.equals(clazz)) {
            return rs.getByte(index);
        } else if (short.class.equals(clazz)) {
            return rs.getShort(index);
        } else if (char.class.equals(clazz)) {
            String str = rs.getString(index);
            // An empty or NULL string yields the char 0; otherwise the first character is used, so
            // "abc" gives 'a'.
            return str == null || str.isEmpty() ? (char) 0 : str.charAt(0);
        } else if (int.class.equals(clazz)) {
            return rs.getInt(index);
        } else if (long.class.equals(clazz)) {
            return rs.getLong(index);
        } else if (float.class.equals(clazz)) {
            return rs.getFloat(index);
        } else if (double.class.equals(clazz)) {
            return rs.getDouble(index);
        }
        return null;
    }

    /**
     * 获取基本包装类型的值
     *
     * @param clazz    class
     * @param rs       rs
     * @param index    index
     * @return Object
     * @throws SQLException sql异常
     */
    private static Object getRsPrimitiveWrapperVal(Class<?> clazz, ResultSet rs, int index) throws SQLException {
        // val stays null for non-wrapper classes and for a NULL or empty Character column, so
        // wasNull is consulted only after a getter has actually run.
        Object val = null;
        if (Boolean.class.equals(clazz)) {
            val = rs.getBoolean(index);
        } else if (Byte.class.equals(clazz)) {
            val = rs.getByte(index);
        } else if (Short.class.equals(clazz)) {
            val = rs.getShort(index);
        } else if (Character.class.equals(clazz)) {
            String str = rs.getString(index);
            if (str != null && !str.isEmpty()) {
                val = str.charAt(0);
            }
        } else if (Integer.class.equals(clazz)) {
            val = rs.getInt(index);
        } else if (Long.class.equals(clazz)) {
            val = rs.getLong(index);
        } else if (Float.class.equals(clazz)) {
            val = rs.getFloat(index);
        } else if (Double.class.equals(clazz)) {
            val = rs.getDouble(index);
        }

        // wasNull reports whether the last read was SQL NULL, turning the getter's 0 or false into
        // null. For Integer, a NULL INT column gives null, while a stored 0 gives 0.
        return val != null && rs.wasNull() ? null : val;
    }

    /**
     * 获取日期或时间类型的
     *
     * @param clazz class
     * @param rs    rs
     * @param index index
     * @return Object
     * @throws SQLException sql异常
     */
    private static Object getRsDateOrTimeVal(Class<?> clazz, ResultSet rs, int index) throws SQLException {
        // Every branch returns null on SQL NULL. java.util.Date and the java.time types are
        // converted from the matching java.sql type.
        if (java.sql.Date.class.equals(clazz)) {
            return rs.getDate(index);
        } else if (Time.class.equals(clazz)) {
            return rs.getTime(index);
        } else if (Timestamp.class.equals(clazz)) {
            return rs.getTimestamp(index);
        } else if (Date.class.equals(clazz)) {
            Timestamp timestamp = rs.getTimestamp(index);
            if (timestamp != null) {
                return new Date(timestamp.getTime());
            }
        } else if (LocalDateTime.class.equals(clazz)) {
            Timestamp timestamp = rs.getTimestamp(index);
            if (timestamp != null) {
                return timestamp.toLocalDateTime();
            }
        } else if (LocalDate.class.equals(clazz)) {
            java.sql.Date date = rs.getDate(index);
            if (date != null) {
                return date.toLocalDate();
            }
        } else if (LocalTime.class.equals(clazz)) {
            Time time = rs.getTime(index);
            if (time != null) {
                return time.toLocalTime();
            }
        }
        return null;
    }

    /**
     * 获取大数字
     *
     * @param clazz class
     * @param rs    rs
     * @param index index
     * @return Object
     * @throws SQLException sql异常
     */
    private static Object getRsBigNumberVal(Class<?> clazz, ResultSet rs, int index) throws SQLException {
        if (BigDecimal.class.equals(clazz)) {
            return rs.getBigDecimal(index);
        } else if (BigInteger.class.equals(clazz)) {
            // toBigInteger drops any fraction, so a stored 12.9 becomes 12.
            BigDecimal bigDecimal = rs.getBigDecimal(index);
            if (bigDecimal != null) {
                return bigDecimal.toBigInteger();
            }
        }
        return null;
    }

    /**
     * 获取枚举的值
     *
     * @param clazz class
     * @param str   str
     * @return Object
     */
    private static Object getRsEnumVal(Class<?> clazz, String str) {
        if (str == null) {
            return null;
        }

        // Constant names are compared ignoring case, so "active" finds ACTIVE. With no match the
        // method returns null, and getRsVal then moves on to its later steps.
        for (Object o : clazz.getEnumConstants()) {
            Enum<?> e = (Enum<?>) o;
            if (e.name().equalsIgnoreCase(str)) {
                return o;
            }
        }

        return null;
    }

    /**
     * ResultSet to Map
     *
     * @param rs             rs
     * @param namingStrategy naming
     * @return Map.
     */
    static Map<String, Object> resultToMap(ResultSet rs, NamingStrategy namingStrategy) {
        // LinkedHashMap keeps the result set's column order. Keys are column labels (the alias
        // when one is given) converted by the naming strategy. A later column whose converted name
        // repeats an earlier one overwrites its value.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            ResultSetMetaData metaData = rs.getMetaData();
            int count = metaData.getColumnCount();
            for (int i = 1; i <= count; i++) {
                // 如果定义了别名则取别名
                map.put(namingStrategy.toJavaName(metaData.getColumnLabel(i)), rs.getObject(i));
            }
            return map;
        } catch (SQLException e) {
            // HcSQLException carries the checked SQLException out unchecked, since this method
            // declares no throws.
            throw new HcSQLException(e);
        }
    }

    /**
     * 获取数据库字段元数据
     *
     * @param metaData       元数据
     * @param namingStrategy naming
     * @return 元数据
     * @throws SQLException sql异常
     */
    static ColumnMeta columnMeta(ResultSetMetaData metaData, NamingStrategy namingStrategy) throws SQLException {
        // JDBC columns are 1-based, and that index is stored in each ColumnMeta.Column for later
        // getRsVal calls.
        int count = metaData.getColumnCount();
        List<ColumnMeta.Column> columns = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            String columnName = metaData.getColumnName(i);
            String columnLabel = metaData.getColumnLabel(i);
            String tableName = metaData.getTableName(i);
            String column = namingStrategy.toJavaName(columnName);
            // alias is set only when the label differs from the name. "SELECT user_name AS name"
            // gives an alias, while an unaliased column gives null.
            String alias = columnName.equals(columnLabel) ? null : namingStrategy.toJavaName(columnLabel);
            String table = namingStrategy.toJavaName(tableName);
            columns.add(new ColumnMeta.Column(column, alias, table, i));
        }
        return new ColumnMeta(columns);
    }

    /**
     * 通过对象获取到字段
     *
     * @param valueMap   valueMap
     * @param allColumns allColumns
     * @return List
     */
    static List<ColumnInfo> getColumnsByValueMap(Map<String, Object> valueMap, List<ColumnInfo> allColumns) {
        // Returns, in table order, the columns that have a key in the map, even when the mapped
        // value is null.
        if (valueMap.isEmpty() || allColumns.isEmpty()) {
            return Collections.emptyList();
        }
        return allColumns.stream()
                .filter(col -> valueMap.containsKey(col.name()))
                .toList();
    }

    /**
     * 通过对象列表获取到字段列表
     *
     * @param valueMapList valueMapList
     * @param allColumns   allColumns
     * @return List
     */
    static List<ColumnInfo> getColumnsByValueMapList(List<Map<String, Object>> valueMapList, List<ColumnInfo> allColumns) {
        if (valueMapList.isEmpty() || allColumns.isEmpty()) {
            return Collections.emptyList();
        }
        // Takes the union of keys across all maps, so a column present in any single map is
        // included for the whole batch.
        Set<String> colSet = new LinkedHashSet<>();
        valueMapList.forEach(valueMap -> colSet.addAll(valueMap.keySet()));
        return allColumns.stream()
                .filter(col -> colSet.contains(col.name()))
                .toList();
    }

    /**
     * 获取对象单主键的 Column
     *
     * @param clazz clazz
     * @return Column
     */
    static Column getSinglePkColumn(Class<?> clazz) {
        TableInfo info = TableInfoCachingHolder.get(clazz);
        // Exactly one primary key is required. A table with none, or with a composite key, throws.
        if (info.pks().size() == 1) {
            return Column.of(info.pks().get(0).columnInfo());
        }
        throw new HcJdbcException(clazz.getCanonicalName() + " cant not find the one and only primary key");
    }
}
