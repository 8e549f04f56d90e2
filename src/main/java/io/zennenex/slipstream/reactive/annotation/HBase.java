/*
 * Declares a runtime-visible field annotation with a name defaulting to hbase, a properties array
 * and a config file path.
 */
package io.zennenex.slipstream.reactive.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface HBase {
    public String name() default "hbase";
    public String[] properties() default "";
    public String configFile() default "";
}
