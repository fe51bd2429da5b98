/*
 * Stand-in for LitePal's FluentQuery (org.litepal, which no registry serves): a query with a
 * where clause, as LitePal.where(...) makes it. See org.litepal.LitePal.
 */
package org.litepal;

import java.util.Arrays;
import java.util.List;

public class FluentQuery {
    private final String where;
    private final String[] args;

    FluentQuery(String... conditions) {
        where = conditions.length > 0 ? conditions[0] : null;
        args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /**
     * The rows of modelClass's table that match the where clause, in id order.
     */
    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, where, args);
    }
}
