/*
 * Checks each Configuration setting against a live H2 database supplied by H2Support, through its
 * jdbc and configuration fields and its dept and account tables. Each test changes a setting, runs
 * statements and asserts on the rows, exceptions or events that result. The tests cover listener
 * order, exception translation, per-type column mappers, the serialization fallback, the row
 * limit, map keys and name conversion.
 */
package org.jalrovia.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.listener.Listener;
import org.jalrovia.sql.mapper.ColumnMapper;
import org.jalrovia.sql.mapper.SerializationColumnMapper;
import org.jalrovia.sql.naming.DefaultNamingStrategy;
import org.junit.jupiter.api.Test;

/**
 * 配置: 监听、异常转换、字段映射、命名
 */
class ConfigurationTest extends H2Support {

    /**
     * Not a simple type, so it reaches the database only through the ColumnMapper registered in
     * columnMapperWritesAndReadsCallerType.
     */
    record Tag(String text) {
    }

    /**
     * Built through its implicit no-arg constructor, with fields written by reflection. tags keeps
     * its generic type List<String> for the serialization mapper.
     */
    static class Tagged {
        Long id;
        Tag status;
        List<String> tags;
    }

    static class DuplicateException extends RuntimeException {
    }

    @Test
    void listenerSeesEventsInOrder() {
        List<String> events = new ArrayList<>();
        configuration.listeners().add(new Listener() {
            @Override
            public void onTransaction(Integer isolation, Class<? extends Throwable> rollbackException) {
                events.add("transaction");
            }

            @Override
            public void onTransactionFinish(Integer isolation, Class<? extends Throwable> rollbackException, boolean rollback) {
                events.add("transactionFinish:" + rollback);
            }

            @Override
            public void onStart(String sql, List<Object> params) {
                events.add("start");
            }

            @Override
            public void onGetConnection(String sql, List<Object> params, Connection connection) {
                events.add("connection");
            }

            // Inside the anonymous Listener, Type resolves to the inherited Listener.Type rather
            // than the imported java.lang.reflect.Type, so this method overrides onExecute.
            @Override
            public void onExecute(String sql, List<Object> params, Type type) {
                events.add("execute:" + type);
            }

            @Override
            public void onExecuteSuccess(String sql, List<Object> params, Type type) {
                events.add("success");
            }

            @Override
            public void onExecuteException(String sql, List<Object> params, Exception e) {
                events.add("exception");
            }

            @Override
            public void onFinish(String sql, List<Object> params, boolean success) {
                events.add("finish:" + success);
            }
        });
        jdbc.tx(() -> jdbc.sql("insert into dept (name) values (?)", "a").update());
        jdbc.sql("select * from dept").query().list();
        assertThrows(RuntimeException.class, () -> jdbc.sql("select * from missing").query().list());
        // The insert runs between onTransaction and onTransactionFinish, with rollback false
        // because it committed. Each statement's sequence starts with execute before start. The
        // failing query still gets onFinish, with false.
        assertEquals(List.of("transaction", "execute:UPDATE", "start", "connection", "success", "finish:true",
                "transactionFinish:false", "execute:QUERY", "start", "connection", "success", "finish:true",
                "execute:QUERY", "start", "connection", "exception", "finish:false"), events);
    }

    @Test
    void driverErrorIsTranslated() {
        insertAccounts();
        // With no translator set, the driver error comes out as HcSQLException, keeping the
        // SQLException and its state.
        HcSQLException error = assertThrows(HcSQLException.class,
                () -> jdbc.sql("insert into account (user_name) values (?)", "ann").update());
        assertEquals("23505", error.getSqlException().getSQLState());

        List<Object> seen = new ArrayList<>();
        configuration.exceptionTranslator((sql, params, e) -> {
            seen.add(sql);
            seen.addAll(params);
            // Only this state gets a replacement. Any other error returns null and keeps the
            // default handling.
            return "23505".equals(e.getSQLState()) ? new DuplicateException() : null;
        });
        assertThrows(DuplicateException.class, () -> jdbc.sql("insert into account (user_name) values (?)", "ann").update());
        // The translator receives the SQL text and the bound parameters exactly as they were
        // passed to sql.
        assertEquals(List.of("insert into account (user_name) values (?)", "ann"), seen);
        // A null translation keeps the default: a checked SQLException comes wrapped.
        HcJdbcException wrapped = assertThrows(HcJdbcException.class, () -> jdbc.sql("select * from missing").query().list());
        assertInstanceOf(SQLException.class, wrapped.getCause());
    }

