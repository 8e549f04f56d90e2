/*
 * Injects a Vert.x RedisAPI into fields tagged @Redis. init keeps the executor conf. accept
 * selects the annotation. process resolves every RedisOptions setting and creates a client, then
 * stores the API wrapper in the field. Its future carries a close handler that shuts that client
 * down. Each setting resolves in three steps: the job conf key for the annotation's name, then the
 * executor default key read from the conf stored by init, then the annotation's own value. A value
 * that cannot be parsed ends as a failed future.
 */
package io.zennenex.slipstream.reactive.service.ioc.processor;

import io.zennenex.nucleon.SparkConf;
import io.zennenex.slipstream.reactive.annotation.Redis;
import io.zennenex.slipstream.reactive.service.SlipstreamRX;
import io.zennenex.slipstream.reactive.service.ioc.AnnotationProcessor;
import io.zennenex.slipstream.reactive.util.ConfUtil;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.redis.client.RedisAPI;
import io.vertx.redis.client.RedisClientType;
import io.vertx.redis.client.RedisOptions;
import io.vertx.redis.client.RedisReplicas;
import io.vertx.redis.client.RedisRole;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisProcessor implements AnnotationProcessor {
  private Logger log = LoggerFactory.getLogger(RedisProcessor.class);

  /**
   * The executor conf given at init, read for the REDIS_DEFAULT_ settings.
   */
  private SparkConf conf;

  /**
   * Stores the executor conf that setting falls back to for the default keys.
   */
  @Override
  public void init(SparkConf conf) {
    this.conf = conf;
  }

  @Override
  public boolean accept(Annotation annotation) {
    // The annotation type must match Redis exactly, and a null annotation is rejected.
    return annotation != null && Redis.class.equals(annotation.annotationType());
  }

  @Override
  public Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf) {
    // Only a field declared exactly as RedisAPI is accepted.
    if (!RedisAPI.class.equals(field.getType())) {
      return Future.failedFuture(new ClassCastException("@Redis should tag at " + RedisAPI.class.getCanonicalName()));
    }
    Redis redisAnno = (Redis) ann;
    String name = redisAnno.name();
    // Everything in the try block, including Integer.parseInt and the enum valueOf calls on conf
    // strings, is caught as Throwable. A value such as "ten" for the pool size, or an unknown role
    // name, therefore becomes a failed future. Endpoint strings are split on commas without
    // trimming, so "a,b" gives ["a","b"] and "a, b" keeps the space in " b".
    try {
      // Each option comes from the job conf for this name, else the executor default, else the
      // annotation. Endpoints are comma-separated in the settings.
      RedisOptions options = new RedisOptions()
          .setEndpoints(Arrays.asList(setting(jobConf, SlipstreamRX.REDIS_CONNECTION, SlipstreamRX.REDIS_DEFAULT_CONNECTION, name)
              .map(value -> value.split(",")).orElse(redisAnno.connectionString())))
          .setMaxWaitingHandlers(setting(jobConf, SlipstreamRX.REDIS_MAX_WAITING_HANDLERS, SlipstreamRX.REDIS_DEFAULT_MAX_WAITING_HANDLERS, name)
              .map(Integer::parseInt).orElse(redisAnno.maxWaitingHandlers()))
          .setMaxNestedArrays(setting(jobConf, SlipstreamRX.REDIS_MAX_NESTED_ARRAYS, SlipstreamRX.REDIS_DEFAULT_MAX_NESTED_ARRAYS, name)
              .map(Integer::parseInt).orElse(redisAnno.maxNestedArrays()))
          .setMasterName(setting(jobConf, SlipstreamRX.REDIS_MASTER_NAME, SlipstreamRX.REDIS_DEFAULT_MASTER_NAME, name)
              .orElse(redisAnno.masterName()))
          .setRole(setting(jobConf, SlipstreamRX.REDIS_ROLE, SlipstreamRX.REDIS_DEFAULT_ROLE, name)
              .map(RedisRole::valueOf).orElse(redisAnno.role()))
          .setUseReplicas(setting(jobConf, SlipstreamRX.REDIS_USE_REPLICAS, SlipstreamRX.REDIS_DEFAULT_USE_REPLICAS, name)
              .map(RedisReplicas::valueOf).orElse(redisAnno.useReplicas()))
          .setType(setting(jobConf, SlipstreamRX.REDIS_TYPE, SlipstreamRX.REDIS_DEFAULT_TYPE, name)
              .map(RedisClientType::valueOf).orElse(redisAnno.type()))
          .setPoolCleanerInterval(setting(jobConf, SlipstreamRX.REDIS_POOL_CLEANER_INTERVAL, SlipstreamRX.REDIS_DEFAULT_POOL_CLEANER_INTERVAL, name)
              .map(Integer::parseInt).orElse(redisAnno.poolCleanerInterval()))
          .setMaxPoolSize(setting(jobConf, SlipstreamRX.REDIS_MAX_POOL_SIZE, SlipstreamRX.REDIS_DEFAULT_MAX_POOL_SIZE, name)
              .map(Integer::parseInt).orElse(redisAnno.maxPoolSize()))
          .setMaxPoolWaiting(setting(jobConf, SlipstreamRX.REDIS_MAX_POOL_WAITING, SlipstreamRX.REDIS_DEFAULT_MAX_POOL_WAITING, name)
              .map(Integer::parseInt).orElse(redisAnno.maxPoolWaiting()))
          .setPoolRecycleTimeout(setting(jobConf, SlipstreamRX.REDIS_POOL_RECYCLE_TIMEOUT, SlipstreamRX.REDIS_DEFAULT_POOL_RECYCLE_TIMEOUT, name)
              .map(Integer::parseInt).orElse(redisAnno.poolRecycleTimeout()));
      log.info("Process @Redis name = {}, endpoints = {}", name, options.getEndpoints());
      // One client is created per tagged field, and the close handler below owns it.
      io.vertx.redis.client.Redis client = io.vertx.redis.client.Redis.createClient(vertx, options);
      field.setAccessible(true);
      // setAccessible allows private fields. The field receives the RedisAPI wrapper, not the raw
      // client.
      field.set(obj, RedisAPI.api(client));
      // The close handler closes the client and completes its promise.
      return Future.succeededFuture(voidPromise -> {
        client.close();
        voidPromise.complete();
      });
    } catch (Throwable e) {
      // Any failure before this point leaves the field unset and no close handler registered.
      return Future.failedFuture(e);
    }
  }

  /**
   * The key format is passed through String.format with the name, so each named client reads its
   * own job key. The job value wins only when it is present; otherwise the executor default key is
   * read. If both are absent the Optional is empty and the caller uses the annotation value.
   */
  private Optional<String> setting(Properties jobConf, String keyFormat, String defaultKey, String name) {
    Optional<String> value = ConfUtil.getString(jobConf, String.format(keyFormat, name));
    return value.isPresent() ? value : ConfUtil.getString(conf, defaultKey);
  }
}
