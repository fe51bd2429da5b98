/*
 * Single-method callback that takes one value and returns nothing, used by Optional.ifPresent.
 */
package com.altetor.xumijie.util.functional;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}
