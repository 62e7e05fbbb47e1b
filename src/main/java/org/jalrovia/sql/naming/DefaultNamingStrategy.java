/*
 * Converts between snake_case database names and camelCase Java names.
 */
package org.jalrovia.sql.naming;

import java.util.Locale;

/**
 * 默认命名策略: 下划线与驼峰互转
 */
public class DefaultNamingStrategy implements NamingStrategy {
    @Override
    public String toJavaName(String name) {
        // A name all in capitals (as H2 reports unquoted names) is taken in lower case first.
        String text = name.equals(name.toUpperCase(Locale.ROOT)) ? name.toLowerCase(Locale.ROOT) : name;
        StringBuilder sb = new StringBuilder(text.length());
        boolean upper = false;
        for (char c : text.toCharArray()) {
            if (c == '_') {
                // An underscore is dropped and capitalizes the next character. USER_NAME is
                // lowered to user_name and becomes userName, while a mixed-case userId is not
                // lowered and passes through unchanged.
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    @Override
    public String toDbName(String name) {
        StringBuilder sb = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Every capital after the first character gets an underscore before it. UserAccount
            // becomes user_account, and userID becomes user_i_d.
            if (i > 0 && Character.isUpperCase(c)) {
                sb.append('_');
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }
}
