/*
 * Unchecked exception for library failures, such as an unsupported statement or an entity that
 * cannot be built, with an optional cause.
 */
package org.jalrovia.sql.exception;

/**
 * jdbc 异常
 */
public class HcJdbcException extends RuntimeException {
    public HcJdbcException(String message) {
        super(message);
    }

    public HcJdbcException(String message, Throwable cause) {
        super(message, cause);
    }
}
