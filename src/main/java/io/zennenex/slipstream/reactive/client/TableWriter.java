package io.zennenex.slipstream.reactive.client;

import io.zennenex.slipstream.reactive.api.AsyncMgt;
import io.vertx.core.Vertx;

import org.apache.hadoop.io.Writable;

/**
 * A table sink that the caller hands to deployWriter; the Vertx accessors are final so subclasses
 * share this storage.
 */
public abstract class TableWriter implements AsyncMgt {
    private Vertx vertx;

    @Override
    public final void setVertx(Vertx x) {
        this.vertx = x;
    }

    @Override
    public final Vertx getVertx() {
        return this.vertx;
    }

    /**
     * Writes one record to the table.
     */
    public abstract void write(Writable record) throws Exception;
}
