/*
 * Hive table-generating function base whose results arrive asynchronously: evaluateAsync maps one
 * input row to a future list of output rows, and the synchronous process always throws. It keeps
 * the Vert.x instance given through setVertx, which the timer helpers use, and a lazily created
 * random id. Checkpoint hooks default to succeeded futures, while the watermark, barrier, open,
 * close and job-property hooks do nothing.
 */
package io.zennenex.slipstream.reactive.api;

import io.zennenex.slipstream.reactive.util.SlipstreamRXUnsupportedException;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;

public abstract class AsyncUDTF extends GenericUDTF implements AsyncMgt {
    private UUID uuid;
    private Vertx vertx;

    public abstract Future<List<Object[]>> evaluateAsync(Object[] params);

    /**
     * Returns an already succeeded future by default, so a subclass with no checkpoint state needs
     * no override.
     */
    public Future<Void> processCheckpoint(long checkpointId, long timestamp) {
        return Future.succeededFuture();
    }

    public Future<Void> loadCheckpoint(long checkpointId) {
        return Future.succeededFuture();
    }

    /**
     * The function's name in logs and stream names: its class's simple name.
     */
    public String getFuncName() {
        return getClass().getSimpleName();
    }

    /**
     * Get a unique id to identify the AsyncUDTF.
     *
     * @return the id as a string
     */
    public String getUUID() {
        // Created on the first call and kept, so one instance reports the same id every time.
        if(uuid == null) {
            uuid = UUID.randomUUID();
        }
        return uuid.toString();
    }

    public final void process(Object[] params) {
        throw new SlipstreamRXUnsupportedException("Async UDF should invoke evaluateAsync method");
    }

    @Override
    public final void setVertx(Vertx x) {
        this.vertx = x;
    }

    @Override
    public final Vertx getVertx() {
        return this.vertx;
    }

    /**
     * setVertx must have been called first; with no Vert.x instance set, this and setPeriodic
     * throw NullPointerException.
     */
    public final void setTimer(long delay, Handler<Long> handler) {
        vertx.setTimer(delay, handler);
    }

    public final void setPeriodic(long delay, Handler<Long> handler) {
        vertx.setPeriodic(delay, handler);
    }

    @Deprecated
    public final void processWaterMark(int shuffleId, int mapId, int reduceId, long timeStamp) throws HiveException {
    }

    @Deprecated
    public final void processCheckpointBarrier(long checkpointId, long timestamp) throws HiveException {
    }

    @Deprecated
    public final void open() {
    }

    @Deprecated
    public final void close() throws HiveException {
    }

    @Deprecated
    public void setJobProperties(Properties properties) {
    }
}
