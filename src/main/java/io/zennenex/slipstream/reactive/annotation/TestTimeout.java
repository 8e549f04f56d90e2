/*
 * Declares a runtime-visible method annotation with a required duration and a time unit; with the
 * default unit, value 500 means 500 milliseconds.
 */
package io.zennenex.slipstream.reactive.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TestTimeout {
    long value();
    TimeUnit timeUnit() default TimeUnit.MILLISECONDS;
}
