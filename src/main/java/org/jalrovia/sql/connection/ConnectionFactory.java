package org.jalrovia.sql.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 连接工厂
 */
public interface ConnectionFactory {
    /**
     * 获取连接,事务中返回事务的连接
     *
     * @return 连接
     * @throws SQLException sql异常
     */
    Connection get() throws SQLException;

    /**
     * 释放连接
     *
     * @param connection 连接,获取失败时为null
     */
    void release(Connection connection);

    /**
     * 开始事务
     *
     * @param isolation 隔离级别,null 为默认
     */
    void begin(Integer isolation);

    /**
     * 提交
     */
    void commit();

    /**
     * 回滚
     */
    void rollback();
}
