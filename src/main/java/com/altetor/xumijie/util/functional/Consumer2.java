package com.altetor.xumijie.util.functional;

@FunctionalInterface
public interface Consumer2<T> {
    /**
     * Performs an action on one value. Optional.ifPresent passes only non-null values.
     */
    void accept(T value);
}
