/*
 * Declares a runtime-visible annotation for types that carries a list of base package names, empty
 * unless given.
 */
package io.zennenex.slipstream.reactive.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ComponentScan {
    String[] basePackages() default {};
}
