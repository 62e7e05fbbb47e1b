/*
 * Exercises DefaultJdbc on H2. The tests cover binding each kind of parameter, and reading
 * generated keys through typed consumers, raw result sets and KeyHolder. They also cover handing
 * rows to callbacks and the commit and rollback rules of tx. The last test watches onGetConnection
 * to show that a transaction keeps one connection, while plain statements each open and close
 * their own.
 */
package org.jalrovia.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.exception.HcSQLException;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.jdbc.support.KeyHolder;
import org.jalrovia.sql.listener.Listener;
import org.junit.jupiter.api.Test;

/**
 * 执行、主键与事务
 */
class DefaultJdbcTest extends H2Support {

    @Test
    void updateBindsEachKindOfParameter() {
        jdbc.sql("create table kinds (b boolean, i int, l bigint, d double, c char(1), s varchar(10), dt date,"
                + " ts timestamp, dec decimal(10, 2), bin varbinary(4), e varchar(10), n varchar(10))").update();
        // Binds a boolean, int, long, double, char, string, date, timestamp, decimal, byte array,
        // an enum and a null, all into one row.
        int count = jdbc.sql("insert into kinds values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", true, 1, 2L, 1.5d, 'c', "s",
                LocalDate.of(2024, 1, 2), LocalDateTime.of(2024, 1, 2, 3, 4, 5), new BigDecimal("1.25"),
                new byte[]{1, 2}, Status.CLOSED, null).update();
        assertEquals(1, count);
        Map<String, Object> row = jdbc.sql("select * from kinds").query().first();
        // Reading back shows the types H2 returns: char(1) comes back as the String "c", and the
        // date and timestamp as java.sql.Date and Timestamp.
        assertEquals(true, row.get("b"));
        assertEquals(2L, row.get("l"));
        assertEquals("c", row.get("c"));
        assertEquals(java.sql.Date.valueOf("2024-01-02"), row.get("dt"));
        assertEquals(java.sql.Timestamp.valueOf("2024-01-02 03:04:05"), row.get("ts"));
        assertEquals(new BigDecimal("1.25"), row.get("dec"));
        // The enum was stored by its name.
        assertEquals("CLOSED", row.get("e"));
        // containsKey tells a null column apart from a missing key.
        assertTrue(row.containsKey("n") && row.get("n") == null);
    }

