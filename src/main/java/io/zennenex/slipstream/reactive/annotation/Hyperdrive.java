/*
 * Declares a runtime-visible field annotation holding a name that defaults to hyperdrive, an array
 * of properties and a config file path.
 */
package io.zennenex.slipstream.reactive.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Hyperdrive {
    public String name() default "hyperdrive";
    public String[] properties() default "";
    public String configFile() default "";
}
