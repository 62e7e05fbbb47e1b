/*
 * Walks through the API against an H2 in-memory database. It creates a table, inserts rows with
 * and without reading the generated key, and queries as records, single values and a count. It
 * then runs one transaction that commits and one that rolls back, and selects by primary key
 * through the DSL. Every call goes through one DefaultJdbc built on a DataSourceConnectionFactory.
 */
package org.jalrovia.sql.example;

import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.jalrovia.sql.connection.DataSourceConnectionFactory;
import org.jalrovia.sql.dsl.statement.Select;
import org.jalrovia.sql.jdbc.DefaultJdbc;
import org.jalrovia.sql.jdbc.Jdbc;
import org.jalrovia.sql.jdbc.support.JdbcHelper;

/**
 * 示例: H2 内存库上的增删查与事务
 */
public class Example {

    /**
     * 实体
     *
     * @param id 主键
     * @param userName 用户名
     */
    public record UserAccount(Long id, String userName) {
    }

    public static void main(String[] args) {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Outside a transaction each statement closes its own connection, so without this setting
        // the table would vanish between statements.
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        Jdbc jdbc = new DefaultJdbc(new DataSourceConnectionFactory(dataSource));

        jdbc.sql("create table user_account (id bigint auto_increment primary key, user_name varchar(50))").update();
        jdbc.sql("insert into user_account (user_name) values (?)", "ann")
                .update(Long.class, key -> System.out.println("generated key: " + key));
        jdbc.sql("insert into user_account (user_name) values (?), (?)", "bob", "cid").update();

        // The labels ID and USER_NAME become id and userName through the default naming strategy,
        // matching the record's components.
        List<UserAccount> accounts = jdbc.sql("select * from user_account order by id").query(UserAccount.class).list();
        System.out.println("entities: " + accounts);
        System.out.println("names: " + jdbc.sql("select user_name from user_account order by id").query(String.class).list());

        jdbc.tx(() -> jdbc.sql("insert into user_account (user_name) values (?)", "dan").update());
        try {
            jdbc.tx(() -> {
                jdbc.sql("insert into user_account (user_name) values (?)", "eve").update();
                throw new IllegalStateException("rolled back");
            });
        } catch (IllegalStateException e) {
            System.out.println("tx: " + e.getMessage());
        }
        // The rolled-back insert of eve is missing, so this prints 4: ann, bob, cid and dan.
        System.out.println("count after tx: " + jdbc.sql("select count(*) from user_account").query(long.class).first());

        // The primary key column is id, so the dialect builds SELECT * FROM user_account WHERE id
        // = ? with 2, which returns bob.
        UserAccount second = jdbc.sql(new Select(UserAccount.class,
                Map.of(JdbcHelper.getSinglePkColumn(UserAccount.class), 2L))).query(UserAccount.class).first();
        System.out.println("dsl select: " + second);
    }
}