    @Test
    void generatedKeysAreRead() {
        List<Long> key = new ArrayList<>();
        jdbc.sql("insert into dept (name) values (?)", "a").update(Long.class, key::add);
        // The first insert into dept gets key 1, handed to the consumer as a Long.
        assertEquals(List.of(1L), key);

        List<Long> keys = new ArrayList<>();
        // One multi-row insert returns the update count 2 and hands over both keys at once,
        // continuing at 2 and 3.
        int count = jdbc.sql("insert into dept (name) values (?), (?)", "b", "c").updateBatchKey(Long.class, keys::addAll);
        assertEquals(2, count);
        assertEquals(List.of(2L, 3L), keys);

        List<Long> raw = new ArrayList<>();
        // The raw consumer gets the generated-key result set with the cursor not yet moved, so it
        // calls next itself.
        jdbc.sql("insert into dept (name) values (?)", "d").update(rs -> {
            try {
                rs.next();
                raw.add(rs.getLong(1));
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        assertEquals(List.of(4L), raw);
    }

    @Test
    void keyHolderConvertsGeneratedKeys() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // KeyHolder has one abstract method, which returns the rows, so a lambda over a list can
        // serve as one. While the list is still empty, key throws.
        KeyHolder holder = () -> rows;
        assertThrows(HcJdbcException.class, holder::key);
        jdbc.sql("insert into dept (name) values (?), (?)", "a", "b").update(rs -> {
            try {
                while (rs.next()) {
                    // Each generated-key row becomes a map keyed by Java name, so ID turns into
                    // id.
                    rows.add(JdbcHelper.resultToMap(rs, configuration.namingStrategy()));
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        // The single-key accessors read the first row: Long 1 becomes int 1 and the string "1".
        assertEquals(Map.of("id", 1L), holder.keys());
        assertEquals(1, holder.intKey());
        assertEquals("1", holder.string());
        assertEquals(List.of(1, 2), holder.intKeyList());
        assertEquals(List.of(1L, 2L), holder.longKeyList());
        List<Object> seen = new ArrayList<>();
        // Asking for int gives Integer 1, while asking for Number gives the stored Long 1
        // unchanged. The list forms cover both rows.
        holder.consumer(int.class, seen::add);
        holder.consumer(Number.class, seen::add);
        holder.listConsumer(String.class, seen::add);
        holder.listConsumer(Number.class, seen::add);
        assertEquals(List.of(1, 1L, List.of("1", "2"), List.of(1L, 2L)), seen);
        // Without parsing, a key is only handed out as a type it is.
        assertThrows(HcJdbcException.class, () -> holder.as(Integer.class));
        assertThrows(HcJdbcException.class, () -> holder.listAs(String.class));
    }

    @Test
    void queryHandsOverRows() {
        insertAccounts();
        List<String> names = new ArrayList<>();
        jdbc.sql("select user_name from account order by id").query(rs -> {
            try {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        });
        assertEquals(List.of("ann", "bob"), names);
        // The row mapper's rowIndex counts from 0.
        assertEquals(List.of("0:ann", "1:bob"), jdbc.sql("select user_name from account order by id")
                .query((rs, rowIndex, meta, conf) -> rowIndex + ":" + rs.getString(1)).list());
    }

    @Test
    void txCommitsOrRollsBack() {
        jdbc.tx(() -> {
            jdbc.sql("insert into dept (name) values (?)", "a").update();
            jdbc.sql("insert into dept (name) values (?)", "b").update();
        });
        assertEquals(2L, count());

        RuntimeException thrown = new IllegalStateException("stop");
        // After c and d are rolled back, the exception is rethrown as the same instance, not
        // wrapped.
        assertSame(thrown, assertThrows(IllegalStateException.class, () -> jdbc.tx(() -> {
            jdbc.sql("insert into dept (name) values (?)", "c").update();
            jdbc.sql("insert into dept (name) values (?)", "d").update();
            throw thrown;
        })));
        assertEquals(2L, count());

        // Only the named exception rolls back; another one commits and still propagates.
        assertThrows(IllegalArgumentException.class, () -> jdbc.tx(IllegalStateException.class, () -> {
            jdbc.sql("insert into dept (name) values (?)", "e").update();
            throw new IllegalArgumentException();
        }));
        // e was committed, raising the count to 3.
        assertEquals(3L, count());
        assertThrows(IllegalStateException.class, () -> jdbc.tx(IllegalStateException.class, () -> {
            jdbc.sql("insert into dept (name) values (?)", "f").update();
            throw new IllegalStateException();
        }));
        // f was rolled back, so the count stays 3.
        assertEquals(3L, count());
        // An Error rolls back too.
        assertThrows(AssertionError.class, () -> jdbc.tx(() -> {
            jdbc.sql("insert into dept (name) values (?)", "g").update();
            throw new AssertionError();
        }));
        // g was undone, so the count stays 3.
        assertEquals(3L, count());
    }

    @Test
    void txHoldsOneConnectionAtTheIsolation() {
        List<Connection> connections = new ArrayList<>();
        configuration.listeners().add(new Listener() {
            @Override
            public void onGetConnection(String sql, List<Object> params, Connection connection) {
                connections.add(connection);
            }
        });
        List<String> isolation = new ArrayList<>();
        jdbc.tx(Connection.TRANSACTION_SERIALIZABLE, () -> {
            isolation.add(jdbc.sql("select isolation_level from information_schema.sessions"
                    + " where session_id = session_id()").query(String.class).first());
            jdbc.sql("insert into dept (name) values (?)", "a").update();
        });
        // The query inside runs on the transaction's connection, which reports the requested
        // isolation level.
        assertEquals(List.of("SERIALIZABLE"), isolation);
        // The select and the insert inside the transaction received the same connection.
        assertSame(connections.get(0), connections.get(1));
        // Outside a transaction each statement gets its own connection, closed after it.
        count();
        count();
        // Two connections come from the transaction, plus one for each count call.
        assertEquals(4, connections.size());
        assertTrue(connections.get(2) != connections.get(3));
        // Every connection is closed afterwards, including the transaction's, which was closed
        // when it committed.
        assertTrue(connections.stream().allMatch(c -> {
            try {
                return c.isClosed();
            } catch (SQLException e) {
                throw new HcSQLException(e);
            }
        }));
    }

    private long count() {
        // A primitive long is accepted as the target type.
        return jdbc.sql("select count(*) from dept").query(long.class).first();
    }
}
