/*
 * Kept at runtime and placed on a class. value defaults to View.NO_ID and name to an empty string,
 * so either the id or the name may be given.
 */
package com.talrizo.core.app.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout of a class, by id or by layout resource name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindLayout {
    int value() default View.NO_ID;

    String name() default "";
}
