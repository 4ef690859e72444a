/*
 * Replacement of the AndroidEventBus library (org.simple.eventbus), written from the callers in
 * this app: only the members they use.
 */
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method with one parameter as a receiver of events whose class fits that parameter and
 * whose tag equals {@link #tag()}. Any visibility; methods of superclasses count too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {

	String tag() default EventBus.DEFAULT_TAG;
}
