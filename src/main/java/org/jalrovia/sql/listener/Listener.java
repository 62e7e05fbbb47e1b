/*
 * Callback hooks around translation, transactions and statement execution. Every method has an
 * empty default, so an implementation overrides only the events it needs. ConfigurationTest
 * records the order for one statement as onExecute, onStart, onGetConnection, then
 * onExecuteSuccess or onExecuteException, then onFinish with the success flag. onTransaction and
 * onTransactionFinish enclose a transaction's statements.
 */
package org.jalrovia.sql.listener;

import java.sql.Connection;
import java.util.List;

import org.jalrovia.sql.dsl.statement.Statement;

/**
 * 执行监听
 */
public interface Listener {
    /**
     * 执行类型
     */
    enum Type {
        QUERY, UPDATE, UPDATE_WITH_GENERATED
    }

    /** 翻译前 */
    default void onTranslate(Statement statement) {
    }

    /** 翻译后 */
    default void onTranslateFinish(Statement statement, String sql, List<Object> params) {
    }

    /** 事务开始 */
    default void onTransaction(Integer isolation, Class<? extends Throwable> rollbackException) {
    }

    /** 事务结束 */
    default void onTransactionFinish(Integer isolation, Class<? extends Throwable> rollbackException, boolean rollback) {
    }

    /** 执行开始 */
    default void onStart(String sql, List<Object> params) {
    }

    /** 获取连接后 */
    default void onGetConnection(String sql, List<Object> params, Connection connection) {
    }

    /** 执行前 */
    default void onExecute(String sql, List<Object> params, Type type) {
    }

    /** 执行成功 */
    default void onExecuteSuccess(String sql, List<Object> params, Type type) {
    }

    /** 执行异常 */
    default void onExecuteException(String sql, List<Object> params, Exception e) {
    }

    /** 执行结束 */
    default void onFinish(String sql, List<Object> params, boolean success) {
    }
}
