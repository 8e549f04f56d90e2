package io.zennenex.slipstream.reactive.api;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.util.List;

/**
 * Column name lists stay null until their setters are called; the Vertx accessors are final so
 * subclasses share this storage.
 */
public abstract class AsyncTableReader implements AsyncMgt {
    private Vertx vertx;
    private List<String> outputColumnNames;
    private List<String> joinColumnNames;

    @Override
    public final void setVertx(Vertx x) {
        this.vertx = x;
    }

    @Override
    public final Vertx getVertx() {
        return this.vertx;
    }

    /**
     * Returns the held list itself, so changes made by the caller are seen here.
     */
    public List<String> getOutputColumnNames() {
        return outputColumnNames;
    }

    public List<String> getJoinColumnNames() {
        return joinColumnNames;
    }

    public void setJoinColumnNames(List<String> joinColumnNames) {
        this.joinColumnNames = joinColumnNames;
    }

    public void setOutputColumnNames(List<String> outputColumnNames) {
        this.outputColumnNames = outputColumnNames;
    }

    /**
     * Get the records that should be joined to the record output stream.
     *
     * @param params the join column parameters
     * @return the records to be joined
     */
    public abstract Future<List<Object[]>> evaluateAsync(List<Object> params);

    /**
     * Initialize the reader
     */
    public abstract void open();
}
