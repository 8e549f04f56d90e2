/*
 * Finds every class in the processor package, instantiates and initialises each one once, and
 * orders them by descending priority. process then walks an object's declared fields and runs
 * every processor that accepts each of their annotations. These runs are chained one after another
 * on Vert.x futures, and each step's non-null close handler goes into a shared list before the
 * next step starts. On success the caller gets one handler that runs all the gathered close
 * handlers; on failure the handlers gathered so far are run at once and the error is passed on.
 */
package io.zennenex.slipstream.reactive.service.ioc;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import io.zennenex.nucleon.SparkConf;
import io.vertx.core.AsyncResult;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectionProcessor {
  private Logger log = LoggerFactory.getLogger(InjectionProcessor.class);
  private final String ANNO_PACKAGE = "io.zennenex.slipstream.reactive.service.ioc.processor";
  private AnnotationProcessor[] processors;
  private Vertx vertx;

  /**
   * Scan all the slipstream annotation processor.
   */
  public InjectionProcessor(SparkConf conf) {
    log.info("Scan all the slipstream annotation processor in {}", ANNO_PACKAGE);
    try {
      ImmutableSet<ClassPath.ClassInfo> clsSet =
          ClassPath.from(Thread.currentThread().getContextClassLoader()).getTopLevelClasses(ANNO_PACKAGE);

      processors = new AnnotationProcessor[clsSet.size()];
      // Orders by descending priority. With ConfProcessor at Integer.MAX_VALUE and another
      // processor at 0, compare(conf, other) = 0 - MAX_VALUE < 0, so ConfProcessor comes first.
      PriorityQueue<AnnotationProcessor> queue = new PriorityQueue(clsSet.size(),
          (Comparator<AnnotationProcessor>) (o1, o2) -> o2.getPriority() - o1.getPriority());
      for (ClassPath.ClassInfo clsInfo : clsSet) {
        log.info("Found slipstream annotation processor: {}", clsInfo.getSimpleName());
        // Each class found must implement AnnotationProcessor and have an accessible no-argument
        // constructor. Otherwise the cast or instantiation throws, and the constructor fails with
        // a RuntimeException.
        AnnotationProcessor ap = (AnnotationProcessor) clsInfo.load().newInstance();
        ap.init(conf);
        queue.add(ap);
      }

      processors = queue.toArray(processors);
      // toArray keeps the queue's heap order, so the array is sorted by the same comparator.
      Arrays.sort(processors, queue.comparator());
      log.info("Slipstream annotation processor: {}", String.join(", ", Arrays.stream(processors)
            .map(processor -> String.format("%s[(P)%s]", processor.getClass().getSimpleName(), processor.getPriority()))
            .collect(Collectors.toList())));
    } catch (Throwable e) {
      log.error("Failed to scan package ", e);
      throw new RuntimeException(e);
    }
  }

  public InjectionProcessor setVertx(Vertx vertx) {
    this.vertx = vertx;
    return this;
  }

  /**
   * Process injection on the object.
   */
  public Future<Handler<Promise<Void>>> process(Object obj, Properties jobConf) {
    // When setVertx was not called first, a new Vertx is created and kept in the field, so later
    // calls reuse it.
    if (vertx == null) {
      vertx = Vertx.vertx();
    }
    log.info("AnnotationProcessor start to process [{}]", obj);
    ArrayList<Handler<Promise<Void>>> closeHandlers = new ArrayList<>();
    Class<?> cls = obj.getClass();
    Future<Handler<Promise<Void>>> injectResult = Future.succeededFuture();
    // Only fields declared by the object's own class are scanned, not inherited ones. Priority
    // only orders processors that accept the same annotation; the order across fields follows
    // getDeclaredFields.
    for (Field f : cls.getDeclaredFields()) {
      f.setAccessible(true);
      for (Annotation ann : f.getAnnotations()) {
        for (AnnotationProcessor processor : processors) {
          if (processor.accept(ann)) {
            // compose runs this step only after the previous one succeeded, so processors run one
            // at a time. The handler stored here is the one the previous step produced; null means
            // that step had nothing to close.
            injectResult = injectResult.compose(voidHandler -> {
              if (voidHandler != null) {
                closeHandlers.add(voidHandler);
              }
              return processor.process(ann, obj, f, vertx, jobConf);
            });
          }
        }
      }
    }
    // The last step has no later step to store its handler, so it is added here.
    return injectResult.compose(voidHandler -> {
      if (voidHandler != null) {
        closeHandlers.add(voidHandler);
      }
      log.info("AnnotationProcessor successfully processed [{}]", obj);
      // Future.future hands each close handler its own promise. The combined outcome is ignored,
      // and the caller's promise completes once all have finished, even if some failed.
      return Future.succeededFuture((Handler<Promise<Void>>) voidPromise ->
          CompositeFuture.all((List) closeHandlers.stream().map(Future::future).collect(Collectors.toList()))
              .onComplete((AsyncResult<CompositeFuture> asyncResult) -> voidPromise.complete()));
    }, throwable -> {
      // The failing step yields no handler, so only resources opened by earlier steps are closed.
      // Each handler gets a fresh promise that nobody waits on, and one handler throwing does not
      // stop the rest.
      log.info("AnnotationProcessor failed to process [{}]", obj, throwable);
      for (Handler handler : closeHandlers) {
        try {
          if (handler != null) {
            handler.handle(Promise.promise());
          }
        } catch (Throwable t) {
          log.error("close failed...", t);
        }
      }
      return Future.failedFuture(throwable);
    });
  }
}
