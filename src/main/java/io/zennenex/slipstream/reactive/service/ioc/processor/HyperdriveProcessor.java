/*
 * Injects a new HyperdriveAPI into a field tagged with Hyperdrive, built from a Config that is
 * layered from the config file, then the annotation's key=value pairs, then job keys under
 * slipstream.rx.<name>. The returned future settles when the Deferred from the inner ZooKeeper
 * client's getDeferredRoot fires, and yields either a close handler or the error; a timer bounds
 * the wait. Unlike the HBase processor, no java.security or sun.security keys are copied into
 * system properties.
 */
package io.zennenex.slipstream.reactive.service.ioc.processor;

import com.stumbleupon.async.Deferred;

import io.zennenex.slipstream.reactive.annotation.Hyperdrive;
import io.zennenex.slipstream.reactive.client.hyperdrive.HyperdriveAPI;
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

public class HyperdriveProcessor implements AnnotationProcessor {
  private Logger log = LoggerFactory.getLogger(HyperdriveProcessor.class);

  @Override
  public boolean accept(Annotation annotation) {
    return annotation != null && Hyperdrive.class.equals(annotation.annotationType());
  }

  @Override
  public Future<Handler<Promise<Void>>> process(Annotation ann, Object obj, Field field, Vertx vertx, Properties jobConf) {
    // The type must be exactly HyperdriveAPI; any other field type gets a failed future holding a
    // ClassCastException.
    if (!HyperdriveAPI.class.equals(field.getType())) {
      return Future.failedFuture(new ClassCastException("@Hyperdrive should tag at " + HyperdriveAPI.class.getCanonicalName()));
    }

    Hyperdrive hyperdriveAnno = (Hyperdrive) ann;
    // A job key slipstream.rx.<name>.config wins over the annotation's configFile. A null or empty
    // path falls back to the default Config.
    String configFilePath = ConfUtil.getString(jobConf, String.format("slipstream.rx.%s.config", hyperdriveAnno.name())).orElse(hyperdriveAnno.configFile());
    try {
      Config config = (configFilePath == null || "".equals(configFilePath)) ? new Config() : new Config(configFilePath);
      for (String kv : hyperdriveAnno.properties()) {
        // Splits at the first '=', so a=b=c sets a to b=c. Entries with no '=', or starting with
        // '=', are skipped.
        int idx = kv.indexOf('=');
        if (idx > 0) {
          config.overrideConfig(kv.substring(0, idx), kv.substring(idx + 1));
        }
      }

      String jobKeyPrefix = String.format("slipstream.rx.%s.", hyperdriveAnno.name());
      for (String key : jobConf.stringPropertyNames()) {
        // Keys are trimmed, then the prefix is stripped, so with name hd the key
        // slipstream.rx.hd.x becomes x. Being applied last, these entries replace annotation
        // values with the same key.
        if (key.trim().startsWith(jobKeyPrefix)) {
          config.overrideConfig(key.trim().substring(jobKeyPrefix.length()), jobConf.getProperty(key));
        }
      }
      HyperdriveAPI api = new HyperdriveAPI(vertx, config);
      field.setAccessible(true);
      field.set(obj, api);

      // Reflection reads the private hBaseClient field of HyperdriveAPI's superclass, then its
      // zkclient field and the getDeferredRoot method. If any of these is renamed, this throws,
      // and the catch below fails the future.
      Field fieldHBaseClient = HyperdriveAPI.class.getSuperclass().getDeclaredField("hBaseClient");
      fieldHBaseClient.setAccessible(true);
      HBaseClient hbaseClient = (HBaseClient) fieldHBaseClient.get(api);

      Field fieldZKClient = HBaseClient.class.getDeclaredField("zkclient");
      fieldZKClient.setAccessible(true);
      Object zkclient = fieldZKClient.get(hbaseClient);
      Class zkclientClass = Class.forName("org.hbase.async.HBaseClient$ZKClient");
      Method methodGetDeferredRoot = zkclientClass.getMethod("getDeferredRoot");
      methodGetDeferredRoot.setAccessible(true);
      Deferred<Object> defObj = (Deferred<Object>) methodGetDeferredRoot.invoke(zkclient);
      Field fieldZookeeper = zkclientClass.getDeclaredField("zk");
      fieldZookeeper.setAccessible(true);
      // The promise is bound to the current Vert.x context, so the returned future's handlers run
      // there whichever thread fires the Deferred.
      Promise<Handler<Promise<Void>>> p = ((ContextInternal) vertx.getOrCreateContext()).promise();
      // Only the first of success, error or timeout counts. On success the close handler completes
      // its promise whatever api.close() reports.
      defObj.addCallbacks((result -> {
        p.tryComplete(voidPromise -> api.close().onComplete(asyncResult -> voidPromise.complete()));
        return result;
      }), (err -> {
        PromiseUtil.failPromise(p, err);
        // The failed step yields no close handler, so this reference to the client is released here.
        api.close();
        return err;
      }));
      // A timeout of zero or less sets no timer. The timer is not cancelled, but after the promise
      // has settled its tryFail returns false and nothing happens.
      long timeout = config.getLong("hbase.ipc.client.socket.timeout.connect");
      if (timeout > 0) {
        vertx.setTimer(timeout, timerId -> {
          if (p.tryFail(new TimeoutException("Failed to connect to zookeeper."))) {
            log.error("HBase Client " + config.dumpConfiguration());
            // The client is shut down only when the timeout wins, since the caller then receives
            // no close handler.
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
