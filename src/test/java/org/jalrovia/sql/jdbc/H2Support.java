/*
 * Gives each test a new in-memory H2 database and a Jdbc built on it, with the dept and account
 * tables already created. JUnit runs createDatabase before every test, so insertAccounts can rely
 * on those tables and no data carries over between tests.
 */
package org.jalrovia.sql.jdbc;

import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;
import org.jalrovia.sql.configuration.Configuration;
import org.jalrovia.sql.connection.DataSourceConnectionFactory;
import org.junit.jupiter.api.BeforeEach;

/**
 * 测试基类: 每个测试一个新的 H2 内存库
 */
abstract class H2Support {
    /**
     * Shared by all tests, so incrementAndGet gives test1, test2 and so on, and no two tests open
     * the same named database.
     */
    private static final AtomicInteger DB = new AtomicInteger();
    protected Configuration configuration;
    protected Jdbc jdbc;

    @BeforeEach
    void createDatabase() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY keeps the database while no connection is open between statements.
        dataSource.setURL("jdbc:h2:mem:test" + DB.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        configuration = new Configuration();
        jdbc = new DefaultJdbc(configuration, new DataSourceConnectionFactory(dataSource));
        jdbc.sql("create table dept (id bigint auto_increment primary key, name varchar(50))").update();
        jdbc.sql("create table account (id bigint auto_increment primary key, user_name varchar(50) unique,"
                + " status varchar(20), dept_id bigint, tags varchar(200))").update();
    }

    protected void insertAccounts() {
        jdbc.sql("insert into dept (name) values (?), (?)", "dev", "ops").update();
        // Auto_increment gives dev id 1 and ops id 2, so ann belongs to dept 2 and bob to dept 1;
        // bob's status is lower case on purpose.
        jdbc.sql("insert into account (user_name, status, dept_id) values (?, ?, ?), (?, ?, ?)",
                "ann", "ACTIVE", 2L, "bob", "closed", 1L).update();
    }

    enum Status {
        ACTIVE, CLOSED
    }
}
