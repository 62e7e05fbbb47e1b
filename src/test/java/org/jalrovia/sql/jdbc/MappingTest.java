/*
 * Checks how query results become Java values: single columns as boxed, primitive, String and enum
 * values, and whole rows as classes or records matched by snake_case column names, with joined
 * columns filling a nested record. It also covers the refusal of an unsupported target type,
 * single primary key lookup, and how JdbcHelper picks entity columns from value maps. Most tests
 * first call insertAccounts from the base class.
 */
package org.jalrovia.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrovia.sql.dsl.column.Column;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.jdbc.support.RowMapperCachingHolder;
import org.jalrovia.sql.support.ColumnInfo;
import org.jalrovia.sql.support.TableInfoCachingHolder;
import org.junit.jupiter.api.Test;

/**
 * 单值与实体映射
 */
class MappingTest extends H2Support {
    /**
     * Never set; it exists only so its generic type, Map<String, Object>, can be read by
     * reflection.
     */
    Map<String, Object> mapField;

    /**
     * Fields are private and have no setters, so mapping fills them directly; dept is only set
     * when a join supplies its columns.
     */
    static class Account {
        private Long id;
        private String userName;
        private Status status;
        private Dept dept;
    }

    /**
     * The primitive id makes a missing id column come out as 0 rather than null.
     */
    record AccountRecord(long id, String userName, Status status) {
    }

    record Dept(Long id, String name) {
    }

    /**
     * Has no id field, and the single primary key lookup on it is expected to throw.
     */
    static class NoKey {
        String name;
    }

    @Test
    void singleValues() {
        insertAccounts();
        MappedQuery<Long> ids = jdbc.sql("select id from account order by id").query(Long.class);
        assertEquals(1L, ids.first());
        assertEquals(List.of(1L, 2L), ids.list());
        assertEquals(Optional.of(1L), ids.optional());
        assertEquals(Set.of("ann", "bob"), jdbc.sql("select user_name from account").query(String.class).set());
        // Enum text is matched by name ignoring case.
        assertEquals(List.of(Status.ACTIVE, Status.CLOSED),
                jdbc.sql("select status from account order by id").query(Status.class).list());
        // No row has id 9, so first() gives null and first("x") gives the default.
        MappedQuery<String> none = jdbc.sql("select user_name from account where id = ?", 9L).query(String.class);
        assertNull(none.first());
        assertEquals("x", none.first("x"));
        // A NULL first value counts as no value.
        MappedQuery<String> tags = jdbc.sql("select tags from account order by id").query(String.class);
        assertEquals(Optional.empty(), tags.optional());
        assertEquals("x", tags.first("x"));
    }

    @Test
    void emptyPrimitiveFirstGivesItsZero() {
        // With no rows, first() for long.class gives 0 instead of a null that would fail to unbox.
        long zero = jdbc.sql("select id from account where 1 = 0").query(long.class).first();
        assertEquals(0L, zero);
        assertFalse(jdbc.sql("select id > 0 from account where 1 = 0").query(boolean.class).first());
    }

    @Test
    void entitiesMapSnakeCaseColumns() {
        insertAccounts();
        // Bob's status is stored as "closed" but still maps to Status.CLOSED.
        Account account = jdbc.sql("select * from account where id = ?", 2L).query(Account.class).first();
        assertEquals(2L, account.id);
        assertEquals("bob", account.userName);
        assertEquals(Status.CLOSED, account.status);
        assertEquals(new AccountRecord(1L, "ann", Status.ACTIVE),
                jdbc.sql("select * from account where id = ?", 1L).query(AccountRecord.class).first());
        // A record component with no column gets null, or zero for a primitive.
        assertEquals(new AccountRecord(0L, "ann", null),
                jdbc.sql("select user_name from account where id = ?", 1L).query(AccountRecord.class).first());
    }

    @Test
    void joinFillsNestedObject() {
        insertAccounts();
        // Both ids are named id: the expected results show the first goes to Account and the
        // second, with name, to Dept; descending order puts bob (dept 1, dev) first.
        List<Account> accounts = jdbc.sql("select a.id, a.user_name, d.id, d.name from account a"
                + " join dept d on a.dept_id = d.id order by a.id desc").query(Account.class).list();
        assertEquals(2L, accounts.get(0).id);
        assertEquals("bob", accounts.get(0).userName);
        assertEquals(new Dept(1L, "dev"), accounts.get(0).dept);
        assertEquals(new Dept(2L, "ops"), accounts.get(1).dept);
    }

    @Test
    void unsupportedTypeIsRefused() throws NoSuchFieldException {
        Type mapType = MappingTest.class.getDeclaredField("mapField").getGenericType();
        assertThrows(HcJdbcException.class, () -> RowMapperCachingHolder.get(mapType));
    }

    @Test
    void singlePrimaryKeyColumn() {
        assertEquals(new Column("id"), JdbcHelper.getSinglePkColumn(Account.class));
        assertThrows(HcJdbcException.class, () -> JdbcHelper.getSinglePkColumn(NoKey.class));
    }

    @Test
    void columnsByValueMapsKeepEntityOrder() {
        // The column list follows the field order id, userName, status, dept.
        List<ColumnInfo> columns = TableInfoCachingHolder.get(Account.class).columns();
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("status", Status.ACTIVE);
        values.put("other", 1);
        values.put("id", 1L);
        // Columns come back in entity order, not map insertion order, and the key other, having no
        // column, is dropped.
        assertEquals(List.of("id", "status"), JdbcHelper.getColumnsByValueMap(values, columns).stream()
                .map(ColumnInfo::name).toList());
        // The list form takes every column that any one map sets.
        assertEquals(List.of("id", "userName", "status"), JdbcHelper.getColumnsByValueMapList(
                List.of(Map.of("status", 1), Map.of("userName", "a", "id", 1L)), columns).stream()
                .map(ColumnInfo::name).toList());
        // Empty input gives an empty list instead of an error.
        assertEquals(List.of(), JdbcHelper.getColumnsByValueMap(Map.of(), columns));
        assertEquals(List.of(), JdbcHelper.getColumnsByValueMapList(List.of(), columns));
    }
}
