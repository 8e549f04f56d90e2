package io.zennenex.slipstream.reactive.service.ioc;

import io.zennenex.nucleon.SparkConf;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Implementations live in the processor package and are created reflectively. The returned future
 * yields a close handler, which may be null, that releases whatever process injected.
 */
public interface AnnotationProcessor {
  /**
   * Accept the annotation.
   */
  boolean accept(Annotation ann);

  /**
   * Process tag object.
   */
  Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf);


  /**
   * init with job Conf for processor
   */
  default void init(SparkConf conf) {
  }

  /**
   * process priority, higher is prior. 0 will be default priority
   */
  default int getPriority() {
    return 0;
  }
}
