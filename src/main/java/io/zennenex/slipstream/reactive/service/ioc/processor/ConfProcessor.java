/*
 * Injects a job configuration value into a field tagged with Conf, choosing the ConfUtil reader by
 * the field's declared type. It has the highest priority and returns no close handler, since it
 * opens nothing. A missing key leaves the field's current value in place.
 */
package io.zennenex.slipstream.reactive.service.ioc.processor;

import io.zennenex.slipstream.reactive.annotation.Conf;
import io.zennenex.slipstream.reactive.service.ioc.AnnotationProcessor;
import io.zennenex.slipstream.reactive.util.ConfUtil;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfProcessor implements AnnotationProcessor {
  private Logger log = LoggerFactory.getLogger(ConfProcessor.class);

  @Override
  public boolean accept(Annotation annotation) {
    return annotation != null && Conf.class.equals(annotation.annotationType());
  }

  @Override
  public Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf) {
    // A null annotation or target yields a failed future rather than a thrown exception. A null
    // field ends the same way through the catch below, because field.getType() runs inside the
    // try.
    if (ann == null || obj == null) {
      return Future.failedFuture(new NullPointerException());
    }
    try {
      String key = ((Conf) ann).key();
      log.info("Process @Conf key = {}", key);
      // Each boxed type shares a branch with its primitive. Field.set unboxes the value for a
      // primitive field, so both an int field and an Integer field are read through getInt.
      if (field.getType().equals(String.class)) {
        Optional<String> value = ConfUtil.getString(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Byte.class) || field.getType().equals(byte.class)) {
        Optional<Byte> value = ConfUtil.getByte(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Short.class) || field.getType().equals(short.class)) {
        Optional<Short> value = ConfUtil.getShort(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
        Optional<Integer> value = ConfUtil.getInt(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Long.class) || field.getType().equals(long.class)) {
        Optional<Long> value = ConfUtil.getLong(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Float.class) || field.getType().equals(float.class)) {
        Optional<Float> value = ConfUtil.getFloat(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Double.class) || field.getType().equals(double.class)) {
        Optional<Double> value = ConfUtil.getDouble(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else if (field.getType().equals(Character.class) || field.getType().equals(char.class)) {
        Optional<Character> value = ConfUtil.getChar(jobConf, key);
        value.ifPresent(value1 -> {
          log.info("Process @Conf key = {}, value = {}", key, value1);
          setField(field, obj, value1);
        });
      } else {
        // Any other field type, such as boolean or a custom class, fails the future with this
        // message even when the key is absent.
        throw new RuntimeException("Type miss match");
      }
    } catch (Throwable throwable) {
      return Future.failedFuture(throwable);
    }
    // Success carries a null handler, which InjectionProcessor skips when it collects close
    // handlers.
    return Future.succeededFuture();
  }

  @Override
  public int getPriority() {
    // Integer.MAX_VALUE puts this processor ahead of every other processor that accepts the same
    // annotation.
    return Integer.MAX_VALUE;
  }

  /**
   * Errors from Field.set, such as IllegalAccessException or IllegalArgumentException, are logged
   * and swallowed. The future from process therefore still succeeds, with the field unchanged.
   */
  private void setField(Field field, Object obj, Object value) {
    try {
      field.setAccessible(true);
      field.set(obj, value);
    } catch (Throwable e) {
      log.warn("Failed to inject field.", e);
    }
  }
}
