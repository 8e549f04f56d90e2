/*
 * Creates a Vert.x KafkaProducer with String serializers for a field tagged with Kafka, and
 * returns a handler that closes it. Configuration is layered in a plain map: serializer defaults,
 * then the annotation's key=value pairs, then job keys under slipstream.rx.<name>. The shared and
 * shared.name keys decide between a named shared producer and a private one.
 */
package io.zennenex.slipstream.reactive.service.ioc.processor;

import io.zennenex.slipstream.reactive.annotation.Kafka;
import io.zennenex.slipstream.reactive.service.ioc.AnnotationProcessor;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.kafka.client.producer.KafkaProducer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProcessor implements AnnotationProcessor {
  private Logger log = LoggerFactory.getLogger(KafkaProcessor.class);

  @Override
  public boolean accept(Annotation annotation) {
    return annotation != null && Kafka.class.equals(annotation.annotationType());
  }

  @Override
  public Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf) {
    if (!KafkaProducer.class.equals(field.getType())) {
      return Future.failedFuture(new ClassCastException("@Kafka should tag at io.vertx.kafka.client.producer.KafkaProducer"));
    }
    Kafka kafkaAnno = (Kafka) ann;
    String kafkaName = kafkaAnno.name();
    Map<String, String> config = new HashMap<>();
    // These defaults are set first, so an annotation property or prefixed job key with the same
    // name replaces them.
    config.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer"); // Force set key/value serializer
    config.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
    for (String kv : kafkaAnno.properties()) {
      int idx = kv.indexOf('=');
      // Splits at the first '=', so a=b=c maps a to b=c. Entries with no '=', or starting with
      // '=', are skipped.
      if (idx > 0) {
        config.put(kv.substring(0, idx), kv.substring(idx + 1));
      }
    }
    String javaSecurity = "java.security";
    String sunSecurity = "sun.security";
    String jobKeyPrefix = String.format("slipstream.rx.%s.", kafkaName);
    for (String key : jobConf.stringPropertyNames()) {
      if (key.trim().startsWith(jobKeyPrefix)) {
        // With name k1, the job key slipstream.rx.k1.acks becomes acks, replacing any annotation
        // value for acks.
        config.put(key.trim().substring(jobKeyPrefix.length()), jobConf.getProperty(key));
      }
      // java.security and sun.security keys enter the map unprefixed. The next loop writes them to
      // JVM system properties, which affects the whole process.
      if (key.trim().startsWith(javaSecurity) || key.trim().startsWith(sunSecurity)) {
        config.put(key.trim(), jobConf.getProperty(key));
      }
    }
    for (String key : config.keySet()) {
      if (key.startsWith(javaSecurity) || key.startsWith(sunSecurity)) {
        System.setProperty(key, config.get(key));
      }
    }

    // A job key slipstream.rx.<name>.shared overrides the annotation's shared flag. Both keys are
    // removed from the map, so they never reach the producer.
    boolean shared = config.containsKey("shared") ? Boolean.parseBoolean(config.remove("shared")) : kafkaAnno.shared();
    String shareName = config.remove("shared.name");
    if (shared && shareName == null) {
      // create shared producer with config hashcode when `shared.name` is not set.
      int hashCode = 0;
      // The sum ignores entry order, so equal configurations give the same name in any map order.
      // Overflow wraps: a sum of 255 gives "ff", and -1 gives "ffffffff".
      for (Map.Entry<String, String> entry : config.entrySet()) {
        hashCode += entry.getKey().hashCode() + entry.getValue().hashCode();
      }
      shareName = Integer.toHexString(hashCode);
    }
    if (shared) {
      log.info("Create shared KafkaProducer: {} for Object[{}]", shareName, obj);
    }
    // In Vert.x, createShared with the same name on the same Vertx reuses one underlying producer.
    KafkaProducer producer = shared ? KafkaProducer.createShared(vertx, shareName, config) : KafkaProducer.create(vertx, config);

    field.setAccessible(true);
    try {
      field.set(obj, producer);
    } catch (IllegalAccessException e) {
      return Future.failedFuture(e);
    }
    // The close handler completes its promise whatever producer.close() reports.
    return Future.succeededFuture(voidPromise -> producer.close().onComplete(asyncResult -> voidPromise.complete()));
  }

}
