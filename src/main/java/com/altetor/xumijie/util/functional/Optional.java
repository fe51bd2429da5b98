/*
 * A container that holds either one non-null value or nothing, with a null field meaning empty.
 * All empty containers share the single EMPTY object built by the no-argument constructor, while
 * of wraps a value and rejects null. get, ifPresent, isPresent and map each branch on whether the
 * value is null. equals and hashCode compare the held values through ObjectUtils, so two empty
 * containers are equal and both hash to 0.
 */
package com.altetor.xumijie.util.functional;

import java.util.NoSuchElementException;

/**
 * 用于存放可能为 null 的数据
 */
public final class Optional<T> {

    // 空的容器
    private static final Optional<?> EMPTY = new Optional<>();

    // 存放实际数据的值
    private final T value;

    private Optional() {
        this.value = null;
    }

    private Optional (T value) {
        // Null throws NullPointerException here, so of(null) fails, and ofNullable is the way to
        // get empty from a possibly null value.
        this.value = ObjectUtils.requireNonNull(value);
    }

    /**
     * 返回空的 Optional
     */
    public static<T> Optional<T> empty() {
        // One EMPTY instance serves every type argument, since it holds no value that could
        // conflict with T.
        @SuppressWarnings("unchecked")
        Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    /**
     * 根据value返回一个已赋值 Optional
     * 非空安全，即 value 不可为 null。
     */
    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : of(value);
    }

    /**
     * 取容器中的值
     * 没有值时抛出异常 NoSuchElementException。
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * 如果值存在，则将其传给 consumer。
     */
    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * 判断是否有值，返回boolean值
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * 在值存在的情况下调用 mapper，否则返回空的 Optional
     */
    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        ObjectUtils.requireNonNull(mapper);
        if (!isPresent()) {
            return empty();
        } else {
            // A mapper that returns null yields empty rather than throwing, so mapping "a" with s
            // -> null gives Optional.empty.
            return ofNullable(mapper.apply(value));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof Optional)) {
            return false;
        }

        Optional<?> other = (Optional<?>) o;
        return ObjectUtils.equal(value, other.value);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(value);
    }

    @Override
    public String toString() {
        // String.format uses the value's toString, so a held 5 prints as Optional[5].
        return value != null ? String.format("Optional[%s]", value) : "Optional.empty";

    }

}
