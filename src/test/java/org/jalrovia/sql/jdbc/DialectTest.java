/*
 * Checks that a DSL Select is turned into SQL with bound parameters before it runs, and that a
 * registered Listener sees the statement before translation and the SQL and parameters after. It
 * builds its own user_account table on the base class's fresh database, then checks the mapped
 * row, the event order, a select with no conditions, and the refusal of an unknown Statement.
 */
package org.jalrovia.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrovia.sql.dsl.statement.Select;
import org.jalrovia.sql.dsl.statement.Statement;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.jdbc.support.JdbcHelper;
import org.jalrovia.sql.listener.Listener;
import org.junit.jupiter.api.Test;

/**
 * dsl 语句翻译与执行
 */
class DialectTest extends H2Support {

    record UserAccount(Long id, String userName) {
    }

    @Test
    void selectRunsThroughDialect() {
        jdbc.sql("create table user_account (id bigint primary key, user_name varchar(50))").update();
        jdbc.sql("insert into user_account values (?, ?), (?, ?)", 1L, "ann", 2L, "bob").update();
        List<Object> events = new ArrayList<>();
        // Registered before the query runs, so the events list records every translation of that
        // query.
        configuration.listeners().add(new Listener() {
            @Override
            public void onTranslate(Statement statement) {
                events.add(statement);
            }

            @Override
            public void onTranslateFinish(Statement statement, String sql, List<Object> params) {
                events.add(sql);
                events.add(params);
            }
        });
        Select select = new Select(UserAccount.class, Map.of(JdbcHelper.getSinglePkColumn(UserAccount.class), 2L));
        assertEquals(new UserAccount(2L, "bob"), jdbc.sql(select).query(UserAccount.class).first());
        // The expected list fixes the order: onTranslate fires first, then the single id condition
        // becomes one placeholder with 2L as its only parameter.
        assertEquals(List.of(select, "SELECT * FROM user_account WHERE id = ?", List.of(2L)), events);

        // An empty condition map filters nothing, so both inserted rows come back.
        assertEquals(2, jdbc.sql(new Select(UserAccount.class, Map.of())).query(UserAccount.class).list().size());
        assertThrows(HcJdbcException.class, () -> jdbc.sql(new Statement() {
        }));
    }
}
