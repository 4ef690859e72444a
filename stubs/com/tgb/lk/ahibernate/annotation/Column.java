/*
 * Replacement of the AHibernate library (com.tgb.lk.ahibernate), written from the callers in this
 * app: only the members they use, on Android's SQLite.
 */
package com.tgb.lk.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A stored field. An empty type is derived from the field's Java type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	String name();

	int length() default 0;

	String type() default "";
}
