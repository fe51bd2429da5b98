/*
 * Null-tolerant helpers used by Optional: equality and hashing that accept null, and a null check
 * that returns its argument.
 */
package com.altetor.xumijie.util.functional;

import java.util.Objects;

public final class ObjectUtils {

    /**
     * 比较两个对象是否相等，兼容 null 的情况。
     */
    public static boolean equal(Object a, Object b) {
        // Two nulls are equal, and a null first argument never reaches equals.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * 获取对象的 hash 值。
     */
    public static int hash(Object obj) {
        return obj != null ? obj.hashCode() : 0;
    }

    /**
     * 检查对象是否空
     */
    public static <T> T requireNonNull(T obj) {
        // Throws NullPointerException for null, so a caller can check and assign in one
        // expression.
        Objects.requireNonNull(obj);
        return obj;
    }
}
