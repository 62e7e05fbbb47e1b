package org.jalrovia.sql.exception;

import java.sql.SQLException;
import java.util.List;

/**
 * 异常转换
 */
@FunctionalInterface
public interface SQLExceptionTranslator {
    /**
     * 转换
     *
     * @param sql sql
     * @param params 参数
     * @param e 驱动异常
     * @return 转换后的异常, null 表示不转换
     */
    RuntimeException translate(String sql, List<Object> params, SQLException e);
}
