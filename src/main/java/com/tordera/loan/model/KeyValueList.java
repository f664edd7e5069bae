package com.tordera.loan.model;

import java.util.List;

/**
 * 键值对列表数据模型
 * 用于存储key-value形式的列表数据
 */
public class KeyValueList<K, V> {
    private K key;           // 键
    private List<V> values;         // 列表

    /**
     * 构造函数
     * @param key 键
     * @param values 列表
     */
    public KeyValueList(K key, List<V> values) {
        this.key = key;
        // The caller's list is kept as is, not copied, so later changes to it show through
        // getValues; null is accepted.
        this.values = values;
    }

    public K getKey() { return key; }
    public List<V> getValues() { return values; }
}
