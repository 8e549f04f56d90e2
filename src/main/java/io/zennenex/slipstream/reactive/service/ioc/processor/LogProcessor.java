/*
 * Fills fields tagged @Log with an SLF4J logger. accept picks out the annotation, and process
 * checks the field, sets the field reflectively and returns a completed future.
 */
package io.zennenex.slipstream.reactive.service.ioc.processor;

import io.zennenex.slipstream.reactive.annotation.Log;
import io.zennenex.slipstream.reactive.service.ioc.AnnotationProcessor;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogProcessor implements AnnotationProcessor {

  @Override
  public boolean accept(Annotation annotation) {
    return annotation != null && Log.class.equals(annotation.annotationType());
  }

  @Override
  public Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf) {
    // The field type must be exactly Logger; a field declared as a subtype or supertype fails
    // here.
    if (!Logger.class.equals(field.getType())) {
      return Future.failedFuture(new ClassCastException("@Log should tag at " + Logger.class.getCanonicalName()));
    }
    try {
      field.setAccessible(true);
      // The logger is named after obj's runtime class, so a subclass instance logs under the
      // subclass name.
      field.set(obj, LoggerFactory.getLogger(obj.getClass()));
    } catch (IllegalAccessException e) {
      // Reflection failure is returned as a failed future, not thrown.
      return Future.failedFuture(e);
    }
    // A logger needs no release, so the close handler is null.
    return Future.succeededFuture();
  }
}
