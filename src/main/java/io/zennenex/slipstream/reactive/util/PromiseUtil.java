/*
 * Relays async outcomes into Vert.x promises, taking them from Vert.x futures or from
 * async-library Deferreds, and turns arbitrary error objects into RuntimeException.
 */
package io.zennenex.slipstream.reactive.util;

import com.stumbleupon.async.Deferred;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Promise;

public class PromiseUtil {

  public static final <T> void handleAsync(Promise<T> promise, Future<T> future) {
    future.onComplete((AsyncResult<T> asyncResult) -> {
      if (asyncResult.succeeded()) {
        promise.complete(asyncResult.result());
      } else {
        promise.fail(asyncResult.cause());
      }
    });
  }

  /**
   * A non-Throwable error keeps only its toString() text as the exception message.
   */
  public static final void failPromise(Promise p, Object error) {
    if (error instanceof RuntimeException) {
      p.fail((RuntimeException) error);
    } else if (error instanceof Throwable) {
      p.fail(new RuntimeException((Throwable) error));
    } else {
      p.fail(new RuntimeException(error.toString()));
    }
  }

  public static final <T> Future<T> deferredToFuture(Promise<T> promise, Deferred<T> deferred) {
    // Each callback returns its argument so later callbacks on the same Deferred still see the
    // result or the error. A null success completes the promise without a value.
    deferred.addCallbacks(o -> {
      if (o != null) {
        promise.complete(o);
      } else {
        promise.complete();
      }

      return o;
    }, err -> {
      PromiseUtil.failPromise(promise, err);
      return err;
    });
    return promise.future();
  }

}
