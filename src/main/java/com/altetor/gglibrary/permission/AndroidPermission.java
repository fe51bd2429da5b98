/*
 * Runtime-retained marker naming the permission PermissionAspect checks before letting an
 * annotated method, field or constructor run.
 */
package com.altetor.gglibrary.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface AndroidPermission {
    String permission();
}
