package org.jalrovia.sql.naming;

/**
 * 命名策略
 */
public interface NamingStrategy {
    /**
     * 数据库名转java名
     *
     * @param name 数据库名
     * @return java名
     */
    String toJavaName(String name);

    /**
     * java名转数据库名
     *
     * @param name java名
     * @return 数据库名
     */
    String toDbName(String name);
}
