/*
 * Contract for a source that pushes elements to a handler, with pause, resume, stop and relay
 * acknowledgement.
 */
package io.zennenex.slipstream.reactive.controller;

import io.vertx.core.Handler;

public interface Pump<T> {
    Pump start(Handler<T> handler);
    Pump exceptionHandler(Handler<Throwable> handler);
    Pump stop();
    Pump pause();
    Pump resume();
    public void incRelayed();
}
