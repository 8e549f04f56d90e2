/*
 * Declares a runtime-visible field annotation holding Redis client settings: connection strings,
 * client type, role, replica use, master name and connection pool limits, each with a default.
 */
package io.zennenex.slipstream.reactive.annotation;

import io.vertx.redis.client.RedisClientType;
import io.vertx.redis.client.RedisReplicas;
import io.vertx.redis.client.RedisRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Redis {
    public String name() default "redis";
    // The default is a one-element array holding a local URI on the usual Redis port, so a field
    // annotated with no arguments still gets one connection string.
    public String[] connectionString() default "redis://localhost:6379";
    public int maxWaitingHandlers() default 2048;
    public int maxNestedArrays() default 32;
    public String masterName() default "mymaster";
    public RedisRole role() default RedisRole.MASTER;
    public RedisReplicas useReplicas() default RedisReplicas.NEVER;
    public RedisClientType type() default RedisClientType.STANDALONE;
    public int poolCleanerInterval() default -1;
    public int maxPoolSize() default 6;
    public int maxPoolWaiting() default 24;
    public int poolRecycleTimeout() default 15000;
}
