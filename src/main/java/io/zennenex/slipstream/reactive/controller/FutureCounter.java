/*
 * Counts in-flight futures and reports full, drain and empty states for backpressure.
 */
package io.zennenex.slipstream.reactive.controller;

import io.vertx.core.Future;

public interface FutureCounter <T>{
    public boolean isFull();
    public boolean isDrain();
    public boolean isEmpty();
    public Future <T> registerFuture(Future<T> future);

}
