/*
 * Declares a runtime-visible field annotation with a name defaulting to kafka, a shared flag
 * defaulting to false, and a properties array.
 */
package io.zennenex.slipstream.reactive.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Kafka {
    public String name() default "kafka";
    public boolean shared() default false;
    public String[] properties() default "";
}