    @Test
    void columnMapperWritesAndReadsCallerType() {
        configuration.columnMappers().put(Tag.class, new ColumnMapper<Tag>() {
            @Override
            public void write(PreparedStatement ps, int index, Tag val) throws SQLException {
                ps.setString(index, "tag:" + val.text());
            }

            @Override
            public Tag read(ResultSet rs, int index) throws SQLException {
                // substring(4) drops the four-character "tag:" prefix written above, so "tag:vip"
                // reads back as Tag("vip").
                return new Tag(rs.getString(index).substring(4));
            }
        });
        jdbc.sql("insert into account (user_name, status) values (?, ?)", "ann", new Tag("vip")).update();
        // Reading as String skips the Tag mapper and shows the stored text.
        assertEquals("tag:vip", jdbc.sql("select status from account").query(String.class).first());
        assertEquals(new Tag("vip"), jdbc.sql("select id, status from account").query(Tagged.class).first().status);
    }

    @Test
    void serializationMapperHandlesUnknownTypes() {
        List<String> tags = List.of("a", "b");
        // With no serialization mapper set, a List parameter is rejected with HcJdbcException.
        assertThrows(HcJdbcException.class,
                () -> jdbc.sql("insert into account (user_name, tags) values (?, ?)", "ann", tags).update());

        List<Type> types = new ArrayList<>();
        configuration.serializationColumnMapper(new SerializationColumnMapper() {
            @Override
            public String serialize(Object val) {
                // An unchecked cast: this mapper assumes every value it receives is a
                // List<String>.
                return String.join(",", (List<String>) val);
            }

            @Override
            public Object deserialize(String text, Type type) {
                types.add(type);
                return Arrays.asList(text.split(","));
            }
        });
        jdbc.sql("insert into account (user_name, tags) values (?, ?)", "ann", tags).update();
        assertEquals("a,b", jdbc.sql("select tags from account").query(String.class).first());
        Tagged tagged = jdbc.sql("select id, tags from account").query(Tagged.class).first();
        assertEquals(tags, tagged.tags);
        // deserialize receives the field's generic type, taken from Tagged.tags.
        assertEquals("java.util.List<java.lang.String>", types.get(0).getTypeName());
    }

    @Test
    void maxRowsLimitsRows() {
        insertAccounts();
        configuration.maxRows(1);
        // With maxRows set to 1, list returns a single map even though insertAccounts adds two
        // rows.
        assertEquals(1, jdbc.sql("select * from account").query().list().size());
    }

    @Test
    void queryMapsRowsByJavaNames() {
        insertAccounts();
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("id", 1L);
        expected.put("userName", "ann");
        // The labels ID and USER_NAME become the keys id and userName. Map equality ignores order,
        // so only keys and values are compared.
        assertEquals(List.of(expected), jdbc.sql("select id, user_name from account where id = ?", 1L).query().list());
    }

    @Test
    void defaultNamingStrategy() {
        DefaultNamingStrategy naming = new DefaultNamingStrategy();
        // A name in all capitals is lowered first, so USER_NAME and user_name both give userName,
        // and ID gives id. The mixed-case userId is left as it is.
        assertEquals("userName", naming.toJavaName("USER_NAME"));
        assertEquals("userName", naming.toJavaName("user_name"));
        assertEquals("id", naming.toJavaName("ID"));
        assertEquals("userId", naming.toJavaName("userId"));
        // toDbName puts an underscore before each inner capital and lowers every character.
        assertEquals("user_name", naming.toDbName("userName"));
        assertEquals("user_account", naming.toDbName("UserAccount"));
    }
}
