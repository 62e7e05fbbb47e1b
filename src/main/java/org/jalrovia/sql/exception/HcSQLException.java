/*
 * Unchecked wrapper for a driver SQLException. It reuses the SQLException's message and keeps it
 * both as cause and as a field, so callers can read details such as its SQL state.
 */
package org.jalrovia.sql.exception;

import java.sql.SQLException;

/**
 * sql 异常包装
 */
public class HcSQLException extends RuntimeException {
    private final SQLException sqlException;

    public HcSQLException(SQLException sqlException) {
        super(sqlException.getMessage(), sqlException);
        this.sqlException = sqlException;
    }

    /**
     * 原始异常
     * @return sqlException
     */
    public SQLException getSqlException() {
        return sqlException;
    }
}
