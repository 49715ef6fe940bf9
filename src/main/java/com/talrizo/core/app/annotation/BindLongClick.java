/*
 * Kept at runtime so reflection can read the ids and id names. value and name both default to
 * empty arrays, so a method may give either one.
 */
package com.talrizo.core.app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method (host, View) to run on a LongClick of the views with these ids or id names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindLongClick {
    int[] value() default {};

    String[] name() default {};
}
