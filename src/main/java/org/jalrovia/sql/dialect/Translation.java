package org.jalrovia.sql.dialect;

import java.util.List;

/**
 * 翻译结果
 *
 * @param sql sql
 * @param params 参数
 */
public record Translation(String sql, List<Object> params) {
}
