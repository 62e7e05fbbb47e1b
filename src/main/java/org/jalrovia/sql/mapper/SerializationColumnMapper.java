package org.jalrovia.sql.mapper;

import java.lang.reflect.Type;

/**
 * 序列化字段映射
 */
public interface SerializationColumnMapper {
    /**
     * 序列化
     *
     * @param val 值
     * @return 文本
     */
    String serialize(Object val);

    /**
     * 反序列化
     *
     * @param text 文本
     * @param type 类型
     * @return 值
     */
    Object deserialize(String text, Type type);
}
