/*
 * Hive generic UDF base whose results come only from the future returned by evaluateAsync; the
 * synchronous evaluate always throws, and open and close are final methods that do nothing.
 */
package io.zennenex.slipstream.reactive.api;

import io.zennenex.slipstream.reactive.util.SlipstreamRXUnsupportedException;
import io.vertx.core.Future;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;

public abstract class AsyncUDF extends GenericUDF implements AsyncMgt {
    public abstract Future<Object> evaluateAsync(DeferredObject[] params);

    @Deprecated
    public final Object evaluate(DeferredObject[] params) throws HiveException {
        throw new SlipstreamRXUnsupportedException("Async UDF should invoke evaluateAsync method");
    }

    @Deprecated
    public final void open() {
    }

    @Deprecated
    public final void close() {
    }
}
