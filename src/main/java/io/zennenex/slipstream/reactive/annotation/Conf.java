/*
 * Declares a runtime-visible field annotation with one string key that has no default, so every
 * use must name it.
 */
package io.zennenex.slipstream.reactive.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Conf {
    public String key();
}
