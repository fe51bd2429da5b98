package com.altetor.xumijie.util.functional;

/**
 * 表示一个接受一个参数并产生一个结果的函数。
 * 这是一个 functional interface，其 functional method 为{@link #apply(Object)}。
 */
@FunctionalInterface
public interface Function<T, R> {
    /**
     * Used by Optional.map, where a null result becomes an empty Optional.
     */
    R apply(T t);
}
