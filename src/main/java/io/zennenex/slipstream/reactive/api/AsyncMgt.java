/*
 * Lifecycle contract: start and stop return already succeeded futures unless overridden, and
 * implementers hold a Vert.x instance.
 */
package io.zennenex.slipstream.reactive.api;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

public interface AsyncMgt {
    default Future<Void> start() {
        return Future.succeededFuture();
    }

    default Future<Void> stop() {
        return Future.succeededFuture();
    }

    void setVertx(Vertx x);

    Vertx getVertx();
}
