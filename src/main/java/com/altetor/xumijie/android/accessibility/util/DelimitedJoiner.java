package com.altetor.xumijie.android.accessibility.util;

import java.util.Objects;

/**
 * Joins elements with the delimiter between them, inside the prefix and suffix. The builder is
 * created only on the first add, so a joiner with no elements returns emptyValue.
 */
public class DelimitedJoiner {
    private StringBuilder builder;
    private final String prefix;
    private final String delimiter;
    private final String suffix;
    private String emptyValue;

    public DelimitedJoiner(CharSequence delimiter) {
        this(delimiter,"","");
    }

    private StringBuilder getBuilder() {
        // The delimiter goes before every element except the first. With "-", adding "a" and then
        // "b" gives "a-b".
        if (builder!=null)
            builder.append(delimiter);
        else {
            builder = new StringBuilder().append(prefix);//链式,返回是自身
        }
        return builder;
    }

    public  DelimitedJoiner add(CharSequence newElement) {
        // A null element is appended as the text "null".
        getBuilder().append(newElement);
        return  this;
    }

    /**
     * Returns the current value, consisting of the provided {@code prefix}, the added
     * elements separated by the delimiter, and the provided {@code suffix}.
     */
    @Override
    public String toString() {
        if (builder == null) {
            return emptyValue;
        }
        if (suffix.equals("")) {
            return builder.toString();
        }
        // append the suffix only for the result, then restore the builder
        int initialLength = builder.length();
        String result = builder.append(suffix).toString();
        // Truncating back to the old length keeps later add calls from landing after the suffix.
        builder.setLength(initialLength);
        return result;
    }

    public DelimitedJoiner(CharSequence delimiter,
                        CharSequence prefix,
                        CharSequence suffix) {
        Objects.requireNonNull(prefix, "The prefix must not be null");
        Objects.requireNonNull(delimiter, "The delimiter must not be null");
        Objects.requireNonNull(suffix, "The suffix must not be null");
        // make defensive copies of arguments
        this.prefix = prefix.toString();
        this.delimiter = delimiter.toString();
        this.suffix = suffix.toString();
        // Returned when nothing was added. With prefix "[" and suffix "]" it is "[]".
        this.emptyValue = this.prefix + this.suffix;
    }
}
