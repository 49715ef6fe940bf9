/*
 * Kept at runtime so reflection can read it for a field. value defaults to View.NO_ID and name to
 * an empty string, so either the id or the name may be given.
 */
package com.talrizo.core.app.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to bind to the view with this id, or with the id resource of this name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindView {
    int value() default View.NO_ID;

    String name() default "";
}
