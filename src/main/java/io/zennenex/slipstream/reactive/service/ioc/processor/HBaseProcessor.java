/*
 * Builds an asynchronous HBase client configuration from an annotation and the job properties,
 * then injects a new HBaseAPI into the tagged field. Settings are layered, with each layer
 * replacing the one before: the config file, then the annotation's key=value pairs, then job keys
 * under slipstream.rx.<name>. The field is set before the connection is known to work. The
 * returned future settles when the Deferred from the inner ZooKeeper client's getDeferredRoot
 * fires, and carries either a close handler or the error; a timer bounds the wait.
 */
package io.zennenex.slipstream.reactive.service.ioc.processor;

import com.stumbleupon.async.Deferred;

import io.zennenex.slipstream.reactive.annotation.HBase;
import io.zennenex.slipstream.reactive.client.hbase.HBaseAPI;
import io.zennenex.slipstream.reactive.service.ioc.AnnotationProcessor;
import io.zennenex.slipstream.reactive.util.ConfUtil;
import io.zennenex.slipstream.reactive.util.PromiseUtil;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ContextInternal;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.hbase.async.Config;
import org.hbase.async.HBaseClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseProcessor implements AnnotationProcessor {
  private Logger log = LoggerFactory.getLogger(HBaseProcessor.class);

  @Override
  public boolean accept(Annotation annotation) {
    return annotation != null && HBase.class.equals(annotation.annotationType());
  }

  @Override
  public Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf) {
    // The type must be exactly HBaseAPI; a subclass-typed or supertype-typed field gets a failed
    // future holding a ClassCastException.
    if (!HBaseAPI.class.equals(field.getType())) {
      return Future.failedFuture(new ClassCastException("@HBase should tag at " + HBaseAPI.class.getCanonicalName()));
    }

    HBase hbaseAnno = (HBase) ann;
    // A job key slipstream.rx.<name>.config wins over the annotation's configFile. With name hb
    // that key is slipstream.rx.hb.config. A null or empty path falls back to the default Config.
    String configFilePath = ConfUtil.getString(jobConf, String.format("slipstream.rx.%s.config", hbaseAnno.name())).orElse(hbaseAnno.configFile());
    try {
      Config config = (configFilePath == null || "".equals(configFilePath)) ? new Config() : new Config(configFilePath);
      for (String kv : hbaseAnno.properties()) {
        // Splits at the first '=', so a=b=c sets a to b=c. Entries with no '=', or starting with
        // '=', are skipped.
        int idx = kv.indexOf('=');
        if (idx > 0) {
          config.overrideConfig(kv.substring(0, idx), kv.substring(idx + 1));
        }
      }

      String javaSecurity = "java.security";
      String sunSecurity = "sun.security";
      String jobKeyPrefix = String.format("slipstream.rx.%s.", hbaseAnno.name());
      for (String key : jobConf.stringPropertyNames()) {
        // Keys are trimmed before the prefix is matched and stripped:
        // slipstream.rx.hb.hbase.zookeeper.quorum becomes hbase.zookeeper.quorum. The .config key
        // itself also lands in the config, under the key config.
        if (key.trim().startsWith(jobKeyPrefix)) {
          config.overrideConfig(key.trim().substring(jobKeyPrefix.length()), jobConf.getProperty(key));
        }
        // Keys starting with java.security or sun.security are copied in unprefixed. The next loop
        // also copies them into JVM system properties, which affects the whole process, not only
        // this client.
        if (key.trim().startsWith(javaSecurity) || key.trim().startsWith(sunSecurity)) {
          config.overrideConfig(key.trim(), jobConf.getProperty(key));
        }
      }
      for (String key : config.getMap().keySet()) {
        if (key.startsWith(javaSecurity) || key.startsWith(sunSecurity)) {
          System.setProperty(key, config.getString(key));
        }
      }
      HBaseAPI api = new HBaseAPI(vertx, config);
      field.setAccessible(true);
      field.set(obj, api);

      // Reflection reads the private hBaseClient field of HBaseAPI's superclass, then the client's
      // zkclient field and its getDeferredRoot method. If any of these is renamed, this throws,
      // and the catch below fails the future.
      Field fieldHBaseClient = HBaseAPI.class.getSuperclass().getDeclaredField("hBaseClient");
      fieldHBaseClient.setAccessible(true);
      HBaseClient hbaseClient = (HBaseClient) fieldHBaseClient.get(api);

      Field fieldZKClient = HBaseClient.class.getDeclaredField("zkclient");
      fieldZKClient.setAccessible(true);
      Object zkclient = fieldZKClient.get(hbaseClient);
      Class zkclientClass = Class.forName("org.hbase.async.HBaseClient$ZKClient");
      Method methodGetDeferredRoot = zkclientClass.getMethod("getDeferredRoot");
      methodGetDeferredRoot.setAccessible(true);
      Deferred<Object> defObj = (Deferred<Object>) methodGetDeferredRoot.invoke(zkclient);
      // The promise is bound to the current Vert.x context, so the returned future's handlers run
      // there even though the Deferred callbacks come from the HBase client.
      Promise<Handler<Promise<Void>>> p = ((ContextInternal) vertx.getOrCreateContext()).promise();
      // tryComplete and tryFail let only the first outcome count, whether it comes from these
      // callbacks or from the timer. The success value is a close handler that completes its
      // promise whatever api.close() reports.
      defObj.addCallbacks((result -> {
        p.tryComplete(voidPromise -> api.close().onComplete(asyncResult -> voidPromise.complete()));
        return result;
      }), (err -> {
        PromiseUtil.failPromise(p, err);
        // The failed step yields no close handler, so this reference to the client is released here.
        api.close();
        return err;
      }));
      // The connect timeout also bounds the whole wait; a value of zero or less sets no timer. The
      // timer is not cancelled on success, but its tryFail then returns false and nothing happens.
      long timeout = config.getLong("hbase.ipc.client.socket.timeout.connect");
      if (timeout > 0) {
        vertx.setTimer(timeout, timerId -> {
          if (p.tryFail(new TimeoutException("Failed to connect to zookeeper."))) {
            log.error("HBase Client " + config.dumpConfiguration());
            // The client is shut down here only when the timer wins, since in that case no close
            // handler reaches the caller.
            hbaseClient.shutdown();
          }
        });
      }
      return p.future();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return Future.failedFuture(e);
    }
  }

}
