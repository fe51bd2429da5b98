/*
 * Stand-in for LitePal's @Column (org.litepal, which no registry serves): how a model field maps
 * to its table column. See org.litepal.LitePal.
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /** false gives the column NOT NULL. */
    boolean nullable() default true;

    /** true gives the column UNIQUE. */
    boolean unique() default false;

    /** The column's DEFAULT, used when the field is null on insert; "" for none. */
    String defaultValue() default "";

    /** true keeps the field out of the table. */
    boolean ignore() default false;
}
