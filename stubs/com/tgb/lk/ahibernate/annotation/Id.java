/*
 * Replacement of the AHibernate library (com.tgb.lk.ahibernate), written from the callers in this
 * app: only the members they use, on Android's SQLite.
 */
package com.tgb.lk.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The primary key column: an int that SQLite numbers (AUTOINCREMENT). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
