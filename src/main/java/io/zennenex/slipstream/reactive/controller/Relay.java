/*
 * Allocates backpressure counters bound to one input stream, which must be registered before any
 * counter is allocated.
 */
package io.zennenex.slipstream.reactive.controller;

import io.vertx.core.Handler;
import io.vertx.core.streams.ReadStream;

public interface Relay {
     public FutureCounter allocateQueue(String taskName, int capacity, int drain, boolean inOrder, Handler successHandler, Handler<Throwable> errorHandler);
     public void registerInputStream(ReadStream inputStream);
}
