/*
 * Turns a Select into SQL with ? placeholders and a parameter list, naming the table and columns
 * through the naming strategy. Any other statement type fails with HcJdbcException.
 */
package org.jalrovia.sql.dialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrovia.sql.dsl.column.Column;
import org.jalrovia.sql.dsl.statement.Select;
import org.jalrovia.sql.dsl.statement.Statement;
import org.jalrovia.sql.exception.HcJdbcException;
import org.jalrovia.sql.naming.NamingStrategy;

/**
 * 默认方言
 */
public class DefaultDialect implements Dialect {
    @Override
    public Translation translateStatement(Statement statement, NamingStrategy namingStrategy) {
        if (statement instanceof Select select) {
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(namingStrategy.toDbName(select.table().getSimpleName()));
            List<Object> params = new ArrayList<>();
            // Values are bound as parameters, in the map's order.
            String keyword = " WHERE ";
            for (Map.Entry<Column, Object> entry : select.where().entrySet()) {
                sql.append(keyword).append(namingStrategy.toDbName(entry.getKey().name())).append(" = ?");
                params.add(entry.getValue());
                // Example: id -> 2L on UserAccount gives "SELECT * FROM user_account WHERE id = ?"
                // with params [2]. A second entry appends " AND ... = ?". An empty map leaves out
                // WHERE and selects every row.
                keyword = " AND ";
            }
            return new Translation(sql.toString(), params);
        }
        throw new HcJdbcException("unsupported statement: " + statement);
    }
}
